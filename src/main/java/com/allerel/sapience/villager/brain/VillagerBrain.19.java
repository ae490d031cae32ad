package com.allerel.sapience.villager.brain;
import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.economy.EconomySystem;
import com.allerel.sapience.villager.gathering.FarmTopologyPolicy;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.village.VillageManager;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

public class VillagerBrain {

    // ======================== STATE ========================

    final class_1646 villager;
    final NeedSystem needSystem;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;

    final CombatSystem combatSystem;
    private final GatheringSystem gatheringSystem;
    private final EconomySystem economySystem;
    final PsychologySystem psychologySystem;
    private int tickCounter = 0;

    Goal currentGoal;

    private class_2338 storageTripTarget;
    /**
     * Double.MAX_VALUE and Long.MIN_VALUE mean no trip is being watched, and
     * clearStorageTripProgress restores these values.
     */
    private double storageTripBestDistanceSquared = Double.MAX_VALUE;
    private long storageTripLastProgressTick = Long.MIN_VALUE;
    private long storageTripLastObservedTick = Long.MIN_VALUE;
    private class_11 combatNavigationPath;
    private UUID combatNavigationTargetId;

    /**
     * A forced build or farm is active only while its expiry tick is after the world time.
     * Long.MIN_VALUE means no forcing.
     */
    private long forcedBuildUntil = Long.MIN_VALUE;
    private Blueprint.Type forcedBuildType = null;
    private long forcedFarmUntil = Long.MIN_VALUE;
    /** Set when a build withdrawal succeeds. */
    private boolean buildFundingCommitted;
    /** Server tick where the build-funding commitment expires. */
    private long buildFundingCommittedUntil = Long.MIN_VALUE;

    public static boolean shouldSelfSupplyCommittedBuild(int heldBlocks, int requiredCover,
                                                         boolean prestartFunding) {
        // Self-supply applies only under prestart funding, and only while held blocks are short of
        // the cover.
        return prestartFunding && heldBlocks < requiredCover;
    }

    /**
     * Pays the useful-work reward only when no build funding is committed and
     * no site survey, owned or forced, is pending; otherwise waiting earns nothing.
     */
    public static float committedBuildWaitReward(boolean committedFunding,
                                                 boolean ownsSiteSurvey,
                                                 boolean forcedTypedSurvey,
                                                 float usefulWorkReward) {
        return !committedFunding && !ownsSiteSurvey && !forcedTypedSurvey
                ? usefulWorkReward : 0.0f;
    }

    private boolean claimBuildSiteScan() {
        // Outside a server world the scan is never claimed.
        return villager.method_37908() instanceof class_3218 sw
                && VillageManager.getInstance().claimBuildSiteScan(
                    sw, villager.method_5667(), sw.method_8510());
    }

    private float executeBuildWait() {
        boolean committedFunding = buildFundingCommitted;
        boolean ownsSiteSurvey = villager.method_37908() instanceof class_3218 sw
                && VillageManager.getInstance().ownsBuildSiteScan(
                    sw, villager.method_5667(), sw.method_8510());
        boolean forcedTypedSurvey = forcedBuildType != null
                && forcedBuildUntil > villager.method_37908().method_8510()
                && !buildingSystem.isBuilding();
        // Gathering always runs here, but the flag passed to executeGather is true only when
        // nothing is pending. The reward comes back as 0 whenever funding is committed or a survey
        // is pending.
        float usefulWorkReward = executeGather(
            !committedFunding && !ownsSiteSurvey && !forcedTypedSurvey);
        return committedBuildWaitReward(
            committedFunding, ownsSiteSurvey, forcedTypedSurvey, usefulWorkReward);
    }

    static boolean executorStillOwnsGoal(Goal executedGoal, Goal currentGoal) {
        // Ownership uses identity, so an equal but different Goal object does not own it, and a
        // null executed goal never does.
        return executedGoal != null && executedGoal == currentGoal;
    }

    // ======================== BUILD FUNDING ========================

    /**
     * A shared-cover withdrawal is useful only when the held and chest blocks
     * together can close the current deficit. The long sum avoids int overflow.
     */
    public static boolean shouldTransferSharedCover(int heldBlocks, int chestBlocks,
                                                    int requiredCover) {
        // The long sum keeps the test correct near the int limit, for example held
        // Integer.MAX_VALUE - 1 with chest 5. Example: held 10, chest 5, required 12 gives true;
        // held 10, chest 1 gives false, since 11 < 12.
        return heldBlocks >= 0 && chestBlocks > 0
            && requiredCover > 0 && heldBlocks < requiredCover
            && (long) heldBlocks + chestBlocks >= requiredCover;
    }

    /**
     * A funding claim is needed while held blocks fall short of the required
     * cover and either prestart funding applies or the chest can close the gap.
     */
    public static boolean requiresSharedBuildFundingClaim(int heldBlocks,
                                                          int chestBlocks,
                                                          int requiredCover,
                                                          boolean prestartFunding) {
        // A zero or negative required cover never needs a claim.
        return requiredCover > 0 && heldBlocks < requiredCover
            && (prestartFunding
                || shouldTransferSharedCover(heldBlocks, chestBlocks, requiredCover));
    }

    /**
     * The fund goes back when an unforced step-down or group-house fallback
     * found no site.
     */
    public static boolean shouldReturnUnsiteableStepDownFund(boolean forcedType,
                                                             boolean stepDownOverride,
                                                             boolean fellBackFromGroupHouse,
                                                             boolean siteFound) {
        return !forcedType && !siteFound && (stepDownOverride || fellBackFromGroupHouse);
    }

    public static boolean requiresAffordableStepDownSite(boolean forcedType,
                                                         boolean stepDownOverride) {
        // Only an unforced step-down override must find an affordable site. A forced type skips
        // that check.
        return !forcedType && stepDownOverride;
    }

    /**
     * A committed home pool contains both the unavoidable foundation and the
     * cover required before construction may begin, clamped to int range.
     */
    public static int requiredCommittedHomePool(int coverCost,
                                                int unavoidableFoundation) {
        // Negative inputs count as zero. Example: cover 30 plus foundation 12 requires 42.
        long required = (long) Math.max(0, coverCost)
            + Math.max(0, unavoidableFoundation);
        return (int) Math.min(Integer.MAX_VALUE, required);
    }

    /**
     * Pooled pack and chest blocks left for the foundation once the cover cost
     * has been paid, clamped to int range.
     */
    public static int pooledFoundationBudget(int packBlocks, int chestBlocks,
                                             int coverCost) {
        // Example: pack 20 plus chest 15 makes a pool of 35. A cover of 30 leaves 5, and a cover
        // of 40 leaves 0 rather than -5.
        long pool = (long) Math.max(0, packBlocks) + Math.max(0, chestBlocks);
        long available = Math.max(0L, pool - Math.max(0, coverCost));
        return (int) Math.min(Integer.MAX_VALUE, available);
    }

    private int currentPooledFoundationBudget(
            Blueprint.Type type) {
        // Outside a server world the chest contributes nothing, and only pack blocks count.
        int chestBlocks = 0;
        if (villager.method_37908() instanceof class_3218 sw) {
            chestBlocks = VillageManager.getInstance()
                .buildingBlocksInChest(sw, villager.method_5667());
        }
        return pooledFoundationBudget(
            inventory.countBuildingBlocks(),
            chestBlocks,
            Blueprint.getConsumableBlockCount(type));
    }

    /**
     * A committed gather source is rotated after 160 ticks of idle navigation
     * without progress.
     */
    public static boolean shouldRotateCommittedGatherSource(int taskTicks,
                                                            boolean navigationIdle,
                                                            boolean makingProgress) {
        // Example: 159 idle ticks without progress do not rotate, but 160 do. Active navigation or
        // progress never rotates.
        return taskTicks >= 160 && navigationIdle && !makingProgress;
    }

    /** Whether the feet are more than one block below the build-binding surface. */
    public static boolean belowBuildBindingSurface(int feetY, int surfaceY) {
        // Example: with the surface at 64, feet at 63 are not below, and feet at 62 are.
        return feetY < surfaceY - 1;
    }

    /**
     * Only woodcutting and mining supply build material. Any other task is stopped, and a stalled
     * source switches to the other one. This method always returns 0.
     */
    private float gatherCommittedBuildMaterial() {
        consumeCommittedBuildPursuitTick();
        GatheringSystem.Task task = gatheringSystem.getCurrentTask();
        boolean stalled = gatheringSystem.isWorking()
                && shouldRotateCommittedGatherSource(
                gatheringSystem.getTaskTicks(),
                villager.method_5942().method_6357(),
                gatheringSystem.isMakingProgress());
        if (task != GatheringSystem.Task.WOODCUTTING && task != GatheringSystem.Task.MINING) {
            gatheringSystem.stopTask();
            task = GatheringSystem.Task.NONE;
        } else if (stalled) {
            gatheringSystem.stopTask();
            if (task == GatheringSystem.Task.WOODCUTTING) {
                gatheringSystem.startMining();
            } else {
                gatheringSystem.startWoodcutting();
            }
        }
        if (!gatheringSystem.isWorking()) gatheringSystem.startWoodcutting();
        gatheringSystem.tick();

        boolean stalledAfterTick = gatheringSystem.isWorking()
                && shouldRotateCommittedGatherSource(
                gatheringSystem.getTaskTicks(),
                villager.method_5942().method_6357(),
                gatheringSystem.isMakingProgress());
        // If the task is idle or stalled after ticking, mining is the fallback and gets a tick in
        // this same call.
        if (!gatheringSystem.isWorking() || stalledAfterTick) {
            if (stalledAfterTick) gatheringSystem.stopTask();
            gatheringSystem.startMining();
            gatheringSystem.tick();
        }

        if (gatheringSystem.isWorking()) {
            needSystem.satisfy(NeedType.PURPOSE, 0.003f);
            return 0.0f;
        }
        // Neither source could start, so ordinary gathering runs with a false flag.
        executeGather(false);
        return 0.0f;
    }

    private void refreshCombatNavigationReceipt(
            class_11 beforeCombatTick) {
        class_11 afterCombatTick =
                villager.method_5942().method_6345();
        class_1309 target = combatSystem.getCurrentTarget();
        // Any of these conditions leaves no usable combat path, so both receipt fields are cleared
        // together and never half set.
        if (!combatSystem.isInCombat() || target == null
                || afterCombatTick == null || afterCombatTick.method_38() == 0
                || villager.method_5942().method_6357()) {
            combatNavigationPath = null;
            combatNavigationTargetId = null;
            return;
        }
        // A path left unchanged by this combat tick counts only if it is the
        // receipt already held for the same target.
        boolean continuingReceipt = afterCombatTick == combatNavigationPath
            && target.method_5667().equals(combatNavigationTargetId);
        // An unchanged path means this combat tick did not produce it, so it is not recorded as a
        // receipt unless it continues the one already held.
        if (afterCombatTick == beforeCombatTick && !continuingReceipt) {
            combatNavigationPath = null;
            combatNavigationTargetId = null;
            return;
        }
        combatNavigationPath = afterCombatTick;
        combatNavigationTargetId = target.method_5667();
    }

    // ======================== WITHDRAW FUNCTIONS ========================

    private enum WithdrawResult { WITHDREW, WALKING, UNAVAILABLE }

    private WithdrawResult executeWithdrawCraftingInput(EconomySystem.MaterialNeed need) {
        // The result is UNAVAILABLE when no craft is wanted, the need is null, empty or
        // non-positive, or the world is not a server world.
        if (!economySystem.wantsToCraft() || need == null || need.item() == null
                || need.count() <= 0 || !(villager.method_37908() instanceof class_3218 sw)) {
            return WithdrawResult.UNAVAILABLE;
        }
        var source = VillageManager.getInstance().firstChestWithAnyPlainItem(
                sw, villager.method_5667(), EconomySystem.acceptableInputs(need.item()));
        if (source == null) return WithdrawResult.UNAVAILABLE;

        class_2338 chest = source.chest();
        class_2338 interactionHalf = chestHalfInReachWithSightline(sw, chest);
        if (interactionHalf == null) {
            // Give up on a trip that has stopped getting closer.
            if (storageTripStalled(chest, sw.method_8510())) {
                VillageManager.getInstance().noteStorageAccessFailure(
                        villager.method_5667(), sw.method_8510());
                villager.method_5942().method_6340();
                clearStorageTripProgress();
                return WithdrawResult.UNAVAILABLE;
            }
            // Let a live path run; re-path only when idle or every fifth tick.
            if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                if (!startSafeDoubleChestPathTo(chest, 0.6)) {
                    VillageManager.getInstance().noteStorageAccessFailure(
                            villager.method_5667(), sw.method_8510());
                    return WithdrawResult.UNAVAILABLE;
                }
            }
            class_2338 look = closerDoubleChestHalf(chest);
            villager.method_5988().method_6230(
                look.method_10263() + 0.5, look.method_10264() + 0.5, look.method_10260() + 0.5,
                30.0f, 30.0f);
            return WithdrawResult.WALKING;
        }
        clearStorageTripProgress();
        villager.method_5942().method_6340();
        villager.method_5988().method_6230(interactionHalf.method_10263() + 0.5, interactionHalf.method_10264() + 0.5, interactionHalf.method_10260() + 0.5, 30, 30);
        villager.method_6104(class_1268.field_5808);
        int drew = VillageManager.getInstance().withdrawPlainItem(
                sw, chest, inventory, source.item(), need.count());
        // A failed draw at the chest returns UNAVAILABLE, and no access is recorded.
        if (drew <= 0) return WithdrawResult.UNAVAILABLE;

        VillageManager.getInstance().noteStorageAccess(villager.method_5667(), sw.method_8510());
        Diagnostics.get().event("UTILITY_WITHDRAW", villager,
                "drew " + drew + "x " + class_7923.field_41178.method_10221(source.item())
                        + " from the village store");
        return WithdrawResult.WITHDREW;
    }

    private WithdrawResult executeWithdrawBuildingBlocks() {
        if (villager.method_37908() instanceof class_3218 sw) {
            List<class_2338> chests = VillageManager.getInstance().getStorageChests(villager.method_5667());
            if (chests.isEmpty()) return WithdrawResult.UNAVAILABLE;
            // The funding claim, held for 1200 ticks, is taken before looking for a chest, so it
            // is held even when no chest turns out to have blocks.
            if (!VillageManager.getInstance().claimBuildFunding(
                    villager.method_5667(), sw.method_8510(), 1200L)) {
                return WithdrawResult.UNAVAILABLE;
            }
            class_2338 chest = VillageManager.getInstance().firstChestWithBuildingBlocks(sw, villager.method_5667());
            if (chest == null) return WithdrawResult.UNAVAILABLE;
            class_2338 interactionHalf = chestHalfInReachWithSightline(sw, chest);
            if (interactionHalf == null) {
                // Give up on a trip that has stopped getting closer.
                if (storageTripStalled(chest, sw.method_8510())) {
                    VillageManager.getInstance().noteStorageAccessFailure(
                            villager.method_5667(), sw.method_8510());
                    villager.method_5942().method_6340();
                    clearStorageTripProgress();
                    return WithdrawResult.UNAVAILABLE;
                }
                // Let a live path run; re-path only when idle or every fifth tick.
                if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                    if (!startSafeDoubleChestPathTo(chest, 0.6)) {
                        VillageManager.getInstance().noteStorageAccessFailure(
                                villager.method_5667(), sw.method_8510());
                        return WithdrawResult.UNAVAILABLE;
                    }
                }
                class_2338 look = closerDoubleChestHalf(chest);
                villager.method_5988().method_6230(
                    look.method_10263() + 0.5, look.method_10264() + 0.5, look.method_10260() + 0.5,
                    30.0f, 30.0f);
                return WithdrawResult.WALKING;
            }
            clearStorageTripProgress();

            villager.method_5942().method_6340();
            villager.method_6104(class_1268.field_5808);
            // A single withdrawal draws at most 32 blocks.
            int drew = VillageManager.getInstance().withdrawBuildingBlocks(sw, chest, inventory, 32);
            if (drew > 0) {
                VillageManager.getInstance().noteStorageAccess(villager.method_5667(), sw.method_8510());
                // The commitment window matches the 1200-tick funding claim. It is set only when
                // at least one block was actually drawn.
                buildFundingCommitted = true;
                buildFundingCommittedUntil = sw.method_8510() + 1200L;
                Diagnostics.get().event("BUILD_WITHDRAW", villager,
                        "drew " + drew + " building blocks from the village store");
                return WithdrawResult.WITHDREW;
            }
            return WithdrawResult.UNAVAILABLE;
        }
        return WithdrawResult.UNAVAILABLE;
    }

    private boolean hasChestSightline(class_3218 world, class_2338 pos) {
        class_243 eye = villager.method_33571();
        class_243 center = class_243.method_24953(pos);
        class_3965 hit = world.method_17742(new class_3959(
                eye, center,
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                villager
        ));
        // Only a block hit on pos itself counts. A ray that stops at any other block first fails,
        // even if that block is the other half of the chest.
        return hit.method_17783() == class_239.class_240.field_1332 && hit.method_17777().equals(pos);
    }

    // ======================== STORE/SMELT FUNCTIONS ========================

    /** Whether the inventory has room and a village chest holds food. */
    private boolean larderHasFood() {
        if (inventory.isFull()) return false;
        if (villager.method_37908() instanceof class_3218 sw) {
            return VillageManager.getInstance().firstChestWithFood(sw, villager.method_5667()) != null;
        }
        return false;
    }

    public static boolean hasReachableFood(boolean carryingFood,
                                           boolean rememberedFood,
                                           boolean nearbyForage,
                                           boolean larderFood,
                                           boolean fishableShore) {
        return carryingFood || rememberedFood
                || nearbyForage || larderFood || fishableShore;
    }

    /** Critically hungry villagers search farther for fishable water. */
    public static int foodFishingSearchRange(boolean criticalHunger) {
        // The search range is 24 blocks under critical hunger and 14 otherwise.
        return criticalHunger ? 24 : 14;
    }

    private float executeStoreItems() {
        if (!(villager.method_37908() instanceof class_3218 sw)) return -0.1f;
        // Leave storage alone while an equipment need can be acted on.
        if (economySystem.hasActionableEquipmentNeed()) return -0.1f;
        List<class_2338> chests = VillageManager.getInstance().getStorageChests(villager.method_5667());
        if (chests.isEmpty()) return -0.1f;

        // First storage chest that is not full.
        class_2338 chest = null;
        // Chests are tried in the order returned; with all of them full, nothing is stored.
        for (class_2338 candidate : chests) {
            if (!VillageManager.getInstance().isDoubleChestFull(sw, candidate)) {
                chest = candidate; break;
            }
        }
        if (chest == null) return -0.1f;
        class_2338 interactionHalf = chestHalfInReachWithSightline(sw, chest);
        if (interactionHalf == null) {
            // Give up on a trip that has stopped getting closer.
            if (storageTripStalled(chest, sw.method_8510())) {
                VillageManager.getInstance().noteStorageAccessFailure(
                        villager.method_5667(), sw.method_8510());
                villager.method_5942().method_6340();
                clearStorageTripProgress();
                return -0.1f;
            }
            // Let a live path run; re-path only when idle or every fifth tick.
            if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                if (!startSafeDoubleChestPathTo(chest, 0.6)) {
                    VillageManager.getInstance().noteStorageAccessFailure(
                            villager.method_5667(), sw.method_8510());
                    return -0.1f;
                }
            }
            class_2338 look = closerDoubleChestHalf(chest);
            villager.method_5988().method_6230(
                look.method_10263() + 0.5, look.method_10264() + 0.5, look.method_10260() + 0.5, 30.0f, 30.0f);
            return 0.0f; // still walking to the chest
        }
        clearStorageTripProgress();
        // Logs are milled into planks only when no personal build stock is kept.
        int milledLogs = personalBuildKeep() == 0 ? inventory.millLogsIntoPlanks(16) : 0;
        int keep = personalBuildKeep();
        int buildSurplus = inventory.countBuildingBlocks() - keep;
        int oreSurplus = inventory.countMiningDrops();
        // Eight food items stay in the inventory.
        int foodSurplus = inventory.countFood() - 8;
        // The return values are -0.1 when there is nothing to do or it fails, 0.0 while walking,
        // and 0.40 once anything was deposited.
        if (buildSurplus <= 0 && oreSurplus <= 0 && foodSurplus <= 0) return -0.1f;

        villager.method_5942().method_6340();
        villager.method_6104(class_1268.field_5808);
        int moved = 0;
        if (buildSurplus > 0) {
            moved += VillageManager.getInstance().depositBuildingBlocks(sw, chest, inventory, buildSurplus);
        }
        if (oreSurplus > 0) {
            moved += VillageManager.getInstance().depositMiningSurplus(sw, chest, inventory, oreSurplus);
        }
        if (foodSurplus > 0) {
            moved += VillageManager.getInstance().depositFood(sw, chest, inventory, foodSurplus);
        }
        if (moved > 0) {
            VillageManager.getInstance().noteStorageAccess(villager.method_5667(), sw.method_8510());
            String milling = milledLogs > 0
                    ? "; hand-milled " + milledLogs + " logs into " + milledLogs * 4 + " planks"
                    : "";
            Diagnostics.get().event("CHEST_DEPOSIT", villager,
                    "deposited " + moved + " surplus items to the village store" + milling);
            return 0.40f;
        }
        return -0.1f; // nothing could be deposited
    }

    /**
     * The watch restarts, and so never reports a stall, when the target changes, when it has never
     * been observed, when time runs backwards, or when more than 20 ticks pass between calls. This
     * way a trip resumed after other work is not judged on stale progress. Distance is the smaller
     * squared distance to west and to the block from west.method_10078().
     */
    private boolean storageTripStalled(class_2338 west, long now) {
        if (west == null) return false;
        boolean freshObservation = storageTripTarget == null
                || !storageTripTarget.equals(west)
                || storageTripLastObservedTick == Long.MIN_VALUE
                || now < storageTripLastObservedTick
                || now - storageTripLastObservedTick > 20L;
        double distance = Math.min(
                villager.method_24515().method_10262(west),
                villager.method_24515().method_10262(west.method_10078()));
        if (freshObservation) {
            // A new target or a gap of over 20 ticks restarts the progress watch.
            storageTripTarget = west.method_10062();
            storageTripBestDistanceSquared = distance;
            storageTripLastProgressTick = now;
            storageTripLastObservedTick = now;
            return false;
        }
        storageTripLastObservedTick = now;
        // Progress means beating the best squared distance by more than 0.5. With a best of 25.0,
        // a reading of 24.6 is not progress (24.6 + 0.5 = 25.1), but 24.4 is.
        if (distance + 0.5 < storageTripBestDistanceSquared) {
            storageTripBestDistanceSquared = distance;
            storageTripLastProgressTick = now;
            return false;
        }
        // A stall is declared after 100 ticks with no progress; the caller then drops the trip.
        return storageTripLastProgressTick != Long.MIN_VALUE
                && now - storageTripLastProgressTick >= 100L;
    }

    private void clearStorageTripProgress() {
        storageTripTarget = null;
        storageTripBestDistanceSquared = Double.MAX_VALUE;
        storageTripLastProgressTick = Long.MIN_VALUE;
        storageTripLastObservedTick = Long.MIN_VALUE;
    }

    // ======================== FARMING / MINING / WOODCUTTING ========================

    private float executeFarm() {
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            // Gathering or terrain changes are disabled: socialize instead.
            gatheringSystem.stopTask();
            return executeSocialize();
        }
        boolean forcedFarm = forcedFarmUntil > villager.method_37908().method_8510();
        VillageManager villageManager = VillageManager.getInstance();
        boolean assignedFarmer =
            villageManager.getRole(villager.method_5667()) == VillageManager.VillageRole.FARMER;
        int localPopulation = villageManager.getLocalPopulation(villager.method_5667());
        // A forced farm window overrides the community-field policy; otherwise a disallowed
        // villager gathers instead.
        if (!forcedFarm && !FarmTopologyPolicy.mayWorkCommunityField(
                assignedFarmer, localPopulation)) {
            gatheringSystem.stopTask();
            return executeGatherAndAdoptGoal();
        }
        gatheringSystem.startFarming();
        gatheringSystem.tick();
        // Cooperation bonus
        if (tickCounter % 40 == 0) {
            applyCooperationBonus(SkillType.FARMING);
        }
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);

        if (!gatheringSystem.isWorking()) {
            class_2338 farm =
                VillageManager.getInstance().nearestFarmStructure(villager.method_24515());
            // Within 8 blocks of the farm, the batch is finished instead of walking.
            if (farm != null && !villager.method_24515().method_19771(farm, 8.0)) {
                // Head back toward the farm, re-pathing on a 40-tick cadence.
                if (!fixedPathRefreshReady(40) || startDryPathToward(farm, 1, 0.55)) {
                    return 0.0f;
                }
                return executeGatherAndAdoptGoal();
            }

            return finishGatherBatchOrFallback();
        }

        return 0.0f;
    }

    private float executeMine() {
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            // Gathering or terrain changes are disabled: socialize instead.
            gatheringSystem.stopTask();
            return executeSocialize();
        }
        // A raw-material target is passed only when the goal is preparing for CRAFT. Otherwise
        // mining gets null.
        Goal.Type preparingFor = currentGoal == null ? null
                : (Goal.Type) currentGoal.getContextValue("for");
        gatheringSystem.startMining(preparingFor == Goal.Type.CRAFT
                ? economySystem.neededRawMaterial() : null);
        gatheringSystem.tick();
        // Cooperation bonus
        if (tickCounter % 40 == 0) {
            applyCooperationBonus(SkillType.MINING);
        }
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        // Mining adds stress on every tick it runs, unlike farming and woodcutting.
        psychologySystem.addStress(0.001f);
        return gatheringSystem.isWorking() ? 0.0f : finishGatherBatchOrFallback();
    }

    private float executeChopWood() {
        if (!SapienceConfig.get().enableGathering || !SapienceConfig.get().allowTerrainModification) {
            // Gathering or terrain changes are disabled: socialize instead.
            gatheringSystem.stopTask();
            return executeSocialize();
        }
        gatheringSystem.startWoodcutting();
        gatheringSystem.tick();
        // Cooperation bonus
        if (tickCounter % 40 == 0) {
            applyCooperationBonus(SkillType.WOODCUTTING);
        }
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        return gatheringSystem.isWorking() ? 0.0f : finishGatherBatchOrFallback();
    }
}
