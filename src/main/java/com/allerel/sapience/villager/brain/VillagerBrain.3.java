package com.allerel.sapience.villager.brain;

import com.allerel.sapience.config.DevelopmentSettings;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.emotion.EmotionEngine;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.knowledge.KnowledgeSystem;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.military.MilitarySystem;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.perception.PerceptionSystem;
import com.allerel.sapience.villager.perception.Stimulus;
import com.allerel.sapience.villager.personality.Personality;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.social.HumanValueShift;
import com.allerel.sapience.villager.social.SocialNetwork;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_3218;

/**
 * The per-villager brain: each server tick it runs survival reflexes, chooses a simulation tier
 * from player distance, and then runs the subsystems for that tier. Only one owner drives movement
 * in a tick.
 */
public class VillagerBrain {

    final class_1646 villager;
    final Personality personality;
    final EmotionState emotionState;
    private final EmotionEngine emotionEngine;
    final MemoryBank memoryBank;
    final NeedSystem needSystem;
    final SocialNetwork socialNetwork;

    final PerceptionSystem perception;
    private final GoalPlanner goalPlanner;
    private final KnowledgeSystem knowledge;
    private final SkillSystem skillSystem;
    private final BuildingSystem buildingSystem;
    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final FamilySystem familySystem;
    private final MilitarySystem militarySystem;

    final PsychologySystem psychologySystem;
    private final SurvivalReflexes survival;

    final VillagerSpeech speech;
    private final DailySchedule schedule;

    private int tickCounter = 0;

    private boolean initialized = false;

    Goal currentGoal;
    private String currentState = "idle";
    private List<Stimulus> lastStimuli = Collections.emptyList();
    private int nearestPlayerCheck = 0;
    /**
     * MAX_VALUE means no player was found within the background distance.
     */
    private double nearestPlayerDist = Double.MAX_VALUE;
    private int perceptionPhase = 0;
    private int planPhase = 0;
    private UUID passageYieldPartner;
    private boolean displacedEscapeCommitted;
    private boolean actuallyEngaged;
    /**
     * Long.MIN_VALUE marks this deadline and the others below as already expired, since any world
     * tick is later.
     */
    private long woundedShelterUntil = Long.MIN_VALUE;
    private long combatRecoveryUntil = Long.MIN_VALUE;
    private int unresolvedFleeAttritionHits;
    private long brainPausedUntil = Long.MIN_VALUE;
    private int exceptionStreak;
    private long lastExceptionTick = Long.MIN_VALUE;
    int eatingTicks;

    /**
     * Debug only: overrides the measured nearest-player distance. {@code -1}
     * means no override.
     */
    public double debugLodDistOverride = -1.0;
    /**
     * The simulation tier the last tick ran at; fed back into the tier
     * stabilization. DORMANT until the first tick.
     */
    private SimulationBand.Tier currentSimulationTier = SimulationBand.Tier.DORMANT;
    /**
     * {@code world tick / 100} of the last background plan run, so an
     * off-screen villager plans at most once per 100-tick bucket.
     */
    private long lastBackgroundPlanCadence = Long.MIN_VALUE;

    /** UUID of the player this villager is following, or {@code null}. */
    private UUID followingPlayer = null;

    /**
     * World time until which a followed player who cannot be resolved is still
     * waited for (see {@link #shouldAwaitCompanionLoad}).
     */
    private long followMissingGraceUntil = Long.MIN_VALUE;

    public void tick() {
        if (villager.method_37908().method_8608()) return;

        if (!com.allerel.sapience.config.SapienceConfig.get().enabled) {
            // The stop calls need initialize() to have run; a brain that has never ticked while
            // enabled returns without touching gathering.
            if (initialized) {
                if (gatheringSystem.isWorking()) gatheringSystem.stopTask();
                if (gatheringSystem.isBackfilling()) {
                    gatheringSystem.pauseBackfill("Sapience disabled");
                }
            }
            return;
        }
        if (!initialized) initialize();
        // Counts enabled ticks only, so every modulo cadence below pauses while Sapience is
        // disabled.
        tickCounter++;

        // ── Acute survival ──────────────────────────────────────────────
        if (survival.rescueFromVoid()) {
            clearExposedLedgeRecovery(false);
            gatheringSystem.interruptForBodyHazard(
                    "void recovery took movement ownership",
                    true
            );
            return;
        }
        if (survival.escapeSuffocation()) {
            clearExposedLedgeRecovery(false);
            gatheringSystem.interruptForBodyHazard(
                    "suffocation recovery took movement ownership",
                    true
            );
            return;
        }

        // Only fire passes a conditional flag, true only when the fire response does not own
        // movement. Void and suffocation always pass true. Each reflex returns, so at most one
        // runs per tick.
        if (survival.avoidFire()) {
            boolean fireOwnsMovement = survival.fireResponseOwnsMovement();
            if (!fireOwnsMovement) brakeAbandonedRoute();
            clearExposedLedgeRecovery(false);
            gatheringSystem.interruptForBodyHazard(
                    "fire recovery took movement ownership",
                    !fireOwnsMovement
            );
            return;
        }

        long worldNow = villager.method_37908().method_8510();
        refreshCommittedStepDownDeadline(worldNow);
        Goal.Type attritionGoal = currentGoal != null
                ? currentGoal.getType()
                : null;
        float attritionMaxHealth = villager.method_6063();
        // Zero or negative max health gives a ratio of 0, so it reads as fully wounded instead of
        // dividing by zero. For example, 10 of 20 health is 0.5.
        float attritionHealthRatio = attritionMaxHealth > 0.0F
                ? villager.method_6032() / attritionMaxHealth
                : 0.0F;
        float attritionSafety = needSystem.getSatisfaction(NeedType.SAFETY);
        boolean attritionRecoveryIntent = fleeAttritionRecoveryIntent(
                attritionGoal,
                attritionHealthRatio,
                attritionSafety,
                worldNow,
                woundedShelterUntil,
                combatRecoveryUntil
        );
        // Recorded flee hits are kept until recovery reports complete; they only drop to zero
        // here.
        if (unresolvedFleeAttritionHits > 0
                && fleeAttritionRecoveryComplete(
                attritionHealthRatio,
                attritionSafety,
                attritionRecoveryIntent,
                combatSystem.isInCombat()
        )) {
            // Recovery has finished, so the recorded flee hits are consumed.
            unresolvedFleeAttritionHits = 0;
        }
        maintainRepeatContactSeparation(
                worldNow,
                attritionRecoveryIntent
        );

        // ── Post-crash cool-off (bounded exception recovery) ───────────
        if (brainPausedUntil > worldNow) {
            return;
        }
        // The streak resets once more than 200 ticks pass without an exception; with the last one
        // at 1000, tick 1201 resets it.
        if (exceptionStreak > 0 && worldNow - lastExceptionTick > 200L) {
            exceptionStreak = 0;
        }

        resolveComingOfAgeMilestone();

        // ── Player distance ────────────────────────────────────
        if (--nearestPlayerCheck <= 0) {
            nearestPlayerCheck = com.allerel.sapience.config.SapienceConfig
                    .get().performanceMode ? 80 : 40;
            double sim = com.allerel.sapience.config.SapienceConfig
                    .get().backgroundSimulationDistance;
            class_1657 near = villager.method_37908()
                    .method_18460(villager, sim);
            nearestPlayerDist = near != null
                    ? villager.method_5739(near) : Double.MAX_VALUE;
        }
        boolean forceActiveLod = DevelopmentSettings.forceActive();
        if (forceActiveLod) {
            nearestPlayerDist = 0.0;
        }
        // The debug override is applied after force-active, so it wins when both are set.
        if (debugLodDistOverride >= 0.0) {
            nearestPlayerDist = debugLodDistOverride;
        }
        SimulationBand.Tier rawSimulationTier = SimulationBand.classify(
                nearestPlayerDist,
                com.allerel.sapience.config.SapienceConfig.get().activeSimulationDistance,
                com.allerel.sapience.config.SapienceConfig.get().backgroundSimulationDistance
        );
        // Overridden distances use the raw tier; measured ones are stabilized
        // against the previous tier.
        SimulationBand.Tier simulationTier = forceActiveLod || (debugLodDistOverride >= 0.0)
                ? rawSimulationTier
                : SimulationBand.stabilize(
                        currentSimulationTier,
                        nearestPlayerDist,
                        com.allerel.sapience.config.SapienceConfig.get().activeSimulationDistance,
                        com.allerel.sapience.config.SapienceConfig.get().backgroundSimulationDistance
                );
        currentSimulationTier = simulationTier;
        // Ledge recovery and passage courtesy only run while ACTIVE.
        if (simulationTier != SimulationBand.Tier.ACTIVE
                && ledgeRecoveryOwnsMovement()) {
            revokeExposedLedgeRecovery("simulation tier changed to "
                    + simulationTier.name().toLowerCase(Locale.ROOT));
        }
        if (simulationTier != SimulationBand.Tier.ACTIVE && passageYieldPartner != null) {
            clearPassageCourtesy(worldNow, true);
        }
        reconcileBackfillMovementPolicy(simulationTier, worldNow);

        // Fall and contact reflexes sit after the cool-off check, so unlike void, suffocation and
        // fire they do not run while the brain is paused.
        if (survival.avoidRepeatedFall()) {
            boolean fallOwnsMovement = survival.fallResponseOwnsMovement();
            if (!fallOwnsMovement) brakeAbandonedRoute();
            revokeExposedLedgeRecovery(
                    "damaging-fall recovery took movement ownership",
                    !fallOwnsMovement
            );
            gatheringSystem.interruptForBodyHazard(
                    "damaging-fall recovery took movement ownership",
                    !fallOwnsMovement
            );
            return;
        }
        if (survival.avoidContactHazards()) {
            boolean contactOwnsMovement = survival.contactResponseOwnsMovement();
            if (!contactOwnsMovement) brakeAbandonedRoute();
            revokeExposedLedgeRecovery(
                    "damaging-contact recovery took movement ownership",
                    !contactOwnsMovement
            );
            gatheringSystem.interruptForBodyHazard(
                    "damaging-contact recovery took movement ownership",
                    !contactOwnsMovement
            );
            return;
        }

        // This is evaluated once, before the tier branches, and reused by both backfill gates.
        boolean immediateBodyHazardBlocksCleanup
                = immediateBodyHazardBlocksBackfill(worldNow);

        restoreActiveDutyWeaponAfterCombat();

        // DORMANT does no planning, speech, schedule or military work. Psychology ticks every 20
        // ticks here, against every 10 elsewhere.
        if (simulationTier == SimulationBand.Tier.DORMANT) {
            // An off-tier threat takes the whole tick; if no acute route was installed, the
            // current route is braked so the villager does not keep walking it.
            if (probeLoadedOffTierThreat(worldNow, "dormant")) {
                boolean installedThreatMovement =
                        installedAcuteRouteOwnsMovement(worldNow);
                if (!installedThreatMovement) brakeAbandonedRoute();
                gatheringSystem.pauseBackfill(
                        "off-tier threat took movement ownership",
                        !installedThreatMovement
                );
                return;
            }

            needSystem.tick(isAsleepForBehavior());
            updateFeltSafety(worldNow, false);

            offCameraNightRecovery();

            if (tickCounter % 100 == 0) {
                emotionEngine.tick(bodilyWellbeing01());
            }
            if (tickCounter % 600 == 0) {
                memoryBank.consolidate();
                memoryBank.tick();
            }
            if (tickCounter % 200 == 0) {
                socialNetwork.tick(villager.method_37908().method_8510());
            }
            if (tickCounter % 20 == 0) psychologySystem.tick();
            if (tickCounter % 200 == 0) knowledge.decay();

            clearStuckCombat();
            tickConvalescence(worldNow);

            maintainCarriedMealOffTier(worldNow);
            survival.avoidDrowning();
            offCameraDaylightWake();
            clampRunawaySpeed();
            boolean offTierEscape =
                    hasEscapeCommitment(worldNow)
                            || activeFleeOwnsPhysicalResolution();
            if (offTierEscape) {
                executeFleeOutsideGoalExecutor();
            }
            // Doors are only maintained off-tier under this condition, whereas ACTIVE handles them
            // every tick.
            if (shouldMaintainDoorLifecycleOffTier(
                    offTierEscape,
                    survival.hasOwnedDoor()
            )) {
                survival.handleDoors();
            }
            return;
        }

        // The needs, emotion, speech and schedule steps from here on are shared by BACKGROUND and
        // ACTIVE.
        needSystem.tick(isAsleepForBehavior());
        if (tickCounter % 100 == 0) {
            emotionEngine.tick(bodilyWellbeing01());
        }
        speech.tick();
        gatheringSystem.clearStaleBreak(worldNow);
        // Stop a running task once gathering or terrain modification is disabled.
        if (gatheringSystem.isWorking() && (!SapienceConfig.get().enableGathering
                || !SapienceConfig.get().allowTerrainModification
                && gatheringSystem.isTerrainModifyingTask())) {
            gatheringSystem.stopTask();
        }
        schedule.update(villager.method_37908().method_8532());
        if (tickCounter % 10 == 0) psychologySystem.tick();
        if (simulationTier == SimulationBand.Tier.BACKGROUND) {
            if (probeLoadedOffTierThreat(worldNow, "background")) {
                boolean installedThreatMovement =
                        installedAcuteRouteOwnsMovement(worldNow);
                if (!installedThreatMovement) brakeAbandonedRoute();
                gatheringSystem.pauseBackfill(
                        "off-tier threat took movement ownership",
                        !installedThreatMovement
                );
                return;
            }
            updateFeltSafety(worldNow, false);
            offCameraNightRecovery();
            clearStuckCombat();
            tickConvalescence(worldNow);
            boolean backgroundMeal = maintainCarriedMealOffTier(worldNow);
            boolean backgroundEscapeOwnsMovement =
                    hasEscapeCommitment(worldNow)
                            || activeFleeOwnsPhysicalResolution();
            boolean backgroundGuidanceOwnsMovement =
                    !backgroundMeal
                            && !backgroundEscapeOwnsMovement
                            && !nonAcuteRecoveryOwnsMovement()
                            && driveReceivedPhysicalGuidance(worldNow);
            // Background planning runs at most once per 100-tick world-time bucket.
            long backgroundPlanCadence = Math.floorDiv(
                    worldNow,
                    100L
            );
            if (!nonAcuteRecoveryOwnsMovement()
                    && !backgroundMeal
                    && !backgroundEscapeOwnsMovement
                    && !backgroundGuidanceOwnsMovement
                    && followingPlayer == null
                    && lastBackgroundPlanCadence != backgroundPlanCadence
                    && SmartVillagerManager.getInstance().mayRunBackgroundPlan(
                    this,
                    worldNow
            )) {
                // The bucket is recorded before planning, so a plan that is rejected below still
                // uses up this bucket's attempt.
                lastBackgroundPlanCadence = backgroundPlanCadence;
                Goal previousGoal = currentGoal;
                String previousGoalKey = currentState;
                plan();
                // Only goals that can run off-screen are executed; otherwise the
                // previous goal and state are restored.
                if (currentGoal != null
                        && backgroundPlanExecutable(currentGoal.getType())) {
                    executeCurrentGoal();
                } else {
                    // A goal that cannot run off-screen is discarded, and the brain and the
                    // planner's committed goal both go back to the previous goal so they stay in
                    // agreement.
                    currentGoal = previousGoal;
                    currentState = previousGoalKey;
                    goalPlanner.setCommittedGoal(previousGoal);
                }
            }
            if (!nonAcuteRecoveryOwnsMovement()
                    && !backgroundEscapeOwnsMovement
                    && tickCounter % 40 == 0 && com.allerel.sapience.config.SapienceConfig.get().enableMarriage)
                familySystem.tick();

            if (tickCounter % 600 == 0) {
                memoryBank.consolidate();
                memoryBank.tick();
            }

            if (tickCounter % 200 == 0) {
                socialNetwork.tick(villager.method_37908().method_8510());
            }

            if (!nonAcuteRecoveryOwnsMovement()
                    && !backgroundMeal
                    && !backgroundEscapeOwnsMovement
                    && followingPlayer != null
                    && SapienceConfig.get().enableFollowing) {
                // Stops following when the player is still unresolved after the load grace, fails
                // method_5805, is in another world, or is farther than the background distance.
                // Otherwise it repaths every 5 ticks at speed 1.4. While awaiting load with no
                // player it does neither.
                class_1657 fp =
                    villager.method_37908().method_18470(followingPlayer);
                boolean awaitingPlayerLoad = shouldAwaitCompanionLoad(
                        fp != null, worldNow, followMissingGraceUntil);
                if (!awaitingPlayerLoad && (fp == null || !fp.method_5805()
                        || fp.method_37908() != villager.method_37908()
                        || villager.method_5739(fp)
                        > com.allerel.sapience.config.SapienceConfig
                        .get().backgroundSimulationDistance)) {
                    stopFollowing(fp,
                            "you went beyond my reach");
                } else if (fp != null && tickCounter % 5 == 0) {
                    villager.method_5942().method_6335(fp, 1.4);
                }
            }

            if (!nonAcuteRecoveryOwnsMovement()
                    && !backgroundMeal
                    && !backgroundEscapeOwnsMovement
                    && buildingSystem.isBuilding() && followingPlayer == null
                    && tickCounter % 2 == 0) {
                // Building and gathering advance every other tick in BACKGROUND and never while
                // following a player.
                executeBuild();
            }
            if (!nonAcuteRecoveryOwnsMovement()
                    && !backgroundMeal
                    && !backgroundEscapeOwnsMovement
                    && gatheringSystem.isWorking() && followingPlayer == null
                    && tickCounter % 2 == 0) {
                // Re-check the gathering and terrain settings before each work tick.
                if (!SapienceConfig.get().enableGathering
                        || (!SapienceConfig.get().allowTerrainModification
                        && gatheringSystem.isTerrainModifyingTask())) {
                    gatheringSystem.stopTask();
                } else {
                    gatheringSystem.tick();
                }
            }

            boolean backgroundImmediateBodyHazard = immediateBodyHazardBlocksCleanup;
            if (!backgroundImmediateBodyHazard
                    && !ledgeRecoveryOwnsMovement()
                    && SapienceConfig.get().enableGathering
                    && SapienceConfig.get().allowTerrainModification
                    && !combatSystem.isInCombat()
                    && !backgroundEscapeOwnsMovement
                    && !isAsleepForBehavior()) {
                gatheringSystem.tickBackfill();
            }

            if (tickCounter % 200 == 0) knowledge.decay();

            survival.avoidDrowning();

            offCameraDaylightWake();

            clampRunawaySpeed();

            boolean offTierEscape =
                    hasEscapeCommitment(worldNow)
                            || activeFleeOwnsPhysicalResolution();
            if (offTierEscape) {
                executeFleeOutsideGoalExecutor();
            }
            if (shouldMaintainDoorLifecycleOffTier(
                    offTierEscape,
                    survival.hasOwnedDoor()
            )) {
                survival.handleDoors();
            }
            return;
        }

        // Military only ticks in ACTIVE, every 5 ticks.
        if (tickCounter % 5 == 0) {
            militarySystem.tick();
        }

        // Full perception runs on one of every five ticks.
        if (tickCounter % 5 == perceptionPhase) {
            lastStimuli = perception.perceive(socialNetwork);
            processStimuli(lastStimuli);
            spreadEmotions();
        }
        updateFeltSafety(worldNow, true);

        tickConvalescence(worldNow);
        maintainExposedLedgeRecovery(worldNow);

        boolean activeNonAcuteRecoveryOwnsMovement = nonAcuteRecoveryOwnsMovement();
        boolean activeAcuteOwnsMovement = acuteCombatOrFlightOwnsMovement(worldNow);

        boolean activePhysicalGuidanceOwnsMovement = !activeAcuteOwnsMovement
                && !activeNonAcuteRecoveryOwnsMovement
                && driveReceivedPhysicalGuidance(worldNow);

        // planPhase must lie in 0..19 for planning to ever fire. Planning is skipped while escape,
        // recovery, guidance or flee resolution owns movement.
        if (tickCounter % 20 == planPhase
                && !displacedEscapeCommitted
                && !activeNonAcuteRecoveryOwnsMovement
                && !activePhysicalGuidanceOwnsMovement
                && !activeFleeOwnsPhysicalResolution()) plan();

        updateNaturalLook();

        // Captured before execution, because executeCurrentGoal may change currentGoal and
        // updateGrounding needs the intent the tick started with.
        boolean hadGoalIntentBeforeExecution = currentGoal != null;

        // Passage courtesy may only own movement when nothing more urgent does.
        boolean passageCourtesyMayOwn = !activeAcuteOwnsMovement
                && !activeNonAcuteRecoveryOwnsMovement
                && !activePhysicalGuidanceOwnsMovement
                && !displacedEscapeOwnsMovement(worldNow);
        if (!passageCourtesyMayOwn
                && passageYieldPartner != null) {
            clearPassageCourtesy(worldNow, true);
        }
        boolean passageCourtesyOwnsMovement = passageCourtesyMayOwn
                && drivePassageCourtesy(worldNow);
        // The dawn guard handoff only gets movement when neither passage courtesy nor acute combat
        // or flight has it.
        boolean dawnGuardOwnsMovement = !passageCourtesyOwnsMovement
                && !activeAcuteOwnsMovement
                && driveDawnGuardHandoff(worldNow);
        // When acute combat or flight owns movement, the goal always executes: it overrides
        // displaced escape and non-acute recovery, and guidance, passage courtesy and dawn guard
        // are already false in that case.
        if ((!displacedEscapeOwnsMovement(worldNow) || activeAcuteOwnsMovement)
                && (!activeNonAcuteRecoveryOwnsMovement || activeAcuteOwnsMovement)
                && !activePhysicalGuidanceOwnsMovement
                && !passageCourtesyOwnsMovement
                && !dawnGuardOwnsMovement) {
            executeCurrentGoal();
        }
        if (eatingTicks > 0) tickEating();
        updateGrounding(hadGoalIntentBeforeExecution);

        boolean activeImmediateBodyHazard = immediateBodyHazardBlocksCleanup;
        if (!activeImmediateBodyHazard
                && !ledgeRecoveryOwnsMovement()
                && SapienceConfig.get().enableGathering
                && SapienceConfig.get().allowTerrainModification
                && !combatSystem.isInCombat()
                && !hasEscapeCommitment(worldNow)
                && !activeFleeOwnsPhysicalResolution()
                && !isAsleepForBehavior()) {
            gatheringSystem.tickBackfill();
        }

        survival.avoidDrowning();
        if (!activeAcuteOwnsMovement
                && !displacedEscapeOwnsMovement(worldNow)
                && !nonAcuteRecoveryOwnsMovement()
                && !activePhysicalGuidanceOwnsMovement) {
            reactToPlayerReputation();
        }

        tickAnniversary();

        survival.handleDoors();
        clampRunawaySpeed();

        if (!activeAcuteOwnsMovement
                && !nonAcuteRecoveryOwnsMovement()
                && tickCounter % 40 == 0 && com.allerel.sapience.config.SapienceConfig.get().enableMarriage)
            familySystem.tick();

        if (!activeAcuteOwnsMovement && tickCounter % 30 == perceptionPhase) scanForItems();

        if (SapienceConfig.get().enableSpeech && speech.readyToSpeak()
                && !activeAcuteOwnsMovement
                && !nonAcuteRecoveryOwnsMovement()
                && !activelySocializingWithPartner()) {
            speech.speak(
                    villager,
                    emotionState,
                    currentGoal,
                    needSystem,
                    personality,
                    skillSystem,
                    familySystem,
                    actuallyEngaged,
                    currentState,
                    psychologySystem,
                    strongestNamedDead(),
                    masterEpithet()
            );
        }

        if (tickCounter % 600 == 0) {
            memoryBank.consolidate();
            memoryBank.tick();
        }

        if (tickCounter % 200 == 0) {
            socialNetwork.tick(villager.method_37908().method_8510());
            // Report relationship tier changes collected during the social tick.
            if (villager.method_37908() instanceof class_3218 sw) {
                for (SocialNetwork.TierShift shift : socialNetwork.drainTierShifts()) {
                    HumanValueShift.relationshipTier(
                            sw,
                            villager,
                            shift.otherId(),
                            shift.from(),
                            shift.to()
                    );
                }
            }
        }

        if (tickCounter % 200 == 0) knowledge.decay();
        if (tickCounter % 100 == 0) updateEmotionalLife();
        if (tickCounter % 6000 == 0) missSomeone();
        if (tickCounter % 10 == 0) updateBodyState();
        if (tickCounter % 20 == 0) updateNameplate();
        if (tickCounter % 600 == 0) checkTraitShift();
        if (tickCounter % 600 == 0) checkBondMilestones();
        if (tickCounter % 600 == 0) checkSkillMastery();
        if (tickCounter % 20 == 0) checkRelief();
        if (tickCounter % 20 == 0) checkContradictions();
        if (tickCounter % 20 == 0) checkPrivateLeak();
        if (tickCounter % 100 == 0) checkEmotionalLabor();
        if (!activeAcuteOwnsMovement
                && !nonAcuteRecoveryOwnsMovement()
                && tickCounter % 200 == 0) {
            tryShareFood();
        }
        if (tickCounter % 200 == 0) checkClaimedBedExpectation();
        if (tickCounter % 120 == perceptionPhase) ambientSocialTick();
        if (tickCounter % 10 == 0) updateAwareness();
    }

    private String lastNameplateKey = null;

    private String lastSetPlainName = null;

    private boolean playerNamed = false;

    private String relationshipTrendGlyph = "";

    private long relationshipTrendUntil = Long.MIN_VALUE;

    private UUID recentConversationGossipSubject;
    private UUID recentConversationGossipListener;
    private KnowledgeSystem.Topic recentConversationGossipTopic;
    private boolean recentConversationGossipFirsthand;

    /**
     * Records whether a relationship is improving or declining; the glyph is
     * kept for 80 ticks.
     *
     * @param now    the current world tick.
     */
    public void noteRelationshipTrend(float signedMagnitude, long now) {
        // A zero magnitude leaves the current glyph and deadline untouched.
        if (signedMagnitude == 0f) return;
        relationshipTrendGlyph = signedMagnitude > 0f
                ? " ↑" : " ↓";
        // Shown for 80 ticks; a trend noted at tick 1000 lasts until 1080.
        relationshipTrendUntil = now + 80L;
    }
}
