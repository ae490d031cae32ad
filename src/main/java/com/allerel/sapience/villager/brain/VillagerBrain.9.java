package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.ConversationEngine;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_243;

public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final PerceptionSystem perception;
    private final GoalPlanner goalPlanner;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final VillagerSpeech speech;
    private final DailySchedule schedule;

    /** The goal this villager is currently executing. */
    Goal currentGoal;

    /** Plain-language description of what the villager is doing. */
    private String currentState = "idle";

    /** Body position from the previous tick, for stuck detection. */
    private class_243 lastBodyPos;
    int stuckTicks;

    /** The villager this one is currently stepping aside for, if any. */
    private UUID passageYieldPartner;

    /**
     * Counts how long the villager has been sitting idle in a pit. Drives
     * {@link #climbOutOfPit()} once the dwell is long enough.
     */
    private int pitRestTicks;

    /** While set, stuck detection and pit egress stand down for a committed escape. */
    private boolean displacedEscapeCommitted;

    /**
     * True when the last grounding pass saw the villager actually doing something
     * (eating, fighting, yielding, building, crafting, working or sparring).
     */
    private boolean actuallyEngaged;

    /** Tick until which the villager is panicked; a panic interrupts a weigh. */
    private long panicUntil = Long.MIN_VALUE;

    /**
     * True when the villager stands still on purpose; exempts that stillness from
     * stuck detection.
     */
    boolean intentionalStillness;

    /**
     * Deliberation pause: a short window in which the villager stands still and looks
     * first toward the runner-up goal's point, then toward the chosen goal's point.
     */
    private long weighingUntil = Long.MIN_VALUE;
    private long weighingHalf = Long.MIN_VALUE;
    /** Cooldown (~60s) after each weigh so it stays rare and noticeable. */
    private long weighingThrottleUntil = Long.MIN_VALUE;
    private Goal.Type weighingChosen = null;
    private Goal.Type weighingOther = null;
    private class_243 weighRefA = null;
    private class_243 weighRefB = null;
    /** Narrate the chosen goal when the weigh ends. */
    private boolean weighNarratePending = false;

    /** Ticks remaining in an in-progress meal. 0 = not eating. */
    int eatingTicks;

    /** Regret cooldown, counted down once per grounding pass. */
    private int regretCooldown;

    /** Short-lived look target and the ticks it stays in effect. */
    private class_243 transientGazePoint;
    private int transientGazeTicks;

    /** How many torches this villager has placed since the current night began. */
    private int torchesPlacedTonight;

    /** Goal types abandoned as stuck, mapped to the tick after which they may be retried. */
    private final Map<Goal.Type, Long> recentStuckGoals = new EnumMap<>(Goal.Type.class);
    /**
     * 300 ticks is 15 seconds at 20 ticks per second.
     */
    private static final long STUCK_SUPPRESS_TICKS = 300L; // 15s

    /** Goal types that are swapped for a wander while they are recently stuck. */
    private static boolean isStuckSuppressible(Goal.Type type) {
        return switch (type) {
            case PICK_UP_ITEMS, FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES, PATROL, EXPLORE, INVESTIGATE ->
                true;
            default -> false;
        };
    }

    /**
     * Replaces a recently stuck goal with a low-priority WANDER until its suppression
     * window expires.
     */
    private Goal avoidRecentlyStuck(Goal goal) {
        // Types that cannot be suppressed pass through unchanged even when they are recorded in
        // the map.
        if (goal == null || !isStuckSuppressible(goal.getType())) return goal;
        return isGoalSuppressed(goal.getType())
                ? new Goal(Goal.Type.WANDER).withPriority(0.3f)
                : goal;
    }

    /**
     * Whether {@code type} is inside its post-stuck-abandon rest, removing an expired
     * entry on read.
     */
    private boolean isGoalSuppressed(Goal.Type type) {
        Long retryAfter = recentStuckGoals.get(type);
        if (retryAfter == null) return false;
        // The entry expires on the retry tick itself, and removing it keeps the map from holding
        // stale types.
        if (villager.method_37908().method_8510() >= retryAfter) {
            recentStuckGoals.remove(type);
            return false;
        }
        return true;
    }

    /** The goal type last spoken as an intention &mdash; for change-detection narration. */
    private Goal.Type lastNarratedGoalType = null;
    private static final float COMMIT_MARGIN = 0.2f;
    private static final int EXPOSED_LEDGE_NATURAL_SUPPORT_DEPTH = 8;
    private static final double FLEE_MAX_HORIZONTAL_SPEED = 0.75;
    private static final double NORMAL_MAX_HORIZONTAL_SPEED = 0.42;
    private static final double CROWD_MAX_HORIZONTAL_SPEED = 0.3;

    /**
     * Speaks the current goal as an intention whenever its type changes. The very first
     * read only establishes the baseline, and stays silent unless a player is near.
     */
    private void narrateIntentIfChanged() {
        Goal.Type type = currentGoal.getType();
        if (type == lastNarratedGoalType) return;
        Goal.Type previous = lastNarratedGoalType;
        lastNarratedGoalType = type;
        // Only the very first read can be skipped. After that the baseline is set and later
        // changes always speak.
        if (previous == null && perception.getNearbyPlayers(16.0).isEmpty()) return;
        speech.sayIntent(villager, type, emotionState);
    }

    /** True while this instant is inside a deliberation window. */
    private boolean isWeighing() {
        return villager.method_37908().method_8510() < weighingUntil;
    }

    /**
     * Pure arm predicate: a weigh arms only on a genuine goal switch between two
     * narratable goals, with a player near, the throttle clear, and the top two
     * scores closer than {@code epsilon}.
     */
    public static boolean shouldWeigh(float topGap, float epsilon, boolean genuineSwitch,
            boolean bothNarratable, boolean playerNear, boolean throttleClear) {
        return genuineSwitch && bothNarratable && playerNear && throttleClear && topGap < epsilon;
    }

    /** Tries to arm a weigh on a genuine goal switch that was a near miss. */
    private boolean maybeArmWeighing() {
        // With speech disabled a weigh never arms, since it exists only to be seen and narrated.
        if (!com.allerel.sapience.config.SapienceConfig.get().enableSpeech) return false;
        long now = villager.method_37908().method_8510();
        if (now < weighingThrottleUntil || isWeighing()) return false;
        Goal.Type chosen = currentGoal.getType();
        // Only weigh when the planner's own top pick is the chosen goal.
        Goal plannerTop = goalPlanner.getCurrentGoal();
        // If the current goal is not the planner's own top pick, for example a goal replaced after
        // planning, a weigh never arms.
        if (plannerTop == null || plannerTop.getType() != chosen) return false;
        Goal.Type other = goalPlanner.getLastSecondType();
        // A null baseline means the first goal ever chosen can never trigger a weigh.
        boolean genuineSwitch = lastNarratedGoalType != null
                && chosen != lastNarratedGoalType && other != null && other != chosen;
        boolean bothNarratable = genuineSwitch
                && com.allerel.sapience.villager.communication.VillagerSpeech.isNarratable(chosen)
                && com.allerel.sapience.villager.communication.VillagerSpeech.isNarratable(other);
        boolean playerNear = !perception.getNearbyPlayers(16.0).isEmpty();
        // Passing true is correct because the throttle was already checked above. A weigh arms
        // only when the top two scores are within 0.02.
        if (!shouldWeigh(goalPlanner.getLastTopGap(), 0.02f, genuineSwitch, bothNarratable,
                playerNear, true)) {
            return false;
        }
        class_243 refA = weighLookPoint(other);
        class_243 refB = weighLookPoint(chosen);
        if (refA == null || refB == null) return false;
        // The low three bits of the UUID hash give 0 to 7 even for a negative hash, so each
        // villager always pauses for the same 20 to 27 ticks. For example, bits of 5 give a
        // 25-tick window.
        int dur = 20 + (villager.method_5667().hashCode() & 7);
        weighingChosen = chosen;
        weighingOther = other;
        weighRefA = refA;
        weighRefB = refB;
        weighingUntil = now + dur;
        // Integer division puts the switch of gaze at the floor of half the window. A 25-tick
        // window looks at the runner-up for 12 ticks and at the winner for 13.
        weighingHalf = now + dur / 2L;
        weighNarratePending = true;
        // The "weigh:" prefix is what endWeighing looks for to reset the state label.
        currentState = "weigh:" + GoalSpeechLabels.weighLabel(other) + " vs "
                + GoalSpeechLabels.weighLabel(chosen);
        return true;
    }

    /**
     * Live weigh tick. Holds the villager still, looking toward the runner-up's point for
     * the first half of the window and toward the winner's point for the second.
     */
    private void tickWeighing() {
        long now = villager.method_37908().method_8510();
        // Leave on crisis (<50% HP / active panic) or combat; otherwise hold the full
        // window, then yield to the chosen goal.
        if (now >= weighingUntil || currentGoal == null || currentGoal.getType() != weighingChosen
                || isWeighInterrupted()) {
            endWeighing();
            return;
        }
        // Navigation is stopped on every tick of the window, so a path set by anything else is
        // dropped again.
        villager.method_5942().method_6340(); // freeze in the hesitation
        intentionalStillness = true;
        class_243 look = now < weighingHalf ? weighRefA : weighRefB;
        if (look != null) {
            transientGazePoint = look;
            // The gaze lasts 2 ticks, so it lapses soon after the weigh stops refreshing it.
            transientGazeTicks = 2;
            villager.method_5988().method_6230(look.field_1352, look.field_1351, look.field_1350, 28.0f, 28.0f);
        }
    }

    /** Low health, panic or combat ends a weigh. */
    private boolean isWeighInterrupted() {
        // Strictly below half health. For example, 9.9 of 20 interrupts and 10 of 20 does not.
        if (villager.method_6032() < villager.method_6063() * 0.5f) return true;
        if (panicUntil > villager.method_37908().method_8510()) return true;
        return combatSystem != null && combatSystem.isInCombat();
    }

    /**
     * Resolves the weigh to its winner: sets the throttle on every resolve, narrates the
     * chosen goal only if that narration is pending and the goal is unchanged, and clears
     * the weigh state.
     */
    private void endWeighing() {
        long now = villager.method_37908().method_8510();
        weighingUntil = Long.MIN_VALUE;
        weighingHalf = Long.MIN_VALUE;
        // Throttle unconditionally.
        weighingThrottleUntil = now + 1200;
        weighRefA = null;
        weighRefB = null;
        // maybeArmWeighing required chosen to differ from lastNarratedGoalType, so this narrate
        // call speaks. If the goal changed during the weigh, nothing is said.
        if (weighNarratePending && currentGoal != null && currentGoal.getType() == weighingChosen) {
            currentState = weighingChosen.name().toLowerCase();
            narrateIntentIfChanged();
        }
        weighNarratePending = false;
        weighingOther = null;
        weighingChosen = null;
        // This covers weighs that ended without narration, so the "weigh:" label never outlives
        // its window.
        if (currentState != null && currentState.startsWith("weigh:")) {
            currentState = currentGoal != null ? currentGoal.getType().name().toLowerCase() : "idle";
        }
    }

    /**
     * Look point for a goal type during a weigh: a spot four blocks out at eye height,
     * its direction spread by the golden angle per goal type.
     */
    private class_243 weighLookPoint(Goal.Type type) {
        // 2.3999631 radians is the golden angle. Successive ordinals land far apart: ordinal 1 is
        // at about 2.4 radians and ordinal 2 at about 4.8.
        double angle = type.ordinal() * 2.3999631f;
        double radius = 4.0;
        return new class_243(villager.method_23317() + Math.cos(angle) * radius, villager.method_23320(),
                villager.method_23321() + Math.sin(angle) * radius);
    }

    // ======================== GOAL WEIGHING (debug & tests) ========================

    /** Forces a weigh between two goal types. */
    public String debugForceWeigh(Goal.Type chosen, Goal.Type other) {
        currentGoal = new Goal(chosen).withPriority(0.4f);
        currentGoal.activate();
        // Without this, narrateIntentIfChanged would see no change at the end and stay silent.
        lastNarratedGoalType = other; // so a later endWeighing's real go-stop line names 'chosen'
        long now = villager.method_37908().method_8510();
        int dur = 20 + (villager.method_5667().hashCode() & 7);
        weighingChosen = chosen;
        weighingOther = other;
        weighRefA = weighLookPoint(other);
        weighRefB = weighLookPoint(chosen);
        weighingUntil = now + dur;
        weighingHalf = now + dur / 2L;
        weighNarratePending = true; // mirroring maybeArmWeighing
        currentState = "weigh:" + GoalSpeechLabels.weighLabel(other) + " vs "
                + GoalSpeechLabels.weighLabel(chosen);
        return currentState;
    }

    /** End a forced weigh now (tests exercising the go-stop in isolation). */
    public String debugEndWeigh() {
        weighingUntil = Long.MIN_VALUE;
        endWeighing();
        return currentState;
    }

    /** True while a weigh window is open. */
    public boolean debugIsWeighing() {
        return isWeighing();
    }

    // ======================== WEATHER ========================

    /**
     * Sends anxious villagers caught out under open rain to shelter instead of outdoor
     * work or leisure, except while the schedule says to sleep.
     */
    private Goal adjustForWeather(Goal goal) {
        if (goal == null) return null;
        // The goal is left alone when it is not raining, when the block above is not open to the
        // sky, or during sleep time.
        if (!villager.method_37908().method_8419()
                || !villager.method_37908().method_8311(villager.method_24515())
                || schedule.shouldSleep()) {
            return goal;
        }
        boolean outdoorWork = switch (goal.getType()) {
            case FARM, MINE, CHOP_WOOD, GATHER_RESOURCES, PATROL, EXPLORE, WANDER -> true;
            default -> false;
        };
        // Outdoor work needs anxiety above 0.45, but leisure gives way above 0.25, so leisure is
        // dropped for rain more readily.
        if (outdoorWork && personality.getAnxietyProneness() > 0.45f) {
            return new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.6f);
        }
        boolean outdoorLeisure = goal.getType() == Goal.Type.SOCIALIZE || goal.getType() == Goal.Type.RELAX;
        if (outdoorLeisure && personality.getAnxietyProneness() > 0.25f) {
            return new Goal(Goal.Type.SEEK_SHELTER).withPriority(0.55f);
        }
        return goal;
    }

    /**
     * Replaces SEEK_SHELTER with a realistic fallback when no completed shelter exists:
     * sleep at night, go home when seriously wounded, or build when housing is needed
     * and construction is enabled.
     */
    private Goal adjustForShelterReality(Goal goal) {
        if (goal == null || goal.getType() != Goal.Type.SEEK_SHELTER) return goal;
        boolean hasShelter = emergencyShelterOrigin() != null;
        boolean daylight = villager.method_37908() != null && villager.method_37908().method_8530();
        boolean needsHome = VillageManager.getInstance().hasVillage(villager.method_5667())
                && VillageManager.getInstance().homesNeeded(villager.method_5667()) > 0;
        boolean building = SapienceConfig.get().enableBuilding
                && SapienceConfig.get().allowTerrainModification;
        // The check includes the boundary, so 12 of 20 health (0.6) counts as hurt.
        boolean hurt = villager.method_6032() / villager.method_6063() <= 0.6f;
        Goal.Type real = shelterRealityFallback(daylight, hasShelter, needsHome, building, hurt);
        if (real == Goal.Type.SEEK_SHELTER) return goal;
        // Sleep outranks build, which outranks go home. Each fallback is a fresh goal at its own
        // priority, not the original one.
        float priority = real == Goal.Type.BUILD ? 0.8f : real == Goal.Type.SLEEP ? 0.85f : 0.7f;
        return new Goal(real).withPriority(priority);
    }

    /** Pure seam for grounded-without-a-home behavior. */
    public static Goal.Type shelterRealityFallback(boolean daylight, boolean hasShelter, boolean neededHome,
            boolean constructionAllowed, boolean healthCritical) {
        // The order matters. An existing shelter wins, night means sleep even when hurt, and a
        // hurt villager goes home before any building. For example, daylight, no shelter, a home
        // needed, building allowed and not hurt gives BUILD.
        if (hasShelter) return Goal.Type.SEEK_SHELTER;
        if (!daylight) return Goal.Type.SLEEP;
        if (healthCritical) return Goal.Type.GO_HOME;
        return neededHome && constructionAllowed ? Goal.Type.BUILD : Goal.Type.GO_HOME;
    }

    // ======================== HELPERS ========================

    /**
     * Sets and activates a new goal, first suspending a pair conversation and, for
     * safety goals, dropping any physical guidance commitment.
     */
    private void setGoal(Goal.Type type, float priority) {
        // The conversation is suspended before the goal is replaced, so it is never tied to the
        // new goal.
        suspendPairConversationForSafety(type);
        if (conversationSafetyGoal(type)) abandonPhysicalGuidanceCommitment();
        currentGoal = new Goal(type).withPriority(priority);
        currentGoal.activate();
        currentState = type.name().toLowerCase();
    }

    /** Recovery goal: sleep during the sleep phase, otherwise relax. */
    static Goal.Type burnoutRecoveryGoal(boolean sleepPhase) {
        return sleepPhase ? Goal.Type.SLEEP : Goal.Type.RELAX;
    }

    /** A ground sleeper wakes for a nearby threat only when not inside a completed home. */
    static boolean shouldWakeGroundSleeperForNearbyThreat(boolean insideCompletedHome) {
        return !insideCompletedHome;
    }

    /** Nearest living proactive threat within range; ties are broken by UUID. */
    private class_1588 nearestOpenSleepThreat(double range) {
        class_1588 best = null;
        double bestScore = Double.MAX_VALUE;
        for (class_1297 entity : villager.method_37908().method_8335(villager,
                villager.method_5829().method_1014(range))) {
            if (!(entity instanceof class_1588 hostile) || !hostile.method_5805()
                    || !CombatSystem.isProactiveVillagerThreat(hostile, villager)) {
                continue;
            }
            // Squared distance is used only to compare. An exact tie goes to the lower UUID, so
            // the same threat is picked whatever order the entities come in.
            double score = villager.method_5858(hostile);
            if (score < bestScore || (Double.compare(score, bestScore) == 0
                    && best != null && hostile.method_5667().compareTo(best.method_5667()) < 0)) {
                best = hostile;
                bestScore = score;
            }
        }
        return best;
    }

    private static boolean isTradeWork(Goal.Type type) {
        return type == Goal.Type.FARM || type == Goal.Type.MINE || type == Goal.Type.CHOP_WOOD
                || type == Goal.Type.BUILD;
    }

    private static boolean isSoftSocialGoal(Goal.Type type) {
        return type == Goal.Type.SOCIALIZE || type == Goal.Type.WANDER || type == Goal.Type.RELAX;
    }

    /**
     * Whether a committed goal is still worth keeping: the villager is not stuck, patrol
     * only when ready for duty, and the goal is one of the committable types.
     */
    private boolean committedGoalViable(Goal goal) {
        if (goal == null) return false;
        // More than 20 stuck ticks drops commitment well before abandonment at 61.
        if (stuckTicks > 20) return false;
        if (goal.getType() == Goal.Type.PATROL && !readyForMilitaryDuty()) return false;
        return switch (goal.getType()) {
            case CRAFT, SLEEP, TRADE,
                    PICK_UP_ITEMS,
                    SOCIALIZE,
                    CARE_FOR_CHILD,
                    HELP_FRIEND,
                    GO_HOME,
                    FARM,
                    MINE,
                    CHOP_WOOD,
                    BUILD,
                    GATHER_RESOURCES,
                    PATROL,
                    EXPLORE,
                    WORK,
                    COURT,
                    MARRY,
                    LEARN_SKILL,
                    CELEBRATE -> true;
            default -> false;
        };
    }

    private void updateGrounding(boolean hadGoalIntentBeforeExecution) {
        // The cooldown counts grounding passes, not ticks.
        if (regretCooldown > 0) regretCooldown--;
        // The first matching branch wins. Eating outranks fighting, which outranks ledge recovery
        // and so on down, and only the fallback clears actuallyEngaged.
        if (eatingTicks > 0) {
            currentState = "eating";
            actuallyEngaged = true;
        } else if (combatSystem.isInCombat()) {
            currentState = "fighting";
            actuallyEngaged = true;
        } else if (ledgeRecoveryOwnsMovement()) {
            currentState = "stepping back from an exposed ledge";
            actuallyEngaged = true;
        } else if (passageCourtesyOwnsMovement(villager.method_37908() == null
                ? 0L : villager.method_37908().method_8510())) {
            VillagerBrain partner = passageYieldPartner == null ? null
                    : SmartVillagerManager.getInstance().getBrain(passageYieldPartner);
            currentState = partner == null ? "making room"
                    : "letting " + partner.displayName() + " pass";
            actuallyEngaged = true;
        } else if (buildingSystem.isBuilding()) {
            currentState = "building";
            actuallyEngaged = true;
            rememberConversationActivity(ConversationEngine.Activity.BUILDING);
        } else if (economySystem.isCrafting()) {
            currentState = "crafting";
            actuallyEngaged = true;
            rememberConversationActivity(ConversationEngine.Activity.CRAFTING);
        } else if (gatheringSystem.isWorking() && gatheringSystem.isMakingProgress()) {
            String work;
            switch (gatheringSystem.getCurrentTask()) {
                case MINING -> work = gatheringSystem.isDiggingDown() ? "digging down to the stone" : "mining";
                case WOODCUTTING -> work = "chopping wood";
                case FARMING -> work = "farming";
                case PICKING_UP_ITEMS -> work = "collecting items";
                default -> work = "working";
            }
            currentState = work;
            actuallyEngaged = true;
            // Conversation recalls what the body is actually doing.
            rememberConversationActivity(switch (gatheringSystem.getCurrentTask()) {
                case MINING -> ConversationEngine.Activity.MINING;
                case WOODCUTTING -> ConversationEngine.Activity.WOODCUTTING;
                case FARMING -> ConversationEngine.Activity.FARMING;
                default -> ConversationEngine.Activity.NONE;
            });
        } else if (militarySystem.getAssignment() == MilitarySystem.Assignment.TRAINING) {
            currentState = "sparring";
            actuallyEngaged = true;
        } else {
            currentState = currentGoal != null ? GoalSpeechLabels.intentLabel(currentGoal.getType()) : "idle";
            actuallyEngaged = false;
        }

        // Stuck detection is non-engagement, not stillness alone: engaged states
        // (working, fighting, eating, sleeping) and deliberate stillness are not stuck
        // even though the villager doesn't move.
        boolean nonEngagedGoalIntent = (hadGoalIntentBeforeExecution || currentGoal != null)
                && !actuallyEngaged && eatingTicks == 0
                && !isAsleepForBehavior() && !intentionalStillness;
        // Either a path in progress or unmet goal intent means the villager should be moving.
        boolean wantsToMove = !villager.method_5942().method_6357() || nonEngagedGoalIntent;

        class_243 pos = villager.method_19538();
        boolean exposedLedge = updateExposedLedgeStallWatch(wantsToMove);
        // A route abandoned for stalling resets the counter below, so one stall is not punished by
        // both mechanisms at once.
        boolean abandonedNetStalledRoute = updateActiveNavigationStallWatch();

        if (!abandonedNetStalledRoute && wantsToMove
                && !displacedEscapeCommitted && !ledgeRecoveryOwnsMovement()
                && !gatheringSystem.isDiggingDown() && !gatheringSystem.isBackfilling()
                && lastBodyPos != null && pos.method_1025(lastBodyPos) < 0.0016) {
            stuckTicks++;

            // Escalation: foliage break every 10 stuck ticks from 8, a jump at 15 and 35
            // when a step is ahead, a pit climb or dig-out every 12 from 40, and
            // abandonment past 60. None of the physical actions run at an exposed ledge.
            boolean physicalEscapeActionDue = stuckTicks >= 8 && stuckTicks % 10 == 0 || stuckTicks == 15
                    || stuckTicks == 35 || stuckTicks >= 40 && stuckTicks % 12 == 0;
            if (!exposedLedge && physicalEscapeActionDue && villager.method_37908() != null) {
                // The drop check runs only on ticks where some physical action is due. Finding a
                // ledge then cancels every action below for this tick.
                exposedLedge = RouteSafety.bordersDamagingDrop(villager.method_37908(), villager.method_24515());
            }
            if (!exposedLedge && stuckTicks >= 8 && stuckTicks % 10 == 0) {
                breakEnclosingFoliage();
            }
            if (!exposedLedge && (stuckTicks == 15 || stuckTicks == 35) && hasStepUpAhead()) {
                villager.method_5993().method_6233();
            }
            // Digging out happens only when the pit climb reports failure.
            if (!exposedLedge && stuckTicks >= 40 && stuckTicks % 12 == 0 && !climbOutOfPit()) {
                digOutOfStuck();
            }
            // This fires on every tick past 60 while the villager stays stuck and the conditions
            // hold.
            if (stuckTicks > 60) abandonStuckGoal();
        } else {
            stuckTicks = 0;
        }

        // --- PIT EGRESS ---
        // An idle villager left sitting in a pit tries to climb out every 12 ticks once
        // it has rested there for 200 ticks.
        if (villager.method_5942().method_6357() && eatingTicks == 0 && !isAsleepForBehavior()
                && !combatSystem.isInCombat() && !gatheringSystem.isBackfilling()
                && !displacedEscapeCommitted && !legitimateSubsurfaceWork()
                && inPit()
                && !com.allerel.sapience.villager.village.VillageManager.getInstance()
                        .isInOrUnderStructure(villager.method_24515(), 1)) {
            // The pre-increment counts this tick. With the modulo, the first climb happens at 204,
            // the first multiple of 12 at or above 200, and then every 12 ticks after that.
            if (++pitRestTicks >= 200 && pitRestTicks % 12 == 0) {
                climbOutOfPit();
            }
        } else {
            pitRestTicks = 0;
        }

        // Once a second: check for displacement underground, and reset the nightly
        // torch state during daytime.
        if (villager.field_6012 % 20 == 0) {
            checkDisplacedUnderground();
            if (villager.method_37908() != null && villager.method_37908().method_8530()) {
                torchesPlacedTonight = 0;
                economySystem.clearSafetyTorchRequest();
            }
        }

        // This is updated last so the next pass compares against this tick's position. It stays
        // null until the first pass, so that pass never counts as stuck.
        lastBodyPos = pos;
    }
}
