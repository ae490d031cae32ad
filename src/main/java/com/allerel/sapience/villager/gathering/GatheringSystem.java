package com.allerel.sapience.villager.gathering;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_11;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1408;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2261;
import net.minecraft.class_2302;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2397;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2508;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3481;
import net.minecraft.class_3486;
import net.minecraft.class_3830;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_8810;

/**
 * A villager's gathering work. One task runs at a time: the brain starts it (starting the running
 * task again changes nothing), ticks it, and stops it; the task also stops itself once its batch
 * is done or no target is left. Every task works through the world: it finds a target, walks the
 * villager there with its own navigation, and breaks, plants or places blocks, filling the
 * villager's inventory.
 *
 * <p>Mining that finds no exposed stone digs a staircase down to it. Every cell of that staircase
 * is owed back as backfill ("trench cleanup"), filled deepest first once the task has ended; the
 * debt is kept across pauses and saves.
 */
public class GatheringSystem {

    public enum Task { NONE, WOODCUTTING, MINING, FARMING, FISHING, HERDING, PICKING_UP_ITEMS }

    /** Work reach, measured from the eyes to the block centre. */
    private static final double REACH = 4.5;
    private static final int TREE_RADIUS = 16;
    private static final int MINE_RADIUS = 8;
    private static final int FARM_RADIUS = 10;
    private static final int ITEM_RADIUS = 10;
    private static final double HERD_SEARCH = 16.0;
    /** Blocks, plants or catches after which a task counts its batch as done. */
    private static final int WOOD_BATCH = 12;
    private static final int MINE_BATCH = 16;
    private static final int FARM_BATCH = 24;
    private static final int FISH_BATCH = 3;
    private static final int MAX_DIG_DEPTH = 16;
    private static final long SCAN_COOLDOWN = 100L;
    private static final long PROBE_WINDOW = 100L;
    private static final long PROGRESS_WINDOW = 100L;
    private static final long STALE_BREAK = 20L;
    private static final long UNREACHABLE_AFTER = 80L;
    private static final long SEED_DROUGHT = 2400L;
    private static final long BACKFILL_RETRY = 200L;
    private static final int BACKFILL_ROUTE_FAILURES = 10;
    private static final int PATH_REFRESH = 20;
    private static final int CLAIM_TICKS = 200;
    /** How long a chosen staircase site stays with the villager who chose it (a quarter day). */
    private static final int DIG_SITE_CLAIM_TICKS = 6000;
    /** Seeds a farmer keeps back from the composter for replanting. */
    private static final int SEED_RESERVE = 8;

    private static final class_2350[] HORIZONTALS = {
            class_2350.field_11043, class_2350.field_11034, class_2350.field_11035, class_2350.field_11039};
    private static final String[] HEADINGS = {"north", "east", "south", "west"};

    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final SkillSystem skillSystem;
    private final MemoryBank memoryBank;

    private Task currentTask = Task.NONE;
    private int taskTicks;
    private long lifetimeGatherTicks;
    /** Blocks, plants, catches or pickups done in the current task's batch. */
    private int gathered;
    private float performanceModifier = 1.0f;
    private boolean forcedDig;

    // Current target: a block cell, or an entity for herding and pickup.
    private class_2338 target;
    private UUID targetEntity;
    private class_2338 fishingStand;
    private long nextCatchTick = Long.MIN_VALUE;
    private boolean herdForMeat;
    private UUID tendedFirst;
    private MiningDemandPolicy.Need miningNeed = MiningDemandPolicy.Need.STONE;
    private boolean requestedNeed;
    /** Cells given up on during this task (unreachable); cleared with the task. */
    private final Set<Long> skipped = new HashSet<>();
    private final Set<UUID> skippedEntities = new HashSet<>();
    private UUID followId;
    private class_2338 followCell;
    private int unreachableTargets;

    // Block-breaking progress; cleared by clearStaleBreak when the work stops reaching it.
    private class_2338 breakPos;
    private float breakProgress;
    private long lastBreakTick = Long.MIN_VALUE;

    // Progress and the path this system installed, so it only stops what it owns.
    private long lastProgressTick = Long.MIN_VALUE;
    private long targetSince = Long.MIN_VALUE;
    private class_2338 headwayOrigin;
    private class_11 taskPath;
    private long routeRetryTick = Long.MIN_VALUE;

    // Scan cooldowns after a start found nothing, and the cached affordance probes.
    private final Map<Task, Long> failedSweep = new EnumMap<>(Task.class);
    private long treeProbeTick = Long.MIN_VALUE;
    private boolean treeProbe;
    private long mineProbeTick = Long.MIN_VALUE;
    private boolean mineProbe;
    private long farmProbeTick = Long.MIN_VALUE;
    private boolean farmProbe;
    private long fishProbeTick = Long.MIN_VALUE;
    private int fishProbeRange = -1;
    private boolean fishProbe;

    // Digging down: a staircase from digSite in HORIZONTALS[digDir]; digStep is the current tread.
    private boolean diggingDown;
    private boolean prospectedThisTask;
    private class_2338 digStep;
    private int digDir;
    private int digDepth;

    // Backfill debt: cells dug while digging down, in dig order, each with the tread it was dug
    // from. They are filled in reverse, standing on that tread.
    private final List<Long> debtCells = new ArrayList<>();
    private final List<Long> debtStands = new ArrayList<>();
    private boolean backfilling;
    private String backfillPauseReason;
    private class_11 backfillPath;
    private long backfillRetryTick = Long.MIN_VALUE;
    private long backfillProgressTick = Long.MIN_VALUE;
    private int backfillRouteFailures;

    // Farming memory.
    private long lastSeedFailureTick = Long.MIN_VALUE;
    private int compostPending;
    private long lastRescueDay = -1L;

    public GatheringSystem(class_1646 villager, VillagerInventory inventory, SkillSystem skillSystem,
                           MemoryBank memoryBank) {
        this.villager = villager;
        this.inventory = inventory;
        this.skillSystem = skillSystem;
        this.memoryBank = memoryBank;
    }

    // ======================== STATE ========================

    public Task getCurrentTask() { return currentTask; }

    public boolean isWorking() { return currentTask != Task.NONE; }

    public int getTaskTicks() { return taskTicks; }

    public long getLifetimeGatherTicks() { return lifetimeGatherTicks; }

    /** Woodcutting, mining and farming change blocks; fishing, herding and pickup do not. */
    public boolean isTerrainModifyingTask() {
        return currentTask == Task.WOODCUTTING || currentTask == Task.MINING || currentTask == Task.FARMING;
    }

    /** Broke, placed, caught or picked something, or walked two blocks, within the last 100 ticks. */
    public boolean isMakingProgress() {
        if (!isWorking() || lastProgressTick == Long.MIN_VALUE) return false;
        long now = now();
        return now >= lastProgressTick && now - lastProgressTick < PROGRESS_WINDOW;
    }

    public boolean isDiggingDown() { return diggingDown && currentTask == Task.MINING; }

    public boolean isBackfilling() { return backfilling; }

    public boolean hasBackfillDebt() { return !debtCells.isEmpty(); }

    /** Scales break speed; the brain sets it from rest, health and mood every tick. */
    public void setPerformanceModifier(float modifier) {
        this.performanceModifier = Math.max(0.1f, Math.min(1.5f, modifier));
    }

    /** A forced dig ignores the civic dig exclusion and the crowd rule, and always wants stone. */
    public void setForcedDig(boolean forced) { this.forcedDig = forced; }

    public void resetScanCooldown() {
        failedSweep.clear();
        treeProbeTick = mineProbeTick = farmProbeTick = fishProbeTick = Long.MIN_VALUE;
    }

    /** Aims the running woodcutting task at a given log. */
    public void debugForceWoodcutTarget(class_2338 pos) {
        if (pos == null || currentTask != Task.WOODCUTTING) return;
        setTarget(pos.method_10062());
        skipped.remove(pos.method_10063());
    }

    // ======================== START / STOP ========================

    public boolean startWoodcutting() { return start(Task.WOODCUTTING); }

    public boolean startMining() { return startMining(null); }

    /**
     * Starts mining for the need the requested item satisfies, or for the stock-driven need when
     * nothing (or nothing mineable) is requested. Nothing starts when nothing is needed.
     */
    public boolean startMining(class_1792 requested) {
        MiningDemandPolicy.Need need = MiningDemandPolicy.requestedNeed(requested);
        boolean asked = need != MiningDemandPolicy.Need.NONE;
        if (!asked) need = stockNeed();
        if (need == MiningDemandPolicy.Need.NONE && forcedDig) need = MiningDemandPolicy.Need.STONE;
        if (currentTask == Task.MINING) {
            // A running task keeps its need unless a specific item is now asked for.
            if (asked && need != miningNeed) { miningNeed = need; requestedNeed = true; setTarget(null); }
            return true;
        }
        if (need == MiningDemandPolicy.Need.NONE || !start(Task.MINING)) return false;
        miningNeed = need;
        requestedNeed = asked;
        return true;
    }

    public boolean startFarming() { return start(Task.FARMING); }

    public boolean startFishing() { return start(Task.FISHING); }

    /** Herding slaughters for meat when hungry, otherwise feeds a pair of livestock to breed. */
    public boolean startHerding(boolean forMeat) {
        if (currentTask == Task.HERDING) return true;
        if (!start(Task.HERDING)) return false;
        herdForMeat = forMeat;
        return true;
    }

    public boolean startPickingUpItems() { return start(Task.PICKING_UP_ITEMS); }

    private boolean start(Task task) {
        if (currentTask == task) return true;
        SapienceConfig config = SapienceConfig.get();
        if (!config.enableGathering) return false;
        boolean terrain = task == Task.WOODCUTTING || task == Task.MINING || task == Task.FARMING;
        if (terrain && !config.allowTerrainModification) return false;
        if (villager == null || !(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        // A start whose last sweep found nothing waits out the cooldown.
        if (!GatherThrottle.wideSweepReady(now, failedSweep.getOrDefault(task, Long.MIN_VALUE), SCAN_COOLDOWN)) {
            return false;
        }
        if (currentTask != Task.NONE) stopTask();
        currentTask = task;
        taskTicks = 0;
        gathered = 0;
        lastProgressTick = now;
        headwayOrigin = villager.method_24515();
        return true;
    }

    public void stopTask() {
        stopTask(true);
    }

    private void stopTask(boolean stopNavigation) {
        if (currentTask == Task.NONE) return;
        if (stopNavigation && ownsNavigation()) villager.method_5942().method_6340();
        setTarget(null);
        releaseEntityClaim();
        currentTask = Task.NONE;
        taskTicks = 0;
        gathered = 0;
        diggingDown = false;
        prospectedThisTask = false;
        digStep = null;
        fishingStand = null;
        nextCatchTick = Long.MIN_VALUE;
        tendedFirst = null;
        herdForMeat = false;
        requestedNeed = false;
        skipped.clear();
        skippedEntities.clear();
        followId = null;
        followCell = null;
        unreachableTargets = 0;
        taskPath = null;
        breakPos = null;
        breakProgress = 0f;
        routeRetryTick = Long.MIN_VALUE;
    }

    /** The villager left the world: drop the task and every claim it holds. */
    public void onDiscard() {
        stopTask(false);
        backfilling = false;
        backfillPath = null;
        if (villager != null) TaskClaimRegistry.get().releaseAll(villager.method_5667());
    }

    /**
     * A body hazard (void, fire, a fall, a blow) took over: the task and the backfill yield. The
     * flag is false when the hazard response already installed its own route, which must survive.
     */
    public void interruptForBodyHazard(String reason, boolean stopNavigation) {
        if (isWorking()) {
            if (villager != null) {
                Diagnostics.get().event("GATHER_INTERRUPT", villager,
                        currentTask.name().toLowerCase(Locale.ROOT) + ": " + reason);
            }
            stopTask(stopNavigation);
        }
        pauseBackfill(reason, stopNavigation);
    }

    /** A partial break the work stopped reaching is forgotten. */
    public void clearStaleBreak(long now) {
        if (breakPos == null) return;
        if (lastBreakTick == Long.MIN_VALUE || now < lastBreakTick || now - lastBreakTick > STALE_BREAK
                || (villager != null && villager.method_37908().method_8320(breakPos).method_26215())) {
            breakPos = null;
            breakProgress = 0f;
        }
    }

    // ======================== TICK ========================

    public void tick() {
        if (currentTask == Task.NONE) return;
        if (villager == null || !(villager.method_37908() instanceof class_3218 world)) {
            stopTask();
            return;
        }
        long now = world.method_8510();
        taskTicks++;
        lifetimeGatherTicks++;
        noteHeadway(now);
        switch (currentTask) {
            case WOODCUTTING -> tickWoodcutting(world, now);
            case MINING -> tickMining(world, now);
            case FARMING -> tickFarming(world, now);
            case FISHING -> tickFishing(world, now);
            case HERDING -> tickHerding(world, now);
            case PICKING_UP_ITEMS -> tickPickup(world, now);
            default -> { }
        }
    }

    /**
     * Ends the task. A task that gathered nothing starts its scan cooldown and remembers the
     * shortage where the villager stands.
     */
    private void finish(long now, String shortage) {
        if (gathered == 0 && shortage != null) {
            failedSweep.put(currentTask, now);
            if (memoryBank != null) memoryBank.rememberResourceShortage(shortage, villager.method_24515(), now);
        }
        stopTask();
    }

    // ----- woodcutting -----

    private void tickWoodcutting(class_3218 world, long now) {
        if (gathered >= WOOD_BATCH || inventory.isNearFull()) { finish(now, null); return; }
        if (target != null && !isTreeLog(world, target)) setTarget(null);
        if (target == null) {
            class_2338 log = findTreeLog(world, villager.method_24515(), TREE_RADIUS);
            if (log == null) { finish(now, "wood"); return; }
            setTarget(log);
        }
        if (!approach(world, now, target)) return;
        class_2680 state = world.method_8320(target);
        float speed = inventory.findAxe().method_7960() ? 1.0f : 2.5f;
        if (!workBlock(target, SkillType.WOODCUTTING, 40f, speed, now)) return;
        class_2338 above = target.method_10084();
        harvest(world, target, state);
        rememberPlace("wood_spot", target);
        gathered++;
        skillSystem.practiceCompletedWork(SkillType.WOODCUTTING);
        // Keep on the same trunk while it is still within reach.
        setTarget(isTreeLog(world, above) && inReach(above) ? above : null);
    }

    private class_2338 findTreeLog(class_3218 world, class_2338 centre, int radius) {
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        class_2338.class_2339 c = new class_2338.class_2339();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                double h = dx * dx + dz * dz;
                if (h >= bestD) continue;
                for (int dy = -3; dy <= 4; dy++) {
                    c.method_10103(centre.method_10263() + dx, centre.method_10264() + dy, centre.method_10260() + dz);
                    double d = h + dy * dy;
                    if (d >= bestD || !isTreeLog(world, c) || !candidateFree(world, c)) continue;
                    best = c.method_10062();
                    bestD = d;
                }
            }
        }
        return best;
    }

    /** A natural log: a trunk topped by leaves, outside every structure and touching nothing built. */
    private static boolean isTreeLog(class_1937 world, class_2338 pos) {
        if (!world.method_8320(pos).method_26164(class_3481.field_15475)) return false;
        class_2338 top = pos;
        for (int i = 0; i < 24 && world.method_8320(top.method_10084()).method_26164(class_3481.field_15475); i++) {
            top = top.method_10084();
        }
        boolean crowned = world.method_8320(top.method_10084()).method_26164(class_3481.field_15503);
        for (class_2350 d : HORIZONTALS) {
            if (crowned) break;
            crowned = world.method_8320(top.method_10093(d)).method_26164(class_3481.field_15503);
        }
        return crowned && !touchesConstructed(world, pos)
                && !VillageManager.getInstance().isInOrUnderStructure(pos, 1);
    }

    // ----- mining -----

    private MiningDemandPolicy.Need stockNeed() {
        int shortfall = villager == null ? 0 : VillageManager.getInstance().getMaterialDemand(villager.method_5667());
        int fuel = inventory.countItem(class_1802.field_8713) + inventory.countItem(class_1802.field_8665);
        int iron = inventory.countItem(class_1802.field_33400) + inventory.countItem(class_1802.field_8620);
        int copper = inventory.countItem(class_1802.field_33401) + inventory.countItem(class_1802.field_27022);
        return MiningDemandPolicy.choose(shortfall, inventory.countStone(), fuel, iron, copper,
                inventory.isNearFull());
    }

    private void tickMining(class_3218 world, long now) {
        if (gathered >= MINE_BATCH || inventory.isNearFull()) { finish(now, null); return; }
        if (!requestedNeed) {
            MiningDemandPolicy.Need need = stockNeed();
            if (need == MiningDemandPolicy.Need.NONE && !forcedDig) { finish(now, null); return; }
            if (need != MiningDemandPolicy.Need.NONE) miningNeed = need;
        }
        if (diggingDown) { tickDigDown(world, now); return; }
        if (target != null && (!mineable(world, target, civicCentre()) || !wanted(world.method_8320(target)))) {
            setTarget(null);
        }
        if (target == null) {
            class_2338 found = findMiningTarget(world, villager.method_24515(), MINE_RADIUS);
            if (found == null) {
                // Nothing exposed: prospect once per task by digging a staircase down.
                if (!prospectedThisTask && beginDigDown(world, now)) return;
                finish(now, "stone");
                return;
            }
            setTarget(found);
        }
        if (!approach(world, now, target)) return;
        class_2680 state = world.method_8320(target);
        float speed = inventory.findPickaxe().method_7960() ? 1.0f : 3.0f;
        if (!workBlock(target, SkillType.MINING, 50f, speed, now)) return;
        harvest(world, target, state);
        rememberPlace("stone_spot", target);
        gathered++;
        skillSystem.practiceCompletedWork(SkillType.MINING);
        setTarget(null);
    }

    private boolean wanted(class_2680 state) {
        return MiningDemandPolicy.priority(miningNeed, state.method_26204()) < 4;
    }

    /**
     * Exposed wanted blocks, lowest priority first, then nearest. Only blocks at or above the feet
     * are taken, so mining never leaves a pit; below the feet only the staircase goes down.
     */
    private class_2338 findMiningTarget(class_3218 world, class_2338 centre, int radius) {
        CivicCentre civic = civicCentre();
        class_2338 best = null;
        int bestPriority = 4;
        double bestD = Double.MAX_VALUE;
        class_2338.class_2339 c = new class_2338.class_2339();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = 0; dy <= 3; dy++) {
                    c.method_10103(centre.method_10263() + dx, centre.method_10264() + dy, centre.method_10260() + dz);
                    int priority = MiningDemandPolicy.priority(miningNeed, world.method_8320(c).method_26204());
                    double d = dx * dx + dy * dy + dz * dz;
                    if (priority >= 4 || priority > bestPriority || (priority == bestPriority && d >= bestD)) continue;
                    if (!mineable(world, c, civic)) continue;
                    best = c.method_10062();
                    bestPriority = priority;
                    bestD = d;
                }
            }
        }
        return best;
    }

    private boolean mineable(class_3218 world, class_2338 pos, CivicCentre civic) {
        if (skipped.contains(pos.method_10063())) return false;
        if (civic.excludes(forcedDig, pos) || !candidateFree(world, pos)) return false;
        boolean exposed = false;
        for (class_2350 d : class_2350.values()) {
            if (clear(world, pos.method_10093(d))) { exposed = true; break; }
        }
        return exposed && isDigOutSafe(world, pos);
    }

    /** Chooses the staircase direction with the best outcome and starts digging down. */
    private boolean beginDigDown(class_3218 world, long now) {
        prospectedThisTask = true;
        class_2338 feet = villager.method_24515();
        CivicCentre civic = civicCentre();
        int[] outcomes = new int[HORIZONTALS.length];
        class_2338[] sites = new class_2338[HORIZONTALS.length];
        for (int i = 0; i < HORIZONTALS.length; i++) {
            class_2350 d = HORIZONTALS[i];
            // From inside the civic exclusion, sites sit just outside its edge.
            class_2338 base = civic.centre != null && civic.excludes(forcedDig, feet)
                    ? civic.centre.method_10079(d, ProspectSitePolicy.civicDigExclusionRadius(civic.established) + 4)
                    : feet.method_10079(d, 3);
            if (!world.method_8393(base.method_10263() >> 4, base.method_10260() >> 4)) {
                outcomes[i] = -1;
                continue;
            }
            int top = world.method_8624(class_2902.class_2903.field_13203, base.method_10263(), base.method_10260());
            sites[i] = new class_2338(base.method_10263(), top, base.method_10260());
            outcomes[i] = prospectOutcome(world, sites[i], d, civic);
        }
        int best = ProspectSitePolicy.bestDirectionIndex(outcomes);
        if (best < 0) return false;
        // Every villager inside the civic exclusion is offered the same sites: the first to choose
        // one keeps it, so two never cut the same staircase.
        TaskClaimRegistry.get().tryClaim(world, sites[best], villager.method_5667(), now, DIG_SITE_CLAIM_TICKS);
        diggingDown = true;
        digDir = best;
        digStep = sites[best];
        digDepth = 0;
        setTarget(null);
        Diagnostics.get().event("DIG_DOWN", villager, "prospecting " + miningNeed.name().toLowerCase(Locale.ROOT)
                + " from " + digStep.method_23854() + " heading " + HEADINGS[best]);
        return true;
    }

    /**
     * Priority of the first wanted block along the staircase times 100 plus its depth, or -1 when
     * the site is excluded, crowded, unsafe or finds nothing within the depth limit.
     */
    private int prospectOutcome(class_3218 world, class_2338 site, class_2350 d, CivicCentre civic) {
        if (civic.excludes(forcedDig, site)) return -1;
        if (TaskClaimRegistry.get().isClaimedByOther(world, site, villager.method_5667(), world.method_8510())) return -1;
        int crowd = world.method_8390(class_1646.class, new class_238(site).method_1014(4.0),
                e -> e != villager && e.method_5805()).size();
        if (ProspectSitePolicy.crowdBlocksProspecting(forcedDig, crowd)) return -1;
        if (!standable(world, site) || VillageManager.getInstance().isInOrUnderStructure(site, 1)) return -1;
        // The mouth of an open trench is not fresh ground: its digger still owes it and may be down in it.
        if (clear(world, site.method_10093(d).method_10074())) return -1;
        class_2338 step = site;
        for (int k = 1; k <= MAX_DIG_DEPTH; k++) {
            class_2338 next = step.method_10093(d).method_10074();
            for (class_2338 cell : stairCells(next)) {
                if (!clear(world, cell) && !isDigOutSafe(world, cell)) return -1;
            }
            // The tread is cut into the wanted layer once its own cell is wanted.
            int priority = MiningDemandPolicy.priority(miningNeed, world.method_8320(next).method_26204());
            if (priority < 4) return priority * 100 + k;
            step = next;
        }
        return -1;
    }

    /** Head-room, head and feet cells of a tread, top first. */
    private static class_2338[] stairCells(class_2338 tread) {
        return new class_2338[]{tread.method_10086(2), tread.method_10084(), tread};
    }

    private void tickDigDown(class_3218 world, long now) {
        class_2350 d = HORIZONTALS[digDir];
        class_2338 feet = villager.method_24515();
        class_2338 next = digStep.method_10093(d).method_10074();
        if (feet.equals(next)) {
            digStep = next;
            digDepth++;
            lastProgressTick = now;
            // Wanted blocks beside the tread, or deep enough: ordinary mining takes over from here.
            if (wantedBeside(world, next) || digDepth >= MAX_DIG_DEPTH
                    || next.method_10264() <= world.method_31607() + 5) {
                endDigDown();
                return;
            }
            next = digStep.method_10093(d).method_10074();
        }
        if (!feet.equals(digStep)) {
            if (!walkTo(world, now, digStep, 0, 0.5)) endDigDown();
            return;
        }
        for (class_2338 cell : stairCells(next)) {
            if (clear(world, cell)) continue;
            if (!isDigOutSafe(world, cell)) { endDigDown(); return; }
            class_2680 state = world.method_8320(cell);
            boolean soil = state.method_26164(class_3481.field_29822) || state.method_26164(class_3481.field_15466);
            float speed = soil ? (inventory.findShovel().method_7960() ? 1.0f : 2.0f)
                    : (inventory.findPickaxe().method_7960() ? 1.0f : 3.0f);
            if (!workBlock(cell, SkillType.MINING, soil ? 15f : 50f, speed, now)) return;
            harvest(world, cell, state);
            debtCells.add(cell.method_10063());
            debtStands.add(digStep.method_10063());
            Diagnostics.get().noteDigDown();
            if (wanted(state)) {
                rememberPlace("stone_spot", cell);
                gathered++;
                skillSystem.practiceCompletedWork(SkillType.MINING);
            }
            return;
        }
        class_2338 floor = next.method_10074();
        if (!world.method_8320(floor).method_26212(world, floor) || !world.method_8316(floor).method_15769()) {
            endDigDown();
            return;
        }
        if (!walkTo(world, now, next, 0, 0.5)) endDigDown();
    }

    private boolean wantedBeside(class_3218 world, class_2338 tread) {
        for (class_2350 side : HORIZONTALS) {
            if (wanted(world.method_8320(tread.method_10093(side)))) return true;
        }
        return false;
    }

    private void endDigDown() {
        diggingDown = false;
        setTarget(null);
    }

    /**
     * Whether breaking this block is safe for a villager digging itself out or down: natural,
     * unowned terrain with no fluid in or beside it, no block entity, nothing built beside it and
     * nothing loose above it.
     */
    public boolean isDigOutSafe(class_3218 world, class_2338 pos) {
        if (world == null || pos == null) return false;
        class_2680 state = world.method_8320(pos);
        if (state.method_26215() || !state.method_26227().method_15769() || world.method_8321(pos) != null) return false;
        // The floor of a tread still owed backfill, by anyone, carries a way back up.
        long above = pos.method_10084().method_10063();
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            if (brain.getGatheringSystem().debtStands.contains(above)) return false;
        }
        if (!isNaturalTerrain(state) && !isNaturalGrowth(state.method_26204())) return false;
        for (class_2350 d : class_2350.values()) {
            if (!world.method_8316(pos.method_10093(d)).method_15769()) return false;
        }
        // Sand above would fall into the opening.
        if (world.method_8320(pos.method_10084()).method_26164(class_3481.field_15466)) return false;
        return !touchesConstructed(world, pos) && !VillageManager.getInstance().isInOrUnderStructure(pos, 1);
    }

    private static boolean isNaturalTerrain(class_2680 state) {
        return state.method_26164(class_3481.field_29822) || state.method_26164(class_3481.field_15466)
                || state.method_26164(class_3481.field_25806) || state.method_26164(class_3481.field_15475)
                || MiningDemandPolicy.priority(MiningDemandPolicy.Need.STONE, state.method_26204()) < 4;
    }

    private record CivicCentre(class_2338 centre, boolean established) {
        boolean excludes(boolean force, class_2338 pos) {
            return ProspectSitePolicy.insideCivicDigExclusion(force, centre != null, established,
                    centre == null ? Double.NaN : centre.method_10262(pos));
        }
    }

    private CivicCentre civicCentre() {
        VillageManager villages = VillageManager.getInstance();
        class_2338 centre = villages.getVillageCenter(villager.method_5667());
        return new CivicCentre(centre, centre != null && villages.isEstablishedVillage(villager.method_5667()));
    }

    // ----- backfill -----

    /**
     * Fills the owed trench cells deepest first, each from the tread it was dug from, once no task
     * is running. Without fill material or a route it pauses and retries later.
     */
    public void tickBackfill() {
        if (debtCells.isEmpty()) {
            backfilling = false;
            backfillPath = null;
            return;
        }
        if (isWorking() || villager == null || !(villager.method_37908() instanceof class_3218 world)) return;
        long now = world.method_8510();
        if (!GatherThrottle.routeRetryReady(now, backfillRetryTick)) return;
        int last = debtCells.size() - 1;
        class_2338 cell = class_2338.method_10092(debtCells.get(last));
        class_2338 stand = class_2338.method_10092(debtStands.get(last));
        if (!world.method_8393(cell.method_10263() >> 4, cell.method_10260() >> 4)) {
            holdBackfill("trench chunk not loaded", now);
            return;
        }
        class_2680 there = world.method_8320(cell);
        if (!there.method_26215() && !there.method_45474()) {
            // Something already filled it.
            popDebt();
            return;
        }
        class_1799 fill = fillMaterial();
        if (fill.method_7960()) {
            holdBackfill("no fill material", now);
            return;
        }
        if (!backfilling) {
            backfilling = true;
            backfillPauseReason = null;
            backfillProgressTick = now;
            backfillRouteFailures = 0;
        }
        class_2338 feet = villager.method_24515();
        boolean placeable = feet.method_10264() >= stand.method_10264() && inReach(cell)
                && !villager.method_5829().method_994(new class_238(cell));
        if (!placeable) {
            // A trench the villager cannot get back to is given up whole.
            if (now - backfillProgressTick > BACKFILL_RETRY * 3 || !feet.method_19771(stand, 64.0)) {
                abandonDebt(cell, "no headway");
                return;
            }
            class_1408 nav = villager.method_5942();
            if (feet.equals(stand)) {
                // On the tread but leaning into the cell: step to the tread's centre.
                villager.method_5962().method_6239(stand.method_10263() + 0.5, stand.method_10264(),
                        stand.method_10260() + 0.5, 0.5);
            } else if (GatherThrottle.fixedPathRefreshReady(nav.method_6357(), now, hash(), PATH_REFRESH)) {
                if (nav.method_6334(nav.method_6348(stand, 0), 0.55)) {
                    backfillPath = nav.method_6345();
                } else if (++backfillRouteFailures > BACKFILL_ROUTE_FAILURES) {
                    abandonDebt(cell, "no route");
                } else {
                    backfillRetryTick = now + 40L;
                }
            }
            return;
        }
        if (!world.method_8390(class_1309.class, new class_238(cell), class_1297::method_5805).isEmpty()) return;
        class_2248 block = ((class_1747) fill.method_7909()).method_7711();
        villager.method_5988().method_6230(cell.method_10263() + 0.5, cell.method_10264() + 0.5,
                cell.method_10260() + 0.5, 30.0f, 30.0f);
        world.method_8501(cell, block.method_9564());
        inventory.removeItem(fill.method_7909(), 1);
        villager.method_6104(class_1268.field_5808);
        backfillProgressTick = now;
        backfillRouteFailures = 0;
        popDebt();
    }

    private void popDebt() {
        debtCells.remove(debtCells.size() - 1);
        debtStands.remove(debtStands.size() - 1);
        if (debtCells.isEmpty()) {
            if (backfilling && villager != null) Diagnostics.get().event("BACKFILL_DONE", villager, "trench filled");
            backfilling = false;
            backfillPath = null;
        }
    }

    private void abandonDebt(class_2338 cell, String why) {
        Diagnostics.get().event("BACKFILL_ABANDONED", villager,
                debtCells.size() + " cells from " + cell.method_23854() + ": " + why);
        debtCells.clear();
        debtStands.clear();
        backfilling = false;
        backfillPath = null;
        backfillRouteFailures = 0;
    }

    /** Pauses and waits before trying again; the reason shows in the readout. */
    private void holdBackfill(String reason, long now) {
        pauseBackfill(reason, true);
        backfillPauseReason = reason;
        backfillRetryTick = now + BACKFILL_RETRY;
    }

    /** Soil and rubble first, then any building block carried. */
    private class_1799 fillMaterial() {
        class_1792[] preferred = {class_2246.field_10566.method_8389(), class_1802.field_20412,
                class_1802.field_29025, class_1802.field_20391};
        for (class_1792 item : preferred) {
            if (item instanceof class_1747 && inventory.hasItem(item)) return new class_1799(item);
        }
        class_1799 any = inventory.getAnyBuildingBlock();
        return any.method_7960() ? class_1799.field_8037 : any.method_7972();
    }

    public void pauseBackfill(String reason) {
        pauseBackfill(reason, true);
    }

    /** Pauses active filling; the debt stays. Navigation is stopped only when the flag allows. */
    public void pauseBackfill(String reason, boolean stopNavigation) {
        if (!backfilling) return;
        if (stopNavigation && backfillOwnsCurrentNavigation()) villager.method_5942().method_6340();
        backfilling = false;
        backfillPath = null;
        backfillPauseReason = reason;
    }

    public boolean backfillOwnsCurrentNavigation() {
        if (backfillPath == null || villager == null) return false;
        class_1408 nav = villager.method_5942();
        return nav.method_6345() == backfillPath && !nav.method_6357();
    }

    // ----- farming -----

    private void tickFarming(class_3218 world, long now) {
        if (gathered >= FARM_BATCH) { finish(now, null); return; }
        class_2338 found = target != null && farmTargetValid(world, target) ? target : null;
        if (found == null) {
            VillageManager.StructureRecord farm = VillageManager.getInstance()
                    .nearestCompletedFarm(villager.method_5667(), villager.method_24515());
            found = findFarmTarget(world, villager.method_24515(), farm);
            if (found == null) {
                // Harvest and planting are done: tend the farm itself. The steward target stays
                // set across ticks, so its route keeps its own timeout.
                if (stewardFarm(world, now, farm)) return;
                if (!hasPlantableSeed() && hasEmptyFarmland(world, villager.method_24515())) lastSeedFailureTick = now;
                finish(now, null);
                return;
            }
        }
        setTarget(found);
        if (!approach(world, now, target)) return;
        class_2680 state = world.method_8320(target);
        if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) {
            if (!workBlock(target, SkillType.FARMING, 5f, 1.0f, now)) return;
            harvest(world, target, state);
            // The crop is credited to the harvester's community toward its harvest supper.
            ReligionSystem.getInstance().noteHarvest(world, villager.method_5667(), 1);
            // Replant the same crop from the harvest.
            class_1792 seed = crop.method_8389();
            if (inventory.hasItem(seed) && crop.method_9564().method_26184(world, target)) {
                world.method_8501(target, crop.method_9564());
                inventory.removeItem(seed, 1);
            }
        } else {
            class_1799 seed = plantableSeed();
            if (seed.method_7960()) { setTarget(null); return; }
            class_2248 block = ((class_1747) seed.method_7909()).method_7711();
            world.method_8501(target, block.method_9564());
            inventory.removeItem(seed.method_7909(), 1);
            villager.method_6104(class_1268.field_5808);
            lastProgressTick = now;
        }
        gathered++;
        skillSystem.practiceCompletedWork(SkillType.FARMING);
        setTarget(null);
    }

    private boolean farmTargetValid(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26204() instanceof class_2302 crop) return crop.method_9825(state);
        return emptyFarmland(world, pos) && hasPlantableSeed();
    }

    private static boolean emptyFarmland(class_1937 world, class_2338 cell) {
        return world.method_8320(cell).method_26215()
                && world.method_8320(cell.method_10074()).method_27852(class_2246.field_10362);
    }

    /**
     * Mature crops first, then empty farmland while a seed is carried. Inside a farm plot the cells
     * go in the plot's rank order; elsewhere the nearest wins.
     */
    private class_2338 findFarmTarget(class_3218 world, class_2338 centre, VillageManager.StructureRecord farm) {
        boolean seeds = hasPlantableSeed();
        class_2338 best = null;
        long bestKey = Long.MAX_VALUE;
        class_2338.class_2339 c = new class_2338.class_2339();
        for (int dx = -FARM_RADIUS; dx <= FARM_RADIUS; dx++) {
            for (int dz = -FARM_RADIUS; dz <= FARM_RADIUS; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    c.method_10103(centre.method_10263() + dx, centre.method_10264() + dy, centre.method_10260() + dz);
                    class_2680 state = world.method_8320(c);
                    int kind;
                    if (state.method_26204() instanceof class_2302 crop && crop.method_9825(state)) kind = 0;
                    else if (seeds && emptyFarmland(world, c)) kind = 1;
                    else continue;
                    if (VillageManager.getInstance().isInBuildingStructure(c, 1) || !candidateFree(world, c)) continue;
                    long rank = farm == null ? Integer.MAX_VALUE
                            : FarmTopologyPolicy.expansionRank(farm.type(), farm.origin(), c);
                    long key = ((long) kind << 60) | (Math.min(rank, Integer.MAX_VALUE) << 20)
                            | Math.min(0xFFFFF, dx * dx + dy * dy + dz * dz);
                    if (key < bestKey) { bestKey = key; best = c.method_10062(); }
                }
            }
        }
        return best;
    }

    private boolean hasEmptyFarmland(class_3218 world, class_2338 centre) {
        class_2338.class_2339 c = new class_2338.class_2339();
        for (int dx = -FARM_RADIUS; dx <= FARM_RADIUS; dx++)
            for (int dz = -FARM_RADIUS; dz <= FARM_RADIUS; dz++)
                for (int dy = -2; dy <= 2; dy++) {
                    c.method_10103(centre.method_10263() + dx, centre.method_10264() + dy, centre.method_10260() + dz);
                    if (emptyFarmland(world, c)) return true;
                }
        return false;
    }

    /**
     * Once harvest and planting are done at a completed farm plot: place a carried composter,
     * light the corners with carried torches, and compost surplus seed to rescue an immature crop.
     * Returns true while this work keeps the task busy.
     */
    private boolean stewardFarm(class_3218 world, long now, VillageManager.StructureRecord farm) {
        if (farm == null || farm.type() != Blueprint.Type.FARM_PLOT || !farm.completed()) return false;
        class_2338 composter = farmComposterPosition(farm);
        class_1792 composterItem = class_2246.field_17563.method_8389();
        if (composter != null && inventory.hasItem(composterItem) && !skipped.contains(composter.method_10063())
                && placeable(world, composter, class_2246.field_17563)) {
            return placeSteward(world, now, composter, class_2246.field_17563, composterItem);
        }
        for (class_2338 torch : farmTorchPositions(farm)) {
            if (skipped.contains(torch.method_10063())) continue;
            if (FarmStewardshipPolicy.eligible(true, true, placeable(world, torch, class_2246.field_10336),
                    inventory.hasItem(class_1802.field_8810))) {
                return placeSteward(world, now, torch, class_2246.field_10336, class_1802.field_8810);
            }
        }
        return composter != null && !skipped.contains(composter.method_10063())
                && compostRescue(world, now, farm, composter);
    }

    private static boolean placeable(class_3218 world, class_2338 pos, class_2248 block) {
        return world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4)
                && world.method_8320(pos).method_45474() && block.method_9564().method_26184(world, pos);
    }

    private boolean placeSteward(class_3218 world, long now, class_2338 pos, class_2248 block, class_1792 item) {
        setTarget(pos);
        if (!approach(world, now, pos)) return true;
        world.method_8501(pos, block.method_9564());
        inventory.removeItem(item, 1);
        villager.method_6104(class_1268.field_5808);
        lastProgressTick = now;
        gathered++;
        setTarget(null);
        return true;
    }

    /**
     * Once a day, while food is short, surplus seed goes into the farm's composter; a full load
     * ripens one immature crop of the plot by three stages.
     */
    private boolean compostRescue(class_3218 world, long now, VillageManager.StructureRecord farm, class_2338 composter) {
        boolean hasComposter = world.method_8320(composter).method_27852(class_2246.field_17563);
        class_2338 immature = immatureCrop(world, farm);
        long day = now / 24000L;
        int population = VillageManager.getInstance().getLocalPopulation(villager.method_5667());
        if (!CompostPolicy.canRescue(inventory.countFood(), population, immature != null, hasComposter,
                day, lastRescueDay)) return false;
        int units = Math.min(CompostPolicy.unitsNeeded(compostPending),
                CompostPolicy.surplus(inventory.countItem(class_1802.field_8317), SEED_RESERVE));
        if (units <= 0) return false;
        setTarget(composter);
        if (!approach(world, now, composter)) return true;
        inventory.removeItem(class_1802.field_8317, units);
        compostPending += units;
        villager.method_6104(class_1268.field_5808);
        lastProgressTick = now;
        if (compostPending >= CompostPolicy.OUTPUT_THRESHOLD) {
            compostPending = 0;
            lastRescueDay = day;
            class_2680 crop = world.method_8320(immature);
            int age = crop.method_11654(class_2302.field_10835);
            world.method_8501(immature, crop.method_11657(class_2302.field_10835, Math.min(7, age + 3)));
            Diagnostics.get().event("COMPOST_RESCUE", villager, "ripened the crop at " + immature.method_23854());
        }
        gathered++;
        setTarget(null);
        return true;
    }

    private static class_2338 immatureCrop(class_3218 world, VillageManager.StructureRecord farm) {
        for (int dz = 0; dz < farm.type().sizeZ; dz++) {
            for (int dx = 0; dx < farm.type().sizeX; dx++) {
                class_2338 cell = farm.origin().method_10069(dx, 1, dz);
                class_2680 state = world.method_8320(cell);
                if (state.method_26204() instanceof class_2302 crop && !crop.method_9825(state)
                        && state.method_28498(class_2302.field_10835)) return cell;
            }
        }
        return null;
    }

    public boolean hasPlantableSeed() {
        return !plantableSeed().method_7960();
    }

    private class_1799 plantableSeed() {
        if (inventory == null) return class_1799.field_8037;
        for (class_1799 stack : inventory.getAllItems()) {
            if (stack.method_7909() instanceof class_1747 item && item.method_7711() instanceof class_2302) return stack;
        }
        return class_1799.field_8037;
    }

    /** Recently found empty farmland with no seed to plant, and still holds none. */
    public boolean inSeedDrought(long now) {
        return lastSeedFailureTick != Long.MIN_VALUE && now >= lastSeedFailureTick
                && now - lastSeedFailureTick < SEED_DROUGHT && !hasPlantableSeed();
    }

    // ----- fishing -----

    private record FishingSpot(class_2338 stand, class_2338 water) {}

    private void tickFishing(class_3218 world, long now) {
        if (gathered >= FISH_BATCH || inventory.isFull()) { finish(now, null); return; }
        if (fishingStand == null || target == null || !fishable(world, target) || !standable(world, fishingStand)) {
            FishingSpot spot = findFishingSpot(world, villager.method_24515(), 24);
            if (spot == null) { finish(now, "fish"); return; }
            fishingStand = spot.stand();
            setTarget(spot.water());
            nextCatchTick = Long.MIN_VALUE;
        }
        if (!villager.method_24515().method_19771(fishingStand, 1.5)) {
            if (!walkTo(world, now, fishingStand, 0, 0.6)) {
                skipped.add(target.method_10063());
                setTarget(null);
                fishingStand = null;
                if (++unreachableTargets > 4) finish(now, null);
            }
            return;
        }
        villager.method_5988().method_6230(target.method_10263() + 0.5, target.method_10264() + 0.9,
                target.method_10260() + 0.5, 30.0f, 30.0f);
        lastProgressTick = now;
        if (nextCatchTick == Long.MIN_VALUE) {
            nextCatchTick = now + GatherThrottle.fishingDelayTicks(hash());
            return;
        }
        if (now < nextCatchTick) return;
        String biome = world.method_23753(target).method_40230()
                .map(key -> key.method_29177().method_12832()).orElse(null);
        class_1792 fish = FishingHabitat.yieldsSalmon(biome) ? class_1802.field_8209 : class_1802.field_8429;
        inventory.addOrDrop(new class_1799(fish));
        villager.method_6104(class_1268.field_5808);
        rememberPlace("water_spot", target);
        gathered++;
        skillSystem.practiceCompletedWork(SkillType.FISHING);
        nextCatchTick = now + GatherThrottle.fishingDelayTicks(hash());
    }

    /** Whether open water with a dry bank to stand on lies within the range. */
    public boolean hasFishingSpot(int range) {
        if (villager == null || !(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        if (range == fishProbeRange && GatherThrottle.affordanceProbeFresh(now, fishProbeTick, PROBE_WINDOW)) {
            return fishProbe;
        }
        fishProbeRange = range;
        fishProbeTick = now;
        fishProbe = findFishingSpot(world, villager.method_24515(), range) != null;
        return fishProbe;
    }

    private FishingSpot findFishingSpot(class_3218 world, class_2338 centre, int range) {
        FishingSpot best = null;
        double bestD = Double.MAX_VALUE;
        class_2338.class_2339 c = new class_2338.class_2339();
        for (int dx = -range; dx <= range; dx++) {
            for (int dz = -range; dz <= range; dz++) {
                if (dx * dx + dz * dz >= bestD) continue;
                for (int dy = -3; dy <= 1; dy++) {
                    c.method_10103(centre.method_10263() + dx, centre.method_10264() + dy, centre.method_10260() + dz);
                    if (skipped.contains(c.method_10063()) || !fishable(world, c)) continue;
                    for (class_2350 d : HORIZONTALS) {
                        class_2338 stand = c.method_10093(d).method_10084();
                        if (!standable(world, stand)) stand = c.method_10093(d);
                        if (!standable(world, stand)) continue;
                        double dist = stand.method_10262(centre);
                        if (dist < bestD) { bestD = dist; best = new FishingSpot(stand, c.method_10062()); }
                    }
                }
            }
        }
        return best;
    }

    /** Surface water: a water cell with open air above it. */
    private static boolean fishable(class_1937 world, class_2338 pos) {
        return world.method_8316(pos).method_15767(class_3486.field_15517)
                && world.method_8320(pos.method_10084()).method_26215();
    }

    // ----- herding -----

    public boolean hasHerd(double radius) {
        if (villager == null || !(villager.method_37908() instanceof class_3218 world)) return false;
        return !herd(world, radius).isEmpty();
    }

    /** Enough wheat to feed a breeding pair. */
    public boolean hasFeed() {
        return inventory != null && GatherThrottle.hasFeedForBreedingPair(inventory.countItem(class_1802.field_8861));
    }

    /** Living livestock explicitly marked as the village's. */
    private List<class_1308> herd(class_3218 world, double radius) {
        return world.method_8390(class_1308.class, villager.method_5829().method_1014(radius),
                e -> e != villager && e.method_5805() && AnimalChorePolicy.explicitlyPermitted(e.method_5752()));
    }

    private void tickHerding(class_3218 world, long now) {
        List<class_1308> herd = herd(world, HERD_SEARCH);
        class_1308 animal = targetEntity == null ? null : herd.stream()
                .filter(e -> e.method_5667().equals(targetEntity)).findFirst().orElse(null);
        if (animal == null) {
            animal = herdForMeat ? chooseSlaughter(herd, now) : chooseTending(herd, now);
            if (animal == null) { finish(now, null); return; }
            releaseEntityClaim();
            targetEntity = animal.method_5667();
        }
        TaskClaimRegistry.get().tryClaimEntity(targetEntity, villager.method_5667(), now, CLAIM_TICKS);
        if (villager.method_5858(animal) > 4.0) {
            followEntity(animal, now);
            return;
        }
        villager.method_5988().method_6226(animal, 30.0f, 30.0f);
        villager.method_6104(class_1268.field_5808);
        lastProgressTick = now;
        if (herdForMeat) {
            // The carcass drops are collected right after.
            animal.method_5643(villager.method_48923().method_48812(villager), Math.max(1.0f, animal.method_6063()));
            gathered++;
            releaseEntityClaim();
            targetEntity = null;
            currentTask = Task.PICKING_UP_ITEMS;
            return;
        }
        String today = AnimalChorePolicy.milkDayTag(now);
        animal.method_5752().removeIf(t -> t.startsWith("sapience.milk.") && !t.equals(today));
        animal.method_5780(today);
        inventory.removeItem(class_1802.field_8861, 1);
        gathered++;
        releaseEntityClaim();
        targetEntity = null;
        if (tendedFirst == null) {
            tendedFirst = animal.method_5667();
            return;
        }
        // The second of the pair is fed: a young one joins the herd.
        class_1297 young = animal.method_5864().method_5883(world);
        if (young instanceof class_1308 mob) {
            mob.method_7217(true);
            mob.method_5808(animal.method_23317(), animal.method_23318(), animal.method_23321(), animal.method_36454(), 0.0f);
            mob.method_5780(AnimalChorePolicy.OWNERSHIP_TAG);
            world.method_8649(mob);
        }
        skillSystem.practiceCompletedWork(SkillType.FARMING);
        finish(now, null);
    }

    /** The nearest adult, but never one of the last two, which the herd keeps to breed. */
    private class_1308 chooseSlaughter(List<class_1308> herd, long now) {
        List<class_1308> adults = herd.stream().filter(e -> !e.method_6109()).toList();
        if (adults.size() <= 2) return null;
        return nearestFree(adults, now);
    }

    /**
     * An adult not yet tended today whose kind has another such adult; after the first of the
     * pair, an adult of the same kind.
     */
    private class_1308 chooseTending(List<class_1308> herd, long now) {
        if (!hasFeed() && tendedFirst == null) return null;
        class_1308 first = tendedFirst == null ? null : herd.stream()
                .filter(e -> e.method_5667().equals(tendedFirst)).findFirst().orElse(null);
        if (tendedFirst != null && first == null) return null;
        List<class_1308> untended = herd.stream()
                .filter(e -> !e.method_6109() && !AnimalChorePolicy.milkTagIsCurrent(e.method_5752(), now))
                .toList();
        List<class_1308> candidates = untended.stream()
                .filter(e -> first == null
                        ? untended.stream().anyMatch(o -> o != e && o.method_5864() == e.method_5864())
                        : e.method_5864() == first.method_5864())
                .toList();
        return nearestFree(candidates, now);
    }

    private class_1308 nearestFree(List<class_1308> animals, long now) {
        class_1308 best = null;
        double bestD = Double.MAX_VALUE;
        for (class_1308 e : animals) {
            if (skippedEntities.contains(e.method_5667())
                    || TaskClaimRegistry.get().isEntityClaimedByOther(e.method_5667(), villager.method_5667(), now)) continue;
            double d = villager.method_5858(e);
            if (d < bestD) { bestD = d; best = e; }
        }
        return best;
    }

    // ----- picking up items -----

    private void tickPickup(class_3218 world, long now) {
        class_1542 item = null;
        if (targetEntity != null && world.method_14190(targetEntity) instanceof class_1542 e && wantedItem(e, now)) {
            item = e;
        }
        if (item == null) {
            releaseEntityClaim();
            item = world.method_8390(class_1542.class, villager.method_5829().method_1014(ITEM_RADIUS),
                            e -> wantedItem(e, now)).stream()
                    .min((a, b) -> Double.compare(villager.method_5858(a), villager.method_5858(b)))
                    .orElse(null);
            if (item == null) { finish(now, null); return; }
            targetEntity = item.method_5667();
        }
        TaskClaimRegistry.get().tryClaimEntity(targetEntity, villager.method_5667(), now, CLAIM_TICKS);
        if (villager.method_5858(item) > 2.25) {
            followEntity(item, now);
            return;
        }
        class_1799 rest = item.method_6983().method_7972();
        inventory.addItem(rest);
        if (rest.method_7960()) item.method_31472();
        else item.method_6979(rest);
        lastProgressTick = now;
        gathered++;
        releaseEntityClaim();
        targetEntity = null;
    }

    private boolean wantedItem(class_1542 e, long now) {
        return e.method_5805() && !e.method_6983().method_7960() && !skippedEntities.contains(e.method_5667())
                && inventory.availableCapacityFor(e.method_6983()) > 0
                && !TaskClaimRegistry.get().isEntityClaimedByOther(e.method_5667(), villager.method_5667(), now);
    }

    // ======================== AFFORDANCE PROBES ========================

    public boolean hasTreeNearby() {
        if (villager == null || !(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        if (!GatherThrottle.affordanceProbeFresh(now, treeProbeTick, PROBE_WINDOW)) {
            treeProbeTick = now;
            treeProbe = findTreeLog(world, villager.method_24515(), TREE_RADIUS) != null;
        }
        return treeProbe;
    }

    /** Exposed stone or ore nearby, or a site where a staircase would reach it. */
    public boolean hasMineableNearby() {
        if (villager == null || !(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        if (!GatherThrottle.affordanceProbeFresh(now, mineProbeTick, PROBE_WINDOW)) {
            mineProbeTick = now;
            MiningDemandPolicy.Need saved = miningNeed;
            if (currentTask != Task.MINING) miningNeed = MiningDemandPolicy.Need.STONE;
            class_2338 feet = villager.method_24515();
            mineProbe = findMiningTarget(world, feet, MINE_RADIUS) != null;
            CivicCentre civic = civicCentre();
            for (int i = 0; i < HORIZONTALS.length && !mineProbe; i++) {
                class_2338 base = feet.method_10079(HORIZONTALS[i], 3);
                if (!world.method_8393(base.method_10263() >> 4, base.method_10260() >> 4)) continue;
                int top = world.method_8624(class_2902.class_2903.field_13203, base.method_10263(), base.method_10260());
                mineProbe = prospectOutcome(world, new class_2338(base.method_10263(), top, base.method_10260()),
                        HORIZONTALS[i], civic) >= 0;
            }
            miningNeed = saved;
        }
        return mineProbe;
    }

    /**
     * Mature crops or plantable farmland nearby. Registered community fields count only for a
     * farmer, or while a small settlement lets anyone farm.
     */
    public boolean hasFarmWork() {
        if (villager == null || !(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        if (!GatherThrottle.affordanceProbeFresh(now, farmProbeTick, PROBE_WINDOW)) {
            farmProbeTick = now;
            VillageManager villages = VillageManager.getInstance();
            int nearby = world.method_8390(class_1646.class, villager.method_5829().method_1014(32.0),
                    class_1297::method_5805).size();
            int population = FarmTopologyPolicy.observedPopulation(
                    villages.getLocalPopulation(villager.method_5667()), nearby);
            boolean mayWorkFields = villages.getRole(villager.method_5667()) == VillageManager.VillageRole.FARMER
                    || FarmTopologyPolicy.independentBootstrapAllowed(population, villager.field_6012);
            class_2338 found = findFarmTarget(world, villager.method_24515(), null);
            if (found != null && !mayWorkFields && villages.isInFarmStructure(found, 1)) {
                found = null;
            }
            farmProbe = found != null;
        }
        return farmProbe;
    }

    // ======================== SHARED WORK STEPS ========================

    /** Free of other villagers' claims, and claimable by this one. */
    private boolean candidateFree(class_3218 world, class_2338 pos) {
        return !skipped.contains(pos.method_10063())
                && !TaskClaimRegistry.get().isClaimedByOther(world, pos, villager.method_5667(), world.method_8510());
    }

    private void setTarget(class_2338 pos) {
        if (pos == null ? target == null : pos.equals(target)) return;
        if (villager != null && target != null && !target.equals(pos)) {
            TaskClaimRegistry.get().release(villager.method_37908(), target, villager.method_5667());
        }
        target = pos;
        targetSince = now();
        if (pos != null && villager != null) {
            TaskClaimRegistry.get().tryClaim(villager.method_37908(), pos, villager.method_5667(), now(), CLAIM_TICKS);
        }
    }

    private void releaseEntityClaim() {
        if (targetEntity != null && villager != null) {
            TaskClaimRegistry.get().releaseEntity(targetEntity, villager.method_5667());
        }
        targetEntity = null;
    }

    /**
     * Walks toward a block target until it is within reach; returns true once it is. A target that
     * stays out of reach without headway is skipped, and a task that keeps failing ends.
     */
    private boolean approach(class_3218 world, long now, class_2338 pos) {
        TaskClaimRegistry.get().tryClaim(world, pos, villager.method_5667(), now, CLAIM_TICKS);
        if (inReach(pos)) {
            if (ownsNavigation()) villager.method_5942().method_6340();
            return true;
        }
        if (!walkTo(world, now, pos, 1, 0.55)) {
            skipped.add(pos.method_10063());
            setTarget(null);
            if (++unreachableTargets > 4) finish(now, null);
        }
        return false;
    }

    /**
     * Keeps a route to the cell (distance 0 ends on it, 1 beside it); false once it has gone
     * without headway for too long.
     */
    private boolean walkTo(class_3218 world, long now, class_2338 pos, int distance, double speed) {
        long since = Math.max(targetSince, lastProgressTick);
        if (since != Long.MIN_VALUE && now - since > UNREACHABLE_AFTER) return false;
        if (GatherThrottle.fixedPathRefreshReady(villager.method_5942().method_6357(), now, hash(), PATH_REFRESH)) {
            class_1408 nav = villager.method_5942();
            if (nav.method_6334(nav.method_6348(pos, distance), speed)) taskPath = nav.method_6345();
        }
        return true;
    }

    /** Keeps a route to a moving entity; one that stays out of reach without headway is skipped. */
    private void followEntity(class_1297 entity, long now) {
        class_1408 nav = villager.method_5942();
        class_2338 cell = entity.method_24515();
        boolean changed = !entity.method_5667().equals(followId);
        if (changed) targetSince = now;
        if (GatherThrottle.movingTargetRouteReady(nav.method_6357(), changed, !cell.equals(followCell),
                now, routeRetryTick)) {
            followId = entity.method_5667();
            followCell = cell;
            if (nav.method_6335(entity, 0.6)) {
                taskPath = nav.method_6345();
                routeRetryTick = Long.MIN_VALUE;
            } else {
                routeRetryTick = now + 20L;
            }
        }
        if (now - Math.max(targetSince, lastProgressTick) > UNREACHABLE_AFTER * 2) {
            skippedEntities.add(entity.method_5667());
            releaseEntityClaim();
            if (++unreachableTargets > 4) finish(now, null);
        }
    }

    /** Advances the break of a block in reach; returns true when it breaks this tick. */
    private boolean workBlock(class_2338 pos, SkillType skill, float hardness, float toolSpeed, long now) {
        if (!pos.equals(breakPos)) {
            breakPos = pos.method_10062();
            breakProgress = 0f;
        }
        lastBreakTick = now;
        lastProgressTick = now;
        villager.method_5988().method_6230(pos.method_10263() + 0.5, pos.method_10264() + 0.5,
                pos.method_10260() + 0.5, 30.0f, 30.0f);
        if (taskTicks % 5 == 0) villager.method_6104(class_1268.field_5808);
        breakProgress += skillSystem.getSpeed(skill) * performanceModifier * toolSpeed;
        if (breakProgress < hardness) return false;
        breakPos = null;
        breakProgress = 0f;
        return true;
    }

    /** Remembers firsthand where a resource was really taken, so the villager can give directions to it. */
    private void rememberPlace(String label, class_2338 pos) {
        if (memoryBank != null) memoryBank.rememberLocation(label, pos, villager.method_37908(), "firsthand", 0.85f);
    }

    /** Breaks the block, its drops going into the pack (any overflow dropped at the villager). */
    private void harvest(class_3218 world, class_2338 pos, class_2680 state) {
        for (class_1799 drop : class_2248.method_9562(state, world, pos, world.method_8321(pos))) {
            inventory.addOrDrop(drop);
        }
        world.method_22352(pos, false);
        villager.method_6104(class_1268.field_5808);
    }

    private void noteHeadway(long now) {
        class_2338 here = villager.method_24515();
        if (headwayOrigin == null) {
            headwayOrigin = here;
            return;
        }
        if (GatherThrottle.hasNetHorizontalHeadway(headwayOrigin.method_10263(), headwayOrigin.method_10260(),
                here.method_10263(), here.method_10260())) {
            headwayOrigin = here;
            lastProgressTick = now;
        }
    }

    private boolean ownsNavigation() {
        if (taskPath == null || villager == null) return false;
        class_1408 nav = villager.method_5942();
        return nav.method_6345() == taskPath && !nav.method_6357();
    }

    private boolean inReach(class_2338 pos) {
        return villager.method_33571().method_1025(class_243.method_24953(pos)) <= REACH * REACH;
    }

    private static boolean clear(class_1937 world, class_2338 pos) {
        class_2680 s = world.method_8320(pos);
        return s.method_26220(world, pos).method_1110() && s.method_26227().method_15769();
    }

    private static boolean standable(class_1937 world, class_2338 feet) {
        class_2338 below = feet.method_10074();
        return clear(world, feet) && clear(world, feet.method_10084())
                && world.method_8320(below).method_26212(world, below) && world.method_8316(below).method_15769();
    }

    private int hash() {
        return villager == null ? 0 : villager.method_5667().hashCode();
    }

    private long now() {
        return villager == null || villager.method_37908() == null ? 0L : villager.method_37908().method_8510();
    }

    // ======================== READOUT / NBT ========================

    /** What the villager's hands are committed to, for /villager; null when nothing. */
    public String groundedIntentReadout() {
        StringBuilder out = new StringBuilder();
        if (isWorking()) {
            out.append(currentTask.name().toLowerCase(Locale.ROOT).replace('_', ' '));
            if (currentTask == Task.MINING) out.append(" for ").append(miningNeed.name().toLowerCase(Locale.ROOT));
            if (diggingDown) out.append(", digging down (depth ").append(digDepth).append(')');
            if (target != null) out.append(" at ").append(target.method_23854());
            out.append(", ").append(gathered).append(" done");
        }
        if (!debtCells.isEmpty()) {
            if (!out.isEmpty()) out.append("; ");
            out.append("owes ").append(debtCells.size()).append(" blocks of backfill");
            if (backfilling) out.append(" (filling)");
            else if (backfillPauseReason != null) out.append(" (paused: ").append(backfillPauseReason).append(')');
        }
        return out.isEmpty() ? null : out.toString();
    }

    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("task", currentTask.name());
        nbt.method_10569("taskTicks", taskTicks);
        nbt.method_10569("gathered", gathered);
        nbt.method_10544("lifetime", lifetimeGatherTicks);
        nbt.method_10582("need", miningNeed.name());
        nbt.method_10556("requested", requestedNeed);
        nbt.method_10556("forMeat", herdForMeat);
        nbt.method_10556("digging", diggingDown);
        nbt.method_10556("prospected", prospectedThisTask);
        if (digStep != null) nbt.method_10544("digStep", digStep.method_10063());
        nbt.method_10569("digDir", digDir);
        nbt.method_10569("digDepth", digDepth);
        nbt.method_10564("debtCells", debtCells.stream().mapToLong(Long::longValue).toArray());
        nbt.method_10564("debtStands", debtStands.stream().mapToLong(Long::longValue).toArray());
        if (backfillPauseReason != null) nbt.method_10582("backfillPause", backfillPauseReason);
        nbt.method_10544("seedFailure", lastSeedFailureTick);
        nbt.method_10569("compostPending", compostPending);
        nbt.method_10544("rescueDay", lastRescueDay);
        return nbt;
    }

    public void readNbt(class_2487 nbt) {
        if (nbt == null) return;
        currentTask = parse(Task.class, nbt.method_10558("task"), Task.NONE);
        taskTicks = nbt.method_10550("taskTicks");
        gathered = nbt.method_10550("gathered");
        lifetimeGatherTicks = nbt.method_10537("lifetime");
        miningNeed = parse(MiningDemandPolicy.Need.class, nbt.method_10558("need"), MiningDemandPolicy.Need.STONE);
        requestedNeed = nbt.method_10577("requested");
        herdForMeat = nbt.method_10577("forMeat");
        diggingDown = nbt.method_10577("digging") && nbt.method_10545("digStep");
        prospectedThisTask = nbt.method_10577("prospected");
        digStep = nbt.method_10545("digStep") ? class_2338.method_10092(nbt.method_10537("digStep")) : null;
        digDir = Math.floorMod(nbt.method_10550("digDir"), HORIZONTALS.length);
        digDepth = nbt.method_10550("digDepth");
        long[] cells = nbt.method_10565("debtCells");
        long[] stands = nbt.method_10565("debtStands");
        debtCells.clear();
        debtStands.clear();
        // Cells without a matching tread are dropped rather than filled from a guessed place.
        for (int i = 0; i < Math.min(cells.length, stands.length); i++) {
            debtCells.add(cells[i]);
            debtStands.add(stands[i]);
        }
        backfilling = false;
        backfillPauseReason = nbt.method_10545("backfillPause") ? nbt.method_10558("backfillPause") : null;
        long seedFailure = nbt.method_10545("seedFailure") ? nbt.method_10537("seedFailure") : Long.MIN_VALUE;
        lastSeedFailureTick = seedFailure == Long.MIN_VALUE || villager == null || villager.method_37908() == null
                ? seedFailure
                : GatherThrottle.sanitizePastTick(seedFailure, now(), SEED_DROUGHT);
        compostPending = Math.max(0, Math.min(CompostPolicy.MAX_PENDING_VALUE, nbt.method_10550("compostPending")));
        lastRescueDay = nbt.method_10545("rescueDay") ? nbt.method_10537("rescueDay") : -1L;
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return name == null || name.isEmpty() ? fallback : Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    // ======================== STATIC HELPERS ========================

    /** Whether any of the six neighbours is built: a block entity, door, bed, sign, torch or worked block. */
    public static boolean touchesConstructed(class_1937 world, class_2338 pos) {
        if (world == null || pos == null) return false;
        for (class_2350 d : class_2350.values()) {
            if (isConstructed(world, pos.method_10093(d))) return true;
        }
        return false;
    }

    private static boolean isConstructed(class_1937 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) return false;
        class_2248 block = state.method_26204();
        if (world.method_8321(pos) != null || block instanceof class_2323 || block instanceof class_2244
                || block instanceof class_2508 || block instanceof class_8810
                || block == class_2246.field_10362 || block == class_2246.field_17563) return true;
        // Building blocks count unless they are natural terrain (stone, soil, sand, logs).
        return VillagerInventory.isBuildingBlock(block) && !isNaturalTerrain(state);
    }

    /** Leaves and wild plants; crops and berry bushes are food, not growth. */
    public static boolean isNaturalGrowth(class_2248 block) {
        if (block == null || block instanceof class_2302 || block instanceof class_3830) return false;
        return block instanceof class_2397 || block instanceof class_2261;
    }

    /** The four corner torch spots of a farm plot, one block up; empty for any other structure. */
    public static List<class_2338> farmTorchPositions(VillageManager.StructureRecord farm) {
        if (farm == null || farm.type() != Blueprint.Type.FARM_PLOT || farm.origin() == null) return List.of();
        List<class_2338> out = new ArrayList<>(FarmStewardshipPolicy.cornerCount());
        for (int i = 0; i < FarmStewardshipPolicy.cornerCount(); i++) {
            int[] o = FarmStewardshipPolicy.cornerOffset(i);
            out.add(farm.origin().method_10069(o[0], o[1], o[2]));
        }
        return out;
    }

    /** The composter spot of a farm plot: middle of its north border, one block up; else null. */
    public static class_2338 farmComposterPosition(VillageManager.StructureRecord farm) {
        if (farm == null || farm.type() != Blueprint.Type.FARM_PLOT || farm.origin() == null) return null;
        return farm.origin().method_10069(Blueprint.Type.FARM_PLOT.sizeX / 2, 1, 0);
    }

    /** Within work reach of the eyes, with no other block in the line to the crop. */
    public static boolean canReachCrop(class_1646 villager, class_1937 world, class_2338 pos) {
        if (villager == null || world == null || pos == null) return false;
        class_243 eye = villager.method_33571();
        class_243 centre = class_243.method_24953(pos);
        if (eye.method_1025(centre) > REACH * REACH) return false;
        class_3965 hit = world.method_17742(new class_3959(eye, centre,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, villager));
        return hit.method_17783() != class_239.class_240.field_1332 || hit.method_17777().equals(pos);
    }
}
