package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.communication.VillagerSpeech;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.goals.GoalPlanner;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.schedule.DailySchedule;
import com.allerel.sapience.villager.village.VillageManager;
import net.minecraft.class_1646;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

/**
 * Decides the villager's next goal by rewriting a proposed goal: prerequisites, festival, crafting
 * and deposit adjustments. It also holds per-villager build-funding state. The static helpers are
 * pure predicates over their arguments.
 */
public class VillagerBrain {

    final class_1646 villager;
    final EmotionState emotionState;
    private final GoalPlanner goalPlanner;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    private final GatheringSystem gatheringSystem;
    private final EconomySystem economySystem;
    final VillagerSpeech speech;
    private final DailySchedule schedule;

    private Goal.Type chainGoalType;
    private String chainReason;
    private boolean dutyPreparationReadyThisPlan;
    /**
     * Long.MIN_VALUE means no progress has been recorded yet, and fundingStalled never reports a
     * stall for it.
     */
    private long buildFundLastProgressAt = Long.MIN_VALUE;
    private int buildFundLastPack;
    private boolean buildFundingCommitted;
    /**
     * Only meaningful while buildFundingCommitted is true. Every place that sets the flag also
     * sets this deadline.
     */
    private long buildFundingCommittedUntil = Long.MIN_VALUE;
    private Blueprint.Type buildFundStepDown;
    private long buildFundStepDownUntil;
    private int buildFundStepDownWorkTicks;

    /* ---- Spontaneous-chain prerequisites ----------------------------
     * A prerequisite replaces the proposed goal only while it is unmet;
     * once satisfied it no longer applies. */
    private Goal applyPrerequisites(Goal proposed) {
        if (proposed == null) {
            chainGoalType = null;
            return null;
        }
        Goal.Type prereq = unmetPrerequisite(proposed.getType());
        if (prereq == null) {
            chainGoalType = null;
            return proposed;
        }
        // Compared against the previous proposal's type, so speech fires only when the chained
        // target changes. The reason is still noted on every plan. chainGoalType is cleared
        // whenever no prerequisite applies, so a chain that resolves and later returns is voiced
        // again.
        boolean newChain = chainGoalType != proposed.getType();
        chainGoalType = proposed.getType();
        chainReason = "I need to " + GoalSpeechLabels.goalVerb(prereq) + " before I can "
            + GoalSpeechLabels.goalVerb(proposed.getType()) + ".";
        goalPlanner.noteReason(chainReason);
        // The villager voices her reason the first time the chain appears.
        if (newChain && SapienceConfig.get().enableSpeech) {
            speech.say(villager, chainReason, emotionState);
        }
        // The prerequisite inherits the target's urgency with a floor of 0.6: a proposal at 0.3
        // yields 0.6, one at 0.8 keeps 0.8.
        return new Goal(prereq)
            .withPriority(Math.max(proposed.getPriority(), 0.6f))
            .withContext("for", proposed.getType());
    }

    private Goal.Type unmetPrerequisite(Goal.Type target) {
        var config = SapienceConfig.get();
        // Both switches must be on; otherwise no goal is ever redirected to a prerequisite.
        if (!config.enableGathering || !config.allowTerrainModification) {
            return null;
        }
        return switch (target) {
            case MINE -> inventory.findPickaxe().method_7960() ? Goal.Type.CRAFT : null;
            case CRAFT -> craftPrerequisite();
            case BUILD -> {
                // An unfinished structure nearby is built toward directly.
                if (shouldPreserveRepairIntent(target,
                        VillageManager.getInstance()
                            .hasIncompleteStructureNear(villager.method_24515(), 1024.0))) {
                    yield null;
                }
                Blueprint.Type project = buildingSystem.chooseBuildProject();
                if (project == null) {
                    yield null;
                }
                int cover = Blueprint.getConsumableBlockCount(project);
                int carried = inventory.countBuildingBlocks();
                // For example, a project consuming 40 blocks needs no prerequisite once 40 or more
                // are carried.
                if (carried >= cover) {
                    yield null;
                }
                // The chest pool and funding claim are consulted only on a class_3218 world;
                // elsewhere a short pack always falls through to gathering.
                if (villager.method_37908() instanceof class_3218 sw) {
                    int pooled = carried + VillageManager.getInstance()
                        .buildingBlocksInChest(sw, villager.method_5667());
                    if (pooled >= cover) {
                        // Carried plus pooled blocks cover the project: BUILD needs no prerequisite.
                        yield null;
                    }
                    int homesNeeded = VillageManager.getInstance()
                        .homesNeeded(villager.method_5667());
                    boolean reservableHome = BuildingSystem.poolCanReserveHomeProject(
                        project, homesNeeded, pooled, cover);
                    // An existing commitment, or a home project the pool can reserve,
                    // may claim build funding instead of gathering first.
                    if ((buildFundingCommitted || reservableHome)
                            && VillageManager.getInstance()
                                .claimBuildFunding(villager.method_5667(), sw.method_8510(), 1200L)) {
                        buildFundingCommitted = true;
                        buildFundingCommittedUntil = sw.method_8510() + 1200L;
                        yield null;
                    }
                }
                yield rallyMaterialGoal(goalPlanner.isChopFeasible(), goalPlanner.isMineFeasible());
            }
            default -> null;
        };
    }

    private Goal.Type craftPrerequisite() {
        // A craft that can be planned now needs no gathering. The same holds when shared chest
        // stock covers the raw need.
        if (economySystem.planNextCraft() != null) return null;
        var need = economySystem.neededRawMaterialNeed();
        if (need == null) return null;
        if (sharedCraftingInputAvailable(need)) return null;
        return craftingMaterialGoal(need.item());
    }

    /**
     * Maps a raw material to the goal that gathers it. An unlisted material returns null, so CRAFT
     * then proceeds without a prerequisite.
     */
    private static Goal.Type craftingMaterialGoal(class_1792 material) {
        if (material == class_1802.field_8583
                || material == class_1802.field_8118
                || material == class_1802.field_8600) {
            return Goal.Type.CHOP_WOOD;
        }
        if (material == class_1802.field_20412
                || material == class_1802.field_20391
                || material == class_1802.field_8713
                || material == class_1802.field_33400
                || material == class_1802.field_8620) {
            return Goal.Type.MINE;
        }
        if (material == class_1802.field_8861
                || material == class_1802.field_8317) {
            return Goal.Type.FARM;
        }
        return null;
    }

    private Goal adjustForFestival(Goal proposed) {
        if (proposed == null) return null;
        // Only villagers of a village with an active festival, a known centre and passing the 48.0
        // check against it are affected.
        if (!VillageManager.getInstance().isFestivalActive(villager.method_5667())) return proposed;

        class_2338 centre = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        if (centre == null || !villager.method_24515().method_19771(centre, 48.0)) return proposed;

        // Listed survival, family and grief goals are never replaced. Others stay only at priority
        // 0.70 or above: a WORK goal at 0.69 becomes CELEBRATE at 0.65.
        return switch (proposed.getType()) {
            case EAT, FIND_FOOD, SLEEP, FLEE_DANGER, SEEK_SHELTER,
                    CARE_FOR_CHILD, SEEK_HELP, FIGHT, DEFEND_VILLAGE, MOURN -> proposed;
            default -> proposed.getPriority() >= 0.70f
                ? proposed
                : new Goal(Goal.Type.CELEBRATE).withPriority(0.65f);
        };
    }

    private Goal adjustForCrafting(Goal proposed) {
        if (proposed == null || !SapienceConfig.get().enableGathering) {
            return proposed;
        }
        if (!schedule.shouldWork()) return proposed;
        if (!economySystem.wantsToCraft()) return proposed;
        boolean vocationalEquipment = economySystem.hasActionableEquipmentNeed();
        // Duty provisioning replaces only PATROL and LEARN_SKILL, and only when the plan has
        // marked duty preparation ready.
        boolean dutyProvisioning = dutyPreparationReadyThisPlan
            && (proposed.getType() == Goal.Type.PATROL
                || proposed.getType() == Goal.Type.LEARN_SKILL);
        // Providing equipment needed for a duty or vocation outranks the
        // work it replaces; ordinary crafting only replaces low-value goals.
        if (dutyProvisioning || vocationalEquipment
                || craftingMayReplace(proposed.getType(), proposed.getPriority())) {
            // Provisioning crafts get 0.65; ordinary crafts get 0.50, so they stay below most
            // goals they did not replace.
            return new Goal(Goal.Type.CRAFT)
                .withPriority(dutyProvisioning || vocationalEquipment ? 0.65f : 0.50f);
        }
        return proposed;
    }

    private boolean dutyProvisioningActionable() {
        if (!economySystem.hasDutyEquipmentRequest()) return false;
        // Actionable means a craft is plannable now, shared stock holds an input, or a source for
        // the mapped material is nearby. A null need or an unmapped material is never actionable.
        if (economySystem.planNextCraft() != null) return true;
        var need = economySystem.neededRawMaterialNeed();
        if (sharedCraftingInputAvailable(need)) return true;
        var material = need == null ? null : craftingMaterialGoal(need.item());
        if (material == null) return false;
        return switch (material) {
            case CHOP_WOOD -> gatheringSystem.hasTreeNearby();
            case MINE -> gatheringSystem.hasMineableNearby();
            case FARM -> gatheringSystem.hasFarmWork();
            default -> false;
        };
    }

    private boolean sharedCraftingInputAvailable(EconomySystem.MaterialNeed need) {
        // Null or non-positive needs never count. Any free capacity for the source item is enough,
        // so a partial carry qualifies.
        if (need == null || need.item() == null || need.count() <= 0) return false;
        if (!(villager.method_37908() instanceof class_3218 sw)) return false;
        var source = VillageManager.getInstance()
            .firstChestWithAnyPlainItem(sw, villager.method_5667(),
                EconomySystem.acceptableInputs(need.item()));
        if (source == null) return false;
        var carryable = new class_1799(source.item(), need.count());
        return inventory.availableCapacityFor(carryable) > 0;
    }

    static boolean craftingMayReplace(Goal.Type proposed, float priority) {
        // A NaN or infinite priority is never displaced by crafting. Low-value goals always are;
        // any other goal only below 0.45.
        if (proposed == null || !Float.isFinite(priority)) return false;
        return switch (proposed) {
            case RELAX, GATHER_RESOURCES, WANDER, WORK -> true;
            default -> priority < 0.45f;
        };
    }

    static boolean dutyProvisioningMayReplace(Goal.Type proposed, boolean underAttack,
                                               boolean hasInfrastructure, boolean actionableMaterials) {
        if (proposed == null || underAttack || !hasInfrastructure || !actionableMaterials) return false;
        return proposed == Goal.Type.PATROL || proposed == Goal.Type.LEARN_SKILL;
    }

    static boolean routineMayYieldToReadyUtility(boolean shiftActive, boolean underAttack,
                                                 boolean recipeReady,
                                                 boolean stationReady) {
        // All four conditions must hold; any attack keeps the routine.
        return shiftActive && !underAttack
            && recipeReady && stationReady;
    }

    private Goal adjustForDeposit(Goal proposed) {
        if (proposed == null || !SapienceConfig.get().enableGathering) {
            return proposed;
        }
        // An outstanding equipment need skips depositing entirely, so carried stock stays
        // available for crafting.
        if (preservesEquipmentProvisioning(economySystem.hasActionableEquipmentNeed())) {
            return proposed;
        }
        // Throttled diagnostics showing which gate keeps surplus in the pack.
        boolean probe = villager.field_6012 % 1200 == 0;
        var gate = VillageManager.getInstance();
        int pack = inventory.countBuildingBlocks();
        boolean normalWorkPhase = schedule.shouldWork();
        if (!housingMaterialDepositWindowOpen(normalWorkPhase, gate.hasVillage(villager.method_5667()),
            gate.homesNeeded(villager.method_5667()), pack, buildFundingCommitted,
            buildingSystem.isBuilding())) {
            if (probe) {
                Diagnostics.get().event("DEPOSIT_PROBE", villager, "blocked=notDepositWindow goal="
                    + proposed.getType() + " pack=" + pack);
            }
            return proposed;
        }
        if (gate.getStorageChest(villager.method_5667()) == null) {
            if (probe) {
                Diagnostics.get().event("DEPOSIT_PROBE", villager,
                    "blocked=noChest goal=" + proposed.getType());
            }
            return proposed;
        }
        long now = villager.method_37908().method_8510();
        // Salvage runs before the new-claim branch. An expired claim is either renewed as a
        // cottage build or cleared, and clearing lets a fresh claim be taken in the same call.
        if (buildFundingCommitted && now > buildFundingCommittedUntil) {
            // An expired home fund whose carried blocks still cover a cottage
            // becomes one timed cottage build; otherwise the claim lapses.
            buildFundingCommitted = shouldSalvageExpiredHomeFunding(
                buildFundingCommitted, now, buildFundingCommittedUntil,
                gate.homesNeeded(villager.method_5667()) > 0, pack,
                Blueprint.getConsumableBlockCount(Blueprint.Type.FAMILY_COTTAGE));
            if (buildFundingCommitted) {
                buildFundStepDown = Blueprint.Type.FAMILY_COTTAGE;
                buildFundStepDownWorkTicks = 200;
                buildFundLastPack = pack;
                buildFundLastProgressAt = now;
                // Sets the deadline to now plus the 200 remaining work ticks, and mirrors it into
                // buildFundingCommittedUntil so protectsBuildFunding keeps the blocks.
                refreshCommittedStepDownDeadline(now);
                Diagnostics.get().event("HOME_FUND_SALVAGE", villager,
                    "carrying " + pack + " blocks into one timed-out cottage step-down");
                return new Goal(Goal.Type.BUILD).withPriority(0.85f);
            }
        }
        // A builder whose carried and pooled blocks already cover the chosen
        // project claims the site and its funding instead of depositing.
        if (!buildFundingCommitted
                && proposed.getType() == Goal.Type.BUILD && !buildingSystem.isBuilding()
                && villager.method_37908() instanceof class_3218 sw) {
            Blueprint.Type preview = buildingSystem.chooseBuildProject();
            // With no project the cover becomes Integer.MAX_VALUE, and pooledBuildReady rejects a
            // null project anyway.
            int cover = preview == null ? Integer.MAX_VALUE
                : Blueprint.getConsumableBlockCount(preview);
            int standing = gate.buildingBlocksInChest(sw, villager.method_5667());
            // Short-circuit order matters: the site scan is claimed only when the blocks suffice,
            // and funding only after the site scan succeeds.
            if (pooledBuildReady(proposed.getType(), preview, pack, standing, cover)
                    && VillageManager.getInstance().claimBuildSiteScan(sw, villager.method_5667(), now)
                    && gate.claimBuildFunding(villager.method_5667(), now, 1200L)) {
                buildFundingCommitted = true;
                buildFundingCommittedUntil = now + 1200L;
                return proposed;
            }
        }
        // An active build, or a prestart funding claim still within its
        // deadline, keeps its carried blocks.
        if (protectsBuildFunding(buildingSystem.isBuilding(), buildFundingCommitted,
                now, buildFundingCommittedUntil)) {
            if (probe) {
                Diagnostics.get().event("DEPOSIT_PROBE", villager,
                    "blocked=committedBuildFunding pack=" + inventory.countBuildingBlocks()
                    + " prestart=" + buildFundingCommitted);
            }
            return proposed;
        }
        if (shouldPreserveRepairIntent(proposed.getType(),
                gate.hasIncompleteStructureNear(villager.method_24515(), 1024.0))) {
            if (probe) Diagnostics.get().event("DEPOSIT_PROBE", villager,
                "blocked=repairBacklog pack=" + inventory.countBuildingBlocks());
            return proposed;
        }
        // Build surplus beyond the personal keep goes to shared stock;
        // ore and food pressure are separate triggers.
        int keep = personalBuildKeep();
        boolean buildSurplus = buildSurplusReadyForDeposit(
            inventory.countBuildingBlocks(), keep, gatheringSystem.isWorking());
        boolean orePressure = inventory.isNearFull() && inventory.countMiningDrops() > 0;
        // More than 8 food items count as surplus; exactly 8 does not.
        boolean foodSurplus = inventory.countFood() > 8;
        if (!shouldDeposit(proposed.getType(), buildSurplus, orePressure, foodSurplus)) {
            if (probe) Diagnostics.get().event("DEPOSIT_PROBE", villager,
                "blocked=noTrigger goal=" + proposed.getType() + " pack="
                + inventory.countBuildingBlocks() + " keep=" + keep + " ore="
                + orePressure + " food=" + foodSurplus);
            return proposed;
        }
        long convertNow = villager.method_37908().method_8510();
        // The sentinel is tested explicitly because subtracting Long.MIN_VALUE from a tick would
        // overflow. After that, the log fires at most once per 200 ticks.
        if (lastDepositConvertLogTick == Long.MIN_VALUE
                || convertNow - lastDepositConvertLogTick >= 200L) {
            Diagnostics.get().event("DEPOSIT_CONVERT", villager,
                "goal=" + proposed.getType() + " pack=" + inventory.countBuildingBlocks()
                + " keep=" + keep);
            lastDepositConvertLogTick = convertNow;
        }
        return new Goal(Goal.Type.STORE_ITEMS).withPriority(0.65f);
    }

    private long lastDepositConvertLogTick = Long.MIN_VALUE;

    static boolean preservesEquipmentProvisioning(boolean outstandingEquipmentNeed) {
        return outstandingEquipmentNeed;
    }

    static boolean pooledBuildReady(Goal.Type proposed, Blueprint.Type project,
            int carriedBlocks, int pooledBlocks, int coverCost) {
        // Negative counts clamp to zero and a non-positive cost is never ready. For example, 10
        // carried plus 30 pooled covers a cost of 40.
        return proposed == Goal.Type.BUILD && project != null && coverCost > 0
            && Math.max(0, carriedBlocks) + Math.max(0, pooledBlocks) >= coverCost;
    }

    /**
     * HOUSING CRUNCH: while the village still needs homes, a member keeps no
     * personal building stock; otherwise she keeps a small reserve.
     */
    private int personalBuildKeep() {
        VillageManager vm = VillageManager.getInstance();
        return housingCrunchPersonalBuildKeep(vm.hasVillage(villager.method_5667()),
            vm.homesNeeded(villager.method_5667()));
    }

    public static int housingCrunchPersonalBuildKeep(boolean hasVillage, int homesNeeded) {
        // With homes still needed, every block is surplus. Otherwise 16 are kept, so 20 carried
        // leaves 4 to deposit.
        return hasVillage && homesNeeded > 0 ? 0 : 16;
    }

    /** Building blocks beyond the personal keep are surplus once no
     *  gathering batch is running. */
    public static boolean buildSurplusReadyForDeposit(int buildingBlocks, int personalKeep,
                                                      boolean activeGatheringBatch) {
        return !activeGatheringBatch && buildingBlocks > Math.max(0, personalKeep);
    }

    /** Deposits are allowed during work hours, or whenever a village that
     *  still needs homes can receive carried blocks that are neither reserved
     *  for funding nor in use by an active build. */
    public static boolean housingMaterialDepositWindowOpen(boolean normalWorkPhase,
            boolean hasVillage, int homesNeeded, int storableBlocks,
            boolean hasDistinctFundingReservation, boolean activeBuild) {
        // Outside work hours a deposit needs housing demand, blocks to store, no funding
        // reservation and no active build.
        return normalWorkPhase || (hasVillage && homesNeeded > 0
            && storableBlocks > 0 && !hasDistinctFundingReservation && !activeBuild);
    }

    /** LIVENESS: funding counts as stalled once no progress has been
     *  recorded for longer than the timeout. */
    public static boolean fundingStalled(long now, long lastProgressAt,
                                  long timeout) {
        // Strictly greater: with timeout 1200, a gap of 1300 stalls and a gap of exactly 1200 does
        // not.
        return lastProgressAt != Long.MIN_VALUE
            && now - lastProgressAt > timeout;
    }

    /** A step-down fund progresses only when the held block count rises. */
    public static boolean stepDownFundingMadeProgress(boolean expectedStep, boolean prestartFunding,
                                                      int carriedLogs, int lastCarriedLogs) {
        // A negative carry never counts, and a negative previous count is treated as zero.
        return expectedStep && prestartFunding && carriedLogs >= 0
            && carriedLogs > Math.max(0, lastCarriedLogs);
    }

    /** Charges one work tick, never going below zero. */
    public static int consumeCommittedBuildWorkTick(int remainingTicks) {
        return Math.max(0, remainingTicks - 1);
    }

    /** Deadline after the remaining work ticks, saturating at Long.MAX_VALUE. */
    public static long committedBuildWorkDeadline(long now, int remainingTicks) {
        long remaining = Math.max(0, remainingTicks);
        // Written as a comparison so now plus remaining cannot wrap negative.
        return now > Long.MAX_VALUE - remaining ? Long.MAX_VALUE : now + remaining;
    }

    /** Retry time after the given delay, saturating at Long.MAX_VALUE. */
    public static long buildSiteRetryDeadline(long now, int delayTicks) {
        long delay = Math.max(0, delayTicks);
        return now > Long.MAX_VALUE - delay ? Long.MAX_VALUE : now + delay;
    }

    public static boolean buildSiteRetryPending(long now, long retryAt) {
        // Long.MIN_VALUE means no retry is scheduled.
        return retryAt != Long.MIN_VALUE && now < retryAt;
    }

    private void refreshCommittedStepDownDeadline(long now) {
        // Once the work ticks reach zero the deadline stops moving and the claim expires at its
        // last value.
        if (buildFundStepDown == null || !buildFundingCommitted || buildFundStepDownWorkTicks <= 0) return;
        buildFundStepDownUntil = committedBuildWorkDeadline(now, buildFundStepDownWorkTicks);
        buildFundingCommittedUntil = buildFundStepDownUntil;
    }

    private void consumeCommittedBuildPursuitTick() {
        if (buildFundStepDown == null || !buildFundingCommitted) return;
        // Consuming one tick and recomputing from the current time keeps the deadline fixed while
        // one tick is consumed per game tick: 200 at time 1000 gives 1200, and 199 at 1001 still
        // gives 1200.
        buildFundStepDownWorkTicks = consumeCommittedBuildWorkTick(buildFundStepDownWorkTicks);
        refreshCommittedStepDownDeadline(villager.method_37908().method_8510());
    }

    /** A carry covering at least four fifths of the cheapest whole build
     *  gets twice the ordinary stall window. */
    public static long groupFundingStallTimeout(int heldBuildingBlocks, int minimumWholeBuildCost) {
        if (minimumWholeBuildCost <= 0) return 1200L;
        // Compared by cross-multiplying to avoid integer-division rounding. With cost 50, holding
        // 40 gives 200 ≥ 200 and doubles the window.
        boolean carryNearlyCoversBuild = heldBuildingBlocks * 5 >= minimumWholeBuildCost * 4;
        return carryNearlyCoversBuild ? 2400L : 1200L;
    }

    /**
     * Deposits only interrupt work-type goals, and only when there is build
     * surplus, ore pressure or surplus food.
     */
    public static boolean shouldDeposit(Goal.Type t, boolean buildSurplus,
                                        boolean orePressure, boolean foodSurplus) {
        // BUILD counts as work here, so an idle build goal can be turned into a deposit.
        boolean atWork = t == Goal.Type.WORK || t == Goal.Type.GATHER_RESOURCES
            || t == Goal.Type.WANDER || t == Goal.Type.MINE
            || t == Goal.Type.CHOP_WOOD || t == Goal.Type.FARM
            || t == Goal.Type.BUILD;
        return atWork && (buildSurplus || orePressure || foodSurplus);
    }

    /** A build goal keeps its blocks while an incomplete structure is nearby. */
    public static boolean shouldPreserveRepairIntent(Goal.Type proposed, boolean incompleteNearby) {
        return proposed == Goal.Type.BUILD && incompleteNearby;
    }

    /** An active build, or a prestart funding claim still within its
     *  deadline, protects its materials; an expired claim does not. */
    public static boolean protectsBuildFunding(boolean activelyBuilding, boolean prestartFunding,
                                               long now, long fundingValidUntil) {
        // The deadline is inclusive: at now equal to fundingValidUntil the materials are still
        // protected, matching the strict > used for expiry.
        return activelyBuilding || (prestartFunding && now <= fundingValidUntil);
    }

    /** While prestart funding is current, the committed build outranks every
     *  goal except urgent survival, safety, family and home goals. */
    public static boolean shouldPrioritizeCommittedBuild(boolean prestartFunding, long now,
                                                         long fundingValidUntil, Goal.Type proposed) {
        // Same inclusive deadline. A null proposal always yields to the committed build.
        if (!prestartFunding || now > fundingValidUntil) return false;
        if (proposed == null) return true;
        return switch (proposed) {
            case EAT, FIND_FOOD, SLEEP, FLEE_DANGER, SEEK_SHELTER, CARE_FOR_CHILD,
                 HELP_FRIEND, SEEK_HELP, GO_HOME, FIGHT, DEFEND_VILLAGE, MOURN -> false;
            default -> true;
        };
    }

    /** Building or gathering pauses at night. */
    public static boolean shouldPauseOrdinaryWorkForNight(boolean night,
            boolean youngCommittedBuild, boolean overnightGathering) {
        return night && (youngCommittedBuild || overnightGathering);
    }

    /** A carried seed is planted only in daylight on a prepared community field. */
    public static boolean shouldPlantCarriedSeed(boolean daylight, boolean hasPlantableSeed,
                                                 boolean preparedCommunityField) {
        return daylight && hasPlantableSeed && preparedCommunityField;
    }

    public static boolean shouldHoldCarriedSeedCommit(boolean effectiveFarmGoal,
                                                      boolean startedFarming) {
        return effectiveFarmGoal || startedFarming;
    }

    public static boolean shouldLogEatSleepSuppression(boolean processedSuppression,
                                                        boolean alreadyLogged) {
        return processedSuppression && !alreadyLogged;
    }

    public static boolean shouldWakeToEatEmergency(boolean asleep, boolean carriesFood,
                                                    float hungerSatisfaction) {
        // The threshold is inclusive, so a satisfaction of exactly 0.1 still wakes a sleeper
        // carrying food.
        return asleep && carriesFood && hungerSatisfaction <= 0.1f;
    }

    /**
     * An expired prestart home fund is salvaged when housing is still needed
     * and the carried building blocks cover a cottage.
     */
    public static boolean shouldSalvageExpiredHomeFunding(boolean prestartFunding, long now,
                                                          long fundingValidUntil,
                                                          boolean housingDemandCurrent,
                                                          int carriedBuildingBlocks,
                                                          int cottageCost) {
        // Carried blocks must at least equal the cottage cost: with a cost of 60, 60 carried
        // salvages and 59 lets the claim lapse.
        return prestartFunding && now > fundingValidUntil && housingDemandCurrent
            && carriedBuildingBlocks >= cottageCost;
    }

    /** @return true if logs chosen (need-based: less logs ⇒ chop) */
    public static boolean chooseGatherIsWood(int logCount, int stoneCount) {
        // Ties choose logs.
        return logCount <= stoneCount;
    }

}
