package com.allerel.sapience.villager.brain;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.psychology.PsychologySystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.village.VillageManager;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_3218;

public class VillagerBrain {
    final class_1646 villager;
    final NeedSystem needSystem;
    final VillagerInventory inventory;
    private final BuildingSystem buildingSystem;
    private final GatheringSystem gatheringSystem;
    final PsychologySystem psychologySystem;
    private int tickCounter = 0;
    Goal currentGoal;
    private long forcedBuildUntil = Long.MIN_VALUE;
    private Blueprint.Type forcedBuildType = null;
    private class_2338 forcedBuildAtPos = null;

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

    private enum WithdrawResult { WITHDREW, WALKING, UNAVAILABLE }

    /**
     * Runs one building step. It falls back to socializing when building or terrain modification
     * is off, and to gathering when the village is built out. Otherwise it works through the
     * surface, funding, site and stakeout checks before ticking the build. Early returns give 0,
     * -0.1 when material is short, or the result of a wait, gather or store step.
     */
    private float executeBuild() {
        if (!SapienceConfig.get().enableBuilding || !SapienceConfig.get().allowTerrainModification) {
            return executeSocialize();
        }

        if (!buildingSystem.isBuilding()) {
            if (SapienceConfig.get().enableStructureRepair) buildingSystem.tryStartRepair(1, 1024.0);

        }

        if (buildingSystem.isBuilding() && !buildingSystem.isRepairing()) {
            // While a group house is being built, the funding claim is renewed on every call with
            // a 1200-tick span. Repairs do not renew it.
            if (buildingSystem.currentBuildType() == Blueprint.Type.GROUP_HOUSE) {
                VillageManager.getInstance().claimBuildFunding(villager.method_5667(),
                        villager.method_37908().method_8510(), 1200L);
            }
        }
        if (!buildingSystem.isBuilding()) {
            if (VillageManager.getInstance().isBuiltOut(villager.method_5667())) {
                buildingSystem.clearStakeout();
                return executeGather();
            }

            // The forced position is used once and cleared after one attempt. forcedBuildType
            // keeps forcing the type through the normal survey until forcedBuildUntil passes.
            if (forcedBuildAtPos != null && forcedBuildType != null
                    && forcedBuildUntil > villager.method_37908().method_8510()) {
                buildingSystem.debugForceBuildAt(forcedBuildType, forcedBuildAtPos);
                forcedBuildAtPos = null;
            }
            // Checked again because the forced attempt above may have started a build.
            if (!buildingSystem.isBuilding()) {
                boolean forcedType = forcedBuildType != null
                        && forcedBuildUntil > villager.method_37908().method_8510();
                // A forced type ignores the scan cooldown.
                if (!forcedType
                        && buildSiteRetryPending(villager.method_37908().method_8510(), buildSiteScanRetryAt)) {
                    // A site scan is on cooldown: gather in the meantime.
                    executeGather(false);
                    return 0.0f;
                }
                // Outside a class_3218 world the villager's own Y stands in for the surface
                // height, so the below-surface test compares that Y with itself.
                int surfY = villager.method_37908() instanceof class_3218 serverLevel
                        ? serverLevel.method_8624(class_2902.class_2903.field_13203, villager.method_31477(), villager.method_31479())
                        : villager.method_31478();
                if (belowBuildBindingSurface(villager.method_31478(), surfY)) {
                    // Below the surface: stop gathering and walk back up to the
                    // surface at the village center before planning a surface build.
                    consumeCommittedBuildPursuitTick();
                    gatheringSystem.stopTask();
                    if (villager.method_37908() instanceof class_3218 centerLevel) {
                        class_2338 center = VillageManager.getInstance()
                                .getVillageCenter(villager.method_5667());
                        if (center == null) center = villager.method_24515();
                        int targetY = centerLevel.method_8624(class_2902.class_2903.field_13203,
                                center.method_10263(), center.method_10260());
                        // The move is re-issued only when method_6357 reports true or on every 5th
                        // tick, so the path is not rebuilt on every call.
                        if (villager.method_5942().method_6357() || tickCounter % 5 == 0) {
                            villager.method_5942().method_6337(center.method_10263() + 0.5, targetY,
                                    center.method_10260() + 0.5, 0.6);
                        }
                        if (tickCounter % 200 == 0) {
                            Diagnostics.get().event("BUILD_SURFACE_RETURN", villager,
                                    "returning from y=" + villager.method_31478() + " to surface~" + targetY
                                    + " before planning a surface build");
                        }
                    }
                    return 0.0f;
                }
                long buildFundingNow = villager.method_37908().method_8510();
                int stepDownPackNow = inventory.countBuildingBlocks();
                // Progress counts only while a committed step-down is active and the held pack
                // grows. Each such growth restores the full 1200 work ticks.
                if (stepDownFundingMadeProgress(buildFundStepDown != null, buildFundingCommitted,
                        stepDownPackNow, buildFundLastPack)) {
                    // Material progress during a step-down earns another
                    // 1200-tick work window.
                    buildFundLastPack = stepDownPackNow;
                    buildFundLastProgressAt = buildFundingNow;
                    buildFundStepDownWorkTicks = 1200;
                    refreshCommittedStepDownDeadline(buildFundingNow);
                }
                // An uncommitted step-down, or one whose work ticks have reached zero, is
                // abandoned on this call.
                boolean stepDownExpired = buildFundStepDown != null
                        && (!buildFundingCommitted || buildFundStepDownWorkTicks <= 0);
                // The step-down is also dropped once the village needs no more homes.
                boolean stepDownNoLongerNeeded = buildFundStepDown != null
                        && VillageManager.getInstance().homesNeeded(villager.method_5667()) <= 0;
                if (stepDownExpired || stepDownNoLongerNeeded) {
                    // Clear the step-down state, release the funding claim, defer
                    // the group house and return held blocks to the store.
                    Diagnostics.get().event("COTTAGE_FUND_RETURN", villager,
                            (stepDownNoLongerNeeded
                            ? "housing demand already met; returning "
                            : "no material progress within the bounded cottage window; returning ")
                            + stepDownPackNow
                            + " blocks to the village store");
                    buildFundStepDown = null;
                    buildFundStepDownUntil = 0;
                    buildFundStepDownWorkTicks = 0;
                    buildFundingCommitted = false;
                    buildFundingCommittedUntil = Long.MIN_VALUE;
                    buildFundLastProgressAt = Long.MIN_VALUE;
                    buildFundLastPack = 0;
                    buildingSystem.clearStakeout();
                    VillageManager.getInstance().releaseBuildFunding(villager.method_5667());
                    VillageManager.getInstance().deferGroupHouse(villager.method_5667(),
                            buildFundingNow, 24000L);
                    // Site scans pause for 40 ticks after the fund is returned.
                    buildSiteScanRetryAt = buildSiteRetryDeadline(buildFundingNow, 40);
                    // Held blocks go to the store only when there are some and a storage chest
                    // exists; otherwise the villager goes back to gathering.
                    if (stepDownPackNow > 0
                            && VillageManager.getInstance().getStorageChest(villager.method_5667()) != null) {
                        currentGoal = new Goal(Goal.Type.STORE_ITEMS).withPriority(0.9f);
                        return executeStoreItems();
                    }
                    return executeGather(false);
                }
                boolean stepDown = !forcedType && buildFundStepDown != null;
                boolean sharedGroupHouseDeferred = !forcedType
                        && VillageManager.getInstance().isGroupHouseDeferred(
                                villager.method_5667(), villager.method_37908().method_8510());
                // An active stakeout is finished before any other project is chosen.
                Blueprint.Type activeStakeoutType = buildingSystem.activeStakeoutType();
                boolean continuingStakeout = activeStakeoutType != null;
                // Type priority is the forced type first, then the active stakeout, then a
                // committed step-down, and only then chooseBuildProject.
                Blueprint.Type type = forcedType
                        ? forcedBuildType
                        : continuingStakeout
                                ? activeStakeoutType
                                : stepDown ? buildFundStepDown : buildingSystem.chooseBuildProject();
                if (type == null) return executeBuildWait();
                boolean fellBackFromGroupHouse = false;
                // A cottage picked while the shared group house is deferred, and while the village
                // still needs at least a group house's worth of homes, counts as a group-house
                // fallback. That gives it the affordable-site survey and the raised
                // shared-transfer floor.
                if (!stepDown && sharedGroupHouseDeferred
                        && type == Blueprint.Type.FAMILY_COTTAGE
                        && VillageManager.getInstance().homesNeeded(villager.method_5667())
                        >= Blueprint.Type.GROUP_HOUSE.homeCapacity()) {
                    fellBackFromGroupHouse = true;
                }
                // A group house already under stakeout keeps its type even while the shared group
                // house is deferred.
                if (!forcedType && !continuingStakeout
                        && type == Blueprint.Type.GROUP_HOUSE && sharedGroupHouseDeferred) {
                    type = Blueprint.Type.FAMILY_COTTAGE;
                    fellBackFromGroupHouse = true;
                }
                // Confirm a legal group-house footprint before funding one; without
                // one, step down to cottages for a day.
                if (!forcedType && !continuingStakeout && type == Blueprint.Type.GROUP_HOUSE) {
                    long siteNow = villager.method_37908().method_8510();
                    // A failed survey sets a 24000-tick window in which cottages are used. A
                    // successful one sets a 24000-tick window in which no new group-house survey
                    // is made.
                    if (siteNow < groupHouseSiteDeferredUntil) {
                        type = Blueprint.Type.FAMILY_COTTAGE;
                        fellBackFromGroupHouse = true;
                    } else if (siteNow >= groupHouseSiteConfirmedUntil) {
                        // Surveys are incremental: a lost scan claim or an incomplete survey
                        // returns the wait result, and the survey resumes on a later call.
                        if (!claimBuildSiteScan()) return executeBuildWait();
                        BuildingSystem.SiteSurveyResult groupSurvey =
                                buildingSystem.advanceBuildSiteSurvey(Blueprint.Type.GROUP_HOUSE);
                        if (!groupSurvey.complete()) return executeBuildWait();
                        if (groupSurvey.site() == null) {
                            groupHouseSiteDeferredUntil = siteNow + 24_000L;
                            VillageManager.getInstance().deferGroupHouse(
                                    villager.method_5667(), siteNow, 24_000L);
                            type = Blueprint.Type.FAMILY_COTTAGE;
                            fellBackFromGroupHouse = true;
                            Diagnostics.get().event("GROUPHOUSE_SITE_STEPDOWN", villager,
                                    "no safe group-house footprint; funding cottages today and reassessing next day");
                        } else {
                            groupHouseSiteConfirmedUntil = siteNow + 24_000L;
                        }
                    }
                }
                // Homes: gather cover first unless the shared chest requires a
                // funding claim, which must be won before continuing.
                if (!forcedType && type.isHome()) {
                    int heldAtClaim = inventory.countBuildingBlocks();
                    int coverAtClaim = Blueprint.getConsumableBlockCount(type);
                    int chestAtClaim = villager.method_37908() instanceof class_3218 claimLevel
                            ? VillageManager.getInstance().buildingBlocksInChest(
                                    claimLevel, villager.method_5667()) : 0;
                    boolean needsSharedClaim = requiresSharedBuildFundingClaim(
                            heldAtClaim, chestAtClaim, coverAtClaim, buildFundingCommitted);
                    if (heldAtClaim < coverAtClaim && !needsSharedClaim) {
                        return executeGather();
                    }
                    if (needsSharedClaim && !VillageManager.getInstance().claimBuildFunding(
                            villager.method_5667(), villager.method_37908().method_8510(), 1200L)) {
                        return executeBuildWait();
                    }
                }
                // Group house funding: track progress of the held pack and step
                // down to a family cottage once funding stalls.
                if (!forcedType && type == Blueprint.Type.GROUP_HOUSE) {
                    int packNow = inventory.countBuildingBlocks();
                    long fundingNow = villager.method_37908().method_8510();
                    int groupCover = Blueprint.getConsumableBlockCount(Blueprint.Type.GROUP_HOUSE);
                    int groupMinimum = groupCover
                            + BuildingSystem.unavoidableFoundationBase(Blueprint.Type.GROUP_HOUSE);
                    long stallTimeout = groupFundingStallTimeout(packNow, groupMinimum);
                    // MIN_VALUE marks that nothing was observed before, so the first call, or any
                    // growth of the held pack, restarts the stall clock.
                    if (buildFundLastProgressAt == Long.MIN_VALUE
                            || packNow > buildFundLastPack) {
                        buildFundLastProgressAt = fundingNow;
                    }
                    buildFundLastPack = packNow;
                    // A committed fund's deadline slides forward by stallTimeout on every call
                    // that keeps the group house chosen.
                    if (buildFundingCommitted) {
                        buildFundingCommittedUntil = fundingNow + stallTimeout;
                    }
                    // On a stall the cottage step-down is committed with a 1200-tick work budget
                    // and the shared group house is deferred for 24000 ticks. The call ends with
                    // 0, so the cottage path starts on the next call.
                    if (fundingStalled(fundingNow, buildFundLastProgressAt, stallTimeout)) {
                        buildFundStepDown = Blueprint.Type.FAMILY_COTTAGE;
                        buildFundStepDownWorkTicks = 1200;
                        VillageManager.getInstance().deferGroupHouse(
                                villager.method_5667(), fundingNow, 24_000L);
                        buildFundingCommitted = true;
                        refreshCommittedStepDownDeadline(fundingNow);
                        buildFundLastProgressAt = fundingNow;
                        buildFundLastPack = packNow;
                        Diagnostics.get().event("GROUPHOUSE_FUND_STEPDOWN_DETAIL", villager,
                                "held=" + packNow + ", minimum=" + groupMinimum
                                + ", stalled=" + stallTimeout + "t");
                        Diagnostics.get().event("GROUPHOUSE_FUND_STEPDOWN", villager,
                                "couldn't fund GROUP_HOUSE in 1200t; stepping down to COTTAGE so the village gets housed");
                        return 0.0f;
                    }
                }
                int coverCost = Blueprint.getConsumableBlockCount(type);
                // Every path in this block returns, so the site survey below runs only on a call
                // where the held blocks already reach coverCost, or where the type is forced.
                if (!forcedType && inventory.countBuildingBlocks() < coverCost) {
                    int heldForCover = inventory.countBuildingBlocks();
                    int chestForCover = villager.method_37908() instanceof class_3218 fundingLevel
                            ? VillageManager.getInstance().buildingBlocksInChest(
                                    fundingLevel, villager.method_5667()) : 0;
                    // A stepped-down home needs its cover plus unavoidable
                    // foundation before a shared transfer is worth taking.
                    int sharedTransferFloor = stepDown || fellBackFromGroupHouse
                            ? requiredCommittedHomePool(coverCost,
                                    BuildingSystem.unavoidableFoundationBase(type))
                            : coverCost;
                    WithdrawResult funding = shouldTransferSharedCover(
                            heldForCover, chestForCover, sharedTransferFloor)
                            ? executeWithdrawBuildingBlocks()
                            : WithdrawResult.UNAVAILABLE;
                    // WALKING, or a withdrawal that committedGroupCanStart does not accept, ends
                    // the call with 0. UNAVAILABLE, or an accepted withdrawal, goes on to the
                    // self-supply check.
                    if (funding != WithdrawResult.UNAVAILABLE && (funding != WithdrawResult.WITHDREW
                            || !BuildingSystem.committedGroupCanStart(
                                    type, inventory.countBuildingBlocks(), coverCost))) {
                        return 0.0f;
                    }
                    if (shouldSelfSupplyCommittedBuild(inventory.countBuildingBlocks(),
                            coverCost, buildFundingCommitted)) {
                        return gatherCommittedBuildMaterial();
                    }
                    if (tickCounter % 200 == 0) {
                        Diagnostics.get().event("BUILD_NO_MATERIAL", villager,
                                "have " + inventory.countBuildingBlocks() + "/" + coverCost + " (cover)");
                    }
                    return -0.1f;
                }
                // The number of simultaneous builds scales with the local population.
                if (!forcedType && SmartVillagerManager.getInstance().countBuilding()
                        >= maxConcurrentBuilds(
                                VillageManager.getInstance().getLocalPopulation(villager.method_5667()))) {
                    return executeBuildWait();
                }
                // A continuing stakeout already has its site and needs no new scan claim.
                if (!forcedType && !continuingStakeout && !claimBuildSiteScan()) {
                    return executeBuildWait();
                }
                // Called here and on the surface-return path, but not on any of the wait, gather
                // or store returns above.
                consumeCommittedBuildPursuitTick();
                boolean requiresAffordableStepDownSite = requiresAffordableStepDownSite(
                        forcedType, stepDown) || fellBackFromGroupHouse;
                int foundationBudget = currentPooledFoundationBudget(type);
                // Counts farm candidates whose approach this worker could not reach.
                int farmApproachBlockedCandidates = 0;
                class_2338 site;
                if (continuingStakeout) {
                    site = buildingSystem.activeStakeoutOrigin(type);
                } else {
                    // Operator precedence groups this as (unforced GROUP_HOUSE) ||
                    // requiresAffordableStepDownSite, so both of those get the foundation-budgeted
                    // survey and every other case gets the unbounded one.
                    BuildingSystem.SiteSurveyResult survey =
                            type == Blueprint.Type.GROUP_HOUSE && !forcedType
                                    || requiresAffordableStepDownSite
                            ? buildingSystem.advanceBuildSiteSurvey(type, foundationBudget)
                            : buildingSystem.advanceBuildSiteSurvey(type);
                    if (!survey.complete()) return executeBuildWait();
                    site = survey.site();
                    if (type.isFarm()) {
                        farmApproachBlockedCandidates += survey.approachBlockedCandidates();
                    }
                }
                // Only an unforced group house gets this unbounded retry. A forced one surveyed
                // unbounded from the start and still falls back to a cottage below.
                if (site == null && type == Blueprint.Type.GROUP_HOUSE && !forcedType) {
                    // Retry the group house without a foundation budget.
                    BuildingSystem.SiteSurveyResult unboundedGroupSurvey =
                            buildingSystem.advanceBuildSiteSurvey(type);
                    if (!unboundedGroupSurvey.complete()) return executeBuildWait();
                    site = unboundedGroupSurvey.site();
                }
                // Farm fallbacks use unbounded surveys. A plot, a patch and a terrace are tried in
                // that order within one call, as long as each survey completes.
                if (site == null && type == Blueprint.Type.FARM_PLOT && !forcedType) {
                    // No plot site: try a patch, then a terrace.
                    type = Blueprint.Type.FARM_PATCH;
                    BuildingSystem.SiteSurveyResult patchSurvey =
                            buildingSystem.advanceBuildSiteSurvey(type);
                    if (!patchSurvey.complete()) return executeBuildWait();
                    site = patchSurvey.site();
                    farmApproachBlockedCandidates += patchSurvey.approachBlockedCandidates();
                    if (site == null) {
                        type = Blueprint.Type.FARM_TERRACE;
                        BuildingSystem.SiteSurveyResult terraceSurvey =
                                buildingSystem.advanceBuildSiteSurvey(type);
                        if (!terraceSurvey.complete()) return executeBuildWait();
                        site = terraceSurvey.site();
                        farmApproachBlockedCandidates += terraceSurvey.approachBlockedCandidates();
                    }
                    if (site == null) {
                        // When too many candidates were unreachable from this worker, the survey
                        // is reset and left to a neighbour instead of deferring the farm.
                        if (BuildingSystem.farmSurveyNeedsDifferentBuilder(
                                farmApproachBlockedCandidates)) {
                            buildingSystem.resetSiteSurveyTransaction();
                            buildSiteScanRetryAt = buildSiteRetryDeadline(
                                    villager.method_37908().method_8510(), 40);
                            Diagnostics.get().event("FARM_BUILDER_HANDOFF", villager,
                                    farmApproachBlockedCandidates
                                    + " legal farm approaches were unreachable from this worker; handing the survey to a neighbour");
                            return executeBuildWait();
                        }
                        // No farm site at all: defer the farm and build a home instead.
                        buildingSystem.deferFarmSite();
                        Diagnostics.get().event("FARM_DEFER", villager,
                                "no safe pad for plot, patch, or terrace; housing someone instead and retrying soon");
                        type = Blueprint.Type.FAMILY_COTTAGE;
                        BuildingSystem.SiteSurveyResult housingSurvey =
                                buildingSystem.advanceBuildSiteSurvey(type);
                        if (!housingSurvey.complete()) return executeBuildWait();
                        site = housingSurvey.site();
                    }
                }
                // There is no forced check here, so a forced group house without a site also
                // becomes a cottage, with the budget recomputed for the new type.
                if (site == null && type == Blueprint.Type.GROUP_HOUSE) {
                    // No group-house site: fall back to a family cottage.
                    fellBackFromGroupHouse = true;
                    type = Blueprint.Type.FAMILY_COTTAGE;
                    foundationBudget = currentPooledFoundationBudget(type);
                    BuildingSystem.SiteSurveyResult familySurvey =
                            buildingSystem.advanceBuildSiteSurvey(type, foundationBudget);
                    if (!familySurvey.complete()) return executeBuildWait();
                    site = familySurvey.site();
                }
                if (BuildingSystem.shouldTryCompactEmergencyCottage(type, site != null, forcedType)) {
                    type = Blueprint.Type.COTTAGE;
                    foundationBudget = currentPooledFoundationBudget(type);
                    BuildingSystem.SiteSurveyResult compactSurvey =
                            requiresAffordableStepDownSite
                                    ? buildingSystem.advanceBuildSiteSurvey(type, foundationBudget)
                                    : buildingSystem.advanceBuildSiteSurvey(type);
                    if (!compactSurvey.complete()) return executeBuildWait();
                    site = compactSurvey.site();
                    if (site != null) {
                        Diagnostics.get().event("COMPACT_HOME_SITE_STEPDOWN", villager,
                                "no safe family-cottage lot; using the complete 4x4 two-bed sleeping refuge at "
                                        + site.method_23854());
                    }
                }
                // Recomputed because the fallbacks above may have changed the type.
                coverCost = Blueprint.getConsumableBlockCount(type);
                if (site == null) {
                    buildingSystem.resetSiteSurveyTransaction();
                    // A stepped-down fund with no site returns its blocks to the store.
                    if (shouldReturnUnsiteableStepDownFund(forcedType, stepDown,
                            fellBackFromGroupHouse, false)) {
                        Diagnostics.get().event("GROUPHOUSE_FUND_RETURN", villager,
                                "no safe cottage lot; returning " + inventory.countBuildingBlocks()
                                + " blocks to the village store");
                        buildFundingCommitted = false;
                        buildFundingCommittedUntil = Long.MIN_VALUE;
                        buildFundStepDown = null;
                        buildFundStepDownUntil = 0;
                        buildFundStepDownWorkTicks = 0;
                        buildFundLastProgressAt = Long.MIN_VALUE;
                        buildSiteScanRetryAt = buildSiteRetryDeadline(
                                villager.method_37908().method_8510(), 400);
                        VillageManager.getInstance().claimBuildFunding(
                                villager.method_5667(), villager.method_37908().method_8510(), 400L);
                        currentGoal = new Goal(Goal.Type.STORE_ITEMS).withPriority(0.9f);
                        return executeStoreItems();
                    }
                    // No site for the chosen type: log it and retry the scan later.
                    String noSiteType = type.name();
                    // Forced attempts are always logged; unforced ones only on every 200th tick.
                    if (forcedType || tickCounter % 200 == 0) {
                        Diagnostics.get().event("BUILD_NO_SITE", villager,
                                noSiteType + " (have " + inventory.countBuildingBlocks() + " blocks)");
                    }
                    // Forced builds get no scan cooldown, so they are retried on the next call.
                    if (!forcedType) {
                        buildSiteScanRetryAt = buildSiteRetryDeadline(
                                villager.method_37908().method_8510(), 40);
                    }
                    return executeBuildWait();
                }
                // Foundation cost is counted only once a site is known.
                int need = coverCost + buildingSystem.estimateNetFoundationCost(site, type);
                if (!forcedType && inventory.countBuildingBlocks() < need) {
                    // Pull from the village store first.
                    if (executeWithdrawBuildingBlocks() != WithdrawResult.UNAVAILABLE) return 0.0f;
                    if (shouldSelfSupplyCommittedBuild(inventory.countBuildingBlocks(),
                            need, buildFundingCommitted)) {
                        return gatherCommittedBuildMaterial();
                    }
                    if (tickCounter % 200 == 0) {
                        Diagnostics.get().event("BUILD_NO_MATERIAL", villager,
                                "have " + inventory.countBuildingBlocks() + "/" + need + " (cover+foundation)");
                    }
                    return -0.1f;
                }
                // Stakeout the site before starting the build.
                buildFundLastProgressAt = Long.MIN_VALUE;
                BuildingSystem.StakeoutResult stakeout = buildingSystem.tickStakeout(type, site);
                // IN_PROGRESS ends this call at the site. REJECTED resets the survey and backs off
                // 40 ticks.
                if (stakeout == BuildingSystem.StakeoutResult.IN_PROGRESS) return 0.0f;
                if (stakeout == BuildingSystem.StakeoutResult.REJECTED) {
                    buildingSystem.resetSiteSurveyTransaction();
                    buildSiteScanRetryAt = buildSiteRetryDeadline(
                            villager.method_37908().method_8510(), 40);
                    Diagnostics.get().event("BUILD_STAKEOUT_REJECTED", villager,
                            type.name() + " at " + site.method_23854());
                    return executeBuildWait();
                }
                if (!buildingSystem.startBuilding(type, site)) {
                    // The site was rejected at start: reset the survey and back
                    // off before scanning again.
                    buildingSystem.resetSiteSurveyTransaction();
                    if (tickCounter % 200 == 0) {
                        Diagnostics.get().event("BUILD_START_REJECTED", villager,
                                type.name() + " at " + site.method_23854());
                    }
                    if (!forcedType) {
                        buildSiteScanRetryAt = buildSiteRetryDeadline(
                                villager.method_37908().method_8510(), 40);
                    }
                    return executeBuildWait();
                }
                // The build has started; clear the funding step-down state.
                buildFundStepDown = null;
                buildFundStepDownUntil = 0;
                buildFundStepDownWorkTicks = 0;
                buildFundingCommitted = false;
                buildFundingCommittedUntil = Long.MIN_VALUE;
                if (!forcedType) {
                    // Farms chosen without forcing are logged as emergent.
                    if (type.isFarm()) {
                        Diagnostics.get().event("EMERGENT_FARM", villager,
                                "raising a " + type.name() + " on its own (homes still needed="
                                + VillageManager.getInstance().homesNeeded(villager.method_5667())
                                + "); food-early");
                    }
                }
            }
        }
        if (buildingSystem.isAwaitingMaterials()) {
            if (inventory.countBuildingBlocks() <= 0) {
                // Give up after waiting too long; otherwise pull from the shared
                // chest before cutting wood.
                if (++buildAwaitTicks > 1200) {
                    buildingSystem.cancelBuilding();
                    buildAwaitTicks = 0;
                    return 0.2f;
                }
                if (executeWithdrawBuildingBlocks() != WithdrawResult.UNAVAILABLE) return 0.0f;
                // The shared chest had nothing: cut wood.
                gatheringSystem.startWoodcutting();
                gatheringSystem.tick();
                return 0.0f;
            }
            // Once any block is held, the awaiting flag and counter are cleared and building
            // resumes on this same call.
            buildingSystem.clearAwaitingMaterials();
            buildAwaitTicks = 0;
        }
        buildingSystem.tick();
        // Applied only when tickCounter is a multiple of 40.
        if (tickCounter % 40 == 0) applyCooperationBonus(SkillType.BUILDING);
        // Building satisfies some purpose and relieves a little stress.
        needSystem.satisfy(NeedType.PURPOSE, 0.003f);
        psychologySystem.relieveStress(0.001f);
        // Gives 0 while the build is still running, and 0.5 once it has ended or none was started.
        return buildingSystem.isBuilding() ? 0.0f : 0.5f;
    }
}
