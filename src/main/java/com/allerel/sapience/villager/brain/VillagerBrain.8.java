package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.FarmTopologyPolicy;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.goals.HabitTracker;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.religion.RitualParticipationPolicy;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.social.SocialNetwork;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_2338;

/**
 * The central brain of a villager entity.
 * Coordinates perception, emotion, memory, needs, goals, and behavior.
 */
public class VillagerBrain {

    final class_1646 villager;
    final EmotionState emotionState;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;
    private final GoalPlanner goalPlanner;
    final VillagerInventory inventory;

    // Subsystems
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final MilitarySystem militarySystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    /** Routine grief consolation: comfort the grieving. */
    final ConsolationBehavior consolation;
    /** Basic survival foraging. */
    private final VillagerForaging foraging;

    private final DailySchedule schedule;

    Goal currentGoal;

    private String currentState = "idle"; // current action description
    private List<Stimulus> lastStimuli = Collections.emptyList();
    private final HabitTracker habits = new HabitTracker();
    /**
     * These windows use the same MIN_VALUE sentinel as the forced commands. defenseReturnUntil is
     * put back to it once the return has finished.
     */
    private long woundedShelterUntil = Long.MIN_VALUE;
    private long confirmedAlarmMobilizationUntil = Long.MIN_VALUE;
    private long exposedNightShelterUntil = Long.MIN_VALUE;
    private long defenseReturnUntil = Long.MIN_VALUE;

    /** The shelter this villager is heading to in an emergency. Null when none. */
    private class_2338 emergencyShelter = null;

    // Track eating state (multi-tick eating)
    int eatingTicks = 0;
    // Log the eat-while-asleep suppression only on the rising edge so the diagnostics
    // log records the condition without repeating every plan tick while it persists.
    private boolean eatSleepSuppressionLogged = false;
    /** Whether duty provisioning may replace patrol duty in the current plan pass. */
    private boolean dutyPreparationReadyThisPlan = false;
    // Claimed bed position
    private class_2338 claimedBed = null;
    // Set once the claimed bed has been noticed to be missing.
    private boolean claimedBedMissingNoticed = false;
    // Forced actions from player commands
    private long forcedMineUntil = Long.MIN_VALUE;
    /**
     * Long.MIN_VALUE means no window, because "until > now" is false for any clock value. When
     * several windows are active at once, the order of checks in plan() decides: mine, chop,
     * build, forage, farm, then socialize. Forced sleep is checked much later, after eating,
     * wounds and the defense return.
     */
    private long forcedBuildUntil = Long.MIN_VALUE;
    private long forcedForageUntil = Long.MIN_VALUE;
    private long forcedFarmUntil = Long.MIN_VALUE;
    private long forcedSocializeUntil = Long.MIN_VALUE;
    private long forcedChopUntil = Long.MIN_VALUE;
    private long forcedSleepUntil = Long.MIN_VALUE;
    // Personal commitment to fund a build in progress.
    private boolean buildFundingCommitted = false;
    private long buildFundingCommittedUntil = Long.MIN_VALUE;
    /** Committed to sleeping on open ground. */
    private boolean groundSleeping = false;
    /** The player currently being followed (UUID). Null when not following. */
    private UUID followingPlayer = null;

    /**
     * Selects the next goal: urgent overrides first, then the planner's pick layered with
     * contextual adjustments (role → deposit → demand → meals → evening → crafting → family
     * → psychology → earned coping → weather → shelter reality → festival → child → isolation
     * → life project → prerequisites) before activating it.
     */
    private void plan() {
        // ── COMBAT MODE: Override everything ──
        if (combatSystem.isInCombat()) {
            if (SapienceConfig.get().enableCombat) {
                // Priorities here run from 1.5 for fighting, 1.4 for fleeing, 1.25 for the alarm
                // and 1.2 for player commands, down to 0.6 for duty.
                setGoal(Goal.Type.FIGHT, 1.5f); // highest priority
                return;
            } else {
                // Combat disabled (peaceful world) — calm down
                combatSystem.exitCombat();
            }
        }

        // An active escape commitment outranks everything below.
        if (hasEscapeCommitment(villager.method_37908().method_8510())) {
            setGoal(Goal.Type.FLEE_DANGER, 1.4f);
            return;
        }

        // A confirmed alarm mobilizes villagers ready for military duty to investigate.
        long planNow = villager.method_37908().method_8510();
        // Mobilization also requires a remembered "alarm" location and readiness for military
        // duty.
        if (confirmedAlarmMobilizationActive(planNow, confirmedAlarmMobilizationUntil,
                memoryBank.recallLocation("alarm") != null, readyForMilitaryDuty())) {
            setGoal(Goal.Type.INVESTIGATE, 1.25f);
            return;
        }

        // At night, an open-ground sleeper wakes and flees when a hostile comes close.
        if (groundSleeping && villager.method_37908() != null
                && !villager.method_37908().method_8530()
                && shouldWakeGroundSleeperForNearbyThreat(insideCoveredNightRest())) {
            // The wake only happens if a threat is actually found within 12. Otherwise the sleeper
            // stays down and planning continues.
            class_1588 sleeperThreat = nearestOpenSleepThreat(12d);
            if (sleeperThreat != null) {
                riseFromGroundSleep();
                emergencyShelter = emergencyShelterOrigin();
                // Math.max keeps a longer shelter window that is already running. The new window
                // ends 20 * 60 = 1200 clock units from now, and it is only set when a shelter
                // origin was found.
                if (emergencyShelter != null) exposedNightShelterUntil = Math.max(
                        exposedNightShelterUntil, villager.method_37908().method_8510() + 20L * 60L);
                Diagnostics.get().event("LIGHT_SLEEPER_WAKE", villager,
                        "hostile within 12 of an open-ground sleeper; up and fleeing");
                breakAndFlee(sleeperThreat);
                return;
            }
        }

        // ── PLAYER COMMANDS: Override all normal behavior ──
        gatheringSystem.setForcedDig(forcedMineUntil > villager.method_37908().method_8510());
        // The forced-dig flag is written on every pass, before the mine check. It drops back to
        // false on the first pass after the mine window has passed.
        if (forcedMineUntil > villager.method_37908().method_8510()) {
            if (gatheringSystem.getCurrentTask() != GatheringSystem.Task.MINING) {
                gatheringSystem.startMining();
            }
            setGoal(Goal.Type.MINE, 1.2f);
            return;
        }
        if (forcedChopUntil > villager.method_37908().method_8510()) {
            if (gatheringSystem.getCurrentTask() != GatheringSystem.Task.WOODCUTTING) {
                gatheringSystem.startWoodcutting();
            }
            setGoal(Goal.Type.CHOP_WOOD, 1.2f);
            return;
        }
        if (forcedBuildUntil > villager.method_37908().method_8510()) {
            setGoal(Goal.Type.BUILD, 1.2f);
            return;
        }
        if (forcedForageUntil > villager.method_37908().method_8510()) {
            setGoal(Goal.Type.FIND_FOOD, 1.2f);
            return;
        }
        if (forcedFarmUntil > villager.method_37908().method_8510()) {
            if (gatheringSystem.getCurrentTask() != GatheringSystem.Task.FARMING) {
                gatheringSystem.startFarming();
            }
            setGoal(Goal.Type.FARM, 1.2f);
            return;
        }
        if (forcedSocializeUntil > villager.method_37908().method_8510()) {
            setGoal(Goal.Type.SOCIALIZE, 1.2f);
            return;
        }

        // ── FOLLOWING PLAYER: may end on the villager's own terms ──
        if (followingPlayer != null) {
            // This is checked on every pass while following, including passes that return on
            // eating, wounds or sleep before the follow goal is reached.
            maybeEndFollowingOnOwnTerms();
        }

        // ── MULTI-TICK EATING ──
        if (eatingTicks > 0) {
            // Eating in progress outranks hunger, wounds and sleep, but the player commands above
            // still take precedence.
            setGoal(Goal.Type.EAT, 0.9f); // keep eating goal active
            return;
        }

        // Urgent need: if hungry and carrying food, eat. While asleep, only an
        // emergency wakes the villager to eat.
        boolean hungryWhileCarryingFood = inventory.hasAnyFood()
                && needSystem.getSatisfaction(NeedType.HUNGER) < 0.5f;
        if (hungryWhileCarryingFood) {
            if (!isAsleepForBehavior()) {
                eatSleepSuppressionLogged = false;
                setGoal(Goal.Type.EAT, 0.9f);
                return;
            } else if (shouldWakeToEatEmergency(true, true,
                    needSystem.getSatisfaction(NeedType.HUNGER))) {
                // Emergency rising: wake and route to eat instead of starving in bed.
                if (villager.method_6113()) villager.method_18400();
                riseFromGroundSleep();
                eatSleepSuppressionLogged = false;
                // Emergency eating uses 0.95, above the 0.9 of ordinary eating.
                setGoal(Goal.Type.EAT, 0.95f);
                return;
            } else if (shouldLogEatSleepSuppression(true, eatSleepSuppressionLogged)) {
                // Diagnostic only, on the rising edge.
                Diagnostics.get().event("EAT_SLEEP_SUPPRESSED", villager,
                        "hungry asleep, staying abed at " + villager.method_24515().method_23854());
                eatSleepSuppressionLogged = true;
            }
        } else {
            // Re-arms the rising-edge log once the hungry-with-food condition ends. While the
            // villager stays asleep and hungry, the flag stays set and the event is not repeated.
            eatSleepSuppressionLogged = false;
        }

        // Wounded recovery: seek shelter while the recovery window is active and
        // the villager is not already sheltered.
        long recoveryNow = villager.method_37908().method_8510();
        float recoveryHealthRatio = villager.method_6032() / villager.method_6063();
        float recoverySafetySatisfaction = needSystem.getSatisfaction(NeedType.SAFETY);
        boolean recoveryWindowActive = woundedRecoveryWindowActive(
                recoveryHealthRatio, recoverySafetySatisfaction,
                recoveryNow, woundedShelterUntil);
        if (recoveryWindowActive) {
            // Outside the recovery window emergencyShelter is not refreshed. hasRecoveryShelter
            // below can still see a shelter chosen earlier, such as the one set when a ground
            // sleeper was woken.
            emergencyShelter = emergencyShelterOrigin();
        }
        boolean hasRecoveryShelter = emergencyShelter != null;
        boolean recoverySleepIsCovered = woundedRecoveryAlreadySheltered(isAsleepForBehavior(),
                VillageManager.getInstance().isInCompletedHome(villager.method_24515()),
                villager.method_37908().method_8311(villager.method_24515()));
        if (shouldShelterWhileWounded(recoveryHealthRatio, recoverySafetySatisfaction,
                recoveryNow, woundedShelterUntil, hasRecoveryShelter, recoverySleepIsCovered)) {
            setGoal(Goal.Type.SEEK_SHELTER, 1.0f);
            return;
        }

        long defenseReturnNow = villager.method_37908().method_8510();
        boolean outsideInnerDefense = outsideHorizontalRadius(
                getDefenseAnchor(), villager.method_24515(), 12);
        if (shouldContinueDefenseReturn(defenseReturnNow, defenseReturnUntil,
                outsideInnerDefense)) {
            setGoal(Goal.Type.GO_HOME, 1.0f);
            return;
        }
        // Clears the return window once the villager is back inside the radius of 12 around the
        // defense anchor, or once the window has run out.
        if (defenseReturnUntil != Long.MIN_VALUE
                && (!outsideInnerDefense || defenseReturnNow >= defenseReturnUntil)) {
            defenseReturnUntil = Long.MIN_VALUE;
        }

        // Player-commanded sleep.
        if (forcedSleepUntil > villager.method_37908().method_8510()) {
            setGoal(Goal.Type.SLEEP, 1.0f);
            return;
        }

        // High urgency sleep: below 0.12 rest they must stop when no threat is around.
        if (needSystem.getSatisfaction(NeedType.REST) < 0.12f
                && !combatSystem.isInCombat()
                && combatSystem.detectThreats().isEmpty()) {
            setGoal(Goal.Type.SLEEP, 0.85f);
            return;
        }

        // Night rest floor: tired villagers sleep at night when no threat is around.
        if (villager.method_37908() != null
                && !villager.method_37908().method_8530()
                && needSystem.getSatisfaction(NeedType.REST) < 0.35f
                && !combatSystem.isInCombat()
                && combatSystem.detectThreats().isEmpty()) {
            setGoal(Goal.Type.SLEEP, 0.8f);
            return;
        }

        // Keep a held sleep goal through the night.
        if (holdsNightSleepGoal(villager.method_37908() != null
                && !villager.method_37908().method_8530(),
                currentGoal != null ? currentGoal.getType() : null)) {
            setGoal(Goal.Type.SLEEP, 0.85f);
            return;
        }

        // Already asleep at night: never wander off mid-night.
        if (isAsleepForBehavior()
                && villager.method_37908() != null
                && !villager.method_37908().method_8530()) {
            setGoal(Goal.Type.SLEEP, 0.85f);
            return;
        }

        // A villager in trouble seeks help.
        if (shouldSeekHelp()) {
            setGoal(Goal.Type.SEEK_HELP, 0.85f);
            return;
        }

        // Hungry villagers pick up nearby dropped food when they have room.
        if (!inventory.isFull() && needSystem.getUrgency(NeedType.HUNGER) > 0.3f
                && nearestDroppedItem(10.0, true) != null) {
            setGoal(Goal.Type.PICK_UP_ITEMS, 0.95f);
            return;
        }

        // ── FOLLOWING PLAYER: After survival needs, before routine work ──
        // Too much fear stops the following.
        if (followingPlayer != null && SapienceConfig.get().enableFollowing
                && emotionState.getIntensity(Emotion.FEAR) <= 0.7f) {
            // A fear intensity above 0.7 drops this pass through to the grief and routine checks.
            setGoal(Goal.Type.FOLLOW_PLAYER, 0.85f);
            return;
        }

        // Grief response: seek an earned confidant, console the grieving, or pursue a grudge.
        UUID confidant = findEarnedConfidant();
        if (confidant != null) {
            setGoal(Goal.Type.SOCIALIZE, 0.67f);
            currentGoal.withContext("confidant", confidant);
            return;
        }
        if (consolation.shouldConsole()) {
            setGoal(Goal.Type.CONSOLE, 0.66f);
            currentGoal.withContext("target", consolation.currentTarget());
            return;
        }
        Goal revenge = grudgeGoal();
        if (revenge != null) {
            // The grudge goal is installed directly rather than through setGoal, so it keeps the
            // priority and context it was built with.
            currentGoal = revenge;
            currentGoal.activate();
            currentState = revenge.getType().name().toLowerCase();
            return;
        }

        // At night, ordinary work pauses and the villager heads to sleep.
        if (shouldPauseOrdinaryWorkForNight(villager.method_37908() != null
                        && !villager.method_37908().method_8530(),
                buildingSystem.isBuilding(), gatheringSystem.isWorking())) {
            if (gatheringSystem.isWorking()) gatheringSystem.stopTask();
            villager.method_5942().method_6340();
            setGoal(Goal.Type.SLEEP, 0.8f);
            return;
        }

        // ── ROUTINE WORK (lower priority than urgent needs) ──
        // ── CARRIED-SEED FARM COMMITMENT: before any other routine pull ──
        // By day, a villager carrying a plantable seed who may work the prepared
        // community field commits to farming it.
        VillageManager villageManager = VillageManager.getInstance();
        boolean preparedCommunityField = villageManager.nearestFarmStructure(
                villager.method_24515()) != null;
        var villageRole = villageManager.getRole(villager.method_5667());
        // Whether this villager may work the community field depends on its role
        // and the local population (see FarmTopologyPolicy).
        boolean ownsFieldDuty = FarmTopologyPolicy.mayWorkCommunityField(
                villageRole == VillageManager.VillageRole.FARMER,
                villageManager.getLocalPopulation(villager.method_5667()));
        // This is skipped while building, backfilling or committed to funding a build, so a
        // carried seed does not pull the villager off those through this branch.
        if (!buildingSystem.isBuilding() && !gatheringSystem.isBackfilling()
                && !buildFundingCommitted
                && ownsFieldDuty
                && shouldPlantCarriedSeed(
                villager.method_37908() != null
                        && villager.method_37908().method_8530(),
                gatheringSystem.hasPlantableSeed(), preparedCommunityField)) {
            boolean alreadyFarming = gatheringSystem.getCurrentTask()
                    == GatheringSystem.Task.FARMING;
            // startFarming is only attempted when the villager is not already farming. If neither
            // holds, shouldHoldCarriedSeedCommit decides whether planning falls through to the
            // routine checks below.
            boolean startedFarming = !alreadyFarming
                    && gatheringSystem.startFarming();
            if (startedFarming) {
                Diagnostics.get().event("FARM_SEED_COMMIT", villager,
                        "carrying a viable seed to the prepared community field");
            }
            if (shouldHoldCarriedSeedCommit(alreadyFarming, startedFarming)) {
                setGoal(Goal.Type.FARM, 0.95f);
                return;
            }
        }

        if (buildingSystem.isBuilding()) {
            setGoal(Goal.Type.BUILD, 0.8f);
            return;
        }

        // An in-progress gather task is still beaten by a committed build.
        if (gatheringSystem.isWorking()) {
            long committedGatherNow = villager.method_37908().method_8510();
            // Only a build commitment that the helper accepts for GATHER_RESOURCES interrupts the
            // running gather task.
            if (shouldPrioritizeCommittedBuild(buildFundingCommitted, committedGatherNow,
                    buildFundingCommittedUntil, Goal.Type.GATHER_RESOURCES)) {
                setGoal(Goal.Type.BUILD, 0.9f);
                return;
            }
            // Any other task maps to WORK.
            Goal.Type t = switch (gatheringSystem.getCurrentTask()) {
                case MINING -> Goal.Type.MINE;
                case WOODCUTTING -> Goal.Type.CHOP_WOOD;
                case FARMING -> Goal.Type.FARM;
                case PICKING_UP_ITEMS -> Goal.Type.PICK_UP_ITEMS;
                default -> Goal.Type.WORK;
            };
            setGoal(t, 0.7f);
            return;
        }

        if (economySystem.isCrafting()) {
            setGoal(Goal.Type.CRAFT, 0.7f);
            return;
        }

        // ── WATCH DUTY: Guards patrol when not building/gathering ──
        syncMilitaryToRole();
        boolean settlementUnderAttack = VillageManager.getInstance()
                .isUnderAttack(villager.method_5667());
        // planNextCraft is only consulted during work hours when the settlement is not under
        // attack. The workshop lookup happens only when a recipe came back.
        EconomySystem.Recipe readyUtilityRecipe = schedule.shouldWork()
                && !settlementUnderAttack
                ? economySystem.planNextCraft() : null;
        boolean readyUtilityStation = readyUtilityRecipe != null
                && economySystem.findWorkshopBlock(readyUtilityRecipe.workshop()) != null;
        // Ready utility crafting may take precedence over routine duty.
        boolean readyUtilityWork = routineMayYieldToReadyUtility(
                schedule.shouldWork(), settlementUnderAttack,
                readyUtilityRecipe != null, readyUtilityStation);
        // Founding crunch: by day, high home demand suspends military duty and burnout leisure.
        boolean foundingCrunch = !schedule.shouldSleep()
                && VillageManager.getInstance().homeDemand01(villager.method_5667()) >= 0.5f;
        // Cache whether duty provisioning may replace patrol in this plan pass.
        dutyPreparationReadyThisPlan = !foundingCrunch
                && schedule.shouldWork()
                && dutyProvisioningMayReplace(Goal.Type.PATROL, settlementUnderAttack,
                        economySystem.hasDutyProvisioningInfrastructure(),
                        dutyProvisioningActionable());
        MilitarySystem.Assignment mAssign = militarySystem.getAssignment();
        if (!foundingCrunch) {
            // Patrol and training are skipped during a founding crunch, when utility work is
            // ready, or when duty provisioning may replace patrol. Only patrol also honours goal
            // suppression.
            if ((mAssign == MilitarySystem.Assignment.PATROL
                    || mAssign == MilitarySystem.Assignment.GUARD_POST)
                    && readyForMilitaryDuty() && !readyUtilityWork
                    && !dutyPreparationReadyThisPlan
                    && !isGoalSuppressed(Goal.Type.PATROL)) {
                // Guards patrol, or drill when a guard drill is due.
                setGoal(shouldStartGuardDrill()
                        ? Goal.Type.LEARN_SKILL : Goal.Type.PATROL, 0.6f);
                return;
            } else if (mAssign == MilitarySystem.Assignment.TRAINING
                    && readyForMilitaryDuty() && !readyUtilityWork
                    && !dutyPreparationReadyThisPlan) {
                setGoal(Goal.Type.LEARN_SKILL, 0.6f);
                return;
            }
        }

        // ── RELIGION: Attend ritual ──
        RitualParticipationPolicy.Reason ritualReason = ritualParticipationReason();
        if (ritualReason != RitualParticipationPolicy.Reason.NONE) {
            class_2338 ritualPos = ReligionSystem.getInstance().getRitualLocation();
            // Without a ritual location the ritual reason is ignored and planning continues.
            if (ritualPos != null) {
                setGoal(Goal.Type.SOCIALIZE, 0.65f); // go to ritual site
                return;
            }
        }

        // ── BURN OUT RECOVERY: Force leisure for burned-out villagers ──
        if (psychologySystem.isBurnedOut() && !foundingCrunch) {
            Goal.Type recovery = burnoutRecoveryGoal(schedule.shouldSleep());
            // Sleep recovery gets sleep priority; other recovery activities keep 0.7.
            setGoal(recovery, recovery == Goal.Type.SLEEP ? 0.85f : 0.7f);
            return;
        }

        // Ready utility production.
        if (readyUtilityWork) {
            setGoal(Goal.Type.CRAFT, 0.7f);
            return;
        }

        // While weighing is in progress, do nothing this plan.
        if (isWeighing()) {
            // Returns without touching currentGoal or currentState, so the previous goal stays in
            // place while weighing.
            return;
        }

        // ── PLANNER DECISION ──
        float areaDanger = memoryBank.getAreaDanger(villager.method_24515(), 16.0, villager.method_37908().method_8510(), 168000);
        // Refresh the planning context each plan pass.
        goalPlanner.setPlanningContext(schedule, habits, villager.method_37908().method_8532(),
                areaDanger, VillageManager.getInstance().isUnderAttack(villager.method_5667()));
        // Bed accessibility: a noticed-present claimed bed or a household.
        goalPlanner.setSleepBedAccessible((claimedBed != null && !claimedBedMissingNoticed)
                || VillageManager.getInstance().householdOf(villager.method_5667()) != null);
        goalPlanner.setGeneWarmth(0.5f);
        needSystem.setVigorDecayFactor(1.0f);

        // Task availability: farm doable if there's farm work nearby OR a prepared
        // community-farm structure outside a seed drought.
        boolean farmDoable = gatheringSystem.hasFarmWork()
                || (VillageManager.getInstance().nearestFarmStructure(villager.method_24515()) != null
                && !gatheringSystem.inSeedDrought(villager.method_37908().method_8510()));
        goalPlanner.setWorkFeasibility(farmDoable, gatheringSystem.hasMineableNearby(),
                gatheringSystem.hasTreeNearby());
        // Social feasibility: whether a willing partner is available.
        boolean socialPartnerFeasible = hasWillingSocialPartner();
        goalPlanner.setSocialPartnerFeasible(socialPartnerFeasible);
        // Grief context for the planner.
        goalPlanner.setLossContext(psychologySystem.getGriefStage() != PsychologySystem.GriefStage.NONE);
        // Only checked when hungry: is any food source reachable?
        boolean foodReachable = true;
        // foodReachable stays true unless hunger urgency passes 0.5. The reachability probes,
        // including the fishing search, only run for hungry villagers.
        if (needSystem.getUrgency01(NeedType.HUNGER) > 0.5f) {
            foodReachable = hasReachableFood(inventory.hasAnyFood(),
                    memoryBank.recallLocation("food_source") != null,
                    foraging.hasForageableNearby(),
                    larderHasFood(),
                    SapienceConfig.get().enableGathering
                            && gatheringSystem.hasFishingSpot(foodFishingSearchRange(
                                    needSystem.isCritical(NeedType.HUNGER))));
        }
        goalPlanner.setFoodReachable(foodReachable);
        goalPlanner.setHomeDemand(
                VillageManager.getInstance().homeDemand01(villager.method_5667()));
        // Night here comes from the schedule, not from the world checks used earlier in this
        // method.
        boolean isNight = schedule.shouldSleep();
        // Captured BEFORE planNextGoal overwrites currentGoal so the candidate can be
        // compared with the committed goal. null on first plan.
        Goal committed = currentGoal;
        currentGoal = goalPlanner.planNextGoal(needSystem, emotionState, lastStimuli,
                memoryBank, socialNetwork, isNight);

        // ── ROLE-BASED BIAS ──
        VillageManager.VillageRole role = VillageManager.getInstance().getRole(villager.method_5667());
        // The adjustments run in a fixed order, each taking the previous result, so a later step
        // can override an earlier one. applyPrerequisites runs last so it sees the final pick.
        currentGoal = adjustForRole(currentGoal, role);

        currentGoal = adjustForDeposit(currentGoal);

        // ── SETTLEMENT WANTS ──
        currentGoal = adjustForDemand(currentGoal);

        // ── MEAL WINDOWS ──
        currentGoal = adjustForMeals(currentGoal);

        // ── EVENING CONVERGENCE ──
        currentGoal = adjustForEvening(currentGoal);

        // ── CRAFT-AND-DEPOSIT CHAIN ──
        currentGoal = adjustForCrafting(currentGoal);

        // ── FAMILY CARE ──
        currentGoal = adjustForFamily(currentGoal);

        // ── PSYCHOLOGY BIAS ──
        currentGoal = adjustForPsychology(currentGoal);

        // Earned coping preference.
        currentGoal = applyEarnedCopingPreference(currentGoal);

        // ── WEATHER BEHAVIOR ──
        currentGoal = adjustForWeather(currentGoal);

        // ── SHELTER REALITY ──
        currentGoal = adjustForShelterReality(currentGoal);

        // ── SETTLEMENT FESTIVAL ──
        currentGoal = adjustForFestival(currentGoal);

        currentGoal = adjustForChild(currentGoal);

        currentGoal = adjustForIsolation(currentGoal, socialPartnerFeasible);

        // Life project preference.
        currentGoal = applyLifeProjectPreference(currentGoal);

        currentGoal = applyPrerequisites(currentGoal);
        long committedBuildNow = villager.method_37908().method_8510();
        // This runs after the whole adjustment chain, so when the helper agrees its BUILD at 0.9
        // replaces whatever the chain chose.
        if (shouldPrioritizeCommittedBuild(buildFundingCommitted, committedBuildNow,
                buildFundingCommittedUntil,
                currentGoal != null ? currentGoal.getType() : null)) {
            currentGoal = new Goal(Goal.Type.BUILD).withPriority(0.9f);
        }

        // A committed, still-viable goal is kept unless the new candidate beats it
        // by at least 0.2 priority. STORE_ITEMS and CARE_FOR_CHILD always take over.
        boolean committedBuildOwnsPlan = buildFundingCommitted
                && currentGoal != null
                && currentGoal.getType() == Goal.Type.BUILD
                && committedBuildNow <= buildFundingCommittedUntil;
        // During work hours, trade work replaces a soft social commitment.
        boolean workdayBreaksSocial = schedule.shouldWork()
                && currentGoal != null && isTradeWork(currentGoal.getType())
                && committed != null && isSoftSocialGoal(committed.getType());
        // A committed, still-viable goal survives a different candidate unless the candidate
        // scores at least 0.2 higher. For example, a committed 0.6 holds against a 0.75 (below
        // 0.8) but yields to a 0.85. A candidate of the same type always replaces it. A committed
        // build, or trade work during work hours over a soft social goal, skips this check
        // entirely.
        if (!committedBuildOwnsPlan && !workdayBreaksSocial && committed != null && currentGoal != null
                && committed.getType() != currentGoal.getType()
                && currentGoal.getType() != Goal.Type.STORE_ITEMS
                && currentGoal.getType() != Goal.Type.CARE_FOR_CHILD
                && committedGoalViable(committed)
                && currentGoal.getPriority() < committed.getPriority() + 0.2f) {
            currentGoal = committed;
        }
        // Once asleep at night, the goal is SLEEP.
        if (isAsleepForBehavior()
                && villager.method_37908() != null
                && !villager.method_37908().method_8530()
                && (currentGoal == null || currentGoal.getType() != Goal.Type.SLEEP)) {
            // This runs after the commitment check, so being asleep at night overrides even a
            // committed goal that was kept.
            currentGoal = new Goal(Goal.Type.SLEEP).withPriority(0.85f);
        }

        // Opportunistic dropped-item pickup when idle, wandering, relaxing, or socializing.
        boolean notOnUrgentBusiness = currentGoal == null
                || currentGoal.getType() == Goal.Type.WANDER
                || currentGoal.getType() == Goal.Type.RELAX
                || currentGoal.getType() == Goal.Type.SOCIALIZE;
        // This also fills a null goal. It uses a radius of 8 and priority 0.5, below the hungry
        // pickup earlier at radius 10 and 0.95.
        if (notOnUrgentBusiness && !inventory.isFull() && nearestDroppedItem(8.0, false) != null) {
            currentGoal = new Goal(Goal.Type.PICK_UP_ITEMS).withPriority(0.5f);
        }
        // committedBuildOwnsPlan was computed before the sleep and pickup overrides.
        // Stuck-avoidance is therefore skipped whenever a committed BUILD came out of the chain,
        // even if the night-sleep override has since replaced it.
        if (!committedBuildOwnsPlan) currentGoal = avoidRecentlyStuck(currentGoal);
        if (currentGoal != null) {
            currentGoal.activate();
            currentState = currentGoal.getType().name().toLowerCase();
            // Narrate the intent unless weighing was armed.
            if (!maybeArmWeighing()) narrateIntentIfChanged();
        } else {
            currentState = "idle";
        }
        // Tell the planner which goal is committed.
        goalPlanner.setCommittedGoal(currentGoal);
    }

}
