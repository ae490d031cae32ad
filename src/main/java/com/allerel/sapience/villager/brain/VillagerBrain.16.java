package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.ComingOfAgeMentorship;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.goals.HabitTracker;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.learning.LearningEngine;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.memory.MemoryType;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.social.HumanContinuity;
import com.allerel.sapience.villager.social.Relationship;
import com.allerel.sapience.villager.social.SocialContactLedger;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_2338;

/**
 * Per-villager decision state. Goals pass through the adjust* filters, and executeCurrentGoal then
 * runs at most one goal per call. Each filter either returns the goal it was given or a new Goal
 * with a fixed priority.
 */
public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final SocialContactLedger contactLedger;
    private final HumanContinuity humanContinuity;
    final PerceptionSystem perception;
    private final LearningEngine learningEngine;
    private final GoalPlanner goalPlanner;
    final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final ComingOfAgeMentorship comingOfAgeMentorship;
    final PsychologySystem psychologySystem;
    final ConsolationBehavior consolation;
    final VillagerSpeech speech;
    private final DailySchedule schedule;

    Goal currentGoal;

    private final HabitTracker habits = new HabitTracker();
    boolean intentionalStillness;
    private int regretCooldown; // ticks until regret can fire again
    private boolean forceGroundSleep;

    /** Nudge the selected goal to fit what the village economy now needs: during
     *  work hours, idle/low-priority villagers are steered toward producing
     *  demanded material (chop if trees allow, otherwise mine). No-op when
     *  gathering is disabled, outside work hours, or for higher-priority goals. */
    private Goal adjustForDemand(Goal goal) {
        if (goal == null || !SapienceConfig.get().enableGathering) return goal;
        if (!schedule.shouldWork()) return goal;
        // A villager heading to store materials must finish that, not get
        // steered back into gathering more.
        if (goal.getType() == Goal.Type.STORE_ITEMS) return goal;
        boolean idleish = goal.getType() == Goal.Type.WORK
                || goal.getType() == Goal.Type.GATHER_RESOURCES
                || goal.getType() == Goal.Type.WANDER;
        // Work, gather and wander goals are redirected whatever their priority. Any other goal is
        // redirected only when its priority is below 0.45.
        if (!idleish && goal.getPriority() >= 0.45F) return goal;
        if (VillageManager.getInstance().getMaterialDemand(villager.method_5667()) <= 0) return goal;
        Goal.Type rally = rallyMaterialGoal(goalPlanner.isChopFeasible(), goalPlanner.isMineFeasible());
        // When neither chopping nor mining is feasible, the original goal is kept.
        return rally != null ? new Goal(rally).withPriority(0.72F) : goal;
    }

    /** Execution-side route for material demand. Wood is prioritized only when the caller reports chopping as feasible. */
    public static Goal.Type rallyMaterialGoal(boolean chopFeasible, boolean mineFeasible) {
        // Chopping wins whenever both options are feasible.
        if (chopFeasible) return Goal.Type.CHOP_WOOD;
        if (mineFeasible) return Goal.Type.MINE;
        return null;
    }

    /** Feed the village by schedule. At meal times a villager eats if they
     *  have food and aren't already well fed; if they have no food, they head
     *  out to find some. Critical needs (sleep, flight, eating) and already-urgent
     *  goals are left alone so this never overrides survival. */
    private Goal adjustForMeals(Goal goal) {
        if (goal == null) return null;
        if (!schedule.shouldEat()) return goal;
        switch (goal.getType()) {
            case EAT, FIND_FOOD, SLEEP, FLEE_DANGER, SEEK_SHELTER,
                 CARE_FOR_CHILD, SEEK_HELP, FIGHT, DEFEND_VILLAGE, MOURN -> { return goal; }
            default -> {}
        }
        // Goals at 0.80 or above are kept. The replacement uses 0.70, so it never outranks them.
        if (goal.getPriority() >= 0.80F) return goal;
        // Hunger satisfaction above 0.85 counts as well fed.
        if (needSystem.getSatisfaction(NeedType.HUNGER) > 0.85F) return goal;
        return inventory.hasAnyFood()
                ? new Goal(Goal.Type.EAT).withPriority(0.70F)
                : new Goal(Goal.Type.FIND_FOOD).withPriority(0.70F);
    }

    /** Pull evening toward the village, toward people. During the social window
     *  an outgoing villager down-shifts whatever generic work they were doing and
     *  gathers. Only the elective stays move — high-priority needs (eating, safety,
     *  family care, home, courtship, ceremony) still win. */
    private Goal adjustForEvening(Goal goal) {
        if (goal == null) return null;
        if (!schedule.shouldSocialize()) return goal;
        switch (goal.getType()) {
            case EAT, FIND_FOOD, SLEEP, FLEE_DANGER, SEEK_SHELTER, CARE_FOR_CHILD,
                 HELP_FRIEND, SEEK_HELP, GO_HOME, COURT, MARRY, CELEBRATE,
                 FIGHT, DEFEND_VILLAGE, MOURN -> { return goal; }
            default -> {}
        }
        // Villagers with extraversion below 0.25 keep their own evening goal.
        if (goal.getPriority() >= 0.70F) return goal;
        if (personality.getExtraversion() < 0.25F) return goal;
        return new Goal(Goal.Type.SOCIALIZE).withPriority(0.55F);
    }

    /** A child is still learning and growing, not running a household. Adult
     *  work, fights, courtship and roaming are replaced by staying near a trusted
     *  adult, going home, or seeking shelter; other goals pass through. */
    private Goal adjustForChild(Goal goal) {
        if (goal == null) return null;
        if (!villager.method_6109()) return goal;
        switch (goal.getType()) {
            // These goals fall through and get replaced. Every goal type not listed is returned as
            // is.
            case TRADE, CRAFT, STORE_ITEMS, CARE_FOR_CHILD, SEEK_HELP,
                 FARM, MINE, CHOP_WOOD, BUILD, GATHER_RESOURCES, PATROL,
                 EXPLORE, INVESTIGATE, WANDER, WORK, COURT, MARRY,
                 FIGHT, DEFEND_VILLAGE -> {}
            default -> { return goal; }
        }

        class_2338 adultHome =
            VillageManager.getInstance().householdOf(villager.method_5667());
        // The village household is preferred, and the remembered home is used only when there is
        // none.
        if (adultHome == null) adultHome = memoryBank.recallLocation("home");

        return new Goal(childFallbackGoal(hasWillingSocialPartner(), adultHome != null))
                .withPriority(0.5F);
    }

    static Goal.Type childFallbackGoal(boolean trustedAdultNearby, boolean hasHome) {
        // Being near a willing partner takes precedence over having a home.
        if (trustedAdultNearby) return Goal.Type.SOCIALIZE;
        return hasHome ? Goal.Type.GO_HOME : Goal.Type.SEEK_SHELTER;
    }

    /** A long-isolated or bereaved adult keeps essential and work goals, but
     *  elective low-priority ones give way to shelter when it is dark, wet,
     *  injured, afraid or tired, and exploring turns back toward home. */
    private Goal adjustForIsolation(Goal proposed, boolean willingPersonNearby) {
        if (proposed == null || villager.method_6109()) return proposed;
        long now = villager.method_37908().method_8510();
        // The ledger receives a contact count that is either 1 or 0, plus whether a strongest
        // named dead exists.
        var state = contactLedger.state(
            now, willingPersonNearby ? 1 : 0, strongestNamedDead() != null);
        // Only these two states trigger the changes below. Every other isolation state passes the
        // goal through untouched.
        boolean separated = state == SocialContactLedger.IsolationState.LONG_ISOLATION
            || state == SocialContactLedger.IsolationState.BEREAVED_AND_ALONE;
        if (!separated) return proposed;
        Goal.Type type = proposed.getType();
        switch (type) {
            case EAT, FIND_FOOD, SLEEP, FLEE_DANGER, SEEK_SHELTER, STORE_ITEMS,
                 CARE_FOR_CHILD, HELP_FRIEND, SEEK_HELP, FARM, MINE, CHOP_WOOD,
                 BUILD, GATHER_RESOURCES, FIGHT, DEFEND_VILLAGE, MOURN ->
                {
                return proposed;
            }
            default -> {}
        }
        // Elective goals at priority 0.70 or above survive isolation unchanged.
        if (proposed.getPriority() >= 0.70F) return proposed;

        class_2338 home = VillageManager.getInstance()
            .householdOf(villager.method_5667());
        if (home == null) home = memoryBank.recallLocation("home");
        // Shelter needs a current reason: darkness, rain overhead, injury,
        // fear, or low rest.
        long dayTime = Math.floorMod(villager.method_37908().method_8532(), 24_000L);
        // Hours 12000 up to but not including 23000 of the 24000-tick day count as dark. floorMod
        // keeps negative day times in range, so a day time of 36500 maps to 12500, which is dark.
        boolean dark = dayTime >= 12_000L && dayTime < 23_000L;
        boolean wet = villager.method_37908().method_8419()
            && villager.method_37908().method_8311(villager.method_24515());
        // Injured means below 65% of max health. With a max of 20, that is anything under 13.
        boolean injured = villager.method_6032() < villager.method_6063() * 0.65F;
        boolean shouldShelter = isolationShelterReason(
            true, dark, wet, injured,
            emotionState.getIntensity(Emotion.FEAR),
            needSystem.getSatisfaction(NeedType.REST), willingPersonNearby);
        if (shouldShelter) {
            // 0.68 stays below the 0.70 keep-bar, so the replacement goal is weighed again on
            // later passes instead of locking in.
            return new Goal(home != null ? Goal.Type.GO_HOME : Goal.Type.SEEK_SHELTER)
                .withPriority(0.68F);
        }
        // With no shelter reason, exploring is still pulled back to home, or to RELAX when no home
        // is known.
        if (type == Goal.Type.EXPLORE || type == Goal.Type.INVESTIGATE) {
            return new Goal(home != null ? Goal.Type.GO_HOME : Goal.Type.RELAX)
                .withPriority(0.42F);
        }
        return proposed;
    }

    static boolean isolationShelterReason(boolean separated, boolean dark,
                                          boolean exposedWeather, boolean injured,
                                          float fear, float restSatisfaction,
                                          boolean willingSupportNearby) {
        if (!separated || willingSupportNearby) return false;
        // A NaN or infinite fear or rest value always means no shelter, even when it is dark, wet
        // or the villager is injured. Without this line those flags would still return true.
        if (!Float.isFinite(fear) || !Float.isFinite(restSatisfaction)) return false;
        if (dark || exposedWeather || injured) return true;
        if (fear >= 0.45F) return true;
        return restSatisfaction < 0.30F;
    }

    /** Shift bias when a goal turns out badly (rate-limited). */
    private void registerRegret(Goal.Type type) {
        if (regretCooldown > 0) return;
        // The cooldown is armed before the side effects. While it is above zero, further regrets
        // are dropped, not queued.
        regretCooldown = 1200;
        // Shift future bias away from this choice.
        learningEngine.learnFromObservation(situationLabel(), type.name(), -0.5F);
        psychologySystem.addShame(0.05F);
        memoryBank.store(new Memory(MemoryType.SEMANTIC, Memory.EventKind.REGRET, Memory.Provenance.FIRSTHAND,
            "regret_" + type.name().toLowerCase(),
            villager.method_37908().method_8510(),
            villager.method_24515(), null, Emotion.SADNESS, 0.4F));
        if (SapienceConfig.get().enableSpeech) {
            speech.say(villager, regretLine(type), emotionState);
        }
    }

    private String regretLine(Goal.Type t) {
        return switch (t) {
            case EAT, FIND_FOOD, FARM -> "I should have seen to food sooner.";
            case FLEE_DANGER -> "I should have run sooner.";
            case CRAFT, MINE, CHOP_WOOD, GATHER_RESOURCES -> "That was a waste of effort.";
            case SOCIALIZE, COURT -> "Maybe I tried too hard there.";
            case BUILD -> "I shouldn't have started building unprepared.";
            case EXPLORE, INVESTIGATE, WANDER -> "I shouldn't have wandered off like that.";
            case FIGHT, DEFEND_VILLAGE -> "I shouldn't have picked that fight.";
            default -> "I should have handled that differently.";
        };
    }

    // ═══════ ROMANTIC REJECTION ══════════════════════════════════

    /**
     * This villager was turned away by {@code rejecterId}. Sadness (plus anger and
     * disgust for a disagreeable villager), stress, a strained relationship and a
     * memory of who refused them; a refused courtship is also chronicled.
     */
    public void onRomanticRejection(UUID rejecterId, String rejecterName, boolean wasCourting) {
        boolean bitter = personality.getAgreeableness() < 0.4F;
        // A refused courtship hits harder: sadness is 0.6 instead of 0.4, and anger for a bitter
        // villager is 0.3 instead of 0.2.
        float intensity = wasCourting ? 0.6F : 0.4F;

        emotionState.trigger(Emotion.SADNESS, intensity);
        if (bitter) {
            emotionState.trigger(Emotion.ANGER, intensity * 0.5F);
            emotionState.trigger(Emotion.DISGUST, 0.2F);
        }

        psychologySystem.addStress(wasCourting ? 0.12F : 0.06F);

        Relationship rel = socialNetwork.get(rejecterId);
        // With no relationship on record, only the strain step is skipped. The memory and
        // chronicle entry are still written.
        if (rel != null) rel.onNegativeInteraction(wasCourting ? 0.4F : 0.2F);

        // Memory must actually know who refused them.
        memoryBank.store(new Memory(MemoryType.SOCIAL, Memory.EventKind.ROMANTIC_REJECTION, Memory.Provenance.FIRSTHAND,
            "turned_away_by", villager.method_37908().method_8510(),
            villager.method_24515(), rejecterId, Emotion.SADNESS, intensity));

        if (wasCourting) {
            Chronicle.record(Chronicle.Category.ROMANTIC_REJECTION,
                villager.method_5667(), rejecterId, -1,
                "\u00a7d" + displayName() + "'s heart was turned away by " + rejecterName + ".");
        }

        if (SapienceConfig.get().enableSpeech) {
            speech.sayRejection(villager, bitter, emotionState);
        }
    }

    // ═══════ GOAL EXECUTION ═════════════════════════════════════

    private void executeCurrentGoal() {
        intentionalStillness = false;
        reconcilePhysicalGuidanceCommitment();
        // Sleep is forced at 1.0 before the combat check, so a fight at 1.5 or a flight at 1.4
        // still takes over in the same tick.
        if (forceGroundSleep) {
            setGoal(Goal.Type.SLEEP, 1.0F);
        }
        long executionNow = villager.method_37908().method_8510();
        boolean unresolvedEscape = hasEscapeCommitment(executionNow)
            || activeFleeOwnsPhysicalResolution();

        // Combat preempts everything — a fighting villager stops deliberating.
        if (combatSystem.isInCombat()) {
            // An ongoing FIGHT or DEFEND_VILLAGE goal is left in place rather than replaced with a
            // new FIGHT goal every tick.
            if (currentGoal == null
                    || (currentGoal.getType() != Goal.Type.FIGHT
                        && currentGoal.getType() != Goal.Type.DEFEND_VILLAGE)) {
                setGoal(Goal.Type.FIGHT, 1.5F);
            }
        } else if (unresolvedEscape) {
            if (currentGoal == null || currentGoal.getType() != Goal.Type.FLEE_DANGER) {
                setGoal(Goal.Type.FLEE_DANGER, 1.4F);
            }
        }

        // Combat and an unresolved flight response end any deliberation in progress.
        boolean acuteGoalAligned = combatSystem.isInCombat() || unresolvedEscape;
        // Weighing must be ended before the isWeighing check further down. Otherwise a fighting or
        // fleeing villager would deliberate instead of acting this tick.
        if (acuteGoalAligned && isWeighing()) endWeighing();

        // Someone is waking them up
        boolean dayOrInterrupt = (villager.method_37908() != null
                    && villager.method_37908().method_8530())
                || combatSystem.isInCombat() // Wake up if attacked!
                || (currentGoal != null
                    && (currentGoal.getType() == Goal.Type.FLEE_DANGER
                        || currentGoal.getType() == Goal.Type.FIGHT
                        || currentGoal.getType() == Goal.Type.DEFEND_VILLAGE
                        || currentGoal.getType() == Goal.Type.SEEK_SHELTER));
        // Waking happens only when the goal is no longer SLEEP and it is day or the villager faces
        // an acute goal.
        if (isAsleepForBehavior() && (currentGoal == null || currentGoal.getType() != Goal.Type.SLEEP) && dayOrInterrupt) {
            if (villager.method_6113()) villager.method_18400();
            riseFromGroundSleep();
        }

        // The building record is told about the interruption even when there is no goal at all.
        if (currentGoal == null) {
            buildingSystem.noteInterruption("no-active-goal");
            return;
        }
        // Deliberating: the villager weighs the situation instead of acting.
        if (isWeighing()) {
            buildingSystem.noteInterruption("deliberation");
            tickWeighing();
            return;
        }

        // Every non-build goal is a deliberate alternative to the preserved site record.
        // BUILD is the only goal allowed to leave that claim unchanged.
        if (currentGoal.getType() != Goal.Type.BUILD) {
            buildingSystem.noteInterruption("goal-" + currentGoal.getType().name().toLowerCase(Locale.ROOT));
        }

        currentGoal.tick();

        // An expired flight is renewed while a threat or an unfinished escape remains. Any other
        // expired goal counts as failed and the villager's navigation is stopped.
        if (currentGoal.isExpired()) {
            if (currentGoal.getType() == Goal.Type.FLEE_DANGER
                    && (unresolvedFleeThreatAtExpiry(villager.method_37908().method_8510())
                        || unresolvedSurfaceExitPhysicalCommitment()
                        || unresolvedFleePhysicalLanding())) {
                // An active threat or unfinished physical escape keeps the flight going.
                setGoal(Goal.Type.FLEE_DANGER, 1.4F);
            } else if (currentGoal.getType() == Goal.Type.FLEE_DANGER) {
                // Flight ended without an acute threat: clear it and hand off to
                // post-flight recovery before ordinary planning.
                Goal.Type expired = currentGoal.getType();
                // The failure is reported and the flee state cleared before currentGoal is nulled,
                // so both still see the expired goal.
                goalPlanner.onGoalFailed(currentGoal);
                clearResolvedFleeState(villager.method_37908().method_8510());
                currentGoal = null;
                Diagnostics.get().event(
                    "FLEE_WATCHDOG_HANDOFF", villager,
                    "flight watchdog ended without acute threat; resolving civic recovery before ordinary planning");
                handOffAfterFlee(expired);
                return;
            } else {
                goalPlanner.onGoalFailed(currentGoal);
                villager.method_5942().method_6340();
                currentGoal = null;
                return;
            }
        }

        // Captured before dispatch, because an executor may install a different goal during the
        // same tick.
        Goal executedGoal = currentGoal;
        Goal.Type executedType = executedGoal.getType();

        float reward = switch (executedType) {
            case EAT, FIND_FOOD -> executeEat();
            case SLEEP -> executeSleep();
            case FLEE_DANGER -> executeFlee();
            case SEEK_SHELTER, GO_HOME -> executeGoHome();
            case TRADE -> executeTrade();
            case CRAFT -> executeCraft();
            case PICK_UP_ITEMS -> executePickUpItems();
            case STORE_ITEMS -> executeStoreItems();
            case SOCIALIZE -> executeSocialize();
            case CARE_FOR_CHILD -> executeCareForChild();
            case HELP_FRIEND -> executeHelpFriend();
            case CONSOLE -> consolation.executeConsole();
            case FOLLOW_PLAYER -> executeFollowPlayer();
            case SEEK_HELP -> executeSeekHelp();
            case RELAX -> executeIdleRest();
            case FARM -> executeFarm();
            case MINE -> executeMine();
            case CHOP_WOOD -> executeChopWood();
            case BUILD -> executeBuild();
            case WORK, GATHER_RESOURCES -> executeGather();
            case PATROL -> executePatrol();
            case EXPLORE -> executeExplore();
            case INVESTIGATE -> executeInvestigate();
            case WANDER -> executeWander();
            case COURT, MARRY -> executeRomance();
            case LEARN_SKILL -> executeSparring();
            case CELEBRATE -> executeCelebrate();
            case FIGHT, DEFEND_VILLAGE -> executeCombat();
            case MOURN -> executeMourn();
            case AVOID_ENEMY -> executeAvoidEnemy();
            case CONFRONT -> executeConfront();
            case SEEK_REVENGE -> executeSeekRevenge();
            default -> 0f;
        };

        // Coping only counts as a safe sample outside combat, with no escape commitment, and with
        // hunger and safety each at 0.30 or above.
        boolean safeCopingSample = !combatSystem.isInCombat()
                && !hasEscapeCommitment(villager.method_37908().method_8510())
                && needSystem.getSatisfaction(NeedType.HUNGER) >= 0.30F
                && needSystem.getSatisfaction(NeedType.SAFETY) >= 0.30F;
        humanContinuity.observeCoping(executedType, psychologySystem.getStress(),
            villager.method_37908().method_8510(), safeCopingSample);

        // Bookkeeping only while the current goal is still the one executed this
        // frame; an interruption may have installed a new goal in the same tick.
        if (reward != 0f && executorStillOwnsGoal(executedGoal, currentGoal)) {
            learningEngine.learnFromObservation(situationLabel(), currentGoal.getType().name(), reward);

            // Only a reward above 0.3 completes the goal. A reward between 0 and 0.3 just updates
            // learning and the goal keeps running. A negative reward registers regret but also
            // leaves the goal in place.
            if (reward > 0.3f) {
                Goal.Type done = currentGoal.getType();
                if (done == Goal.Type.FLEE_DANGER) {
                    // A brave villager is ashamed of having fled.
                    boolean cowardly = personality.getBravery() > 0.6F;
                    if (cowardly) psychologySystem.addShame(0.15F);
                } else if (isAchievement(done)) {
                    // Building earns twice the pride (0.2) of the other achievements (0.1).
                    psychologySystem.addPride(done == Goal.Type.BUILD ? 0.2F : 0.1F);
                }
                habits.recordCompletion(schedule.getCurrentPhase(), done);
                goalPlanner.onGoalCompleted(currentGoal);
                villager.method_5942().method_6340();
                currentGoal = null;
                // Called for every completed goal type, after currentGoal has been cleared.
                handOffAfterFlee(done);
            } else if (reward < 0f) {
                registerRegret(currentGoal.getType());
            }
        }
    }

    private boolean isAchievement(Goal.Type t) {
        return switch (t) {
            case BUILD, MINE, CHOP_WOOD, FARM, CRAFT, GATHER_RESOURCES,
                 MARRY, FIGHT, DEFEND_VILLAGE -> true;
            default -> false;
        };
    }

    private static boolean mentorshipWorkSkill(SkillType skill) {
        return switch (skill) {
            case FARMING, MINING, WOODCUTTING, BUILDING, TRADING, CRAFTING,
                 COOKING, FISHING -> true;
            default -> false;
        };
    }

    private void offerCompletedWorkToYoungWitnesses(SkillType skill) {
        // Nothing is offered for non-work skills, by a child, with no world, or when the world
        // check on the next line is true.
        if (!mentorshipWorkSkill(skill) || villager.method_6109()
                || villager.method_37908() == null
                || villager.method_37908().method_8608()) return;
        long now = villager.method_37908().method_8510();
        for (class_1646 child : perception.getNearbyVillagers(8.0)) {
            // Only living children within 8 blocks that pass the method_6057 check against this
            // villager are considered.
            if (child == null || !child.method_5805() || !child.method_6109()
                    || !child.method_6057(villager)) continue;
            VillagerBrain childBrain = SmartVillagerManager.getInstance()
                    .getBrain(child);
            // Children without a brain are skipped silently.
            if (childBrain == null) continue;
            childBrain.comingOfAgeMentorship.observeCompletedWork(
                    villager.method_5667(), displayName(), skill,
                    skillSystem.getLevel(skill), now);
        }
    }

    private static SkillType mentorshipSkillForRole(VillageManager.VillageRole role) {
        // A null role and any role not listed both give null, so callers must handle null.
        if (role == null) return null;
        return switch (role) {
            case FARMER -> SkillType.FARMING;
            case BUILDER -> SkillType.BUILDING;
            case MINER -> SkillType.MINING;
            case WOODCUTTER -> SkillType.WOODCUTTING;
            case TRADER -> SkillType.TRADING;
            default -> null;
        };
    }

}
