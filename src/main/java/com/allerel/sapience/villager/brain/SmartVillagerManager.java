package com.allerel.sapience.villager.brain;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.spatial.SharedHostileIndex;
import com.allerel.sapience.villager.spatial.SharedNeighborIndex;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

public class SmartVillagerManager {

    private static SmartVillagerManager instance;
    private final Map<UUID, VillagerBrain> brains = new ConcurrentHashMap<>();

    // ═══ FLEE ROUTE PATH REFRESH BUDGET — per-world, per-tick ═══
    // At most four fleeing villagers per dimension per tick are granted a
    // path refresh. Waiters are served by earliest first request, and a
    // waiter that does not renew its request within 20 ticks is dropped.
    private static final int FLEE_ROUTE_REFRESHES_PER_WORLD_TICK = 4;
    private static final int FLEE_ROUTE_WAIT_STALE_TICKS = 20;
    private final Map<class_5321<class_1937>,
            FleeRouteBudget> fleeRouteRefreshBudgets = new HashMap<>();

    record FleeRouteWait(long firstRequestedTick, long lastRequestedTick,
                         long eligibleAt) {}

    /** Carry first-request age and eligibility across retries; cap the delay to 1..4 ticks. */
    static FleeRouteWait refreshFleeRouteWait(FleeRouteWait prior,
                                              long now,
                                              int retryDelay) {
        int boundedDelay = Math.max(1, Math.min(4, retryDelay));
        return prior == null
                ? new FleeRouteWait(now, now, now + boundedDelay)
                : new FleeRouteWait(prior.firstRequestedTick(), now,
                prior.eligibleAt());
    }

    /**
     * A wait is stale when it was not renewed within 20 ticks or the clock
     * went backwards since its last request.
     */
    static boolean staleFleeRouteWait(FleeRouteWait wait, long now) {
        return wait == null
                || now < wait.lastRequestedTick()
                || now - wait.lastRequestedTick()
                > FLEE_ROUTE_WAIT_STALE_TICKS;
    }

    private static final class FleeRouteBudget {
        long tick = Long.MIN_VALUE;
        final Map<UUID, FleeRouteWait> waiting = new HashMap<>();
        final Set<UUID> grants = new HashSet<>();
    }

    static List<UUID> selectFleeRouteWinners(
            Map<UUID, FleeRouteWait> waiting, long now) {
        return waiting.entrySet().stream()
                .filter(entry -> entry.getValue().eligibleAt() <= now)
                .sorted(Comparator
                        .comparingLong((Map.Entry<UUID, FleeRouteWait> entry) ->
                                entry.getValue().firstRequestedTick())
                        .thenComparing(Map.Entry::getKey))
                .limit(FLEE_ROUTE_REFRESHES_PER_WORLD_TICK)
                .map(Map.Entry::getKey)
                .toList();
    }

    /**
     * Claim a same-tick flee path refresh for one world. Grants are chosen
     * once per tick; a requester without a grant is queued or has its wait
     * renewed.
     */
    public boolean claimFleeRouteRefresh(class_1937 world,
                                         long now,
                                         UUID requester,
                                         int retryDelay) {
        if (world == null || requester == null) return false;
        int boundedDelay = Math.max(1, Math.min(4, retryDelay));
        FleeRouteBudget budget = fleeRouteRefreshBudgets.computeIfAbsent(
                world.method_27983(), ignored -> new FleeRouteBudget());
        if (budget.tick != now) {
            // A clock that went backwards drops every retained waiter.
            if (budget.tick != Long.MIN_VALUE && now < budget.tick) {
                budget.waiting.clear();
            }
            budget.grants.clear();
            budget.waiting.entrySet().removeIf(entry ->
                    staleFleeRouteWait(entry.getValue(), now));
            budget.grants.addAll(selectFleeRouteWinners(budget.waiting, now));
            budget.tick = now;
        }
        if (budget.grants.remove(requester)) {
            budget.waiting.remove(requester);
            return true;
        }
        FleeRouteWait prior = budget.waiting.get(requester);
        budget.waiting.put(requester,
                refreshFleeRouteWait(prior, now, boundedDelay));
        return false;
    }

    // ═══ BACKGROUND PLANNING BUDGET — per-cadence epochs ═══
    // Per dimension, at most four BACKGROUND-tier villagers may run planning
    // in each 100-tick cadence.
    private static final int BACKGROUND_PLANS_PER_CADENCE = 4;
    private final Map<class_5321<class_1937>, long[]> backgroundPlanEpochs =
            new HashMap<>();
    private final Map<class_5321<class_1937>, Set<UUID>> backgroundPlanWinners =
            new HashMap<>();

    public static SmartVillagerManager getInstance() {
        if (instance == null) instance = new SmartVillagerManager();
        return instance;
    }

    public VillagerBrain getOrCreateBrain(class_1646 villager) {
        return brains.computeIfAbsent(villager.method_5667(), id -> {
            SapienceMod.LOGGER.info("Creating smart brain for villager {}", id);
            SharedNeighborIndex.getInstance().invalidate();
            return new VillagerBrain(villager);
        });
    }

    public VillagerBrain getBrain(class_1646 villager) {
        return brains.get(villager.method_5667());
    }

    public VillagerBrain getBrain(UUID villagerId) {
        return brains.get(villagerId);
    }

    public void setBrain(UUID villagerId, VillagerBrain brain) {
        brains.put(villagerId, brain);
        SharedNeighborIndex.getInstance().invalidate();
    }

    public void removeBrain(UUID villagerId) {
        if (brains.remove(villagerId) != null) {
            SharedNeighborIndex.getInstance().invalidate();
        }
    }

    public void pruneGoneBrains() {
        boolean removed = brains.values().removeIf(brain -> {
            class_1646 v = brain.getVillager();
            boolean gone = v == null || v.method_31481() || !v.method_5805();
            if (gone) {
                // Killed builder -> tell the building system right away.
                if (v != null && !v.method_5805()) {
                    BuildingSystem bs = brain.getBuildingSystem();
                    if (bs != null) bs.onBuilderDeath();
                }
                // Let the gathering system clean up before the brain is dropped.
                GatheringSystem gs = brain.getGatheringSystem();
                if (gs != null) gs.onDiscard();
            }
            return gone;
        });
        // Only pay the spatial-index invalidation cost when the population
        // actually changed — steady-state ticks must not rebuild the index.
        if (removed) SharedNeighborIndex.getInstance().invalidate();
    }

    public int getActiveBrainCount() {
        return brains.size();
    }

    /** Crowd signal: how many villagers are building right now, repairs excluded. */
    public int countBuilding() {
        int n = 0;
        for (VillagerBrain b : brains.values()) {
            BuildingSystem bs = b.getBuildingSystem();
            if (bs != null && bs.isBuilding() && !bs.isRepairing()) n++;
        }
        return n;
    }

    /** Counts other villagers in the asker's village building the given type. */
    public int countBuildingOfTypeInVillage(Blueprint.Type type, UUID asker) {
        VillageManager vm = VillageManager.getInstance();
        int n = 0;
        for (Map.Entry<UUID, VillagerBrain> e : brains.entrySet()) {
            if (e.getKey().equals(asker)) continue;
            BuildingSystem bs = e.getValue().getBuildingSystem();
            if (bs != null && bs.currentBuildType() == type && vm.sameVillage(asker, e.getKey())) n++;
        }
        return n;
    }

    public boolean hasBrain(UUID villagerId) {
        return brains.containsKey(villagerId);
    }

    public Set<UUID> getKnownIds() {
        return brains.keySet();
    }

    public Collection<VillagerBrain> getAllBrains() {
        return brains.values();
    }

    public int countBuildingOfType(Blueprint.Type type) {
        int n = 0;
        for (VillagerBrain b : brains.values()) {
            BuildingSystem bs = b.getBuildingSystem();
            if (bs != null && bs.currentBuildType() == type) n++;
        }
        return n;
    }

    /**
     * Planning-epoch budget: once per 100-tick cadence, the BACKGROUND-tier
     * villagers of the requester's world with the lowest UUIDs (up to four)
     * are chosen, and only they may run background planning in that cadence.
     */
    public boolean mayRunBackgroundPlan(VillagerBrain requester, long gameTime) {
        if (requester == null || requester.getVillager() == null) return false;
        class_1937 world = requester.getVillager().method_37908();
        class_5321<class_1937> dimension =
                world.method_27983();
        long cadence = Math.floorDiv(gameTime, 100L);
        long[] epoch = backgroundPlanEpochs.computeIfAbsent(dimension,
                ignored -> new long[]{Long.MIN_VALUE});
        if (epoch[0] != cadence) {
            epoch[0] = cadence;
            Set<UUID> winners = new LinkedHashSet<>();
            brains.values().stream()
                    .filter(brain -> brain.getVillager() != null
                            && brain.getVillager().method_37908() == world
                            && brain.currentSimulationTier()
                            == SimulationBand.Tier.BACKGROUND)
                    .sorted(Comparator.comparing(
                            brain -> brain.getVillager().method_5667()))
                    .limit(BACKGROUND_PLANS_PER_CADENCE)
                    .forEach(brain -> winners.add(
                            brain.getVillager().method_5667()));
            backgroundPlanWinners.put(dimension, winners);
        }
        // Winners stay fixed for the rest of the cadence, even after a tier change.
        return backgroundPlanWinners
                .getOrDefault(dimension, Set.of())
                .contains(requester.getVillager().method_5667());
    }

    public void clear() {
        brains.clear();
        fleeRouteRefreshBudgets.clear();
        backgroundPlanEpochs.clear();
        backgroundPlanWinners.clear();
        SharedNeighborIndex.getInstance().clear();
        SharedHostileIndex.getInstance().clear();
    }
}
