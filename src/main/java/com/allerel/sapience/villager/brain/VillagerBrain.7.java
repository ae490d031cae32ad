package com.allerel.sapience.villager.brain;

import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.ConversationEngine;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionEngine;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.perception.StimulusType;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.spatial.SharedHostileIndex;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1309;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;

public class VillagerBrain {

    // === Core Components ===
    final class_1646 villager;
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final PerceptionSystem perception;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    final PsychologySystem psychologySystem;
    private final SurvivalReflexes survival;
    final VillagerSpeech speech;

    // === State ===
    private int tickCounter = 0;
    /**
     * An empty list lets the perception loop run safely before the first perception result
     * arrives.
     */
    private List<Stimulus> lastStimuli = Collections.emptyList();
    // Last observed squared distance to the nearest threat anchor, for
    // threat-approach fear (see appraiseThreatTrend). -1 = no threat last tick.
    private double lastThreatDist = -1.0;
    /**
     * MIN_VALUE means the window has never been set and reads as expired.
     */
    private long panicUntil = Long.MIN_VALUE;
    private long threatenedUntil = Long.MIN_VALUE;
    /** Last tick at which bodily damage was recorded for convalescence. */
    private long lastBodilyDamageTick = Long.MIN_VALUE;
    /** Last convalescent regeneration tick. */
    private long lastConvalescentHealTick = Long.MIN_VALUE;
    /** Elevation floor of the current flight episode. */
    private int fleeEpisodeElevationFloor = Integer.MIN_VALUE;
    /** Separate elevation floor for flight while wounded. */
    private int woundedFlightElevationFloor = Integer.MIN_VALUE;
    private boolean fleeContourReliefUsed;
    /** Tracked threat entity; only set for a hostile that was seen. */
    private UUID lastThreatEntityId;
    private class_2338 lastThreatPos;
    // The brain does not run until this world time.
    private long brainPausedUntil = Long.MIN_VALUE;
    // Remaining eating ticks; eating is only allowed to start while this is <= 0.
    int eatingTicks;
    private boolean forceGroundSleep;
    private UUID chatPartnerId;
    private long chatLastTick;
    private ConversationEngine.Session conversationSession;
    private UUID conversationRestPartnerId;
    private long conversationRestUntil = Long.MIN_VALUE;

    // =====================================================================
    // PERCEPTION APPRAISAL — turns threat movement into feeling. A threat anchor
    // that closes in adds fear and anticipation; when the last threat is gone
    // while fear is still present, relief shows as joy and eases stress, at
    // most once per 600 ticks.
    // =====================================================================
    private void appraiseThreatTrend(List<Stimulus> stimuli) {
        double nearest = -1;
        for (Stimulus s : stimuli) {
            if (!s.isSpatialThreatAnchor()) continue;
            double d = villager.method_24515().method_10262(s.getLocation());
            // -1 marks "no anchor yet". Real distances are never negative, so the first anchor
            // always replaces it.
            if (nearest < 0 || d < nearest) nearest = d;
        }
        if (nearest >= 0) {
            // Approach = the nearest anchor is meaningfully closer than last
            // tick. A stationary threat does not add dread.
            if (lastThreatDist >= 0 && nearest < lastThreatDist - 1.0) {
                // Fear grows with the drop in straight-line distance, 0.03 per block, capped at
                // 0.15. For example, a threat that moves from 10 blocks (100 squared) to 6 blocks
                // (36 squared) gives (10 - 6) * 0.03 = 0.12.
                float closing = (float) Math.min(0.15, (Math.sqrt(lastThreatDist) - Math.sqrt(nearest)) * 0.03);
                // A tiny step still counts as approach, so it adds at least 0.02 fear.
                emotionState.trigger(Emotion.FEAR, Math.max(0.02f, closing));
                emotionState.trigger(Emotion.ANTICIPATION, 0.03f);
            }
            // The distance is stored even when the threat did not approach, so each tick compares
            // against the tick before it and not against the first sighting.
            lastThreatDist = nearest;
        } else if (lastThreatDist >= 0) {
            // The threat just passed. Relief is gated on real fear so a threat
            // that never frightened the villager does not produce it.
            float fearNow = emotionState.getIntensity(Emotion.FEAR);
            long nowTime = villager.method_37908().method_8510();
            // Because lastReliefTick starts at -600, relief is already allowed at world time 0 (0
            // - (-600) = 600).
            if (fearNow > 0.10f && nowTime - lastReliefTick >= 600) {
                // Joy is 30% of the current fear, capped at 0.12. Fear 0.2 gives 0.06, and fear
                // 0.5 gives the cap.
                emotionState.trigger(Emotion.JOY, Math.min(0.12f, fearNow * 0.3f));
                psychologySystem.relieveStress(0.03f);
                lastReliefTick = nowTime;
            }
            // Resetting to -1 means a later threat starts fresh and is not judged as closing in
            // from a stale distance.
            lastThreatDist = -1;
        }
    }
    // Last tick relief was expressed; starts one cooldown in the past.
    private long lastReliefTick = -600;

    /**
     * Whether the latest stimuli contain a danger that calls for flight. Hostile
     * and startle stimuli only count when a pressing hostile can be resolved.
     */
    private boolean freshPerceptionHasActionableDanger(boolean recentHitCommitment) {
        for (Stimulus stimulus : lastStimuli) {
            final StimulusType type = stimulus.getType();
            boolean exactHostileCanPress = false;
            // Only hostile and startle stimuli need a resolvable pressing hostile. Every other
            // type passes false for that flag.
            if (type == StimulusType.HOSTILE_ENTITY_NEARBY
                    || type == StimulusType.STARTLED) {
                exactHostileCanPress =
                        pressingHostileForFleeStimulus(stimulus) != null;
            }
            if (actionableSpatialFleeStimulus(type, exactHostileCanPress,
                    recentHitCommitment)) {
                return true;
            }
        }
        return false;
    }

    // =====================================================================
    // SAFETY RECONCILIATION — felt safety is ticked against acute danger only:
    // combat, an escape commitment, or (optionally) fresh actionable danger.
    // =====================================================================
    private void updateFeltSafety(long now, boolean includeFreshPerception) {
        final boolean recentHitCommitment = hasEscapeCommitment(now);
        // Combat and the escape commitment are tested first, so the perception scan is skipped
        // when danger is already established.
        final boolean acuteDanger = combatSystem.isInCombat()
                || recentHitCommitment
                || (includeFreshPerception && freshPerceptionHasActionableDanger(
                        recentHitCommitment));
        needSystem.tickFeltSafety(acuteDanger, isAsleepForBehavior());
    }

    // =====================================================================
    // Off-tier threat probe. A villager with an escape commitment or an
    // unresolved physical flight keeps fleeing. Otherwise, staggered every ten
    // ticks per villager, nearby loaded hostiles are checked; an observed one
    // starts flight. If none is found and the tracked threat is gone, the
    // threat state is cleared.
    // =====================================================================
    private boolean probeLoadedOffTierThreat(long now, String tier) {
        // This check runs before the stagger gate, so a committed or unresolved flight keeps
        // running every tick and not just one tick in ten.
        if (offTierFleeMustExecute(hasEscapeCommitment(now),
                unresolvedSurfaceExitPhysicalCommitment() || unresolvedFleePhysicalLanding())) {
            executeFleeOutsideGoalExecutor();
            if (shouldMaintainDoorLifecycleOffTier(true, survival.hasOwnedDoor())) {
                survival.handleDoors();
            }
            return true;
        }
        // floorMod keeps both sides in 0..9 even when the hashCode is negative. Each villager
        // probes on its own tick out of every ten, which spreads the index queries.
        if (Math.floorMod(tickCounter, 10)
                != Math.floorMod(villager.method_5667().hashCode(), 10)) {
            return false;
        }

        // These radii must match offTierThreatObserved. A smaller query radius would silently hide
        // hostiles that the predicate would accept.
        final double radius = isAsleepForBehavior() ? 8.0 : 12.0;
        final List<class_1588> hostiles =
                SharedHostileIndex.getInstance().nearby(villager, radius);
        for (class_1588 hostile : hostiles) {
            final double distance = villager.method_5739(hostile);
            final boolean proactive =
                    CombatSystem.isProactiveVillagerThreat(hostile, villager);
            final boolean lineOfSight = villager.method_6057(hostile);
            final int vertical = Math.abs(hostile.method_31478()
                    - villager.method_31478());
            if (!offTierThreatObserved(proactive, vertical, lineOfSight,
                    distance, isAsleepForBehavior())) {
                continue;
            }
            if (isAsleepForBehavior()) {
                // The villager is woken and raised from ground sleep before flight starts, so it
                // does not flee while still lying down.
                if (villager.method_6113()) villager.method_18400();
                riseFromGroundSleep();
            }
            buildingSystem.noteInterruption("loaded-hostile-" + tier);
            final class_2338 observedPos = lineOfSight
                    ? hostile.method_24515()
                    : PerceptionSystem.heardDirectionAnchor(
                            villager.method_24515(), hostile.method_24515());
            // Only a seen hostile is tracked by id. A heard one leaves the id null, so the
            // clearing audit below never fires for a heard-only threat.
            lastThreatEntityId = lineOfSight ? hostile.method_5667() : null;
            lastThreatPos = observedPos;
            if (lineOfSight) {
                // Seen alarms are stored with confidence 0.95 and heard ones with 0.45. A heard
                // alarm also points at a direction anchor rather than the hostile's position.
                memoryBank.rememberLocation("alarm", observedPos,
                        villager.method_37908(), "firsthand-seen", 0.95f);
                breakAndFlee(hostile);
            } else {
                memoryBank.rememberLocation("alarm", observedPos,
                        villager.method_37908(), "firsthand-heard", 0.45f);
                breakAndFlee(observedPos);
            }
            VillageManager.getInstance().raiseDefenseAlert(observedPos);
            Diagnostics.get().event("THREAT_ONSET", villager,
                    "tier=" + tier
                    + " source=" + (lineOfSight
                            ? hostile.method_5864().toString()
                            : "heard-danger")
                    + " dist=" + String.format(Locale.ROOT, "%.1f", distance)
                    + " observed=" + (lineOfSight ? "seen" : "heard"));
            executeFleeOutsideGoalExecutor();
            if (shouldMaintainDoorLifecycleOffTier(true,
                    survival.hasOwnedDoor())) {
                survival.handleDoors();
            }
            return true;
        }

        final boolean recentHitWindowActive = threatenedUntil > now;
        // No replacement is passed as false because the loop above has already returned on any
        // observed hostile.
        if (offTierThreatAuditCanClear(lastThreatEntityId != null,
                recentHitWindowActive,
                liveRememberedThreat() != null,
                false)
                && !unresolvedSurfaceExitPhysicalCommitment()
                && !unresolvedFleePhysicalLanding()) {
            brakeAbandonedRoute();
            clearFleeRoute();
            // The windows are set to now rather than MIN_VALUE. Every check is "until > now", so
            // both read as expired from this tick on.
            threatenedUntil = now;
            panicUntil = now;
            lastThreatPos = null;
            lastThreatEntityId = null;
            fleeEpisodeElevationFloor = Integer.MIN_VALUE;
            woundedFlightElevationFloor = Integer.MIN_VALUE;
            fleeContourReliefUsed = false;
            villager.method_5728(false);
            Diagnostics.get().event("THREAT_CLEAR", villager,
                    "tier=" + tier + " tracked body gone; loaded local audit found no replacement");
        }
        return false;
    }

    /**
     * Pure predicate: off-tier flight must run while there is a timed threat
     * commitment or an unresolved surface exit.
     */
    public static boolean offTierFleeMustExecute(boolean timedThreatCommitment,
                                                  boolean unresolvedSurfaceExit) {
        return timedThreatCommitment || unresolvedSurfaceExit;
    }

    /**
     * Pure predicate for an off-tier threat sighting: a proactive hostile at
     * most four blocks apart vertically, within 8 blocks (asleep) or 12 blocks
     * (awake), and either in line of sight or within 8 blocks.
     */
    public static boolean offTierThreatObserved(boolean proactive,
                                                 int verticalDistance,
                                                 boolean lineOfSight,
                                                 double distance,
                                                 boolean asleep) {
        // The negated comparison rejects NaN as well as negative distances.
        if (!proactive || verticalDistance > 4 || !(distance >= 0.0)) {
            return false;
        }
        final double radius = asleep ? 8.0 : 12.0;
        // Within 8 blocks, no line of sight is needed. Awake at 10 blocks, it is needed. Asleep,
        // the radius is 8, so sight never matters.
        return distance <= radius && (lineOfSight || distance <= 8.0);
    }

    /**
     * Pure predicate: the threat state may be cleared when a tracked threat
     * existed, the recent-hit window is over, the tracked entity is no longer
     * live, and no replacement threat was observed.
     */
    public static boolean offTierThreatAuditCanClear(
            boolean hadTrackedIdentity,
            boolean recentHitWindowActive,
            boolean trackedEntityStillLive,
            boolean replacementThreatObserved) {
        return hadTrackedIdentity
                && !recentHitWindowActive
                && !trackedEntityStillLive
                && !replacementThreatObserved;
    }

    /** Map a stimulus to an emotional response. */
    private Emotion mapStimulusToEmotion(Stimulus s) {
        // The threatening and positive flags take precedence over the type switch. Types that
        // match none of them give null, which means no emotion.
        if (s.isThreatening()) return Emotion.FEAR;
        if (s.isPositive()) return Emotion.JOY;
        return switch (s.getType()) {
            case VILLAGER_DEATH -> Emotion.SADNESS;
            case VILLAGER_NEARBY -> Emotion.TRUST;
            case WEATHER_THUNDER -> Emotion.FEAR;
            default -> null;
        };
    }

    /** Emotional contagion from nearby villagers. */
    private void spreadEmotions() {
        List<EmotionState> nearbyStates = new ArrayList<>();
        for (class_1646 v : perception.getCachedNearbyVillagers()) {
            // Villagers without a registered brain are skipped, and their emotions do not spread.
            VillagerBrain other = SmartVillagerManager.getInstance().getBrain(v);
            if (other != null) {
                nearbyStates.add(other.emotionState);
            }
        }
        emotionEngine.spreadEmotions(nearbyStates);
    }

    private long forcedMineUntil = Long.MIN_VALUE;

    // =====================================================================
    // DEBUG — hooks that force a need or task so the real goal and task code
    // can be exercised and checked.
    // =====================================================================

    public void debugForceMine(int ticks) {
        this.forcedMineUntil = villager.method_37908().method_8510() + ticks;
        // Stop any other running task and start mining right away instead of
        // waiting for the normal scan cooldown.
        if (gatheringSystem.getCurrentTask() != GatheringSystem.Task.MINING) {
            gatheringSystem.stopTask();
        }
        gatheringSystem.resetScanCooldown();
        gatheringSystem.setForcedDig(true);
        gatheringSystem.startMining();
    }

    // Forced woodcutting; starts right away like forced mining.
    private long forcedChopUntil = Long.MIN_VALUE;
    public void debugForceChop(int ticks) {
        this.forcedChopUntil = villager.method_37908().method_8510() + ticks;
        if (gatheringSystem.getCurrentTask()
                != GatheringSystem.Task.WOODCUTTING) {
            gatheringSystem.stopTask();
        }
        gatheringSystem.resetScanCooldown();
        gatheringSystem.startWoodcutting();
    }

    /** Forced woodcutting aimed at a given target block. */
    public void debugForceChopAt(net.minecraft.class_2338 target, int ticks) {
        debugForceChop(ticks);
        gatheringSystem.debugForceWoodcutTarget(target);
    }

    private long forcedBuildUntil = Long.MIN_VALUE;
    // Optional blueprint type and origin for a forced build.
    private Blueprint.Type forcedBuildType = null;
    private net.minecraft.class_2338 forcedBuildAtPos = null;
    private int buildAwaitTicks;
    private long buildSiteScanRetryAt = Long.MIN_VALUE;
    private long buildFundLastProgressAt = Long.MIN_VALUE;
    private int buildFundLastPack;
    private boolean buildFundingCommitted;
    private long buildFundingCommittedUntil = Long.MIN_VALUE;
    private Blueprint.Type buildFundStepDown;
    private long buildFundStepDownUntil;
    private int buildFundStepDownWorkTicks;
    private long groupHouseSiteDeferredUntil;
    private long groupHouseSiteConfirmedUntil;
    private static final int GROUP_HOUSE_REASSESS_DEFER = 24000;
    private static final int UNSITEABLE_FUND_RETRY = 400;
    private static final int BUILD_SITE_SCAN_RETRY = 40;

    public void debugForceBuild(int ticks) {
        this.forcedBuildUntil = villager.method_37908().method_8510() + ticks;
        this.forcedBuildType = null;
        armForcedBuildHarness();
    }

    public void debugForceBuildType(Blueprint.Type type, int ticks) {
        this.forcedBuildUntil = villager.method_37908().method_8510() + ticks;
        this.forcedBuildType = type;
        this.forcedBuildAtPos = null;
        armForcedBuildHarness();
    }

    public void debugForceBuildAt(Blueprint.Type type, net.minecraft.class_2338 origin, int ticks) {
        this.forcedBuildUntil = villager.method_37908().method_8510() + ticks;
        this.forcedBuildType = type;
        this.forcedBuildAtPos = origin != null ? origin.method_10062() : null;
        armForcedBuildHarness();
    }

    /**
     * Unless the villager is in combat, committed to an escape or sees a
     * threat, stops the current task and navigation and sets the BUILD goal.
     */
    private void armForcedBuildHarness() {
        final long now = villager.method_37908().method_8510();
        // The forced deadline is already set by the caller, so refusing here leaves the forced
        // window running without the goal being set.
        if (combatSystem.isInCombat()
                || hasEscapeCommitment(now)
                || !combatSystem.detectThreats().isEmpty()) {
            return;
        }
        gatheringSystem.stopTask();
        villager.method_5942().method_6340();
        setGoal(Goal.Type.BUILD, 1.2f);
    }

    /** Gives {@code total} building blocks in stacks of at most 64. */
    public void debugGiveBuildingBlocks(int total) {
        // Total 150 gives stacks of 64, 64 and 22. Zero or a negative total gives nothing.
        for (int remaining = total; remaining > 0;) {
            final int n = Math.min(64, remaining);
            inventory.addItem(new class_1799(class_1802.field_20412, n));
            remaining -= n;
        }
    }

    /** Gives seeds for the farming cycle. */
    public void debugGiveSeeds(int count) {
        inventory.addItem(new class_1799(class_1802.field_8317, count));
    }

    /** Drains REST and COMFORT and fills HUNGER, so the sleep need takes over. */
    public void debugDrainRest() {
        // Hunger is filled so that it cannot compete with the drained rest and comfort.
        needSystem.satisfy(NeedType.REST, -1.0f);
        needSystem.satisfy(NeedType.COMFORT, -1.0f);
        needSystem.satisfy(NeedType.HUNGER, 1.0f);
    }

    private long forcedSleepUntil = Long.MIN_VALUE;

    /**
     * Forces sleep: clears the other forced tasks, stops the current task and
     * navigation, and drains rest.
     */
    public void debugForceSleep(int ticks) {
        forcedSocializeUntil = Long.MIN_VALUE;
        forcedMineUntil = Long.MIN_VALUE;
        forcedChopUntil = Long.MIN_VALUE;
        forcedFarmUntil = Long.MIN_VALUE;
        forcedForageUntil = Long.MIN_VALUE;
        forcedBuildUntil = Long.MIN_VALUE;
        forcedBuildType = null;
        forcedBuildAtPos = null;
        forceGroundSleep = false;
        // At least a one-tick window is kept even for zero or negative input.
        forcedSleepUntil = villager.method_37908().method_8510() + Math.max(1, ticks);
        gatheringSystem.stopTask();
        villager.method_5942().method_6340();
        debugDrainRest();
    }

    /** World exists, is server-side, and the brain is not paused. */
    public boolean debugCanRunTickProbe() {
        // The world is checked for null before any other world call is made.
        return villager.method_37908() != null
                && !villager.method_37908().method_8608()
                && brainPausedUntil <= villager.method_37908().method_8510();
    }

    public void debugDrainHunger() {
        // Bring hunger down to an ordinary hungry level.
        final float ordinaryHungry = 0.35f;
        // The difference from 0.35 is passed rather than a fixed amount. A current level of 0.9
        // gives -0.55, and a current level of 0.2 gives +0.15.
        needSystem.satisfy(NeedType.HUNGER,
                ordinaryHungry - needSystem.getSatisfaction(NeedType.HUNGER));
        // Supply food for the eating rule.
        inventory.addOrDrop(new class_1799(class_1802.field_8229, 3));
    }

    /**
     * Whether the brain can run and is free to start eating: not in combat,
     * not threatened, not asleep and not already eating.
     */
    public boolean debugCanEatTickProbe() {
        // The fallback only avoids reading time from a null world. In that case
        // debugCanRunTickProbe is false and the && stops before the time is used.
        final long now = villager.method_37908() != null
                ? villager.method_37908().method_8510()
                : Long.MIN_VALUE;
        return debugCanRunTickProbe()
                && !combatSystem.isInCombat()
                && threatenedUntil <= now
                && !isAsleepForBehavior()
                && eatingTicks <= 0;
    }

    public float debugHungerSatisfaction() {
        return needSystem.getSatisfaction(NeedType.HUNGER);
    }

    /** Off-camera recovery: restores a little rest and comfort when it is not day. */
    private void offCameraNightRecovery() {
        if (villager.method_37908() == null || villager.method_37908().method_8530()) return;
        needSystem.satisfy(NeedType.REST, 0.0007f);
        needSystem.satisfy(NeedType.COMFORT, 1.0f / 1000.0f);
    }

    /** Side-effect-free body gate for {@link #tickConvalescence(long)}. */
    static boolean convalescenceBodyEligible(boolean actuallyAsleep,
                                             boolean fullHealth,
                                             boolean inCombat,
                                             boolean escaping,
                                             boolean immediateBodyHazard,
                                             float hunger,
                                             float rest,
                                             float safety) {
        // The finite checks come before each threshold, so a NaN need fails the gate instead of
        // slipping through a comparison.
        return actuallyAsleep
                && !fullHealth
                && !inCombat
                && !escaping
                && !immediateBodyHazard
                && Float.isFinite(hunger)
                && hunger >= 0.55f
                && Float.isFinite(rest)
                && rest >= 0.70f
                && Float.isFinite(safety)
                && safety >= 0.35f;
    }

    /**
     * A heal step is due 200 ticks after the later of the last damage and the
     * last heal; an unset anchor or a time before the anchor is never due.
     */
    static boolean convalescenceStepDue(long now,
                                        long lastDamageTick,
                                        long lastHealTick) {
        final long anchor = Math.max(lastDamageTick, lastHealTick);
        // The anchor is the later of the last damage and the last heal. If the last damage is at
        // 1000 and the last heal at 1150, the next step is due at 1350. An unset anchor is
        // rejected before the subtraction, which would otherwise overflow.
        return anchor != Long.MIN_VALUE && now >= anchor && now - anchor >= 200L;
    }

    /**
     * Clamps a saved tick that lies beyond the current world time; an unset
     * tick stays unset.
     */
    static long restoreConvalescenceTick(long savedTick, long now) {
        if (savedTick == Long.MIN_VALUE) {
            return Long.MIN_VALUE;
        }
        // A saved tick later than the current time is clamped to now. Otherwise
        // convalescenceStepDue would treat it as not due until the world caught up.
        return savedTick > now ? now : savedTick;
    }

    /**
     * While sleeping safely and well fed and rested, heals one health point per
     * due step and pays for it with a little hunger.
     */
    private void tickConvalescence(long now) {
        final float max = villager.method_6063();
        final float hunger = needSystem.getSatisfaction(NeedType.HUNGER);
        final float rest = needSystem.getSatisfaction(NeedType.REST);
        final float safety = needSystem.getSatisfaction(NeedType.SAFETY);
        final boolean fullHealth = !Float.isFinite(max) || max <= 0.0f
                || villager.method_6032() >= max;
        final boolean escaping = combatSystem.isRetreating()
                || hasEscapeCommitment(now)
                || activeFleeOwnsPhysicalResolution();
        // The first gate passes false for the body hazard, so the hazard is only queried once a
        // step is actually due.
        if (!convalescenceBodyEligible(isAsleepForBehavior(), fullHealth,
                combatSystem.isInCombat(), escaping, false,
                hunger, rest, safety)) {
            return;
        }

        // If an anchor is unset or lies in the future, the cadence restarts at now. The first heal
        // then comes 200 ticks later.
        if (lastBodilyDamageTick == Long.MIN_VALUE
                || lastBodilyDamageTick > now
                || (lastConvalescentHealTick != Long.MIN_VALUE
                && lastConvalescentHealTick > now)) {
            // No usable anchor: start the cadence now.
            lastBodilyDamageTick = now;
            lastConvalescentHealTick = now;
            return;
        }
        if (!convalescenceStepDue(now, lastBodilyDamageTick,
                lastConvalescentHealTick)) {
            return;
        }
        final boolean immediateBodyHazard =
                survival.hasImmediateBodyHazard();
        // Eligibility is checked again with the real body hazard before any health changes.
        if (!convalescenceBodyEligible(true, fullHealth, false, false,
                immediateBodyHazard, hunger, rest, safety)) {
            return;
        }
        final float before = villager.method_6032();
        villager.method_6025(1.0f);
        final float restored = villager.method_6032() - before;
        // The negated test also catches NaN. When no health is restored, the heal tick and the
        // hunger cost are skipped, so the step is retried on a later tick.
        if (!(restored > 0.0f)) return;
        lastConvalescentHealTick = now;
        needSystem.satisfy(NeedType.HUNGER, -0.01f);
        Diagnostics.get().event("CONVALESCENT_HEAL", villager,
                "safe sleep restored " + restored
                + " health; nutrition paid and cadence retained");
    }

    /** Return raw rest satisfaction. */
    public float debugRestSatisfaction() {
        return needSystem.getSatisfaction(NeedType.REST);
    }

    /** Force a forage need for {@code ticks} ticks. */
    private long forcedForageUntil = Long.MIN_VALUE;
    public void debugForceForage(int ticks) {
        this.forcedForageUntil = villager.method_37908().method_8510() + ticks;
    }

    /** Force the farming cycle (till/plant/harvest). */
    private long forcedFarmUntil = Long.MIN_VALUE;
    public void debugForceFarm(int ticks) {
        this.forcedFarmUntil = villager.method_37908().method_8510() + ticks;
        // As with mining: stop any other running task, reset the scan cooldown
        // and start farming right away.
        if (gatheringSystem.getCurrentTask() != GatheringSystem.Task.FARMING) {
            gatheringSystem.stopTask();
        }
        gatheringSystem.resetScanCooldown();
        gatheringSystem.startFarming();
    }

    /** Force the socialize need for {@code ticks} ticks. */
    private long forcedSocializeUntil = Long.MIN_VALUE;
    public void debugForceSocialize(int ticks) {
        this.forcedSocializeUntil = villager.method_37908().method_8510() + ticks;
    }

    /** Forces a conversation between this villager and another, both ways. */
    public void debugForceConversationWith(VillagerBrain other, int ticks) {
        // Self-pairing and null worlds are rejected. Both sides are armed so that each one has the
        // other as its partner.
        if (other == null || other == this
                || villager.method_37908() == null
                || other.villager.method_37908() == null) return;
        armDebugConversation(other, ticks);
        other.armDebugConversation(this, ticks);
    }

    /**
     * Clears the other forced tasks, wakes the villager, resets the
     * conversation state, sets the partner and the SOCIALIZE goal.
     */
    private void armDebugConversation(VillagerBrain other, int ticks) {
        forcedSleepUntil = Long.MIN_VALUE;
        forcedChopUntil = Long.MIN_VALUE;
        forcedFarmUntil = Long.MIN_VALUE;
        forcedForageUntil = Long.MIN_VALUE;
        forcedBuildUntil = Long.MIN_VALUE;
        forcedMineUntil = Long.MIN_VALUE;
        forcedBuildType = null;
        forcedBuildAtPos = null;
        forceGroundSleep = false;
        // The villager is woken before socializing, because a sleeping one cannot hold the
        // conversation.
        if (villager.method_6113()) villager.method_18400();
        riseFromGroundSleep();
        gatheringSystem.stopTask();
        forcedSocializeUntil = villager.method_37908().method_8510()
                + Math.max(1, ticks);
        // The session and the rest cooldown are reset, so leftover state from an earlier chat
        // cannot block the forced one.
        conversationSession = null;
        conversationRestPartnerId = null;
        conversationRestUntil = Long.MIN_VALUE;
        chatPartnerId = other.villager.method_5667();
        chatLastTick = villager.method_37908().method_8510();
        setGoal(com.allerel.sapience.villager.goals.Goal.Type.SOCIALIZE, 1.2f);
    }

    /**
     * Tries to enter combat with the first detected threat through
     * CombatSystem; sets the FIGHT goal when it does.
     */
    public boolean debugForceEngage() {
        final List<class_1309> threats = combatSystem.detectThreats();
        // With no threats, the method returns without changing the goal.
        if (threats.isEmpty()) return false;
        final boolean engaged =
                combatSystem.debugEnterCombatForOutnumberedProof(threats.get(0));
        if (engaged) setGoal(Goal.Type.FIGHT, 1.5f);
        return engaged;
    }

    /** Tries to speak a fixed adult line through the speech system. */
    public boolean debugTrySayAdultLine() {
        return speech.say(villager, "To arms, everyone!", emotionState, true);
    }

    /** Sets a grudge value toward the target. */
    public void debugAddGrudge(UUID target, float value) {
        psychologySystem.debugSetGrudge(target, value);
    }

    /** Sets a loyalty value toward the target. */
    public void debugAddLoyalty(UUID target, float value) {
        psychologySystem.debugSetLoyalty(target, value);
    }
}
