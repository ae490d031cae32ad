/*
 * Runs one villager's construction projects from choosing what to build to inspecting the result.
 * chooseBuildProject picks a blueprint type from village need and pooled blocks. The resumable
 * survey (or the blocking findBuildSite) finds an origin, tickStakeout walks out and re-checks it,
 * and startBuilding prepares the ground and opens a project record. tick then walks to each cell
 * of the coherently ordered placement list and places one cell per cooldown, paying from the pack,
 * until completeBuilding inspects the structure or cancelBuilding or a handoff stops it. Repairs
 * reuse the same walk-and-place loop on a registered structure under a task claim, and the project
 * record fields are shared by all these paths and persisted through saveToNbt and loadFromNbt.
 */
package com.allerel.sapience.villager.building;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.spatial.RouteSafety;
import com.allerel.sapience.villager.village.VillageManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2261;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2756;
import net.minecraft.class_2769;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_7923;
import net.minecraft.class_8810;

/**
 * The Builder's execution role. Construction is a multi-step, visible
 * process: clear the site, cut terrain, lay a foundation, then place the
 * blueprint one block at a time. Each paid placement consumes a building block
 * from the pack, and every placement waits a delay scaled by the Building skill,
 * so a structure grows over real time rather than popping into existence.
 */
public class BuildingSystem {
    private final class_1646 villager;
    private final VillagerInventory inventory;
    /**
     * Skill levels scale the delay after each placement, and this system reports practice back to
     * them on every placement and on completion.
     */
    private final SkillSystem skills;

    /**
     * Blueprint being built or repaired; null whenever no project is active, and tick returns
     * false at once without it.
     */
    private Blueprint currentBlueprint;
    /**
     * Sorted copy of the blueprint's placements from coherentOrder; tick walks it through
     * currentPlacementIndex, so it is rebuilt every time currentBlueprint is replaced.
     */
    private List<Blueprint.BlockPlacement> orderedPlacements; // coherent placement order
    /**
     * Cursor into orderedPlacements. It moves on after a placed or skipped cell but never after
     * NO_MATERIAL, and reaching the list size sends tick into completeBuilding.
     */
    private int currentPlacementIndex;
    /**
     * Set on NO_MATERIAL and cleared by any other place result, by completion, cancellation,
     * handoff or clearAwaitingMaterials; isAwaitingMaterials reports it only while building.
     */
    private boolean awaitingMaterials; // the pack lacks material for the current cell
    /**
     * Ticks left before the next placement attempt: BASE_BUILD_DELAY divided by Building speed
     * after a placement, or 5 while another villager stands in the cell.
     */
    private int buildCooldown;
    /**
     * True from a successful start until completion, cancellation or handoff; every start method
     * and the stakeout refuse while it is set.
     */
    private boolean building;
    /** Recent completed structure origins: this builder's spacing memory. */
    private final List<class_2338> builtStructures = new ArrayList<>();
    /**
     * completeBuilding drops entries from the front of builtStructures past this size, so only the
     * 32 newest origins take part in local spacing.
     */
    private static final int MAX_PERSONAL_BUILD_HISTORY = 32;

    /**
     * Reason codes written by isSuitableBuildSite into lastSiteReject and counted per reason by
     * SiteScanTally for the survey diagnostics.
     */
    private enum SiteReject {
        UNKNOWN,
        STORAGE,
        NATURAL_CARVE,
        FLUID,
        CULTIVATED,
        SOIL,
        OBSTRUCTION,
        FOOTING,
        OCCUPIED,
        DUGOUT_ENCLOSURE,
        MARGIN_FLUID,
        MARGIN_GRADE,
        LOCAL_SPACING,
        VILLAGE_SPACING
    }

    // Why the last site check rejected a candidate. Never persisted.
    private SiteReject lastSiteReject = SiteReject.UNKNOWN;
    /** Persisted with the record so an older build can reject a future plan. */
    private static final int PROJECT_PLAN_VERSION = 1;
    /** Lifecycle of the current construction project. */
    private enum ProjectStage {
        /**
         * Start methods move SITE_COMMITTED to PLACING; tick turns PAUSED or AWAITING_STOCK back
         * into PLACING on the next drive; completion passes through INSPECTING to COMPLETE, while
         * CANCELLED and HANDOFF end a project without inspection.
         */
        SITE_COMMITTED, PLACING, PAUSED, AWAITING_STOCK, INSPECTING, COMPLETE, CANCELLED, HANDOFF
    }
    /**
     * Identity strings start empty and are filled by beginProjectRecord; projectStyle stores the
     * palette name that frozenProjectPalette keeps for the whole project.
     */
    private String projectId = "", projectBuilderId = "", projectNeed = "", projectStyle = "";
    private boolean projectForced;
    /**
     * Consumable blocks of the blueprint plus the net foundation fill at the chosen site, computed
     * once when the project record is opened.
     */
    private int projectExactBill;
    /**
     * Part of the bill the pack could cover when the project started; each paid placement lowers
     * it by one, and completion, cancellation or handoff set it to 0.
     */
    private int projectReservedRemaining;
    private ProjectStage projectStage;
    private String projectInterruption = "", projectCancellationOutcome = "";
    /**
     * Breach count from the last inspection; -1 means no inspection has run for the current
     * project.
     */
    private int projectInspectionMissing = -1;
    /**
     * Game tick of the last tick() drive; Long.MIN_VALUE means never driven, which
     * hasUnexpectedDriveGap treats as no gap at all.
     */
    private long projectLastDrivenTick = Long.MIN_VALUE;
    /** Largest tick gap between drives that does not count as an interruption. */
    private static final long EXPECTED_BACKGROUND_DRIVE_GAP = 2L;
    /** Packed positions of cells skipped during the project, oldest evicted first. */
    private final LinkedHashSet<Long> projectBlockedCells = new LinkedHashSet<>();
    /**
     * Cap shared by rememberBlockedProjectCell, which evicts the oldest entry past it, and by
     * loadFromNbt, which stops reading at it.
     */
    private static final int MAX_PROJECT_BLOCKED_CELLS = 32;
    /**
     * True while this session re-places a repair set rather than new construction.
     * The repair session reuses the build walk/place machinery.
     */
    private boolean repairing;
    /** Cooldown before the builder scans its known structures for breaches. */
    private int repairScanCooldown;
    // The site currently being looked over before construction starts.
    private Blueprint.Type stakeoutType;
    /**
     * Paired with stakeoutType; a tickStakeout call with another type or origin discards both and
     * starts a new stakeout.
     */
    private class_2338 stakeoutOrigin;
    /**
     * tickStakeout reports one of these per call: keep calling on IN_PROGRESS, start building on
     * READY, and look for another site on REJECTED.
     */
    public enum StakeoutResult { IN_PROGRESS, READY, REJECTED }
    /**
     * Tick at which the current stakeout began; Long.MIN_VALUE while none is active.
     */
    private long stakeoutStartedAt = Long.MIN_VALUE;
    /**
     * Ticks spent looking over the site; each of the five look points gets 8 of them, so the
     * look-over ends after 40.
     */
    private int stakeoutLookTicks;
    // Bounded attempts to step out of a cell the builder itself occupies
    // before that cell is skipped.
    private int stepAsideTries;
    /**
     * Point the builder looks at while working and how many ticks that look still holds; workGaze
     * refreshes the hold to 30 when it runs out.
     */
    private class_2338 gazeAt; private int gazeHold;
    // Walk-to-cell bookkeeping: a target that sees no net approach for
    // WALK_GIVEUP ticks cancels the project.
    private int buildNavTick;
    /**
     * Closest squared distance reached toward the current target cell; it must drop by more than
     * 0.5 to reset walkStuckTicks.
     */
    private double walkBestDistSq = Double.MAX_VALUE;
    private int walkStuckTicks;
    /**
     * Counted only on ticks when the target cell is out of reach; 700 such ticks without net
     * approach cancel the project.
     */
    private static final int WALK_GIVEUP = 700;
    /** Farm projects are not chosen again before this tick. */
    private long farmSiteDeferredUntil = 0L;

    /** Site candidates examined per survey batch. */
    static final int SITE_SURVEY_CANDIDATES_PER_TICK = 8;

    /**
     * One cached survey per type, foundation budget and centre, so a different budget or anchor
     * starts its own survey from the first offset.
     */
    private record SiteSurveyKey(Blueprint.Type type, int foundationBudget, class_2338 center) {}
    /**
     * Horizontal offset from the survey centre, in blocks.
     */
    private record SiteOffset(int dx, int dz) {}

    /** Resumable survey state; touched only from the owning entity's main tick. */
    private static final class SiteSurveyState {
        /**
         * Pass 0 is the farm pass that keeps clear of the village heart, pass 1 the unrestricted
         * farm pass; non-farm types only run pass 0.
         */
        int pass;
        /**
         * Next index into SITE_SURVEY_OFFSETS; reset to 0 whenever a pass ends.
         */
        int cursor;
        boolean complete;
        /**
         * Accepted origin, or null when the survey completed without finding a site.
         */
        class_2338 result;
        final SiteScanTally tally = new SiteScanTally();
    }

    /**
     * complete is false while the survey still needs more ticks; site is null for a completed
     * survey that found nothing; the count reports candidates rejected only for lack of a safe
     * route.
     */
    public record SiteSurveyResult(boolean complete, class_2338 site, int approachBlockedCandidates) {
        /**
         * Short form for results that carry no approach count, which is then 0.
         */
        public SiteSurveyResult(boolean complete, class_2338 site) {
            this(complete, site, 0);
        }
    }

    /**
     * Insertion-ordered so the eviction loop in advanceBuildSiteSurvey always removes the oldest
     * survey first.
     */
    private final LinkedHashMap<SiteSurveyKey, SiteSurveyState> siteSurveys = new LinkedHashMap<>();
    /**
     * Centre fixed by the first survey call of a transaction and reused after that even if the
     * villager moves; resetSiteSurveyTransaction clears it.
     */
    private class_2338 siteSurveyAnchor;
    /**
     * Limits survey work to one batch per game tick across all survey keys together.
     */
    private long lastSiteSurveyBatchTick = Long.MIN_VALUE;
    /**
     * Built once at class load: square rings from radius 2 to 24, in the same order sweepForSite
     * walks them.
     */
    private static final List<SiteOffset> SITE_SURVEY_OFFSETS = createSiteSurveyOffsets();
    /**
     * Distance in blocks from the eyes to the cell centre at which a cell may be placed; also the
     * reach that makes an approach target count as already reached.
     */
    private static final int PLACE_REACH = 6; // blocks
    /** Depth below the site origin checked for occupants. */
    private static final int SUBSURFACE_OCCUPANCY_GUARD_DEPTH = 16;
    /**
     * At speed 1.0 a block waits 15 ticks; at speed 1.5 the cast in tick gives (int)(15 / 1.5) =
     * 10 ticks.
     */
    private static final int BASE_BUILD_DELAY = 15; // ticks per block before skill speed-up

    /**
     * Foundation columns are filled, costed and checked for footing down to 5 blocks below the
     * origin row and no deeper.
     */
    private static final int FOUNDATION_MAX_FILL = 5; // deepest foundation fill below the site
    // Ticks a deferred farm site waits before farms are chosen again.
    private static final long FARM_SITE_DEFER = 400L;
    /** Blocks a farm keeps clear of the village centre on the first survey pass. */
    private static final int FARM_HEART_CLEARANCE = 6;
    // Largest height difference between the village centre and a site.
    private static final int MAX_SITE_VERTICAL_DELTA = 12;
    /**
     * Stores references only; no world access happens at construction.
     */
    public BuildingSystem(class_1646 villager, VillagerInventory inventory, SkillSystem skills) {
        this.villager = villager; this.inventory = inventory; this.skills = skills;
    }

    /**
     * Starts a project at an origin already chosen. Every refusal happens before the world is
     * touched: an active build, a lapsed autonomous need, an existing or in-flight farm, an
     * invalid mine site or a failed site check all return false with no change.
     */
    public boolean startBuilding(Blueprint.Type type, class_2338 location) {
        if (building) return false;
        if (type.isAutonomous() && !causalNeedStillExists(type)) {
            Diagnostics.get().event("BUILD_NEED_GONE", villager, type.name() + " rejected before site mutation");
            return false;
        }
        // One farm per village: never start while one is finished or in flight.
        if (isFarmBlueprint(type)) {
            // The builder's own project is not counted as in flight yet, because building is still
            // false at this point.
            boolean finished = hasFinishedFarm(VillageManager.getInstance());
            int inFlight = countInFlightFarms(SmartVillagerManager.getInstance());
            if (finished || inFlight > 0) return false;
        }
        // Mine entrances are checked only against the recorded productive mine and get no
        // vegetation clearing, terrain cut or foundation.
        if (type == Blueprint.Type.MINE_ENTRANCE) {
            SmartVillagerManager brains = SmartVillagerManager.getInstance();
            // Only one mine entrance may be underway per village, and the origin must sit exactly
            // on the proven mouth.
            if (brains.countBuildingOfTypeInVillage(type, villager.method_5667()) > 0
                    || !isValidProductiveMineSite(location)) return false;
            beginProjectRecord(type, location, false, "");
            currentBlueprint = new Blueprint(type, location);
            orderedPlacements = coherentOrder(currentBlueprint);
            currentPlacementIndex = 0;
            building = true;
            buildCooldown = 0;
            gazeAt = null; gazeHold = 0; buildNavTick = 0;
            walkBestDistSq = Double.MAX_VALUE; walkStuckTicks = 0;
            projectStage = ProjectStage.PLACING;
            // Reservation is the smaller of the bill and the current pack, e.g. a bill of 40 with
            // 25 blocks in the pack reserves 25.
            projectReservedRemaining = Math.min(projectExactBill, inventory.countBuildingBlocks());
            VillageManager.getInstance().registerStructure(location);
            Diagnostics.get().event("BUILD_START", villager, type.name() + " at proven mine "
                    + location.method_10069(2, 0, 2).method_23854() + " (yield>=12)");
            return true;
        }
        // Checked again with requireVacantLot true, so nobody may stand in the lot when the ground
        // is about to be cut.
        if (!isSuitableBuildSite(location, type, true)) return false;
        // Committing a site ends the survey transaction, so the next project surveys from a fresh
        // anchor.
        resetSiteSurveyTransaction();
        beginProjectRecord(type, location, false, "");
        // Order matters: plants go first, then terrain above the datum is cut (not for dugouts or
        // farms), compact farms are brought to grade, and fill is laid last, so cut drops are
        // already in the pack when foundation blocks are paid.
        clearVegetation(location, type);
        if (type != Blueprint.Type.DUGOUT && !type.isFarm()) cutFoundation(location, type);
        if (isCompactFarmBlueprint(type)) cutCompactFarmToGrade(location, type);
        if (type != Blueprint.Type.DUGOUT) layFoundation(location, type);
        currentBlueprint = new Blueprint(type, location);
        orderedPlacements = coherentOrder(currentBlueprint);
        // Cursor and cooldown start at 0, so the first cell is attempted on the next tick.
        currentPlacementIndex = 0;
        building = true;
        buildCooldown = 0;
        gazeAt = null; gazeHold = 0; buildNavTick = 0;
        walkBestDistSq = Double.MAX_VALUE; walkStuckTicks = 0;
        projectStage = ProjectStage.PLACING;
        projectReservedRemaining = Math.min(projectExactBill, inventory.countBuildingBlocks());
        VillageManager.getInstance().registerStructure(location);
        Diagnostics.get().event("BUILD_START", villager, type.name() + " at " + location.method_23854()
                + " (pack=" + inventory.countBuildingBlocks() + ")");
        return true;
    }

    /**
     * Same ground work as startBuilding without the need, farm-count, site or vacancy checks; the
     * record is marked forced, so tick never cancels it for a satisfied need.
     */
    public boolean debugForceBuildAt(Blueprint.Type type, class_2338 location) {
        if (building) return false;
        beginProjectRecord(type, location, true, "developer-forced");
        clearVegetation(location, type);
        if (type != Blueprint.Type.DUGOUT && !type.isFarm()) cutFoundation(location, type);
        if (isCompactFarmBlueprint(type)) cutCompactFarmToGrade(location, type);
        if (type != Blueprint.Type.DUGOUT) layFoundation(location, type);
        currentBlueprint = new Blueprint(type, location);
        orderedPlacements = coherentOrder(currentBlueprint);
        currentPlacementIndex = 0;
        building = true;
        buildCooldown = 0;
        projectStage = ProjectStage.PLACING;
        projectReservedRemaining = Math.min(projectExactBill, inventory.countBuildingBlocks());
        gazeAt = null; gazeHold = 0; buildNavTick = 0;
        walkBestDistSq = Double.MAX_VALUE; walkStuckTicks = 0;
        VillageManager.getInstance().registerStructure(location);
        Diagnostics.get().event("BUILD_START", villager, type.name() + " at " + location.method_23854()
                + " (forced exact origin, pack=" + inventory.countBuildingBlocks() + ")");
        return true;
    }

    /**
     * Walk to a candidate site, look over its corners, and re-check it before
     * construction. The stakeout gives up after 400 ticks.
     */
    public StakeoutResult tickStakeout(Blueprint.Type type, class_2338 origin) {
        // A null argument or an active build rejects at once without touching the stakeout state.
        if (type == null || origin == null || building) return StakeoutResult.REJECTED;
        long now = villager.method_37908().method_8510();
        // A new type or origin restarts the stakeout with a quick legality check that ignores
        // occupants, so an illegal site is rejected before any walking.
        if (stakeoutType != type || !origin.equals(stakeoutOrigin)) {
            clearStakeout();
            boolean legal = type == Blueprint.Type.MINE_ENTRANCE ? isValidProductiveMineSite(origin)
                    : isSuitableBuildSite(origin, type, false);
            if (!legal) return StakeoutResult.REJECTED;
            stakeoutType = type;
            stakeoutOrigin = origin.method_10062();
            stakeoutStartedAt = now;
        }
        // The 400-tick limit and a clock that moved backwards both end the stakeout; e.g. started
        // at tick 1000, it is rejected from tick 1401 on.
        if (now < stakeoutStartedAt || now - stakeoutStartedAt > 400L) {
            clearStakeout();
            return StakeoutResult.REJECTED;
        }
        // Footprint centre by integer division, e.g. sizeX 7 and sizeZ 5 give the offset (3, 0,
        // 2).
        class_2338 centre = origin.method_10069(type.sizeX / 2, 0, type.sizeZ / 2);
        // Until the builder is within the 10.0 test of the centre it keeps walking and the
        // look-over has not begun.
        if (!villager.method_24515().method_19771(centre, 10.0)) {
            // A new path is requested when navigation is idle or on every 20th tick since the
            // start, not on every tick.
            if (villager.method_5942().method_6357() || (now - stakeoutStartedAt) % 20L == 0L) {
                class_2338 approach = buildApproachTarget(origin, type);
                // Homes with a front stoop must route exactly to the entrance cell, other types
                // only near their first placement; with no target or no safe path the stakeout is
                // rejected.
                class_11 path = approach == null ? null
                        : requiresExactHomeEntranceApproach(type) ? safeExactBuildApproachPath(approach)
                        : safeBuildApproachPath(approach);
                if (path == null) {
                    clearStakeout();
                    return StakeoutResult.REJECTED;
                }
                villager.method_5942().method_6334(path, 0.55);
            }
            return StakeoutResult.IN_PROGRESS;
        }
        // Arrived: navigation is stopped so the builder stands still while looking over the site.
        villager.method_5942().method_6340();
        // Five look points: the four footprint corners at the datum and the middle of the front
        // edge at z offset 0.
        class_2338[] observations = {origin, origin.method_10069(type.sizeX - 1, 0, 0),
                origin.method_10069(type.sizeX - 1, 0, type.sizeZ - 1),
                origin.method_10069(0, 0, type.sizeZ - 1), origin.method_10069(type.sizeX / 2, 0, 0)};
        // Each point is watched for 8 ticks in turn: ticks 0 to 7 the origin, 8 to 15 the far x
        // corner, and so on around the list.
        class_2338 focus = observations[stakeoutLookTicks / 8 % observations.length];
        villager.method_5988().method_6230(focus.method_10263() + 0.5, focus.method_10264() + 0.5,
                focus.method_10260() + 0.5, 20.0F, 20.0F);
        // The look-over takes 40 ticks in total before the final checks run.
        if (++stakeoutLookTicks < observations.length * 8) return StakeoutResult.IN_PROGRESS;
        // Wait while someone still stands in the lot.
        if (type != Blueprint.Type.MINE_ENTRANCE && isBuildLotOccupied(origin, type)) return StakeoutResult.IN_PROGRESS;
        // The site is checked once more because the world may have changed during the walk; the
        // stakeout is cleared whatever the result.
        boolean stillLegal = type == Blueprint.Type.MINE_ENTRANCE ? isValidProductiveMineSite(origin)
                : isSuitableBuildSite(origin, type, false);
        clearStakeout();
        return stillLegal ? StakeoutResult.READY : StakeoutResult.REJECTED;
    }

    /**
     * Returns the stakeout to its idle values; tickStakeout calls it on every READY or REJECTED
     * exit.
     */
    public void clearStakeout() {
        stakeoutType = null;
        stakeoutOrigin = null;
        stakeoutStartedAt = Long.MIN_VALUE;
        stakeoutLookTicks = 0;
    }

    public Blueprint.Type activeStakeoutType() { return stakeoutType; }

    /**
     * Reports the origin only when asked about the type actually being staked out; null otherwise.
     */
    public class_2338 activeStakeoutOrigin(Blueprint.Type type) {
        return type != null && type == stakeoutType ? stakeoutOrigin : null;
    }

    /**
     * Resets every project-record field for a new project. The id is a name-based UUID over the
     * villager id, type, packed origin and current tick, so the same builder, type and spot at
     * another tick gets another id.
     */
    private void beginProjectRecord(Blueprint.Type type, class_2338 location, boolean forced, String explicitNeed) {
        long now = villager.method_37908().method_8510();
        projectId = UUID.nameUUIDFromBytes((villager.method_5667() + "|" + type.name() + "|"
                + location.method_10063() + "|" + now).getBytes(StandardCharsets.UTF_8)).toString();
        projectBuilderId = villager.method_5845();
        // An explicit need text wins; a blank one derives the text from current village state
        // through originatingNeed.
        projectNeed = !explicitNeed.isBlank() ? explicitNeed : originatingNeed(type);
        projectStyle = VillageManager.getInstance()
                .architectureProfile(villager.method_5667(), villager.method_37908(), location).name();
        projectForced = forced;
        // The bill counts the blueprint's consumable blocks plus the net foundation fill floored
        // at 0; mine entrances add no foundation.
        projectExactBill = Blueprint.getConsumableBlockCount(type)
                + (type == Blueprint.Type.MINE_ENTRANCE ? 0 : Math.max(0, estimateNetFoundationCost(location, type)));
        projectReservedRemaining = Math.min(projectExactBill, inventory.countBuildingBlocks());
        projectStage = ProjectStage.SITE_COMMITTED;
        projectInterruption = "";
        projectCancellationOutcome = "";
        projectInspectionMissing = -1;
        projectLastDrivenTick = now;
        // Blocked cells belong to one project only and start empty.
        projectBlockedCells.clear();
    }

    /**
     * Autonomous work must keep an observable village need through reservation
     * and execution. Non-autonomous work is explicit by call.
     */
    private boolean causalNeedStillExists(Blueprint.Type type) {
        // Null or non-autonomous types always pass. Each autonomous kind has its own test, and an
        // autonomous type matched by none of them fails, which rejects or cancels its project.
        if (type == null || !type.isAutonomous()) return true;
        VillageManager villages = VillageManager.getInstance();
        // Homes stay needed while the village still reports at least one home needed.
        if (type.isHome()) return villages.homesNeeded(villager.method_5667()) > 0;
        // Farms stay needed only until any farm type is finished.
        if (isFarmBlueprint(type)) return !hasFinishedFarm(villages);
        if (type == Blueprint.Type.STORAGE_HUT) {
            return !villages.hasStructureOfType(villager.method_5667(), Blueprint.Type.STORAGE_HUT);
        }
        if (type == Blueprint.Type.MINE_ENTRANCE) {
            return villages.productiveMineFor(villager.method_5667()) != null;
        }
        return false;
    }

    /** A project keeps the palette it started with, even if the biome changes. */
    private BiomeAdapter.Palette frozenProjectPalette() {
        // A saved palette name that no longer parses falls through to the live biome palette,
        // which then becomes the frozen style.
        if (!projectStyle.isBlank()) {
            try { return BiomeAdapter.Palette.valueOf(projectStyle); }
            catch (IllegalArgumentException ignored) {}
        }
        // With no blueprint the villager's own position picks the fallback palette.
        class_2338 site = currentBlueprint != null ? currentBlueprint.getOrigin() : villager.method_24515();
        BiomeAdapter.Palette fallback = BiomeAdapter.paletteFor(villager.method_37908(), site);
        projectStyle = fallback.name();
        return fallback;
    }

    /**
     * Every planned state passes through this, so desired blocks follow the frozen palette while
     * payment in placeBlock may still fall back to the blueprint's own block.
     */
    private class_2680 adaptProjectStyle(class_2680 state) {
        return BiomeAdapter.adapt(frozenProjectPalette(), state);
    }

    /**
     * Returns a short text for the project record; the home need embeds the live count, e.g.
     * "shelter-capacity:3".
     */
    private String originatingNeed(Blueprint.Type type) {
        VillageManager villages = VillageManager.getInstance();
        if (type.isHome()) return "shelter-capacity:" + villages.homesNeeded(villager.method_5667());
        if (type.isFarm()) return "food-production-missing";
        if (type == Blueprint.Type.STORAGE_HUT) return "shared-storage-missing";
        if (type == Blueprint.Type.MINE_ENTRANCE) {
            VillageManager.ProductiveMineRecord mine = villages.productiveMineFor(villager.method_5667());
            return mine == null ? "productive-mine-no-longer-eligible"
                    : "productive-mine-yield:" + mine.yield() + "@" + mine.mouth().method_23854();
        }
        return "explicit-non-autonomous";
    }

    /** True when the target block's centre is within reach of the eye position. */
    public static boolean withinWorkReach(class_243 eyePosition, class_2338 target, double reach) {
        // Compares squared distances, so reach 6 accepts up to 36.0; a null input or a negative
        // reach returns false.
        return eyePosition != null && target != null && reach >= 0.0
                && eyePosition.method_1025(class_243.method_24953(target)) <= reach * reach;
    }

    /** More than EXPECTED_BACKGROUND_DRIVE_GAP ticks since the last drive counts as an interruption. */
    public static boolean hasUnexpectedDriveGap(long lastDrivenTick, long now) {
        // Driven at tick 100, a drive at 102 is normal but one at 103 is a gap. A never-driven
        // record, or a clock at or before the last drive, never counts.
        return lastDrivenTick != Long.MIN_VALUE && now > lastDrivenTick
                && now - lastDrivenTick > EXPECTED_BACKGROUND_DRIVE_GAP;
    }

    /**
     * Drives the active project one step and returns true while it still runs; false means no
     * project, a cancel or a completion. Each call either waits out the cooldown, walks toward the
     * current cell, steps aside, or attempts exactly one placement.
     */
    public boolean tick() {
        if (!building || currentBlueprint == null) return false;
        long projectNow = villager.method_37908().method_8510();
        // A gap between drives marks the project paused unless it was already waiting for stock,
        // so the resume event below can name the cause.
        if (hasUnexpectedDriveGap(projectLastDrivenTick, projectNow)
                && projectStage != ProjectStage.PAUSED && projectStage != ProjectStage.AWAITING_STOCK) {
            projectInterruption = "higher-priority-brain-state-or-loading";
            projectStage = ProjectStage.PAUSED;
        }
        // Any paused or stock-waiting project resumes on this drive, and the resume is logged
        // every time.
        if (projectStage == ProjectStage.PAUSED || projectStage == ProjectStage.AWAITING_STOCK) {
            Diagnostics.get().event("BUILD_RESUME", villager, projectId + " after " + projectInterruption
                    + " at index " + currentPlacementIndex);
            projectStage = ProjectStage.PLACING;
        }
        // The stamp is written after the gap check so the gap is always measured against the
        // previous drive.
        projectLastDrivenTick = projectNow;
        // Once a cell has been placed, a satisfied need no longer cancels the
        // project; the committed shell is completed instead.
        if (!projectForced && !repairing && !causalNeedStillExists(currentBlueprint.getType())) {
            // Forced projects and repairs skip this check. With no blueprint cell placed yet, the
            // project is cancelled and no shell is registered, although site preparation has
            // already changed the ground.
            if (currentPlacementIndex == 0) {
                projectInterruption = "originating-need-satisfied-before-first-blueprint-cell";
                cancelBuilding();
                return false;
            }
            Diagnostics.get().event("BUILD_NEED_REVALIDATED", villager, projectId
                    + " need satisfied; completing committed shell at index " + currentPlacementIndex);
        }
        // A repair claims its origin again for 2400 ticks on every drive; if the registry refuses
        // the claim, the repair is cancelled.
        if (repairing && villager.method_37908() instanceof class_3218 repairWorld
                && !TaskClaimRegistry.get().tryClaim(repairWorld, currentBlueprint.getOrigin(),
                villager.method_5667(), repairWorld.method_8510(), 2400)) {
            cancelBuilding(); return false;
        }
        // Rebuilds the order if it is missing, so a project restored without a list can still be
        // walked.
        if (orderedPlacements == null) orderedPlacements = coherentOrder(currentBlueprint);

        // Cooldown ticks consume the call without placing; the arm swings whenever the decremented
        // cooldown is a multiple of 6.
        if (buildCooldown > 0) {
            buildCooldown--;
            // While holding, keep looking at the work and swinging.
            List<Blueprint.BlockPlacement> ps = orderedPlacements;
            if (currentPlacementIndex < ps.size()) {
                class_2338 next = ps.get(currentPlacementIndex).pos();
                workGaze(next);
                if (buildCooldown % 6 == 0) villager.method_6104(class_1268.field_5808);
            }
            return true;
        }

        List<Blueprint.BlockPlacement> placements = orderedPlacements;
        // Reaching the end means every cell was placed or skipped; completeBuilding does the
        // inspection, and tick returns false.
        if (currentPlacementIndex >= placements.size()) {
            completeBuilding();
            return false;
        }

        // Repairing, the sequential cursor must not stall on already-intact
        // blocks — hop the satisfied, re-place the first breach.
        if (repairing) {
            // A repair only re-places cells placementIsMissing reports; if none remain from the
            // cursor on, the repair completes on this call.
            class_1937 w = villager.method_37908();
            while (currentPlacementIndex < placements.size()) {
                Blueprint.BlockPlacement p = placements.get(currentPlacementIndex);
                if (placementIsMissing(w, p)) break;
                currentPlacementIndex++;
            }
            if (currentPlacementIndex >= placements.size()) { completeBuilding(); return false; }
        }

        Blueprint.BlockPlacement placement = placements.get(currentPlacementIndex);
        class_2338 targetPos = placement.pos();

        // Reach, not adjacency: walk until the cell is within PLACE_REACH of the eyes.
        if (!withinWorkReach(villager.method_33571(), targetPos, PLACE_REACH)) {
            // A path is requested when navigation is idle or on every 5th out-of-reach call;
            // buildNavTick counts those calls.
            if (villager.method_5942().method_6357() || buildNavTick++ % 5 == 0) {
                class_11 path = villager.method_5942().method_6348(targetPos, Math.max(1, 5));
                // Never follow a route through deep water or over a damaging drop.
                if (path != null && !RouteSafety.crossesDeepWater(villager.method_37908(), path)
                        && !RouteSafety.containsDamagingDrop(path)) {
                    villager.method_5942().method_6334(path, 0.6);
                } else if (path != null) {
                    // An unsafe route stops the builder instead of being followed; repeated unsafe
                    // routes then make no net approach and end in the WALK_GIVEUP cancel. A null
                    // path changes nothing.
                    villager.method_5942().method_6340();
                }
            }
            workGaze(targetPos);
            // Logs about once per 400 out-of-reach calls, when the counter reads 399 modulo 400.
            if (buildNavTick % 400 == 399) {
                Diagnostics.get().event("BUILD_WALKFAR", villager, currentBlueprint.getType().name()
                        + " idx " + currentPlacementIndex + " cell " + targetPos.method_23854()
                        + " dist=" + String.format("%.1f", Math.sqrt(villager.method_24515().method_10262(targetPos))));
            }
            // No net approach for WALK_GIVEUP ticks cancels the project.
            double dSq = villager.method_5649(targetPos.method_10263() + 0.5, targetPos.method_10264(),
                    targetPos.method_10260() + 0.5);
            // Progress must beat the best distance by more than 0.5 squared blocks; drifting back
            // and forth within that margin still counts toward the 700-tick limit.
            if (dSq < walkBestDistSq - 0.5) { walkBestDistSq = dSq; walkStuckTicks = 0; }
            else if (++walkStuckTicks >= WALK_GIVEUP) {
                walkBestDistSq = Double.MAX_VALUE; walkStuckTicks = 0;
                projectInterruption = "site-route-made-no-net-progress";
                cancelBuilding();
                return false;
            }
            return true;
        }
        // Being in reach resets the stuck tracking so the next distant cell starts fresh.
        walkBestDistSq = Double.MAX_VALUE; walkStuckTicks = 0; // arrived at reach
        // A bed occupies two cells; the builder must be out of both.
        boolean bedCellOccupied = false;
        // The partner cell comes from the facing: a head entry looks one step against the facing,
        // a foot entry one step along it, matching the cells placeBlock writes.
        if (placement.state().method_26204() instanceof class_2244) {
            class_2350 face = placement.state().method_11654(class_2741.field_12481);
            class_2742 part = placement.state().method_11654(class_2244.field_9967);
            class_2338 other = (part == class_2742.field_12560)
                    ? targetPos.method_10093(face.method_10153())
                    : targetPos.method_10093(face);
            bedCellOccupied = occupies(targetPos) || occupies(other);
        }
        // Only structural cells and beds care about the builder's own body; doors and other
        // fittings are placed even if the builder overlaps them.
        if ((isStructuralPlacement(placement.state()) && occupies(targetPos)) || bedCellOccupied) {
            // Up to 20 tries, one per call, to step out of the cell; on the 21st the cell is
            // remembered as blocked and skipped without placing.
            if (++stepAsideTries <= 20) {
                stepAsideFrom(targetPos);
                return true;
            }
            stepAsideTries = 0;
            rememberBlockedProjectCell(targetPos);
            currentPlacementIndex++;
            return true;
        }
        stepAsideTries = 0;
        // Never place a block into another villager.
        if (occupiedByOtherVillager(targetPos, placement.state())) {
            // The cursor is not advanced, so the same cell is tried again after the 5-tick wait.
            buildCooldown = 5; // wait for the occupant to move
            return true;
        }
        villager.method_5942().method_6340();
        workGaze(targetPos);

        // placeBlock returns PLACED, SKIP or NO_MATERIAL, and only NO_MATERIAL keeps the cursor on
        // this cell.
        PlaceResult result = placeBlock(targetPos, placement.state());
        if (result == PlaceResult.NO_MATERIAL) {
            // The wait event is limited to one in every 400 of the villager's ticks.
            if (villager.field_6012 % 400 == 0)
                Diagnostics.get().event("BUILD_AWAIT", villager, currentBlueprint.getType().name()
                        + " idx " + currentPlacementIndex + " wants "
                        + placement.state().method_26204().method_9518().getString()
                        + " pack=" + inventory.countBuildingBlocks());
            awaitingMaterials = true; // stay on this cell until stock arrives
            projectStage = ProjectStage.AWAITING_STOCK;
            projectInterruption = "missing-stock";
            return true; // DON'T advance — this cell must still be placed
        }
        awaitingMaterials = false;
        if (result == PlaceResult.PLACED) {
            // The reservation drops only for blocks that cost material; free fittings and planned
            // air leave it alone. An already-empty air cell also returns PLACED and so also starts
            // a cooldown and counts as practice.
            if (!Blueprint.isFreeFitting(adaptProjectStyle(placement.state()))
                    && !placement.state().method_26215() && projectReservedRemaining > 0) projectReservedRemaining--;

            villager.method_6104(class_1268.field_5808);
            float skillSpeed = skills.getSpeed(SkillType.BUILDING);
            // The delay is truncated to an int; a speed below 1 lengthens it, e.g. 0.75 gives 20
            // ticks.
            buildCooldown = (int) (BASE_BUILD_DELAY / skillSpeed);
            skills.practiceCompletedWork(SkillType.BUILDING);

            // Particles appear only on a server world: two of them, spread 0.3 around the cell
            // centre.
            if (villager.method_37908() instanceof class_3218 sw) {
                sw.method_14199(class_2398.field_11204, targetPos.method_10263() + 0.5, targetPos.method_10264() + 0.5,
                        targetPos.method_10260() + 0.5, 2, 0.3, 0.3, 0.3, 0.0);
            }
        }
        // Skipped cells are remembered on the project record.
        if (result == PlaceResult.SKIP) rememberBlockedProjectCell(targetPos);

        // Both PLACED and SKIP advance; a skipped cell is not revisited in this pass, so
        // completeBuilding decides whether the structure still counts as whole.
        currentPlacementIndex++;
        return true;
    }

    // Look at the structure's origin while working on it.
    private void workGaze(class_2338 target) {
        // The look always goes to the blueprint origin, one block above it; the target is used
        // only without a blueprint. gazeHold is refreshed to 30 when it runs out but does not
        // change where the builder looks.
        class_2338 focus = currentBlueprint != null ? currentBlueprint.getOrigin() : target;
        if (gazeAt == null || gazeHold <= 0) gazeHold = 30;
        gazeAt = focus;
        gazeHold--;
        villager.method_5988().method_6230(gazeAt.method_10263() + 0.5, gazeAt.method_10264() + 1.0,
                gazeAt.method_10260() + 0.5, 10.0F, 20.0F);
    }

    /** True if the builder's own bounding box overlaps the cell. */
    private boolean occupies(class_2338 pos) {
        // Tests the builder's box against the full one-block box of the cell.
        return villager.method_5829().method_994(new class_238(pos));
    }

    /**
     * Any other villager a placement would wedge into. Every cell the placement
     * writes counts (beds and doors own two).
     */
    private boolean occupiedByOtherVillager(class_2338 pos, class_2680 state) {
        // Only checked on a server world; elsewhere another villager never holds the placement
        // back.
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        List<class_2338> cells = new ArrayList<>();
        cells.add(pos);
        // Beds add their partner half and a lower door half adds the cell above, the same cells
        // placeBlock writes for them.
        if (state.method_26204() instanceof class_2244) {
            class_2350 face = state.method_11654(class_2741.field_12481);
            class_2742 part = state.method_11654(class_2244.field_9967);
            cells.add(part == class_2742.field_12560
                    ? pos.method_10093(face.method_10153()) : pos.method_10093(face));
        } else if (state.method_26204() instanceof class_2323
                && state.method_11654(class_2741.field_12533) == class_2756.field_12607) {
            cells.add(pos.method_10084());
        }
        for (class_2338 cell : cells) {
            // Any living villager other than the builder in any of those cells holds the
            // placement.
            if (!world.method_8390(class_1646.class, new class_238(cell),
                    v -> v.method_5805() && !v.method_5667().equals(villager.method_5667())).isEmpty()) return true;
        }
        return false;
    }

    /** Short sidestep away from the blocking cell. */
    private void stepAsideFrom(class_2338 pos) {
        // Heads 1.3 blocks from the cell centre in the direction of the builder, at the builder's
        // current height; the direction is normalised in 3D before its vertical part is dropped,
        // so the sideways step can be shorter, and a builder standing on the centre moves toward
        // +x.
        class_243 from = class_243.method_24953(pos);
        class_243 away = villager.method_19538().method_1020(from);
        away = (away.method_37268() < 1.0E-4) ? new class_243(1.0, 0.0, 0.0) : away.method_1029();
        villager.method_5942().method_6337(from.field_1352 + away.field_1352 * 1.3, villager.method_23318(),
                from.field_1350 + away.field_1350 * 1.3, 0.6);
    }

    /**
     * PLACED also covers cells already in the wanted state; SKIP means the cell was left as it is;
     * NO_MATERIAL means nothing in the pack could pay.
     */
    private enum PlaceResult { PLACED, SKIP, NO_MATERIAL }

    /** Bed halves only go into air, replaceable cells, or an existing bed. */
    private static boolean canPlaceBedHalf(class_3218 world, class_2338 p) {
        class_2680 s = world.method_8320(p);
        return s.method_26215() || s.method_45474() || s.method_26204() instanceof class_2244;
    }

    /**
     * Writes one planned cell after styling it with the project palette. Checks run in a fixed
     * order: air carve, whether the present cell may be overwritten, then beds, doors, free
     * fittings and finally paid blocks. Only the last path takes an item from the pack, and only
     * after the world write succeeded.
     */
    private PlaceResult placeBlock(class_2338 pos, class_2680 state) {
        // Off a server world nothing is written and the cell is skipped.
        if (!(villager.method_37908() instanceof class_3218 world)) return PlaceResult.SKIP;
        class_2680 desired = adaptProjectStyle(state);
        // Air cells may only carve safe natural terrain.
        if (desired.method_27852(class_2246.field_10124)) {
            // An already-empty cell counts as placed without a write; anything else must pass
            // isSafeNaturalCarve without the adjacency test, so unlisted or built blocks are left
            // and the cell skipped.
            if (world.method_8320(pos).method_26215()) return PlaceResult.PLACED;
            if (!isSafeNaturalCarve(world, pos, false)) return PlaceResult.SKIP;
            return world.method_8501(pos, desired) ? PlaceResult.PLACED : PlaceResult.SKIP;
        }
        class_2680 here = world.method_8320(pos);
        // Farm cells may be worked into natural soil at grade, but never under
        // another structure's envelope unless a farm is repairing itself.
        boolean ownFarmRepair = currentBlueprint != null && currentBlueprint.getType().isFarm();
        // Holds only when one of the two listed farm states goes onto one of four listed soil
        // blocks with no block entity there; outside a farm project, cells within one block of a
        // registered structure are excluded.
        boolean tillsIntoGround = (state.method_27852(class_2246.field_10362) || state.method_27852(class_2246.field_10382))
                && (here.method_27852(class_2246.field_10219) || here.method_27852(class_2246.field_10566)
                    || here.method_27852(class_2246.field_10253) || here.method_27852(class_2246.field_10520))
                && world.method_8321(pos) == null
                && (ownFarmRepair || !VillageManager.getInstance().isInOrUnderStructure(pos, 1));
        // An existing bed or door may be rewritten in place by a bed or door.
        boolean sameRepairableFitting = (desired.method_26204() instanceof class_2244
                        && here.method_26204() instanceof class_2244)
                || (desired.method_26204() instanceof class_2323
                        && here.method_26204() instanceof class_2323);
        // Only a repair may replace farmland, and only with a structural or door cell of the plan.
        boolean registeredCultivatedRepair = canResolveCultivatedCellDuringRepair(repairing, desired, here);
        // Any other occupied, non-replaceable cell is left alone and skipped; the pack is not
        // charged.
        if (!here.method_26215() && !here.method_45474() && !tillsIntoGround && !sameRepairableFitting
                && !registeredCultivatedRepair) return PlaceResult.SKIP;
        // Beds are written as both halves with flag 2; a failed pair is rolled back.
        if (desired.method_26204() instanceof class_2244) {
            // Both halves are derived from whichever half the plan names, so a head entry still
            // writes the foot one step against the facing.
            class_2350 face = desired.method_11654(class_2741.field_12481);
            class_2742 part = desired.method_11654(class_2244.field_9967);
            class_2338 footPos = part == class_2742.field_12560
                    ? pos.method_10093(face.method_10153()) : pos;
            class_2338 headPos = part == class_2742.field_12560
                    ? pos : pos.method_10093(face);
            // Starts from the block's default state with only the facing copied, so other
            // properties of the planned state are not carried over.
            class_2680 base = desired.method_26204().method_9564().method_11657(class_2741.field_12481, face);
            int bedWriteFlags = 2;
            // Both target cells must be empty, replaceable or already a bed before anything is
            // written.
            if (!canPlaceBedHalf(world, footPos) || !canPlaceBedHalf(world, headPos))
                return PlaceResult.SKIP;
            class_2680 oldFoot = world.method_8320(footPos);
            class_2680 oldHead = world.method_8320(headPos);
            class_2680 wantedFoot = base.method_11657(class_2244.field_9967, class_2742.field_12557);
            class_2680 wantedHead = base.method_11657(class_2244.field_9967, class_2742.field_12560);
            // A half already in exactly the wanted state is not written again, because the equals
            // test short-circuits the write.
            boolean footSet = oldFoot.equals(wantedFoot) || world.method_8652(footPos, wantedFoot, bedWriteFlags);
            boolean headSet = oldHead.equals(wantedHead) || world.method_8652(headPos, wantedHead, bedWriteFlags);
            // Beds take nothing from the pack; one sound plays for the pair.
            if (footSet && headSet) {
                world.method_8396(null, pos, desired.method_26231().method_10598(),
                        class_3419.field_15245, 0.5f, 1.0f);
                return PlaceResult.PLACED;
            }
            // Restore both cells if either write failed.
            world.method_8652(footPos, oldFoot, bedWriteFlags);
            world.method_8652(headPos, oldHead, bedWriteFlags);
            return PlaceResult.SKIP;
        }
        // Doors are written as both halves together (flag 2) and rolled back
        // if either write fails; only the lower half is placed from the plan.
        if (desired.method_26204() instanceof class_2323) {
            // Only lower-half entries are placed; an upper-half entry is skipped because writing
            // the lower half already writes the upper.
            if (desired.method_11654(class_2741.field_12533) != class_2756.field_12607) return PlaceResult.SKIP;
            class_2338 upper = pos.method_10084();
            class_2680 upperHere = world.method_8320(upper);
            // The cell above must be empty, replaceable or a door, or the whole door is skipped
            // before any write.
            if (!upperHere.method_26215() && !upperHere.method_45474()
                    && !(upperHere.method_26204() instanceof class_2323)) {
                return PlaceResult.SKIP;
            }
            final int doorWriteFlags = 2;
            class_2680 oldLower = world.method_8320(pos);
            class_2680 oldUpper = upperHere;
            // The upper half copies every property of the planned lower half except the half
            // itself.
            class_2680 wantedUpper = desired.method_11657(class_2741.field_12533, class_2756.field_12609);
            boolean lowerSet = oldLower.equals(desired) || world.method_8652(pos, desired, doorWriteFlags);
            boolean upperSet = oldUpper.equals(wantedUpper) || world.method_8652(upper, wantedUpper, doorWriteFlags);
            if (lowerSet && upperSet) {
                world.method_8396(null, pos, desired.method_26231().method_10598(),
                        class_3419.field_15245, 0.5f, 1.0f);
                return PlaceResult.PLACED;
            }
            world.method_8652(pos, oldLower, doorWriteFlags);
            world.method_8652(upper, oldUpper, doorWriteFlags);
            return PlaceResult.SKIP;
        }
        // Free fittings cost nothing and never pull from the material pack.
        if (Blueprint.isFreeFitting(desired)) {
            // A failed write skips the cell; nothing is charged either way.
            if (!world.method_8501(pos, desired)) return PlaceResult.SKIP;
            world.method_8396(null, pos, desired.method_26231().method_10598(), class_3419.field_15245, 0.5f, 1.0f);
            return PlaceResult.PLACED;
        }
        // Pay with the styled block first, then the blueprint's own block,
        // then any building block — the pack is fungible at build time.
        class_1799 payment = inventory.getBlockStack(desired.method_26204());
        if (payment.method_7960()) {
            payment = inventory.getBlockStack(state.method_26204());
        }
        if (payment.method_7960()) payment = inventory.getAnyBuildingBlock();
        // Only when all three lookups come back empty is NO_MATERIAL returned, and tick then
        // retries the same cell on later calls.
        if (payment.method_7960()) return PlaceResult.NO_MATERIAL;

        // The item is taken only after the world write succeeds, so a failed write costs nothing.
        if (!world.method_8501(pos, desired)) return PlaceResult.SKIP;
        payment.method_7934(1);
        world.method_8396(null, pos, desired.method_26231().method_10598(), class_3419.field_15245, 0.5f, 1.0f);
        return PlaceResult.PLACED;
    }

    /**
     * Ends a walk that reached the end of the list: retries missing bed feet, counts breaches,
     * registers the structure as whole or not, awards practice and clears the session. Whole means
     * no missing required fitting and fewer missing cells than the threshold: homes allow none,
     * other types up to 3.
     */
    private void completeBuilding() {
        building = false;
        projectStage = ProjectStage.INSPECTING;
        // Retry every missing bed foot once and log the beds that still
        // cannot be placed.
        if (villager.method_37908() instanceof class_3218 cw && currentBlueprint != null) {
            // Bed pairs skipped while the builder stood in them get one more try here; each foot
            // still missing afterwards is logged with what now occupies both halves.
            for (Blueprint.BlockPlacement p : currentBlueprint.getPlacements()) {
                if (!(p.state().method_26204() instanceof class_2244) ||
                        p.state().method_11654(class_2244.field_9967) != class_2742.field_12557)
                    continue;
                // placementIsMissing judges the whole pair; placeBlock runs only for a missing
                // foot, and a successful placement skips the log.
                if (!placementIsMissing(cw, p) || placeBlock(p.pos(), p.state()) == PlaceResult.PLACED) continue;
                class_2350 face = p.state().method_11654(class_2741.field_12481);
                class_2338 head = p.pos().method_10093(face);
                Diagnostics.get().event("BED_BLOCKED", villager, currentBlueprint.getType().name()
                        + " foot=" + cw.method_8320(p.pos()).method_26204().method_9518().getString()
                        + " head=" + cw.method_8320(head).method_26204().method_9518().getString());
            }
        }
        // A repair is judged like a new build but never joins this builder's builtStructures
        // history, and it earns 2 practices whatever the result.
        if (repairing) {
            int missing = countBreach(currentBlueprint.getType(), currentBlueprint.getOrigin(), villager.method_37908());
            projectInspectionMissing = missing;
            int criticalMissing = countRequiredFittingBreach(
                    currentBlueprint.getType(), currentBlueprint.getOrigin(), villager.method_37908());
            // e.g. a storage hut with 3 missing wall cells and no missing fittings is whole; a
            // home with 1 missing cell is not.
            boolean whole = criticalMissing == 0
                    && missing < (requiresPerfectIntegrity(currentBlueprint.getType()) ? 1 : 4);
            VillageManager villages = VillageManager.getInstance();
            villages.registerStructure(currentBlueprint.getType(), currentBlueprint.getOrigin(), whole);
            if (whole) {
                villages.recordCompletedType(villager.method_5667(), currentBlueprint.getType());
                // A whole mine entrance marks its mouth as built.
                if (currentBlueprint.getType() == Blueprint.Type.MINE_ENTRANCE)
                    villages.markMineEntranceBuilt(currentBlueprint.getOrigin().method_10069(2, 0, 2));
            }
            Diagnostics.get().event(whole ? "STRUCTURE_REPAIRED" : "STRUCTURE_REPAIR_INCOMPLETE", villager,
                    currentBlueprint.getType().name() + " at " + currentBlueprint.getOrigin().method_23854()
                    + (whole ? "" : " missing " + missing
                            + firstMissingDetail(currentBlueprint.getType(),
                                    currentBlueprint.getOrigin(), villager.method_37908())));
            for (int i = 0; i < 2; i++) skills.practice(SkillType.BUILDING);
        } else {
            int missing = countBreach(currentBlueprint.getType(), currentBlueprint.getOrigin(), villager.method_37908());
            projectInspectionMissing = missing;
            int criticalMissing = countRequiredFittingBreach(
                    currentBlueprint.getType(), currentBlueprint.getOrigin(), villager.method_37908());
            int wholeThreshold = requiresPerfectIntegrity(currentBlueprint.getType()) ? 1 : 4;
            boolean whole = criticalMissing == 0 && missing < wholeThreshold;
            VillageManager.getInstance().registerStructure(currentBlueprint.getType(), currentBlueprint.getOrigin(), whole);
            if (whole) {
                // Only whole new builds join the spacing memory, and the oldest entry is dropped
                // once the list passes 32.
                builtStructures.add(currentBlueprint.getOrigin());
                while (builtStructures.size() > MAX_PERSONAL_BUILD_HISTORY) builtStructures.remove(0);
                VillageManager.getInstance().recordCompletedType(villager.method_5667(), currentBlueprint.getType());
                if (currentBlueprint.getType() == Blueprint.Type.MINE_ENTRANCE)
                    VillageManager.getInstance().markMineEntranceBuilt(currentBlueprint.getOrigin().method_10069(2, 0, 2));
                Diagnostics.get().event("BUILD_COMPLETE", villager, currentBlueprint.getType().name() + " at " + currentBlueprint.getOrigin().method_23854());
                // 5 practices for a whole new build, 2 for an incomplete one.
                for (int i = 0; i < 5; i++) skills.practice(SkillType.BUILDING);
            } else {
                Diagnostics.get().event("BUILD_INCOMPLETE", villager, currentBlueprint.getType().name()
                        + " missing " + missing + " @ " + currentBlueprint.getOrigin().method_23854()
                        + firstMissingDetail(currentBlueprint.getType(), currentBlueprint.getOrigin(), villager.method_37908()));
                for (int i = 0; i < 2; i++) skills.practice(SkillType.BUILDING);
            }
        }
        // The claim release reads repairing and currentBlueprint, so it must run before either is
        // cleared.
        releaseRepairClaim();
        repairing = false;
        awaitingMaterials = false;
        // Funding is released on every ending, whole or not.
        VillageManager.getInstance().releaseBuildFunding(villager.method_5667());
        projectReservedRemaining = 0;
        projectStage = ProjectStage.COMPLETE;
        currentBlueprint = null;
        currentPlacementIndex = 0;
        stepAsideTries = 0;
        gazeAt = null; gazeHold = 0; buildNavTick = 0;
    }
    
    /**
     * Stops the project at once with no inspection. A new build with at least one cell placed
     * registers its origin as incomplete so tryStartRepair can find it later; a cancelled repair
     * registers nothing.
     */
    public void cancelBuilding() {
        if (building && currentBlueprint != null) {
            // The cancel event is logged only for an active project; the rest of the reset runs
            // even when nothing was building.
            Diagnostics.get().event("BUILD_CANCEL", villager, currentBlueprint.getType().name()
                    + " at index " + currentPlacementIndex + "/"
                    + (orderedPlacements != null ? orderedPlacements.size() : -1)
                    + " reason=" + (projectInterruption.isBlank() ? "explicit-cancel" : projectInterruption)
                    + " reservationReleased=" + projectReservedRemaining);
        }
        // A started shell stays registered as an incomplete structure for later repair.
        if (!repairing && currentBlueprint != null && currentPlacementIndex > 0)
            VillageManager.getInstance().registerStructure(
                    currentBlueprint.getType(), currentBlueprint.getOrigin(), false);
        // The claim release needs repairing and currentBlueprint still set, so it runs before both
        // are cleared.
        releaseRepairClaim();
        building = false;
        VillageManager.getInstance().releaseBuildFunding(villager.method_5667());
        repairing = false;
        awaitingMaterials = false;
        // The outcome is read from the cursor before the cursor is reset below.
        projectCancellationOutcome = currentPlacementIndex > 0
                ? "repairable-shell-registered" : "no-shell";
        projectReservedRemaining = 0;
        projectStage = ProjectStage.CANCELLED;
        currentBlueprint = null;
        currentPlacementIndex = 0;
        stepAsideTries = 0;
        gazeAt = null; gazeHold = 0; buildNavTick = 0;
    }

    /**
     * Writes the project record plus the blueprint's type and packed origin; the placement order
     * is not stored but rebuilt on load. The last-driven tick is left out while never driven, and
     * the blueprint keys only while a blueprint exists.
     */
    public class_2487 saveToNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10569("projectPlanVersion", PROJECT_PLAN_VERSION);
        nbt.method_10556("building", building);
        nbt.method_10556("repairing", repairing);
        nbt.method_10556("awaitingMaterials", awaitingMaterials);
        nbt.method_10569("idx", currentPlacementIndex);
        nbt.method_10582("projectId", projectId);
        nbt.method_10582("projectBuilderId", projectBuilderId);
        nbt.method_10582("projectNeed", projectNeed);
        nbt.method_10582("projectStyle", projectStyle);
        nbt.method_10556("projectForced", projectForced);
        // Negative counts are floored at 0 on write and again on read.
        nbt.method_10569("projectExactBill", Math.max(0, projectExactBill));
        nbt.method_10569("projectReservedRemaining", Math.max(0, projectReservedRemaining));
        if (projectStage != null) nbt.method_10582("projectStage", projectStage.name());
        nbt.method_10582("projectInterruption", projectInterruption);
        nbt.method_10582("projectCancellationOutcome", projectCancellationOutcome);
        nbt.method_10569("projectInspectionMissing", projectInspectionMissing);
        if (projectLastDrivenTick != Long.MIN_VALUE)
            nbt.method_10544("projectLastDrivenTick", projectLastDrivenTick);
        // Blocked cells are written oldest first as packed longs.
        nbt.method_10564("projectBlockedCells", projectBlockedCells.stream().mapToLong(Long::longValue).toArray());
        if (currentBlueprint != null) {
            nbt.method_10582("bpType", currentBlueprint.getType().name());
            nbt.method_10544("bpOrigin", currentBlueprint.getOrigin().method_10063());
        }
        return nbt;
    }

    /**
     * Restores a record written by saveToNbt. A newer plan version or an unknown blueprint type is
     * not resumed but left in HANDOFF with building false. Missing keys fall back to defaults, and
     * without bpType and bpOrigin the record strings load but no build is active.
     */
    public void loadFromNbt(class_2487 nbt) {
        // Records written before versioning read as version 0 and are accepted.
        int version = nbt.method_10545("projectPlanVersion") ? nbt.method_10550("projectPlanVersion") : 0;
        // A newer record returns here, leaving every other field as this object already held it.
        if (version > PROJECT_PLAN_VERSION) {
            building = false; repairing = false; awaitingMaterials = false;
            projectStage = ProjectStage.HANDOFF;
            projectInterruption = "unsupported-future-project-plan:" + version;
            return;
        }
        // Floored at 0 here and clamped to the list size once the blueprint is rebuilt below.
        currentPlacementIndex = Math.max(0, nbt.method_10550("idx"));
        projectId = nbt.method_10558("projectId");
        projectBuilderId = nbt.method_10558("projectBuilderId");
        projectNeed = nbt.method_10558("projectNeed");
        projectStyle = nbt.method_10558("projectStyle");
        projectForced = nbt.method_10577("projectForced");
        projectExactBill = Math.max(0, nbt.method_10550("projectExactBill"));
        projectReservedRemaining = Math.max(0, nbt.method_10550("projectReservedRemaining"));
        projectInterruption = nbt.method_10558("projectInterruption");
        projectCancellationOutcome = nbt.method_10558("projectCancellationOutcome");
        projectInspectionMissing = nbt.method_10545("projectInspectionMissing")
                ? nbt.method_10550("projectInspectionMissing") : -1;
        // With no saved stamp the current tick is used, so the first drive after loading sees no
        // gap.
        projectLastDrivenTick = nbt.method_10545("projectLastDrivenTick")
                ? nbt.method_10537("projectLastDrivenTick") : villager.method_37908().method_8510();
        projectBlockedCells.clear();
        if (nbt.method_10545("projectBlockedCells")) {
            // Reading stops at 32 cells, the same cap the live set keeps.
            for (long packed : nbt.method_10565("projectBlockedCells")) {
                projectBlockedCells.add(packed);
                if (projectBlockedCells.size() >= MAX_PROJECT_BLOCKED_CELLS) break;
            }
        }
        if (nbt.method_10545("projectStage")) {
            // An unknown stage name becomes null, which the blueprint branch below replaces with
            // PLACING or AWAITING_STOCK.
            try { projectStage = ProjectStage.valueOf(nbt.method_10558("projectStage")); }
            catch (IllegalArgumentException ignored) { projectStage = null; }
        }
        if (nbt.method_10545("bpType") && nbt.method_10545("bpOrigin")) {
            try {
                Blueprint.Type t = Blueprint.Type.valueOf(nbt.method_10558("bpType"));
                currentBlueprint = new Blueprint(t, class_2338.method_10092(nbt.method_10537("bpOrigin")));
                orderedPlacements = coherentOrder(currentBlueprint);
                // Clamp a saved index that lies past the end of the placement list.
                int size = orderedPlacements.size();
                // An index equal to the size is kept, so the next tick completes the build at
                // once.
                if (currentPlacementIndex > size) currentPlacementIndex = size;
                building = nbt.method_10577("building");
                repairing = nbt.method_10577("repairing");
                awaitingMaterials = nbt.method_10577("awaitingMaterials");
                // A record without an id gets a legacy id from villager, type and origin with no
                // tick, and a bill without foundation; the reservation assumes each placed index
                // used one block, e.g. a bill of 60 at index 20 leaves 40.
                if (projectId.isBlank()) {
                    projectId = UUID.nameUUIDFromBytes((villager.method_5667() + "|legacy|" + t.name() + "|"
                            + currentBlueprint.getOrigin().method_10063()).getBytes(StandardCharsets.UTF_8)).toString();
                    projectBuilderId = villager.method_5845();
                    projectNeed = repairing ? "registered-breach" : originatingNeed(t);
                    projectStyle = BiomeAdapter.paletteFor(villager.method_37908(), currentBlueprint.getOrigin()).name();
                    projectExactBill = Blueprint.getConsumableBlockCount(t);
                    projectReservedRemaining = Math.max(0, projectExactBill - Math.min(projectExactBill, currentPlacementIndex));
                }
                if (projectStage == null) projectStage = awaitingMaterials
                        ? ProjectStage.AWAITING_STOCK : ProjectStage.PLACING;
            } catch (IllegalArgumentException e) {
                // Unknown blueprint type — drop the project rather than crash on load.
                currentBlueprint = null; orderedPlacements = null; building = false;
                repairing = false; currentPlacementIndex = 0; awaitingMaterials = false;
                projectStage = ProjectStage.HANDOFF;
                projectInterruption = "unloadable-blueprint-type";
            }
        } else {
            // Without a blueprint no project can resume, whatever flags were saved.
            building = false; repairing = false; awaitingMaterials = false;
        }
    }
    /**
     * Both lifecycle events hand the project off, each with its own reason text.
     */
    public void onBuilderDeath() { handoffProject("builder-death"); }
    public void onBuilderTransformation() { handoffProject("builder-transformation"); }
    /**
     * Closes an active project whose builder cannot go on: a started shell is registered
     * incomplete for repair, claim and funding are released, and the record is left in HANDOFF.
     * Unlike cancelBuilding, currentBlueprint and the cursor are kept, so a later save still
     * writes them.
     */
    private void handoffProject(String reason) {
        // Does nothing without an active build.
        if (!building || currentBlueprint == null) return;
        if (currentPlacementIndex > 0) VillageManager.getInstance().registerStructure(
                currentBlueprint.getType(), currentBlueprint.getOrigin(), false);
        Diagnostics.get().event("BUILD_HANDOFF", villager, projectId + " " + reason + " at "
                + currentPlacementIndex + "/" + (orderedPlacements != null ? orderedPlacements.size() : -1)
                + " reservationReleased=" + projectReservedRemaining);
        releaseRepairClaim();
        // Release this builder's funding so it is not held for a villager who is gone.
        VillageManager.getInstance().releaseBuildFunding(villager.method_5667());
        projectStage = ProjectStage.HANDOFF;
        projectInterruption = reason;
        projectCancellationOutcome = currentPlacementIndex > 0
                ? "repairable-shell-handed-off" : "no-shell";
        projectReservedRemaining = 0;
        building = false; repairing = false; awaitingMaterials = false;
    }

    /** A solid, dry block that is part of the shell rather than a fitting or plant. */
    public static boolean isStructuralPlacement(class_2680 s) {
        // Anything excluded here is treated as a fitting or plant; economy utilities, beds and
        // doors are excluded too, and placementIsMissing checks them by its own rules.
        return !s.method_26215() && s.method_26227().method_15769()
                && !(s.method_26204() instanceof class_8810)
                && !(s.method_26204() instanceof class_2261)
                && !s.method_27852(class_2246.field_10034)
                && !s.method_27852(class_2246.field_9983)
                && !s.method_27852(class_2246.field_10362)
                && !isEconomyUtility(s)
                && !s.method_27852(class_2246.field_17350)
                && !(s.method_26204() instanceof class_2244)
                && !(s.method_26204() instanceof class_2323);
    }

    /**
     * Matches five listed block kinds; isStructuralPlacement excludes them, isRequiredFitting
     * demands them, and a null state never matches.
     */
    public static boolean isEconomyUtility(class_2680 s) {
        return s != null && (s.method_27852(class_2246.field_9980)
                || s.method_27852(class_2246.field_10181)
                || s.method_27852(class_2246.field_16334)
                || s.method_27852(class_2246.field_16333)
                || s.method_27852(class_2246.field_16335));
    }

    /**
     * A repeated cell keeps its original place in the order; the oldest entries are removed until
     * at most 32 remain.
     */
    private void rememberBlockedProjectCell(class_2338 pos) {
        if (pos == null) return;
        projectBlockedCells.add(pos.method_10063());
        while (projectBlockedCells.size() > MAX_PROJECT_BLOCKED_CELLS)
            projectBlockedCells.remove(projectBlockedCells.iterator().next());
    }

    /** A higher-priority brain interruption pauses the project record. */
    public void noteInterruption(String reason) {
        // Ignored without an active build; a second interruption keeps the reason of the first.
        if (!building || projectStage == ProjectStage.PAUSED) return;
        projectStage = ProjectStage.PAUSED;
        // A null or blank reason is recorded as brain-priority.
        projectInterruption = reason == null || reason.isBlank() ? "brain-priority" : reason;
    }

    /**
     * Fittings a finished structure must have: lower door halves, bed feet,
     * and the utility blocks, soil and water the blueprint places.
     */
    public static boolean isRequiredFitting(class_2680 s) {
        // Doors and beds count only at one half each, the lower door half and the bed foot, so
        // every pair is counted once.
        if (s.method_26204() instanceof class_2323)
            return s.method_28498(class_2323.field_10946)
                    && s.method_11654(class_2323.field_10946) == class_2756.field_12607;
        if (s.method_26204() instanceof class_2244)
            return s.method_28498(class_2244.field_9967)
                    && s.method_11654(class_2244.field_9967) == class_2742.field_12557;
        return s.method_27852(class_2246.field_9983)
                || s.method_26204() instanceof class_8810
                || s.method_27852(class_2246.field_10034)
                || s.method_27852(class_2246.field_17350)
                || isEconomyUtility(s)
                || s.method_27852(class_2246.field_10362)
                || s.method_27852(class_2246.field_10382);
    }

    /** Structure and doors first (0), then phase 1 cells, then everything else. */
    public static int coherentPlacementPhase(class_2680 state) {
        // Doors share the structural phase so openings go in with the walls; phase 1 holds one
        // listed block kind, and everything else, beds and fittings included, comes last.
        if (isStructuralPlacement(state) || state.method_26204() instanceof class_2323) return 0;
        if (state.method_27852(class_2246.field_10382)) return 1;
        return 2;
    }

    /** Orders placements by phase, then bottom-up by y, x and z. */
    private static List<Blueprint.BlockPlacement> coherentOrder(Blueprint bp) {
        List<Blueprint.BlockPlacement> out = new ArrayList<>(bp.getPlacements());
        // Within a phase cells go bottom-up by y, then x, then z, so each layer of a phase is
        // finished before the next one starts.
        out.sort(Comparator
                .comparingInt((Blueprint.BlockPlacement p) -> coherentPlacementPhase(p.state()))
                .thenComparingInt(p -> p.pos().method_10264())
                .thenComparingInt(p -> p.pos().method_10263())
                .thenComparingInt(p -> p.pos().method_10260()));
        return out;
    }

    // --- structure repair ---

    /** Count how many cells of a blueprint no longer hold their required state. */
    private int countBreach(Blueprint.Type type, class_2338 origin, class_1937 world) {
        // Builds a fresh blueprint at the origin and counts cells placementIsMissing reports;
        // planned cells that are neither structural nor required fittings never count.
        int missing = 0;
        for (Blueprint.BlockPlacement p : new Blueprint(type, origin).getPlacements()) {
            if (placementIsMissing(world, p)) missing++;
        }
        return missing;
    }

    /** Count the missing required fittings of a blueprint. */
    private int countRequiredFittingBreach(Blueprint.Type type, class_2338 origin, class_1937 world) {
        int missing = 0;
        for (Blueprint.BlockPlacement p : new Blueprint(type, origin).getPlacements()) {
            if (isRequiredFitting(p.state()) && placementIsMissing(world, p)) missing++;
        }
        return missing;
    }

    /**
     * Describes the first missing cell in blueprint order for diagnostics: expected and live ids
     * through class_7923.field_41175, the partner half for doors and beds, and whether the builder
     * stands in the cell.
     */
    private String firstMissingDetail(Blueprint.Type type, class_2338 origin, class_1937 world) {
        for (Blueprint.BlockPlacement p : new Blueprint(type, origin).getPlacements()) {
            if (!placementIsMissing(world, p)) continue;
            class_2680 live = world.method_8320(p.pos());
            String expectedId = class_7923.field_41175.method_10221(p.state().method_26204()).toString();
            String liveId = class_7923.field_41175.method_10221(live.method_26204()).toString();
            String partner = "";
            if (p.state().method_26204() instanceof class_2323) {
                partner = " partner=" + class_7923.field_41175.method_10221(
                        world.method_8320(p.pos().method_10084()).method_26204());
            } else if (p.state().method_26204() instanceof class_2244) {
                // The partner lookup steps along the facing, which reaches the head for a foot
                // entry, the half placementIsMissing checks.
                class_2350 facing = p.state().method_11654(class_2741.field_12481);
                partner = " partner=" + class_7923.field_41175.method_10221(
                        world.method_8320(p.pos().method_10093(facing)).method_26204());
            }
            return " first=" + p.pos().method_23854()
                    + " expected=" + expectedId
                    + " live=" + liveId + partner
                    + " selfOccupies=" + occupies(p.pos());
        }
        return " first=none";
    }

    /**
     * Periodically scan known structures and start repairing the most urgent
     * breached building within a radius. Returns true if a repair began.
     */
    public boolean tryStartRepair(int minMissing, double scanRadiusSq) {
        // Scans on one call in 61: the cooldown of 60 is counted down by the calls in between.
        // Records marked incomplete but found whole are reconciled without work; the rest are
        // ranked and the first one this builder can claim becomes the repair project.
        if (building) return false;
        if (repairScanCooldown > 0) { repairScanCooldown--; return false; }
        repairScanCooldown = 60; // structures change slowly — scan every 3s
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        VillageManager villages = VillageManager.getInstance();
        // The household origin marks which candidate is the builder's own home.
        class_2338 household = villages.householdOf(villager.method_5667());
        List<RepairCandidate> candidates = new ArrayList<>();
        for (VillageManager.StructureRecord cs : villages.getRepairableNear(villager.method_24515(), scanRadiusSq)) {
            // Origins that VillagerBrain.belowBuildBindingSurface flags relative to the builder's
            // own height are skipped.
            if (VillagerBrain.belowBuildBindingSurface(
                    villager.method_31478(), cs.origin().method_10264())) continue;
            int missing = countBreach(cs.type(), cs.origin(), world);
            int criticalMissing = countRequiredFittingBreach(cs.type(), cs.origin(), world);
            if (incompleteRecordIsPhysicallyWhole(cs.completed(), missing, criticalMissing)) {
                villages.registerStructure(cs.type(), cs.origin(), true);
                villages.recordCompletedType(villager.method_5667(), cs.type());
                Diagnostics.get().event("STRUCTURE_RECONCILED", villager,
                        cs.type().name() + " already whole at " + cs.origin().method_23854());
                continue;
            }
            // Enough missing structure, or any missing required fitting, makes a repair due.
            if (repairIsDue(missing, criticalMissing, minMissing))
                candidates.add(new RepairCandidate(cs, missing, criticalMissing,
                        household != null && household.equals(cs.origin()),
                        cs.origin().method_10262(villager.method_24515())));
        }
        // Sorted by priority bucket, then nearest, then packed origin as a fixed tie-break so
        // equal candidates keep the same order from scan to scan.
        candidates.sort(Comparator
                .comparingInt((RepairCandidate c) -> repairPriority(
                        c.critical(), c.resident(), c.incomplete()))
                .thenComparingDouble(RepairCandidate::distanceSq)
                .thenComparingLong(c -> c.structure().origin().method_10063()));
        for (RepairCandidate candidate : candidates) {
            VillageManager.StructureRecord cs = candidate.structure();
            // A candidate whose claim is refused is passed over for the next one; the claim lasts
            // 2400 ticks and is released when the repair ends.
            if (!TaskClaimRegistry.get().tryClaim(world, cs.origin(), villager.method_5667(),
                    world.method_8510(), 2400)) continue;
            beginProjectRecord(cs.type(), cs.origin(), false, "registered-breach");
            currentBlueprint = new Blueprint(cs.type(), cs.origin());
            orderedPlacements = coherentOrder(currentBlueprint);
            currentPlacementIndex = 0;
            building = true;
            repairing = true;
            projectStage = ProjectStage.PLACING;
            buildCooldown = 0;
            // The repair starts at index 0; tick hops over intact cells to the first breach.
            gazeAt = null; gazeHold = 0; buildNavTick = 0; // walk in to do it
            walkBestDistSq = Double.MAX_VALUE; walkStuckTicks = 0;
            return true;
        }
        return false;
    }

    /**
     * distanceSq is measured from the origin to the builder at scan time.
     */
    private record RepairCandidate(VillageManager.StructureRecord structure, int missing,
            int criticalMissing, boolean resident, double distanceSq) {
        boolean critical() { return criticalMissing > 0; }
        boolean incomplete() { return !structure.completed(); }
    }

    /** Lowest value repairs first; the bucket order is fixed. */
    public static int repairPriority(boolean critical, boolean resident, boolean incomplete) {
        // Buckets 0 to 7: missing fittings add 0 instead of 4, the builder's own home 0 instead of
        // 2, an incomplete record 0 instead of 1; e.g. a critical repair of another's completed
        // house scores 3, ahead of a non-critical unfinished own home at 4.
        return (critical ? 0 : 4)
                + (resident ? 0 : 2)
                + (incomplete ? 0 : 1);
    }

    public static boolean repairIsDue(int structuralMissing,
            int criticalFittingsMissing, int minStructuralMissing) {
        // e.g. with a minimum of 3, two missing wall cells can wait, but one missing required
        // fitting makes the repair due.
        return structuralMissing >= minStructuralMissing || criticalFittingsMissing > 0;
    }

    /** A non-farm site may not cover tilled farmland. */
    public static boolean cultivatedCellConflictsWithSite(
            Blueprint.Type type, class_2680 live) {
        // Any farm type may cover farmland, and null input never conflicts.
        return type != null && live != null
                && !type.isFarm() && live.method_27852(class_2246.field_10362);
    }

    /** During repair, farmland may be replaced by the blueprint's structural or door cells. */
    public static boolean canResolveCultivatedCellDuringRepair(
            boolean repairing, class_2680 expected, class_2680 live) {
        return repairing && expected != null && live != null
                && live.method_27852(class_2246.field_10362)
                && (isStructuralPlacement(expected)
                        || expected.method_26204() instanceof class_2323);
    }

    /** An incomplete record whose structure has nothing missing is actually whole. */
    public static boolean incompleteRecordIsPhysicallyWhole(
            boolean completed, int missing, int criticalMissing) {
        // Only incomplete records are reconciled; a completed record is never changed here.
        return !completed && missing == 0 && criticalMissing == 0;
    }

    /** Both halves of a door or bed are present, of the same block, and agree on facing. */
    public static boolean isFittingPairComplete(class_2680 expected,
            class_2680 primary, class_2680 partner) {
        // The partner must be the very same block, so mixed door kinds fail; both halves need the
        // half property, the right half each, and the same facing.
        if (expected.method_26204() instanceof class_2323) {
            return primary.method_26204() instanceof class_2323
                    && partner.method_26204() == primary.method_26204()
                    && primary.method_28498(class_2323.field_10946)
                    && partner.method_28498(class_2323.field_10946)
                    && primary.method_11654(class_2323.field_10946) == class_2756.field_12607
                    && partner.method_11654(class_2323.field_10946) == class_2756.field_12609
                    && primary.method_11654(class_2741.field_12481)
                            == partner.method_11654(class_2741.field_12481);
        }
        if (expected.method_26204() instanceof class_2244) {
            return primary.method_26204() instanceof class_2244
                    && partner.method_26204() == primary.method_26204()
                    && primary.method_28498(class_2244.field_9967)
                    && partner.method_28498(class_2244.field_9967)
                    && primary.method_11654(class_2244.field_9967) == class_2742.field_12557
                    && partner.method_11654(class_2244.field_9967) == class_2742.field_12560
                    && primary.method_11654(class_2741.field_12481)
                            == partner.method_11654(class_2741.field_12481);
        }
        // Any expected state other than a door or bed is never a pair.
        return false;
    }

    /**
     * Decides whether one planned cell still needs work: required fittings need the exact block,
     * with doors and beds judged as whole pairs; structural cells need only something solid and
     * dry there; every other planned cell never counts as missing.
     */
    private static boolean placementIsMissing(class_1937 world, Blueprint.BlockPlacement p) {
        if (isRequiredFitting(p.state())) {
            if (p.state().method_26204() instanceof class_2323) {
                return !isFittingPairComplete(p.state(), world.method_8320(p.pos()),
                        world.method_8320(p.pos().method_10084()));
            }
            if (p.state().method_26204() instanceof class_2244) {
                class_2350 facing = p.state().method_11654(class_2741.field_12481);
                return !isFittingPairComplete(p.state(), world.method_8320(p.pos()),
                        world.method_8320(p.pos().method_10093(facing)));
            }
            // Other fittings require the exact block.
            return world.method_8320(p.pos()).method_26204() != p.state().method_26204();
        }
        if (!isStructuralPlacement(p.state())) return false;
        class_2680 live = world.method_8320(p.pos());
        // Only actual absence is a structural hole; a different solid block counts as present.
        return live.method_26215() || live.method_45474() || !live.method_26227().method_15769();
    }

    /**
     * Only a repair holds a claim, so nothing is released otherwise.
     */
    private void releaseRepairClaim() {
        if (!repairing || currentBlueprint == null) return;
        TaskClaimRegistry.get().release(villager.method_37908(),
                currentBlueprint.getOrigin(), villager.method_5667());
    }

    public boolean isRepairing() { return repairing; }

    // --- structure-aware placement ---

    // These types set a box down on the datum and build UP.
    private static boolean isFloorlessGroundHome(Blueprint.Type type) {
        return type == Blueprint.Type.COTTAGE || type == Blueprint.Type.FAMILY_COTTAGE
                || type == Blueprint.Type.GROUP_HOUSE
                || type == Blueprint.Type.SAVANNA_HOUSE
                || type == Blueprint.Type.TAIGA_CABIN;
    }

    /** Homes count as whole only with nothing missing. */
    public static boolean requiresPerfectIntegrity(Blueprint.Type type) { return type != null && type.isHome(); }

    /**
     * Top row of foundation fill under each footprint column: floorless ground
     * homes fill up to the datum row (0), every other type stops one below (-1).
     */
    private static int foundationTopY(Blueprint.Type type) {
        return isFloorlessGroundHome(type) ? 0 : -1;
    }

    /** Columns inside the footprint, plus the front stoop. */
    public static boolean isFoundationColumn(Blueprint.Type type, int x, int z) {
        // && binds tighter than ||, so this reads as inside the footprint bounds, or the front
        // stoop column.
        return x >= 0 && x < type.sizeX && z >= 0 && z < type.sizeZ
                || Blueprint.isFrontStoopColumn(type, x, z);
    }

    /**
     * Stoop columns top out one below the datum whatever the type; every other column uses the
     * type's own foundation top.
     */
    public static int foundationTopY(Blueprint.Type type, int x, int z) {
        return Blueprint.isFrontStoopColumn(type, x, z)
                ? -1 : foundationTopY(type);
    }

    /**
     * A mine entrance must sit exactly around the village's productive mine
     * mouth: loaded chunks, an open dry two-block passage, solid corners, a
     * footprint holding only air, replaceables or its own blocks, and nobody
     * standing in the lot.
     */
    private boolean isValidProductiveMineSite(class_2338 origin) {
        if (origin == null) return false;
        VillageManager villages = VillageManager.getInstance();
        VillageManager.ProductiveMineRecord mine = villages.productiveMineFor(villager.method_5667());
        // The only valid origin lies 2 back from the mouth in x and z, so the 5 by 5 frame is
        // centred on it.
        if (mine == null || !origin.method_10069(2, 0, 2).equals(mine.mouth())) return false;
        class_1937 world = villager.method_37908();
        // Shifting block coordinates right by 4 gives chunk coordinates; the chunks of both the
        // mouth and the first stone must be loaded.
        if (!world.method_8393(mine.mouth().method_10263() >> 4, mine.mouth().method_10260() >> 4)
                || !world.method_8393(mine.firstStone().method_10263() >> 4, mine.firstStone().method_10260() >> 4))
            return false;
        // The mouth and the cell above it must be empty and dry.
        for (int y = 0; y <= 1; y++) {
            class_2680 passage = world.method_8320(mine.mouth().method_10086(y));
            if (!passage.method_26215() || !passage.method_26227().method_15769()) return false;
        }
        // Each of the four corner feet needs a solid support directly beneath it in a loaded
        // chunk.
        for (int[] corner : new int[][]{{0, 0}, {4, 0}, {0, 4}, {4, 4}}) {
            class_2338 foot = origin.method_10069(corner[0], 0, corner[1]);
            class_2338 support = foot.method_10074();
            if (!world.method_8393(foot.method_10263() >> 4, foot.method_10260() >> 4)
                    || !world.method_8320(support).method_26212(world, support))
                return false;
        }
        for (Blueprint.BlockPlacement placement : new Blueprint(
                Blueprint.Type.MINE_ENTRANCE, origin).getPlacements()) {
            if (!world.method_8393(placement.pos().method_10263() >> 4, placement.pos().method_10260() >> 4))
                return false;
            class_2680 present = world.method_8320(placement.pos());
            if (!present.method_26215() && !present.method_45474()
                    && !present.method_27852(placement.state().method_26204())) return false;
        }
        // The lot box runs 5 blocks out and 4 up from the origin; any living player or other
        // living villager inside fails the site.
        if (world instanceof class_3218 serverWorld) {
            class_238 lot = new class_238(
                    origin.method_10263(), origin.method_10264(), origin.method_10260(),
                    origin.method_10263() + 5, origin.method_10264() + 4, origin.method_10260() + 5);
            if (!serverWorld.method_8390(class_1657.class, lot,
                    class_1309::method_5805).isEmpty()) return false;
            if (!serverWorld.method_8390(class_1646.class, lot,
                    v -> v.method_5805() && v != villager).isEmpty()) return false;
        }
        return true;
    }

    /**
     * @param requireVacantLot also reject the site while a villager or player
     *   stands in the lot
     */
    private boolean isSuitableBuildSite(class_2338 pos, Blueprint.Type type,
            boolean requireVacantLot) {
        // Runs its checks in a fixed order and records the first failure in lastSiteReject, which
        // the survey tally reads right after the call; the dugout and home-lot column checks
        // return false without setting a reason, so those stay UNKNOWN.
        class_1937 world = villager.method_37908();
        Blueprint.Bounds bounds = Blueprint.getPlacementBounds(type);
        lastSiteReject = SiteReject.UNKNOWN;
        if (VillageManager.getInstance().footprintConflictsWithStorage(
                villager.method_5667(), pos, bounds, 2)) {
            lastSiteReject = SiteReject.STORAGE;
            return false;
        }
        // A planned air cell over an existing block must be safely carvable, adjacency test
        // included, or the site fails.
        for (Blueprint.BlockPlacement p
                : new Blueprint(type, pos).getPlacements()) {
            if (p.state().method_26215() && !world.method_8320(p.pos()).method_26215()
                    && !isSafeNaturalCarve(world, p.pos(), true)) {
                lastSiteReject = SiteReject.NATURAL_CARVE;
                return false;
            }
        }

        // Scans every column of the placement bounds from 5 below the datum up to at least 3 above
        // it.
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                boolean foundationColumn = isFoundationColumn(type, x, z);
                // Columns outside the foundation, and every dugout column, start with their
                // footing already satisfied.
                boolean hasFooting = !foundationColumn || type == Blueprint.Type.DUGOUT;
                for (int y = -5; y <= Math.max(3, bounds.maxY()); y++) {
                    class_2338 c = pos.method_10069(x, y, z);
                    class_2680 cs = world.method_8320(c);
                    // Fluid anywhere in the scanned volume rejects the site.
                    if (!cs.method_26227().method_15769()) {
                        lastSiteReject = SiteReject.FLUID;
                        return false;
                    }
                    if (y >= 0 && cultivatedCellConflictsWithSite(type, cs)) {
                        lastSiteReject = SiteReject.CULTIVATED;
                        return false;
                    }
                    // A compact farm may sit on a terrace column whose datum block is not soil,
                    // provided soil above it can be moved down.
                    boolean compactFarmTerraceSubsoil = foundationColumn && isCompactFarmBlueprint(type)
                            && y == 0 && isSelfFundedFarmTerraceColumn(world, c);
                    if (foundationColumn && type.isFarm() && y == 0 && !isTillableFarmSoil(cs)
                            && !compactFarmTerraceSubsoil) {
                        lastSiteReject = SiteReject.SOIL;
                        return false;
                    }
                    // A solid block between 5 below and the foundation top gives the column
                    // footing, since layFoundation fills down to exactly such a block.
                    if (foundationColumn && y >= -FOUNDATION_MAX_FILL && y <= foundationTopY(type, x, z)
                            && cs.method_26212(world, c)) {
                        hasFooting = true;
                    }
                    // Cells below the datum, empty cells and replaceable cells never obstruct.
                    if (y < 0 || cs.method_26215() || cs.method_45474()) continue;
                    // Non-solid blocks are ignored unless they are class_2397 blocks, which are
                    // judged as obstructions below.
                    if (!cs.method_26212(world, c) && !(cs.method_26204() instanceof class_2397)) continue;
                    // Solid natural terrain up to 3 blocks above the datum may be
                    // cut; farm soil at grade and terrace soil are kept.
                    boolean farmSoilAtGrade = y == 0 && type.isFarm() && isTillableFarmSoil(cs);
                    boolean compactFarmTerraceTopsoil = foundationColumn && isCompactFarmBlueprint(type)
                            && y == 1 && isTillableFarmSoil(cs) && isSafeNaturalCarve(world, c, true);
                    // Non-farm, non-dugout sites may cut listed natural terrain up to 3 above the
                    // datum unless it touches construction or lies within one block of a
                    // structure; any other solid block there obstructs.
                    boolean cuttableTerrain = y <= 3 && type != Blueprint.Type.DUGOUT && !type.isFarm()
                            && isCuttableTerrain(cs) && !GatheringSystem.touchesConstructed(world, c)
                            && !VillageManager.getInstance().isInOrUnderStructure(c, 1);
                    if (!farmSoilAtGrade && !compactFarmTerraceTopsoil
                            && !compactFarmTerraceSubsoil && !cuttableTerrain) {
                        lastSiteReject = SiteReject.OBSTRUCTION;
                        return false;
                    }
                }
                if (!hasSafeFoundationFooting(hasFooting)) {
                    lastSiteReject = SiteReject.FOOTING;
                    return false;
                }
            }
        }
        // Survey calls pass false, so only the start and the final stakeout checks depend on who
        // stands in the lot.
        if (requireVacantLot && isBuildLotOccupied(pos, type)) {
            lastSiteReject = SiteReject.OCCUPIED;
            return false;
        }
        // A dugout needs solid ground around its walls and under its floor.
        if (type == Blueprint.Type.DUGOUT) {
            // Walls: the one-block ring around the footprint, 1 and 2 below the datum, must be
            // solid all round.
            for (int x = -1; x <= type.sizeX; x++) {
                for (int z = -1; z <= type.sizeZ; z++) {
                    if (x >= 0 && x < type.sizeX && z >= 0 && z < type.sizeZ) continue;
                    for (int y = -2; y <= -1; y++) {
                        class_2338 wpos = pos.method_10069(x, y, z);
                        if (!world.method_8320(wpos).method_26212(world, wpos))
                            return false;
                    }
                }
            }
            // Floor: every footprint cell needs solid ground 3 below the datum.
            for (int x = 0; x < type.sizeX; x++) {
                for (int z = 0; z < type.sizeZ; z++) {
                    class_2338 f = pos.method_10069(x, -3, z);
                    if (!world.method_8320(f).method_26212(world, f)) return false;
                }
            }
        }
        // A ring around the footprint must be free of fluid; homes and farms
        // also need walkable, tree-free grade there.
        int ring = isCompactFarmBlueprint(type) ? 1 : 2;
        // Compact farms check a 1-block margin, other types 2; margins must be dry from y -2 to 1,
        // or from -5 to 1 in a home's circulation margin.
        for (int x = bounds.minX() - ring; x <= bounds.maxX() + ring; x++) {
            for (int z = bounds.minZ() - ring; z <= bounds.maxZ() + ring; z++) {
                if (bounds.containsHorizontalOffset(x, z)) continue;
                boolean homeCirculation = type.isHome()
                        && isHomeCirculationMargin(type, bounds, x, z);
                int marginFloor = homeCirculation ? -5 : -2;
                for (int y = marginFloor; y <= 1; y++) {
                    if (!world.method_8320(pos.method_10069(x, y, z)).method_26227().method_15769()) {
                        lastSiteReject = SiteReject.MARGIN_FLUID;
                        return false;
                    }
                }
                // Home circulation columns must be tree-free and safely walkable; the stoop
                // approach column must be walkable level with the floor or one step up.
                if (type.isHome() && type != Blueprint.Type.DUGOUT && homeCirculation
                        && !isSafeHomeLotColumn(world, pos.method_10069(x, 0, z),
                                bounds.maxY(), isHomeEntranceApproachColumn(type, x, z)))
                    return false;
                // Farms only need their immediate ring tree-free and walkable.
                if (type.isFarm() && isImmediateHomeLotRing(bounds, x, z)
                        && !isSafeFarmLotColumn(world, pos.method_10069(x, 0, z))) {
                    lastSiteReject = SiteReject.MARGIN_GRADE;
                    return false;
                }
            }
        }

        // Space sites by footprint size plus six blocks.
        int spacing = Math.max(bounds.widthX(), bounds.widthZ()) + 6;
        // This builder's own recent structures first, then every registered structure.
        for (class_2338 built : builtStructures) {
            // e.g. bounds 7 wide and 9 deep give spacing 15, and any remembered origin inside that
            // range of the candidate fails it.
            if (pos.method_19771(built, spacing)) {
                lastSiteReject = SiteReject.LOCAL_SPACING;
                return false;
            }
        }
        // The village-wide check covers structures registered by every builder, not only this one.
        boolean clear = VillageManager.getInstance().isAreaClearOfStructures(pos, spacing);
        if (!clear) lastSiteReject = SiteReject.VILLAGE_SPACING;
        return clear;
    }

    /**
     * True while a living villager other than the builder, or a living player,
     * stands in the lot, including the guarded depth below it.
     */
    private boolean isBuildLotOccupied(class_2338 pos, Blueprint.Type type) {
        // Off a server world the lot never counts as occupied.
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        Blueprint.Bounds bounds = Blueprint.getPlacementBounds(type);
        // The box reaches at least 16 below the origin and one block past the bounds' top and far
        // corner, so anyone underneath the footprint also holds the lot.
        class_238 lot = new class_238(
                pos.method_10263() + bounds.minX(), pos.method_10264() + occupancyGuardMinY(bounds),
                pos.method_10260() + bounds.minZ(), pos.method_10263() + bounds.maxX() + 1,
                pos.method_10264() + bounds.maxY() + 1, pos.method_10260() + bounds.maxZ() + 1);
        return !world.method_8390(class_1646.class, lot,
                v -> v.method_5805() && v != villager).isEmpty()
                || !world.method_8390(class_1657.class,
                        lot, class_1309::method_5805).isEmpty();
    }

    /** The one-block ring immediately around the footprint. */
    static boolean isImmediateHomeLotRing(Blueprint.Bounds bounds, int x, int z) {
        // Null bounds never match.
        return bounds != null && !bounds.containsHorizontalOffset(x, z)
                && x >= bounds.minX() - 1 && x <= bounds.maxX() + 1
                && z >= bounds.minZ() - 1 && z <= bounds.maxZ() + 1;
    }

    /** The immediate ring plus the three cells in front of the stoop. */
    static boolean isHomeCirculationMargin(Blueprint.Type type, Blueprint.Bounds bounds, int x, int z) {
        if (bounds == null || bounds.containsHorizontalOffset(x, z)) return false;
        if (isImmediateHomeLotRing(bounds, x, z)) return true;
        int stoopX = Blueprint.frontStoopX(type);
        // The stoop front adds three cells at z = -3 centred on the stoop column; a type without a
        // stoop reports a negative x and adds none.
        return stoopX >= 0 && z == -3 && Math.abs(x - stoopX) <= 1;
    }

    /** A tree-free column walkable at any of the three grades. */
    static boolean homeLotColumnAcceptable(boolean treeOrLeaves,
            boolean lowerGradeWalkable, boolean levelWalkable,
            boolean upperGradeWalkable) {
        // One walkable grade out of the three is enough.
        return !treeOrLeaves && (lowerGradeWalkable || levelWalkable
                || upperGradeWalkable);
    }

    /** The column directly in front of the stoop. */
    static boolean isHomeEntranceApproachColumn(Blueprint.Type type, int x, int z) {
        int stoopX = Blueprint.frontStoopX(type);
        // Exactly one column, two in front of the origin row, at z = -2.
        return stoopX >= 0 && x == stoopX && z == -2;
    }

    /** The entrance approach must be walkable level with the floor or one step above. */
    static boolean homeEntranceColumnAcceptable(boolean treeOrLeaves,
            boolean lowerGradeWalkable, boolean levelWalkable,
            boolean upperGradeWalkable) {
        // Unlike a general lot column, a step down does not count for the entrance.
        return !treeOrLeaves && (levelWalkable || upperGradeWalkable);
    }

    /** A tree-free farm fringe column walkable at any of the three grades. */
    static boolean farmLotColumnAcceptable(boolean treeOrLeaves,
            boolean lowerGroundWalkable, boolean levelGroundWalkable,
            boolean upperGroundWalkable) {
        return !treeOrLeaves && (lowerGroundWalkable || levelGroundWalkable
                || upperGroundWalkable);
    }

    /**
     * Tree or leaf tags anywhere from 1 below to 3 above the ground reject the column; otherwise
     * any one walkable grade suffices.
     */
    private boolean isSafeFarmLotColumn(class_1937 world, class_2338 ground) {
        boolean treeOrLeaves = false;
        for (int y = -1; y <= 3; y++) {
            class_2680 state = world.method_8320(ground.method_10086(y));
            if (state.method_26164(class_3481.field_15475)
                    || state.method_26164(class_3481.field_15503)) {
                treeOrLeaves = true;
                break;
            }
        }
        return farmLotColumnAcceptable(treeOrLeaves,
                isWalkableFarmLotGrade(world, ground, -1),
                isWalkableFarmLotGrade(world, ground, 0),
                isWalkableFarmLotGrade(world, ground, 1));
    }

    /**
     * Unlike isWalkableHomeLotGrade, the offset moves the support cell; the feet and head are the
     * two cells above it, and all three must be dry.
     */
    private boolean isWalkableFarmLotGrade(class_1937 world, class_2338 ground, int supportOffset) {
        class_2338 supportPos = ground.method_10086(supportOffset);
        class_2338 feetPos = supportPos.method_10084();
        class_2338 headPos = feetPos.method_10084();
        class_2680 support = world.method_8320(supportPos);
        class_2680 feet = world.method_8320(feetPos);
        class_2680 head = world.method_8320(headPos);
        return support.method_26227().method_15769()
                && !support.method_26220(world, supportPos).method_1110()
                && feet.method_26227().method_15769()
                && feet.method_26220(world, feetPos).method_1110()
                && head.method_26227().method_15769()
                && head.method_26220(world, headPos).method_1110();
    }

    /** Open, dry feet and head cells over a dry solid support. */
    private boolean isWalkableHomeLotGrade(class_1937 world, class_2338 floor, int feetOffset) {
        // The offset moves the feet cell: -1 tests a step down from the floor, 1 a step up.
        class_2338 feetPos = floor.method_10086(feetOffset);
        class_2338 headPos = feetPos.method_10084();
        class_2338 supportPos = feetPos.method_10074();
        class_2680 feet = world.method_8320(feetPos);
        class_2680 head = world.method_8320(headPos);
        class_2680 support = world.method_8320(supportPos);
        boolean feetOpen = feet.method_26215() || feet.method_45474();
        boolean headOpen = head.method_26215() || head.method_45474();
        return feetOpen && headOpen
                && feet.method_26227().method_15769() && head.method_26227().method_15769()
                && support.method_26227().method_15769()
                && support.method_26212(world, supportPos);
    }

    /**
     * Adds the RouteSafety tests around the feet cell on top of plain walkability.
     */
    private boolean isSafeWalkableHomeLotGrade(class_1937 world, class_2338 floor, int feetOffset) {
        class_2338 feet = floor.method_10086(feetOffset);
        return isWalkableHomeLotGrade(world, floor, feetOffset)
                && !RouteSafety.bordersDamagingDrop(world, feet)
                && !RouteSafety.bordersDeepWater(world, feet)
                && !RouteSafety.bordersContactHazard(world, feet);
    }

    /** A tree-free column, safely walkable at a grade the column type allows. */
    private boolean isSafeHomeLotColumn(class_1937 world, class_2338 floor,
            int structureTop, boolean entranceApproach) {
        boolean treeOrLeaves = false;
        // Scan through the headroom the finished structure will occupy.
        for (int y = -2; y <= Math.max(3, structureTop + 1); y++) {
            class_2680 state = world.method_8320(floor.method_10086(y));
            if (state.method_26164(class_3481.field_15475)
                    || state.method_26164(class_3481.field_15503)) { treeOrLeaves = true; break; }
        }
        // All three grades are evaluated first; the entrance flag only decides which of them
        // count.
        boolean lower = isSafeWalkableHomeLotGrade(world, floor, -1);
        boolean level = isSafeWalkableHomeLotGrade(world, floor, 0);
        boolean upper = isSafeWalkableHomeLotGrade(world, floor, 1);
        return entranceApproach ? homeEntranceColumnAcceptable(treeOrLeaves, lower, level, upper)
                : homeLotColumnAcceptable(treeOrLeaves, lower, level, upper);
    }

    /**
     * Reaches at least 16 below the origin, deeper if the bounds already go lower.
     */
    static int occupancyGuardMinY(Blueprint.Bounds bounds) {
        return Math.min(bounds.minY(), -SUBSURFACE_OCCUPANCY_GUARD_DEPTH);
    }

    /**
     * Footing is exactly the result of the column scan in isSuitableBuildSite.
     */
    static boolean hasSafeFoundationFooting(boolean solidExistsWithinFoundationFillSpan) {
        return solidExistsWithinFoundationFillSpan;
    }

    // Natural ground a site may be cut through.
    private static boolean isCuttableTerrain(class_2680 s) {
        // Only these listed blocks may be cut or carved; any other block stops a cut.
        class_2248 b = s.method_26204();
        return b == class_2246.field_10566 || b == class_2246.field_10219
                || b == class_2246.field_10253 || b == class_2246.field_10520
                || b == class_2246.field_28685 || b == class_2246.field_10340
                || b == class_2246.field_10115 || b == class_2246.field_10508
                || b == class_2246.field_10474 || b == class_2246.field_27165
                || b == class_2246.field_10102 || b == class_2246.field_9979
                || b == class_2246.field_10255 || b == class_2246.field_10491;
    }

    /**
     * Null is never soil.
     */
    private static boolean isTillableFarmSoil(class_2680 s) {
        return s != null && (s.method_27852(class_2246.field_10219)
                || s.method_27852(class_2246.field_10566)
                || s.method_27852(class_2246.field_10253)
                || s.method_27852(class_2246.field_10520));
    }

    /**
     * A compact-farm terrace column: cuttable non-soil below natural tillable
     * soil, both safe to carve.
     */
    private static boolean isSelfFundedFarmTerraceColumn(class_1937 world, class_2338 base) {
        if (world == null || base == null) return false;
        class_2680 lower = world.method_8320(base);
        class_2680 upper = world.method_8320(base.method_10084());
        // Both cells must also pass the carve test with adjacency.
        return selfFundedFarmTerraceColumnAcceptable(
                isTillableFarmSoil(lower), isCuttableTerrain(lower),
                isTillableFarmSoil(upper),
                isSafeNaturalCarve(world, base, true),
                isSafeNaturalCarve(world, base.method_10084(), true));
    }

    static boolean selfFundedFarmTerraceColumnAcceptable(boolean lowerTillable,
            boolean lowerNaturalCuttable, boolean upperTillable,
            boolean lowerSafe, boolean upperSafe) {
        // The lower cell must be cuttable but not soil, the upper must be soil, and both must be
        // safe to carve.
        return !lowerTillable && lowerNaturalCuttable && upperTillable
                && lowerSafe && upperSafe;
    }

    /**
     * Brings a compact farm's soil down to the site grade: raised soil is
     * removed, and terrace columns get dirt in place of the cut lower block.
     */
    private void cutCompactFarmToGrade(class_2338 origin, Blueprint.Type type) {
        if (!(villager.method_37908() instanceof class_3218 world) || origin == null
                || !isCompactFarmBlueprint(type)) return;
        // Per footprint column: raised soil at datum + 1 is moved down onto a non-soil terrace
        // base, or just removed when soil already lies at the datum.
        for (int x = 0; x < type.sizeX; x++) for (int z = 0; z < type.sizeZ; z++) {
            class_2338 base = origin.method_10069(x, 0, z);
            class_2338 upper = base.method_10084();
            class_2680 upperState = world.method_8320(upper);
            if (!isTillableFarmSoil(upperState)
                    || !isSafeNaturalCarve(world, upper, true)) continue;
            class_2680 baseState = world.method_8320(base);
            if (isSelfFundedFarmTerraceColumn(world, base)) {
                // The lower block's drops are computed before it changes and only kept once both
                // writes have succeeded.
                List<class_1799> displaced = class_2248.method_9562(
                        baseState, world, base, null);
                // The upper cell is emptied first; if the base write then fails, the upper soil is
                // put back.
                if (!world.method_8501(upper, class_2246.field_10124.method_9564())) continue;
                if (!world.method_8501(base, class_2246.field_10566.method_9564())) {
                    // Put the upper soil back if the lower cell could not be set.
                    world.method_8501(upper, upperState);
                    continue;
                }
                // Keep what the replaced lower block drops.
                for (class_1799 drop : displaced) inventory.addOrDrop(drop);
            } else if (isTillableFarmSoil(baseState)) {
                for (class_1799 drop : class_2248.method_9562(
                        upperState, world, upper, null)) inventory.addOrDrop(drop);
                // Broken without drops because the drops were already added to the pack just
                // above.
                world.method_22352(upper, false);
            }
        }
    }

    private static boolean isSafeNaturalCarve(class_1937 world, class_2338 pos,
            boolean checkAdjacency) {
        class_2680 s = world.method_8320(pos);
        // Empty, fluid-holding or unlisted blocks are never carved, nor blocks within one block of
        // a registered structure; the touch test applies only when checkAdjacency is set.
        return !s.method_26215() && s.method_26227().method_15769() && isCuttableTerrain(s)
                // never a block entity
                && world.method_8321(pos) == null
                && (!checkAdjacency || !GatheringSystem.touchesConstructed(world, pos))
                && !VillageManager.getInstance().isInOrUnderStructure(pos, 1);
    }

    /**
     * Cuts listed natural terrain from the top of the envelope down to the datum row, one column
     * at a time, adding the drops to the pack; nothing below the datum is cut.
     */
    private void cutFoundation(class_2338 origin, Blueprint.Type type) {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        Blueprint.Bounds bounds = Blueprint.getPlacementBounds(type);
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                // From the top of the envelope down to the datum.
                for (int y = bounds.maxY(); y >= 0; y--) {
                    class_2338 p = origin.method_10069(x, y, z);
                    class_2680 s = world.method_8320(p);
                    // Skips empty, fluid-holding and unlisted cells.
                    if (s.method_26215() || !s.method_26227().method_15769() || !isCuttableTerrain(s)) continue;
                    if (GatheringSystem.touchesConstructed(world, p)
                            || VillageManager.getInstance().isInOrUnderStructure(p, 1)) continue;
                    // Never cut next to fluid.
                    boolean fluidAdjacent = false;
                    // All six neighbours are tested, and a cell next to any fluid is left uncut.
                    for (class_2350 d : class_2350.values())
                        if (!world.method_8320(p.method_10093(d)).method_26227().method_15769()) { fluidAdjacent = true; break; }
                    if (fluidAdjacent) continue;
                    for (class_1799 drop : class_2248.method_9562(s, world, p, null))
                        inventory.addOrDrop(drop);
                    world.method_22352(p, false); // drops were collected above
                }
            }
        }
    }

    /** Clear replaceable blocks and plants from the site's envelope. */
    private void clearVegetation(class_2338 origin, Blueprint.Type type) {
        // Scans from the datum up to max(1, top), so even a flat type clears two rows.
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        Blueprint.Bounds b = Blueprint.getPlacementBounds(type);
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                for (int y = 0; y <= Math.max(1, b.maxY()); y++) {
                    class_2338 p = origin.method_10069(x, y, z);
                    class_2680 s = world.method_8320(p);
                    // Replaceable and class_2261 blocks are cleared, but never a cell that holds
                    // fluid.
                    boolean clearable = s.method_45474()
                            || s.method_26204() instanceof class_2261;
                    if (!s.method_26215() && s.method_26227().method_15769() && clearable) {
                        world.method_8501(p, class_2246.field_10124.method_9564());
                    }
                }
            }
        }
    }

    /**
     * Group-house commitment uses the home-project rule with exactly one home needed.
     */
    public static boolean poolCanCommitGroupHouse(int pool, int groupHouseCover) {
        return poolCanReserveHomeProject(Blueprint.Type.GROUP_HOUSE, 1, pool, groupHouseCover);
    }

    public static boolean poolCanReserveHomeProject(Blueprint.Type type, int homesNeeded, int pooledBlocks,
            int coverCost) {
        // Half the cover cost must be pooled: a cover of 120 accepts a pool of 60 or more; the
        // long multiply keeps the doubling from overflowing.
        return type != null && type.isHome() && homesNeeded > 0 && pooledBlocks > 0 && coverCost > 0
                && pooledBlocks * 2L >= coverCost;
    }

    public static boolean committedGroupCanStart(Blueprint.Type type, int ownedPool, int cover) {
        // Only a group house, and only with its whole cover owned.
        return type == Blueprint.Type.GROUP_HOUSE && ownedPool >= cover;
    }

    /**
     * A group house from a population of 4 with enough pool, otherwise a family cottage.
     */
    public static Blueprint.Type firstShelterType(int population, int pool, int groupHouseCover) {
        return population >= 4 && poolCanCommitGroupHouse(pool, groupHouseCover) ? Blueprint.Type.GROUP_HOUSE
                : Blueprint.Type.FAMILY_COTTAGE;
    }

    public static boolean foundationWithinDemandBudget(int foundationCost, int coverCost, int unavoidableBase) {
        // e.g. a cover of 90 with a base of 35 allows up to 65 fill blocks; integer division drops
        // the remainder of the third.
        return foundationCost <= unavoidableBase + coverCost / 3;
    }

    public static int unavoidableFoundationBase(Blueprint.Type type) {
        // Floorless homes must fill their whole footprint row, e.g. a 5 by 7 home has a base of
        // 35; other types have none.
        return isFloorlessGroundHome(type) ? type.sizeX * type.sizeZ : 0;
    }

    public static int effectiveHomeNeed(int homesNeeded, int inFlightCapacity) {
        // Never negative, even when more capacity is in flight than needed.
        return Math.max(0, homesNeeded - inFlightCapacity);
    }

    public static boolean needsFirstCompletedRefuge(int population, int homesNeeded, int inFlightHomeCapacity) {
        // True when nobody is housed, since the need is at least the population, and no home is
        // underway.
        return population > 0 && homesNeeded >= population && inFlightHomeCapacity <= 0;
    }

    /** True while completed beds cover fewer villagers than a group house would hold. */
    public static boolean foundingBedCapacityIncomplete(int population, int homesNeeded) {
        // e.g. population 6 with 4 homes needed: 2 are housed, and the target is the smaller of 6
        // and a group house's capacity, so founding stays open while 2 is below it.
        if (population <= 0 || homesNeeded <= 0) return false;
        int completedCapacity = Math.max(0, population - homesNeeded);
        int foundingTarget = Math.min(population, Blueprint.Type.GROUP_HOUSE.homeCapacity());
        return completedCapacity < foundingTarget;
    }

    public static Blueprint.Type nextHousingDemandType(int population, int homesNeeded, int inFlightHomeCapacity,
            boolean groupHouseDeferred) {
        // During founding only one family cottage at a time is allowed; afterwards in-flight
        // capacity is subtracted, and an effective need of 4 or more picks a group house unless it
        // is deferred.
        if (homesNeeded <= 0) return null;
        if (foundingBedCapacityIncomplete(population, homesNeeded)) {
            return inFlightHomeCapacity <= 0 ? Blueprint.Type.FAMILY_COTTAGE : null;
        }
        int effectiveNeed = effectiveHomeNeed(homesNeeded, inFlightHomeCapacity);
        if (effectiveNeed <= 0) return null;
        return effectiveNeed >= 4 && !groupHouseDeferred ? Blueprint.Type.GROUP_HOUSE : Blueprint.Type.FAMILY_COTTAGE;
    }

    public static boolean shouldBuildFarmEarly(boolean established, boolean hasFarm, int homesNeeded) {
        return established && !hasFarm && homesNeeded > 0;
    }

    public static boolean shouldBuildFoundingFarm(int population, boolean hasFarm, int localInFlight) {
        // A founding farm needs 8 villagers, no finished farm and none in flight.
        return population >= 8 && !hasFarm && localInFlight <= 0;
    }

    public static boolean isFarmBlueprint(Blueprint.Type type) {
        return type != null && type.isFarm();
    }

    public static boolean isCompactFarmBlueprint(Blueprint.Type type) {
        return type == Blueprint.Type.FARM_PATCH || type == Blueprint.Type.FARM_TERRACE;
    }

    public static boolean farmSurveyNeedsDifferentBuilder(int approachBlockedCandidates) {
        return approachBlockedCandidates > 0;
    }

    /**
     * A cottage request with no site may fall back to a compact emergency cottage, unless the type
     * was forced.
     */
    public static boolean shouldTryCompactEmergencyCottage(Blueprint.Type requested, boolean requestedSiteFound,
            boolean forcedType) {
        return !forcedType && !requestedSiteFound && requested == Blueprint.Type.FAMILY_COTTAGE;
    }

    /**
     * Any finished farm type counts.
     */
    private boolean hasFinishedFarm(VillageManager villages) {
        if (villages == null) return false;
        for (Blueprint.Type farm : Blueprint.Type.farmTypes()) {
            if (villages.hasStructureOfType(villager.method_5667(), farm)) return true;
        }
        return false;
    }

    private int countInFlightFarms(SmartVillagerManager brains) {
        if (brains == null) return 0;
        int total = 0;
        for (Blueprint.Type farm : Blueprint.Type.farmTypes()) {
            total += brains.countBuildingOfTypeInVillage(farm, villager.method_5667());
        }
        return total;
    }

    public static boolean needsVillageEssential(boolean hasFinished, int localInFlight) {
        return !hasFinished && localInFlight <= 0;
    }

    /**
     * chooseBuildProjectRaw will not pick a farm for 400 ticks from now.
     */
    public void deferFarmSite() {
        farmSiteDeferredUntil = villager.method_37908().method_8510() + FARM_SITE_DEFER;
    }

    /**
     * Any non-autonomous type coming from the chooser throws instead of being returned.
     */
    public Blueprint.Type chooseBuildProject() {
        Blueprint.Type chosen = chooseBuildProjectRaw();
        if (chosen != null && !chosen.isAutonomous()) {
            throw new IllegalStateException("Production builder selected quarantined blueprint " + chosen + " ("
                    + chosen.availability() + ")");
        }
        return chosen;
    }

    /**
     * Picks the next project in a fixed priority: founding farm, founding cottage, first shelter
     * of a new builder in a young village, early farm, small home on low stock, group house, small
     * home, farm, storage hut, mine entrance; null when nothing is needed. The pool counts pack
     * blocks plus the village chest.
     */
    private Blueprint.Type chooseBuildProjectRaw() {
        int pool = inventory.countBuildingBlocks();
        if (villager.method_37908() instanceof class_3218 sw) {
            pool += VillageManager.getInstance().buildingBlocksInChest(sw, villager.method_5667());
        }
        BiomeAdapter.Palette pal = VillageManager.getInstance()
                .architectureProfile(villager.method_5667(), villager.method_37908(), villager.method_24515());
        VillageManager villages = VillageManager.getInstance();
        SmartVillagerManager brains = SmartVillagerManager.getInstance();
        boolean hasFarm = hasFinishedFarm(villages);
        int farmInFlight = countInFlightFarms(brains);
        if (villager.method_37908().method_8510() >= farmSiteDeferredUntil
                && shouldBuildFoundingFarm(villages.getLocalPopulation(villager.method_5667()), hasFarm, farmInFlight)) {
            return Blueprint.Type.FARM_PLOT;
        }
        int population = villages.getLocalPopulation(villager.method_5667());
        int homesNeeded = villages.homesNeeded(villager.method_5667());
        // Sums the capacity of homes in flight across the village, weighted by each type's home
        // capacity.
        int inFlightHomeCapacity = 0;
        for (Blueprint.Type type : Blueprint.Type.values()) {
            if (type.isHome()) {
                inFlightHomeCapacity += type.homeCapacity()
                        * brains.countBuildingOfTypeInVillage(type, villager.method_5667());
            }
        }
        if (foundingBedCapacityIncomplete(population, homesNeeded)) {
            return inFlightHomeCapacity <= 0 ? Blueprint.Type.FAMILY_COTTAGE : null;
        }
        // A builder with no history in an unestablished village builds a first shelter; a cottage
        // result is replaced by the palette's small home.
        if (builtStructures.isEmpty() && !villages.isEstablishedVillage(villager.method_5667())) {
            Blueprint.Type shelter = firstShelterType(villages.getLocalPopulation(villager.method_5667()), pool,
                    Blueprint.getConsumableBlockCount(Blueprint.Type.GROUP_HOUSE));
            return shelter == Blueprint.Type.FAMILY_COTTAGE ? VernacularGrammar.smallHome(pal) : shelter;
        }
        if (villager.method_37908().method_8510() >= farmSiteDeferredUntil
                && shouldBuildFarmEarly(villages.isEstablishedVillage(villager.method_5667()),
                hasFinishedFarm(villages) || countInFlightFarms(brains) > 0,
                villages.homesNeeded(villager.method_5667()))) {
            return Blueprint.Type.FARM_PLOT;
        }
        // Under 10 pooled blocks only a small home is chosen.
        if (pool < 10) return VernacularGrammar.smallHome(pal);
        int need = villages.homesNeeded(villager.method_5667());
        int ghInFlight = brains.countBuildingOfTypeInVillage(Blueprint.Type.GROUP_HOUSE, villager.method_5667());
        // Group houses in flight count as 4 beds each here, unlike the per-type capacity above.
        int effNeed = effectiveHomeNeed(need, ghInFlight * 4);
        if (effNeed >= 4
                && !villages.isGroupHouseDeferred(villager.method_5667(), villager.method_37908().method_8510())
                && poolCanCommitGroupHouse(pool, Blueprint.getConsumableBlockCount(Blueprint.Type.GROUP_HOUSE))) {
            return Blueprint.Type.GROUP_HOUSE;
        }
        if (effNeed > 0) return VernacularGrammar.smallHome(pal);
        if (needsVillageEssential(hasFinishedFarm(villages), countInFlightFarms(brains))) {
            return Blueprint.Type.FARM_PLOT;
        }
        if (needsVillageEssential(villages.hasStructureOfType(villager.method_5667(), Blueprint.Type.STORAGE_HUT),
                brains.countBuildingOfTypeInVillage(Blueprint.Type.STORAGE_HUT, villager.method_5667()))) {
            return Blueprint.Type.STORAGE_HUT;
        }
        VillageManager.ProductiveMineRecord productiveMine = villages.productiveMineFor(villager.method_5667());
        // A mine entrance needs its full consumable count in the pool and none already underway in
        // the village.
        if (productiveMine != null
                && brains.countBuildingOfTypeInVillage(Blueprint.Type.MINE_ENTRANCE, villager.method_5667()) == 0
                && pool >= Blueprint.getConsumableBlockCount(Blueprint.Type.MINE_ENTRANCE)) {
            return Blueprint.Type.MINE_ENTRANCE;
        }
        return null;
    }

    public class_2338 findBuildSite(Blueprint.Type type) {
        // No budget limit for the foundation.
        return findBuildSite(type, Integer.MAX_VALUE);
    }

    public class_2338 findBuildSiteWithinFoundationBudget(Blueprint.Type type, int maxNetFoundationCost) {
        return findBuildSite(type, Math.max(0, maxNetFoundationCost));
    }

    /**
     * Advances a resumable site survey by at most one batch per tick. Farms
     * survey twice: first keeping clear of the village centre, then anywhere.
     */
    public SiteSurveyResult advanceBuildSiteSurvey(Blueprint.Type type, int maxNetFoundationCost) {
        // A negative budget becomes 0.
        int budget = Math.max(0, maxNetFoundationCost);
        if (type == Blueprint.Type.MINE_ENTRANCE) {
            // A mine entrance has only one possible origin, so it resolves within this call.
            return new SiteSurveyResult(true, findBuildSite(type, budget));
        }
        class_2338 villageCenter = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        // The anchor is taken once and then shared by every survey until the transaction is reset.
        if (siteSurveyAnchor == null) {
            siteSurveyAnchor = (villageCenter != null ? villageCenter : villager.method_24515()).method_10062();
        }
        class_2338 center = siteSurveyAnchor;
        SiteSurveyKey key = new SiteSurveyKey(type, budget, center.method_10062());
        SiteSurveyState survey = siteSurveys.computeIfAbsent(key, ignored -> new SiteSurveyState());
        // A finished survey keeps answering from its cache until the transaction is reset.
        if (survey.complete) {
            return new SiteSurveyResult(true, survey.result, survey.tally.approach);
        }
        long now = villager.method_37908().method_8510();
        // A second call in the same tick returns incomplete without work, even for another type or
        // budget.
        if (lastSiteSurveyBatchTick == now) return new SiteSurveyResult(false, null);
        lastSiteSurveyBatchTick = now;
        int examined = 0;
        // Farms walk the whole ring list twice, pass 0 with heart clearance and pass 1 without;
        // other types walk it once.
        int passCount = type.isFarm() ? 2 : 1;
        while (examined < SITE_SURVEY_CANDIDATES_PER_TICK && !survey.complete) {
            if (survey.cursor >= SITE_SURVEY_OFFSETS.size()) {
                survey.pass++;
                survey.cursor = 0;
                // When the last pass ends the survey completes without a site; farm and failed
                // home surveys log their tallies.
                if (survey.pass >= passCount) {
                    survey.complete = true;
                    if (type.isFarm()) {
                        Diagnostics.get().event("FARM_SITE_SCAN", villager,
                                type.name() + " rejected candidates: " + survey.tally.describe());
                        break;
                    }
                    if (type.isHome() && survey.result == null) {
                        Diagnostics.get().event("HOME_SITE_SCAN", villager,
                                type.name() + " rejected candidates: " + survey.tally.describe());
                    }
                    break;
                }
            }
            SiteOffset step = SITE_SURVEY_OFFSETS.get(survey.cursor++);
            class_2338 offset = new class_2338(step.dx(), 0, step.dz());
            // Heart clearance applies only to the first farm pass.
            int minHeartClear = type.isFarm() && survey.pass == 0 ? FARM_HEART_CLEARANCE : 0;
            class_2338 accepted = evaluateSiteCandidate(center, offset, type, minHeartClear, budget, survey.tally);
            examined++;
            if (accepted != null) {
                survey.result = accepted;
                survey.complete = true;
            }
        }
        // Keep at most 12 surveys, evicting the oldest.
        while (siteSurveys.size() > 12) {
            siteSurveys.remove(siteSurveys.keySet().iterator().next());
        }
        return new SiteSurveyResult(survey.complete, survey.result, survey.tally.approach);
    }

    public SiteSurveyResult advanceBuildSiteSurvey(Blueprint.Type type) {
        return advanceBuildSiteSurvey(type, Integer.MAX_VALUE);
    }

    public void resetSiteSurveyTransaction() {
        // Also releases the village-side site-scan reservation for this builder.
        siteSurveys.clear();
        siteSurveyAnchor = null;
        lastSiteSurveyBatchTick = Long.MIN_VALUE;
        VillageManager.getInstance().releaseBuildSiteScan(villager.method_5667());
    }

    /** Square rings of offsets from radius 2 out to 24. */
    private static List<SiteOffset> createSiteSurveyOffsets() {
        // Ring r holds 8r offsets, e.g. 16 at radius 2; radii 2 to 24 total 8 × 299 = 2392
        // offsets, so one pass at 8 per tick takes 299 ticks.
        ArrayList<SiteOffset> offsets = new ArrayList<>();
        for (int r = 2; r <= 24; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r) offsets.add(new SiteOffset(dx, dz));
                }
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Blocking version of the survey: walks all rings in one call with the same candidate checks,
     * and for farms the same two clearance passes.
     */
    private class_2338 findBuildSite(Blueprint.Type type, int maxNetFoundationCost) {
        if (type == Blueprint.Type.MINE_ENTRANCE) {
            VillageManager.ProductiveMineRecord mine = VillageManager.getInstance()
                    .productiveMineFor(villager.method_5667());
            if (mine == null) return null;
            // The only accepted origin sits 2 back from the mouth in x and z.
            class_2338 exact = mine.mouth().method_10069(-2, 0, -2);
            return isValidProductiveMineSite(exact) ? exact : null;
        }
        class_2338 vc = VillageManager.getInstance().getVillageCenter(villager.method_5667());
        class_2338 center = vc != null ? vc : villager.method_24515();
        if (type.isFarm()) {
            SiteScanTally tally = new SiteScanTally();
            // Farms sweep with heart clearance first and then without, both passes adding to one
            // tally.
            class_2338 out = sweepForSite(center, type, FARM_HEART_CLEARANCE, maxNetFoundationCost, tally);
            if (out == null) out = sweepForSite(center, type, 0, maxNetFoundationCost, tally);
            if (out == null) {
                Diagnostics.get().event("FARM_SITE_SCAN", villager,
                        type.name() + " rejected candidates: " + tally.describe());
            }
            return out;
        }
        // Other types keep no tally.
        return sweepForSite(center, type, 0, maxNetFoundationCost, null);
    }

    /** Why survey candidates were rejected, for diagnostics. */
    private static final class SiteScanTally {
        /**
         * One counter for each rejection step of a candidate, in the order those steps run.
         */
        int missingSurface;
        int elevation;
        int geometry;
        int foundation;
        int heart;
        int approach;
        final EnumMap<SiteReject, Integer> geometryReasons = new EnumMap<>(SiteReject.class);

        /**
         * A null reason is filed under UNKNOWN.
         */
        void reject(SiteReject reason) {
            geometry++;
            geometryReasons.merge(reason == null ? SiteReject.UNKNOWN : reason, 1, Integer::sum);
        }

        String describe() {
            // The EnumMap prints its counts in enum order right after the geometry total.
            return "surface=" + missingSurface + ", elevation=" + elevation + ", geometry=" + geometry + geometryReasons
                    + ", foundation=" + foundation + ", heart=" + heart + ", approach=" + approach;
        }
    }

    static boolean siteElevationIsReachable(int centerY, int siteY) {
        // The long cast keeps the subtraction from overflowing; e.g. a centre at y 64 accepts
        // sites from 52 to 76.
        return Math.abs((long) siteY - centerY) <= MAX_SITE_VERTICAL_DELTA;
    }

    /**
     * Walks the same rings as SITE_SURVEY_OFFSETS and returns the first candidate passing every
     * check; a non-farm foundation failure here is not tallied, unlike in evaluateSiteCandidate.
     */
    private class_2338 sweepForSite(class_2338 center, Blueprint.Type type, int minHeartClear, int maxNetFoundationCost,
            SiteScanTally tally) {
        for (int r = 2; r <= 24; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    class_2338 origin = planSiteOrigin(center.method_10263() + dx, center.method_10260() + dz, type);
                    if (origin == null) {
                        if (tally != null) tally.missingSurface++;
                        continue;
                    }
                    if (!siteElevationIsReachable(center.method_10264(), origin.method_10264())) {
                        if (tally != null) tally.elevation++;
                        continue;
                    }
                    if (!isSuitableBuildSite(origin, type, false)) {
                        if (tally != null) tally.reject(lastSiteReject);
                        continue;
                    }
                    // Farms must need no net fill; other types must keep fill within a third of
                    // their cover cost plus the unavoidable base, and within the caller's block
                    // budget.
                    int netFoundation = estimateNetFoundationCost(origin, type);
                    if (type.isFarm()) {
                        if (!farmFoundationIsSelfFunded(type, netFoundation)) {
                            if (tally != null) tally.foundation++;
                            continue;
                        }
                    } else if (!foundationWithinDemandBudget(netFoundation,
                            Blueprint.getConsumableBlockCount(type), unavoidableFoundationBase(type))
                            || !foundationFitsAvailableBlocks(netFoundation, maxNetFoundationCost)) {
                        continue;
                    }
                    if (minHeartClear > 0 && !footprintClearsHeart(origin, type, center, minHeartClear)) {
                        if (tally != null) tally.heart++;
                        continue;
                    }
                    if (hasSafeBuildApproach(origin, type)) return origin;
                    if (tally != null) tally.approach++;
                }
            }
        }
        return null;
    }

    /**
     * Checks one offset from the centre in the same order as sweepForSite, tallying each failure,
     * and returns the origin or null.
     */
    private class_2338 evaluateSiteCandidate(class_2338 center, class_2338 offset, Blueprint.Type type,
            int minHeartClear, int maxNetFoundationCost, SiteScanTally tally) {
        class_2338 origin = planSiteOrigin(center.method_10263() + offset.method_10263(),
                center.method_10260() + offset.method_10260(), type);
        if (origin == null) {
            if (tally != null) tally.missingSurface++;
            return null;
        }
        if (!siteElevationIsReachable(center.method_10264(), origin.method_10264())) {
            if (tally != null) tally.elevation++;
            return null;
        }
        if (!isSuitableBuildSite(origin, type, false)) {
            if (tally != null) tally.reject(lastSiteReject);
            return null;
        }
        int netFoundation = estimateNetFoundationCost(origin, type);
        if (type.isFarm()) {
            if (!farmFoundationIsSelfFunded(type, netFoundation)) {
                if (tally != null) tally.foundation++;
                return null;
            }
        } else if (!foundationWithinDemandBudget(netFoundation, Blueprint.getConsumableBlockCount(type),
                unavoidableFoundationBase(type)) || !foundationFitsAvailableBlocks(netFoundation, maxNetFoundationCost)) {
            if (tally != null) tally.foundation++;
            return null;
        }
        if (minHeartClear > 0 && !footprintClearsHeart(origin, type, center, minHeartClear)) {
            if (tally != null) tally.heart++;
            return null;
        }
        if (!hasSafeBuildApproach(origin, type)) {
            if (tally != null) tally.approach++;
            return null;
        }
        return origin;
    }

    public static boolean farmFoundationIsSelfFunded(Blueprint.Type type, int netFoundationCost) {
        // Non-farm types always pass; a farm passes only with zero net fill.
        return !isFarmBlueprint(type) || netFoundationCost == 0;
    }

    private boolean hasSafeBuildApproach(class_2338 origin, Blueprint.Type type) {
        class_2338 approach = buildApproachTarget(origin, type);
        if (approach == null) return false;
        if (requiresExactHomeEntranceApproach(type)) {
            // Standing on the entrance cell already counts as a safe approach.
            if (villager.method_24515().equals(approach)) return true;
            return safeExactBuildApproachPath(approach) != null;
        }
        // Being in reach of the first placement counts as well.
        if (withinWorkReach(villager.method_33571(), approach, PLACE_REACH)) return true;
        return safeBuildApproachPath(approach) != null;
    }

    private class_2338 buildApproachTarget(class_2338 origin, Blueprint.Type type) {
        // Homes with a stoop aim for their entrance cell; other types aim for the first cell in
        // build order.
        if (requiresExactHomeEntranceApproach(type)) return completedHomeApproachTarget(origin, type);
        return firstBuildPlacement(origin, type);
    }

    private static boolean requiresExactHomeEntranceApproach(Blueprint.Type type) {
        return type != null && type.isHome() && Blueprint.frontStoopX(type) >= 0;
    }

    /** The walkable cell in front of the stoop, level with the floor or one step up. */
    private class_2338 completedHomeApproachTarget(class_2338 origin, Blueprint.Type type) {
        if (origin == null || !requiresExactHomeEntranceApproach(type)) return null;
        // The column two in front of the stoop.
        class_2338 column = origin.method_10069(Blueprint.frontStoopX(type), 0, -2);
        if (isWalkableHomeLotGrade(villager.method_37908(), column, 0)) return column;
        // One step up returns the cell above, where the feet stand at that grade.
        if (isWalkableHomeLotGrade(villager.method_37908(), column, 1)) return column.method_10084();
        return null;
    }

    private class_2338 firstBuildPlacement(class_2338 origin, Blueprint.Type type) {
        if (origin == null || type == null) return null;
        // Builds and sorts a fresh blueprint, so the target is the same first cell tick would
        // start with.
        List<Blueprint.BlockPlacement> placements = coherentOrder(new Blueprint(type, origin));
        return placements.isEmpty() ? null : placements.get(0).pos();
    }

    /** A safe path whose end lies within reach of the target. */
    private class_11 safeBuildApproachPath(class_2338 first) {
        if (first == null) return null;
        class_11 path = villager.method_5942().method_6348(first, Math.max(1, 5));
        // An empty path fails as well as one RouteSafety does not accept.
        if (!RouteSafety.isSafeReachable(villager.method_37908(), path) || path.method_38() == 0) return null;
        class_2338 endpoint = path.method_40(path.method_38() - 1).method_22879();
        // The path's end must lie within 6 blocks of the target, 36 being 6 squared.
        return endpoint.method_10262(first) <= 36.0 ? path : null;
    }

    /** A safe path that ends exactly on the target. */
    private class_11 safeExactBuildApproachPath(class_2338 target) {
        if (target == null) return null;
        class_11 path = villager.method_5942().method_6348(target, 0);
        if (!RouteSafety.isSafeReachable(villager.method_37908(), path) || path.method_38() == 0) return null;
        class_2338 endpoint = path.method_40(path.method_38() - 1).method_22879();
        // Only a path ending on the exact cell is accepted.
        return endpoint.equals(target) ? path : null;
    }

    public static boolean foundationFitsAvailableBlocks(int netFoundationCost, int availableBlocks) {
        // Negative inputs never fit.
        return netFoundationCost >= 0 && availableBlocks >= 0 && netFoundationCost <= availableBlocks;
    }

    private boolean footprintClearsHeart(class_2338 origin, Blueprint.Type type, class_2338 center, int clear) {
        Blueprint.Bounds bounds = Blueprint.getPlacementBounds(type);
        int x0 = origin.method_10263() + bounds.minX();
        int x1 = origin.method_10263() + bounds.maxX();
        int z0 = origin.method_10260() + bounds.minZ();
        int z1 = origin.method_10260() + bounds.maxZ();
        // Passes when the footprint box lies wholly beyond the clearance square on at least one
        // side; e.g. clearance 6 around x 100 needs x1 below 94 or x0 above 106.
        return x1 < center.method_10263() - clear || x0 > center.method_10263() + clear
                || z1 < center.method_10260() - clear || z0 > center.method_10260() + clear;
    }

    /**
     * Picks the origin height for a footprint at (x0, z0), or null when the
     * surface is missing, too uneven, or has fluid just below its top.
     */
    private class_2338 planSiteOrigin(int x0, int z0, Blueprint.Type type) {
        class_1937 world = villager.method_37908();
        int maxTop = Integer.MIN_VALUE;
        int minTop = Integer.MAX_VALUE;
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                // Reads the top of each footprint column from the heightmap; a column at or within
                // one block of the world bottom gives null.
                int top = world.method_8624(class_2902.class_2903.field_13203, x0 + x, z0 + z);
                if (top <= world.method_31607() + 1) return null;
                if (top > maxTop) maxTop = top;
                if (top < minTop) minTop = top;
            }
        }
        // A spread of more than 5 between the highest and lowest tops is too uneven.
        if (maxTop - minTop > 5) return null;
        for (int x = 0; x < type.sizeX; x++) {
            for (int z = 0; z < type.sizeZ; z++) {
                // The five cells below the highest top must be dry in every footprint column.
                for (int y = maxTop - 1; y >= maxTop - 5; y--) {
                    if (!world.method_8320(new class_2338(x0 + x, y, z0 + z)).method_26227().method_15769()) return null;
                }
            }
        }
        if (type.isFarm()) {
            return new class_2338(x0, floorOriginY(minTop, maxTop, type), z0);
        }
        return new class_2338(x0, floorOriginY(minTop, maxTop, type), z0);
    }

    static int floorOriginY(int minTop, int maxTop, Blueprint.Type type) {
        // Compact farms sit one below the lowest top and other farms one below the highest;
        // cottages with a spread of 2 or more take the midpoint, e.g. tops 64 and 67 give 65;
        // every other type takes the highest top.
        if (isCompactFarmBlueprint(type)) return minTop - 1;
        if (type != null && type.isFarm()) return maxTop - 1;
        int spread = maxTop - minTop;
        if (type != Blueprint.Type.COTTAGE && type != Blueprint.Type.FAMILY_COTTAGE || spread < 2) return maxTop;
        return minTop + spread / 2;
    }

    /**
     * Pays one pack block per fill cell from each column's foundation top down to solid ground or
     * 5 below, and stops all filling as soon as the pack has no placeable block.
     */
    private void layFoundation(class_2338 origin, Blueprint.Type type) {
        if (!(villager.method_37908() instanceof class_3218 world)) return;
        Blueprint.Bounds bounds = Blueprint.getPlacementBounds(type);
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                if (!isFoundationColumn(type, x, z)) continue;
                // Fill downward from the foundation top until solid ground.
                int yTop = foundationTopY(type, x, z);
                for (int y = yTop; y >= -FOUNDATION_MAX_FILL; y--) {
                    class_2338 p = origin.method_10069(x, y, z);
                    class_2680 here = world.method_8320(p);
                    if (here.method_26212(world, p)) break;
                    class_1799 pay = inventory.getAnyBuildingBlock();
                    // An empty pack or a non-block item ends all filling, leaving the remaining
                    // columns unfilled.
                    if (pay.method_7960() || !(pay.method_7909() instanceof class_1747 bi)) return;
                    class_2680 fill = bi.method_7711().method_9564();
                    world.method_8501(p, fill);
                    pay.method_7934(1);
                    world.method_8396(null, p, fill.method_26231().method_10598(), class_3419.field_15245, 0.4f, 1.0f);
                }
            }
        }
    }

    /** Blocks needed to fill under the foundation columns down to solid ground. */
    public int estimateFoundationCost(class_2338 origin, Blueprint.Type type) {
        if (type == Blueprint.Type.DUGOUT) return 0; // carved, not poured
        class_1937 world = villager.method_37908();
        // Counts exactly the cells layFoundation would fill, column by column, stopping at the
        // first solid block.
        int cost = 0;
        Blueprint.Bounds bounds = Blueprint.getPlacementBounds(type);
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                if (!isFoundationColumn(type, x, z)) continue;
                int yTop = foundationTopY(type, x, z);
                for (int y = yTop; y >= -FOUNDATION_MAX_FILL; y--) {
                    class_2338 p = origin.method_10069(x, y, z);
                    if (world.method_8320(p).method_26212(world, p)) break;
                    cost++;
                }
            }
        }
        return cost;
    }

    public static int netFoundationCost(int fillCost, int safeCutDrops) {
        // e.g. a fill of 20 with 8 cut drops costs 12; more drops than fill cost 0.
        return Math.max(0, fillCost - safeCutDrops);
    }

    /** Foundation fill cost minus the block items the site's terrain cut would yield. */
    public int estimateNetFoundationCost(class_2338 origin, Blueprint.Type type) {
        // Mine entrances need no fill.
        if (type == Blueprint.Type.MINE_ENTRANCE) return 0;
        int fill = estimateFoundationCost(origin, type);
        // Dugouts, farms and non-server worlds get no credit for cut terrain.
        if (fill == 0 || type == Blueprint.Type.DUGOUT || type.isFarm()
                || !(villager.method_37908() instanceof class_3218 world)) return fill;
        int credit = 0;
        Blueprint.Bounds bounds = Blueprint.getPlacementBounds(type);
        for (int x = bounds.minX(); x <= bounds.maxX(); x++) {
            for (int z = bounds.minZ(); z <= bounds.maxZ(); z++) {
                // Same cells cutFoundation would cut.
                for (int y = bounds.maxY(); y >= 0; y--) {
                    class_2338 p = origin.method_10069(x, y, z);
                    class_2680 s = world.method_8320(p);
                    if (s.method_26215() || !s.method_26227().method_15769() || !isCuttableTerrain(s)) continue;
                    if (GatheringSystem.touchesConstructed(world, p)
                            || VillageManager.getInstance().isInOrUnderStructure(p, 1)) continue;
                    boolean fluidAdjacent = false;
                    for (class_2350 d : class_2350.values())
                        if (!world.method_8320(p.method_10093(d)).method_26227().method_15769()) { fluidAdjacent = true; break; }
                    if (fluidAdjacent) continue;
                    // Only drops that are block items add to the credit, with their full stack
                    // counts.
                    for (class_1799 drop : class_2248.method_9562(s, world, p, null))
                        if (drop.method_7909() instanceof class_1747) credit += drop.method_7947();
                }
            }
        }
        return netFoundationCost(fill, credit);
    }

    // --- State queries ---

    public boolean isBuilding() { return building; }

    /** The blueprint type currently being built, or null while no build is active. */
    public Blueprint.Type currentBuildType() {
        // Null unless a build is active.
        return building && currentBlueprint != null ? currentBlueprint.getType() : null;
    }

    /**
     * Reported only while a build is active.
     */
    public boolean isAwaitingMaterials() { return building && awaitingMaterials; }
    public void clearAwaitingMaterials() { awaitingMaterials = false; }

    public float getProgress() {
        if (currentBlueprint == null) return 0f;
        // Fraction of the placement list passed, from 0 to 1; skipped cells count as progress.
        return (float) currentPlacementIndex / currentBlueprint.getTotalBlocks();
    }

    /**
     * Returns the live list, so callers see later additions and evictions.
     */
    public List<class_2338> getBuiltStructures() { return builtStructures; }
}
