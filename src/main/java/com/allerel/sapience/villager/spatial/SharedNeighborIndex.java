/*
 * Finds living villagers near a villager or a block position, using a per-dimension grid of
 * 16-block XZ cells. The grid is rebuilt at most once per tick unless invalidate or clear has
 * advanced the generation counter. Villagers come from the brains registered with
 * SmartVillagerManager, not from the level's entity list. Both queries scan only cells overlapping
 * the query square, filter by squared distance, and sort by distance and then method_5667. The
 * cell and key helpers are also used by SharedHostileIndex.
 */
package com.allerel.sapience.villager.spatial;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_5321;

/**
 * Spatial index for living villager proximity. Entries are returned in a stable order,
 * sorted by distance and then UUID.
 */
public final class SharedNeighborIndex {
    /**
     * Width of one grid cell in blocks, used by cell for both indexes.
     */
    static final int CELL_SIZE = 16;

    private static final SharedNeighborIndex INSTANCE = new SharedNeighborIndex();

    /**
     * Records the tick and the generation it was built under; a mismatch in either forces a
     * rebuild.
     */
    private record Snapshot(long tick, long generation, Map<Long, List<class_1646>> cells) {}

    private final Map<class_5321<class_1937>, Snapshot> snapshots = new HashMap<>();
    /**
     * Advances on invalidate and clear, so a cached snapshot goes stale even within the same tick.
     */
    private long generation;

    private SharedNeighborIndex() {}

    public static SharedNeighborIndex getInstance() {
        return INSTANCE;
    }

    /** Forces the next query to rebuild the snapshot. */
    public void invalidate() {
        // Leaves the map in place; the generation mismatch alone makes the next query rebuild.
        this.generation++;
    }

    public void clear() {
        this.snapshots.clear();
        // Also advances the generation, although the map is already empty.
        this.generation++;
    }

    public List<class_1646> nearby(class_1646 origin, double range) {
        // A villager with no level returns an empty list before any snapshot is read.
        if (origin == null || range < 0.0 || origin.method_37908() == null) {
            return List.of();
        }

        class_1937 level = origin.method_37908();
        Snapshot snapshot = snapshot(level);
        // Cell bounds cover the square around the origin: x = -5 with range 10 spans cells
        // floor(-15/16) = -1 through floor(5/16) = 0.
        int minX = cell(origin.method_23317() - range), maxX = cell(origin.method_23317() + range);
        int minZ = cell(origin.method_23321() - range), maxZ = cell(origin.method_23321() + range);
        double rangeSq = range * range;
        List<class_1646> result = new ArrayList<>();
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                for (class_1646 candidate : snapshot.cells().getOrDefault(key(cx, cz), List.of())) {
                    // The reference comparison excludes the origin itself. Liveness is rechecked
                    // because the snapshot may date from earlier in the tick or generation.
                    if (candidate != origin && candidate.method_5805() && !candidate.method_31481()
                            && origin.method_5858(candidate) <= rangeSq) {
                        result.add(candidate);
                    }
                }
            }
        }
        result.sort(Comparator.comparingDouble((class_1646 candidate) -> origin.method_5858(candidate))
                .thenComparing(class_1297::method_5667));
        return result;
    }

    /** Live villagers within range of a block position. */
    public List<class_1646> nearbyFromPoint(class_1937 level, class_2338 point, double range) {
        if (level == null || point == null || range < 0.0) return List.of();
        Snapshot snapshot = snapshot(level);
        // The query centre is class_243.method_24953 of the block position, and distances are
        // measured from it rather than from the block corner.
        class_243 center = class_243.method_24953(point);
        int minX = cell(center.field_1352 - range), maxX = cell(center.field_1352 + range);
        int minZ = cell(center.field_1350 - range), maxZ = cell(center.field_1350 + range);
        double rangeSq = range * range;
        List<class_1646> result = new ArrayList<>();
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                for (class_1646 candidate : snapshot.cells().getOrDefault(key(cx, cz), List.of())) {
                    // Unlike nearby, there is no origin to exclude, so every live villager within
                    // range is returned.
                    if (candidate.method_5805() && !candidate.method_31481()
                            && candidate.method_19538().method_1025(center) <= rangeSq) {
                        result.add(candidate);
                    }
                }
            }
        }
        result.sort(Comparator.comparingDouble((class_1646 v) -> v.method_19538().method_1025(center))
                .thenComparing(class_1297::method_5667));
        return result;
    }

    private Snapshot snapshot(class_1937 level) {
        class_5321<class_1937> dimension = level.method_27983();
        long tick = level.method_8510();
        Snapshot cached = this.snapshots.get(dimension);
        // Reuses the snapshot only when both the tick and the generation match.
        if (cached != null && cached.tick() == tick && cached.generation() == this.generation) {
            return cached;
        }

        Map<Long, List<class_1646>> cells = new HashMap<>();
        // A villager without a registered brain never appears in either query.
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 villager = brain.getVillager();
            if (villager != null && !villager.method_31481() && villager.method_5805()
                    && villager.method_37908() != null
                    && villager.method_37908().method_27983().equals(dimension)) {
                long cell = key(cell(villager.method_23317()), cell(villager.method_23321()));
                cells.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(villager);
            }
        }
        for (List<class_1646> occupants : cells.values()) {
            // Sorting each cell by method_5667 keeps the scan order independent of the manager's
            // iteration order.
            occupants.sort(Comparator.comparing(class_1297::method_5667));
        }
        Snapshot built = new Snapshot(tick, this.generation, cells);
        this.snapshots.put(dimension, built);
        return built;
    }

    static int cell(double coordinate) {
        // Math.floor makes negative coordinates fall into negative cells: -1 gives -1, -16 gives
        // -1 and -17 gives -2, where a plain cast would turn -1/16 into 0.
        return (int) Math.floor(coordinate / CELL_SIZE);
    }

    static long key(int x, int z) {
        // Puts x in the high 32 bits and z in the low 32. The mask stops a negative z from
        // sign-extending over x: x = 1 with z = -1 gives 0x00000001FFFFFFFF.
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }
}
