/*
 * Lets a villager find, walk to and harvest nearby food. forageNearestFood is meant to be called
 * repeatedly: it keeps one target between calls, scans 12 blocks horizontally and 2 vertically
 * when it has none, walks until within 2.2 blocks, then harvests. hasForageableNearby answers the
 * same question from a scan result cached by world time. Both go through isForageable, which
 * checks the block's ripeness together with village ownership.
 */
package com.allerel.sapience.villager.brain;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.memory.MemoryBank;
import com.allerel.sapience.villager.needs.NeedSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.village.VillageManager;

import net.minecraft.class_1268;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3830;

// ═══════════════════════════════════════════════════════════════════
// VILLAGER FORAGING
// ═══════════════════════════════════════════════════════════════════
//
// Picks ripe berry bushes and mature farm crops near the villager.
// Forage range 12, with a 40-tick cooldown after a scan finds nothing.

final class VillagerForaging {
    private final VillagerBrain brain;
    private final class_1646 villager;
    private final VillagerInventory inventory;
    private final NeedSystem needSystem;
    private final MemoryBank memoryBank;

    /**
     * Copies the brain's villager, inventory, need and memory references once, so those brain
     * fields must already be set when this is constructed.
     */
    VillagerForaging(VillagerBrain brain) {
        this.brain = brain;
        this.villager = brain.villager;
        this.inventory = brain.inventory;
        this.needSystem = brain.needSystem;
        this.memoryBank = brain.memoryBank;
    }

    /**
     * Counts calls to forageNearestFood made without a target, not world ticks, so 40 means 40
     * skipped calls.
     */
    private int forageScanCooldown;

    private class_2338 forageTarget;

    /** Result of the last nearby-forageable scan, reused for 40 ticks. */
    private boolean forageableCache = false;
    private long forageableCacheTick = Long.MIN_VALUE;

    boolean forageNearestFood() {
        // Foraging changes blocks, so it needs terrain modification to be allowed.
        if (!SapienceConfig.get().allowTerrainModification) return false;
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        // A target held from an earlier call is checked again because the block may have changed
        // since it was chosen; if it is dropped, the same call may scan for a new one.
        if (forageTarget != null && !isForageable(world, forageTarget)) {
            forageTarget = null;
        }

        if (forageTarget == null) {
            if (forageScanCooldown > 0) {
                forageScanCooldown--;
                return false;
            }
            forageTarget = findNearestForageable(world, 12);
            if (forageTarget == null) {
                forageScanCooldown = 40;
                return false;
            }
            // Only a newly found target is remembered, with confidence 0.85, so walking toward a
            // held target does not record it again on each call.
            memoryBank.rememberLocation("food_source", forageTarget,
                    villager.method_37908(), "firsthand", 0.85f);
        }

        // Returns true while approaching so the caller treats foraging as still in progress; path
        // and look targets aim at the centre of the block.
        if (!villager.method_24515().method_19771(forageTarget, 2.2)) {
            villager.method_5942().method_6337(
                    forageTarget.method_10263() + 0.5,
                    forageTarget.method_10264(),
                    forageTarget.method_10260() + 0.5, 0.6);
            villager.method_5988().method_6230(
                    forageTarget.method_10263() + 0.5,
                    forageTarget.method_10264() + 0.5,
                    forageTarget.method_10260() + 0.5, 30.0f, 30.0f);
            return true;
        }

        // An unreachable target also starts the 40-call cooldown, which keeps the next call from
        // rescanning and picking the same nearest block again.
        if (!GatheringSystem.canReachCrop(villager, world, forageTarget)) {
            forageTarget = null;
            forageScanCooldown = 40;
            return false;
        }

        eatForage(world, forageTarget);
        // Clearing the target after a harvest lets the next call scan again at once, because the
        // cooldown is still zero.
        forageTarget = null;
        return true;
    }

    boolean hasForageableNearby() {
        // No foraging without terrain modification rights.
        if (!SapienceConfig.get().allowTerrainModification) return false;
        if (!(villager.method_37908() instanceof class_3218 world)) return false;
        long now = world.method_8510();
        // Freshness is measured in world time rather than calls, so the answer expires at the same
        // rate however often it is asked.
        if (isForageCacheFresh(now, forageableCacheTick)) return forageableCache;
        forageableCacheTick = now;
        // mature farm crops count like ripe bushes.
        forageableCache = findNearestForageable(world, 12) != null;
        return forageableCache;
    }

    /**
     * The cache stays fresh for 40 ticks; an unset or backwards clock
     * forces a rescan.
     */
    static boolean isForageCacheFresh(long now, long cacheTick) {
        // Long.MIN_VALUE means never scanned, and now < cacheTick catches a clock that went
        // backwards. With cacheTick 1000, the ticks 1000 to 1039 reuse the result and 1040 forces
        // a rescan.
        return cacheTick != Long.MIN_VALUE
                && now >= cacheTick
                && now < cacheTick + 40L;
    }

    // Ripe berry bushes (stage >= 2) outside registered buildings, and
    // mature crops only inside registered farms.
    private boolean isForageable(class_1937 world, class_2338 pos) {
        VillageManager villages =
                VillageManager.getInstance();
        boolean registeredBuilding = villages.isInBuildingStructure(pos, 1);
        boolean registeredFarm = villages.isInFarmStructure(pos, 1);
        class_2680 s = world.method_8320(pos);
        // A crop that is not yet mature falls through to the bush test, which a crop block cannot
        // pass, so it counts as not forageable.
        if (s.method_26204() instanceof class_2302 crop && crop.method_9825(s)) {
            return forageOwnershipAllowed(true, registeredFarm,
                    registeredBuilding);
        }
        return s.method_26204() instanceof class_3830
                && s.method_11654(class_3830.field_17000) >= 2
                && forageOwnershipAllowed(false, registeredFarm,
                        registeredBuilding);
    }

    /**
     * A registered building always blocks foraging. Outside one, a bush is allowed and a crop is
     * allowed only inside a registered farm, so crop=true, farm=false, building=false gives false.
     */
    static boolean forageOwnershipAllowed(boolean crop,
                                          boolean registeredFarm,
                                          boolean registeredBuilding) {
        if (registeredBuilding) return false;
        return !crop || registeredFarm;
    }

    private class_2338 findNearestForageable(class_1937 world, int r) {
        class_2338 center = villager.method_24515();
        class_2338 best = null;
        double bestD = Double.MAX_VALUE;
        class_2338.class_2339 c = new class_2338.class_2339();
        // bestD holds the squared distance including the y term. A column whose horizontal part
        // alone already reaches bestD cannot win and is skipped. For example, after a hit at (1,
        // 1, 1) with d = 3, the column (0, 2) with dxz = 4 is never probed. When two positions are
        // equally near, the first one found in x, z, y order wins.
        for (int x = -r; x <= r; x++) {
            // 2D axis bound: no y term can make the horizontal radius nearer.
            for (int z = -r; z <= r; z++) {
                double dxz = x * x + z * z;
                if (dxz >= bestD) continue;
                for (int y = -2; y <= 2; y++) {
                    c.method_10103(center.method_10263() + x,
                            center.method_10264() + y,
                            center.method_10260() + z);
                    if (!isForageable(world, c)) continue;
                    double d = dxz + y * y;
                    if (d < bestD) { bestD = d; best = c.method_10062(); }
                }
            }
        }
        return best;
    }

    private void eatForage(class_3218 world, class_2338 pos) {
        // Re-checked here because harvesting changes the block.
        if (!SapienceConfig.get().allowTerrainModification) return;
        class_2680 s = world.method_8320(pos);
        if (s.method_26204() instanceof class_3830
                && s.method_11654(class_3830.field_17000) >= 2) {
            // Stage 3 gives two berries and stage 2 gives one. Resetting the bush to stage 1 makes
            // it unforageable until it grows again.
            int berries = s.method_11654(class_3830.field_17000) >= 3 ? 2 : 1;
            inventory.addOrDrop(new class_1799(class_1802.field_16998,
                    berries));
            world.method_8501(pos, s.method_11657(
                    class_3830.field_17000, 1));
            villager.method_5942().method_6340();
            villager.method_6104(class_1268.field_5808);
            // If the inventory holds food, 50 eating ticks are left for the brain to consume it;
            // otherwise hunger is eased directly by 0.2.
            if (inventory.hasAnyFood()) brain.eatingTicks = 50;
            else needSystem.satisfy(NeedType.HUNGER, 0.2f);
            return;
        }
        // mature crop: collect its drops, break it and replant
        if (s.method_26204() instanceof class_2302 crop) {
            // The drops are added to the inventory first and the block is then broken with its
            // drop flag false, so each item is gathered only once.
            for (class_1799 drop : class_2248.method_9562(s, world, pos, null)) {
                inventory.addOrDrop(drop);
            }
            world.method_22352(pos, false);
            // Putting back the crop block's base state replants it, so the farm tile is not left
            // empty.
            world.method_8501(pos, crop.method_9564());
            villager.method_5942().method_6340();
            villager.method_6104(class_1268.field_5808);
            if (inventory.hasAnyFood()) brain.eatingTicks = 50;
            else if (inventory.hasItem(class_1802.field_8861)) {
                needSystem.satisfy(NeedType.HUNGER, 0.25f);
                inventory.removeItem(class_1802.field_8861, 1);
            } else needSystem.satisfy(NeedType.HUNGER, 0.25f);
            return;
        }
    }

}
