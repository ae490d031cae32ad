/*
 * Caches the live hostile mobs of each server dimension, bucketed into square XZ cells, and
 * rebuilds the cache at most once per game tick per dimension. Cell sizing and key packing come
 * from SharedNeighborIndex, so both indexes divide space the same way. nearby fetches or rebuilds
 * the snapshot for the villager's level and scans only the cells overlapping the query square. It
 * then keeps the hostiles within the true distance and returns them sorted. One shared instance
 * holds the cache until clear is called.
 */
package com.allerel.sapience.villager.spatial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1588;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_5321;

/** Per-tick snapshot of hostile mobs, bucketed by cell. */
public final class SharedHostileIndex {
    private static final SharedHostileIndex INSTANCE = new SharedHostileIndex();

    /**
     * Stores the game tick it was built on; a query in any later tick triggers a rebuild.
     */
    private record Snapshot(long tick, Map<Long, List<class_1588>> cells) {}

    /**
     * Holds one snapshot per dimension key, replaced on rebuild.
     */
    private final Map<class_5321<class_1937>, Snapshot> snapshots = new HashMap<>();

    private SharedHostileIndex() {}

    public static SharedHostileIndex getInstance() {
        return INSTANCE;
    }

    public void clear() {
        this.snapshots.clear();
    }

    public List<class_1588> nearby(class_1646 villager, double range) {
        // Only a server level (class_3218) is indexed; any other level, a null villager or a
        // negative range gives an empty list.
        if (villager == null || !(villager.method_37908() instanceof class_3218 level)
                || range < 0.0) {
            return List.of();
        }

        Snapshot snapshot = snapshot(level);
        // Bounds the cell scan by the query square. At x = 100 with range 20, cells floor(80/16) =
        // 5 through floor(120/16) = 7 are scanned.
        int minX = SharedNeighborIndex.cell(villager.method_23317() - range);
        int maxX = SharedNeighborIndex.cell(villager.method_23317() + range);
        int minZ = SharedNeighborIndex.cell(villager.method_23321() - range);
        int maxZ = SharedNeighborIndex.cell(villager.method_23321() + range);
        double rangeSquared = range * range;
        List<class_1588> result = new ArrayList<>();
        for (int cellX = minX; cellX <= maxX; cellX++) {
            for (int cellZ = minZ; cellZ <= maxZ; cellZ++) {
                for (class_1588 hostile : snapshot.cells()
                        .getOrDefault(SharedNeighborIndex.key(cellX, cellZ), List.of())) {
                    // Rechecks liveness and removal because the snapshot may have been built
                    // earlier in the same tick. The squared-distance test trims the square's
                    // corners to a circle.
                    if (hostile.method_5805() && !hostile.method_31481()
                            && villager.method_5858(hostile) <= rangeSquared) {
                        result.add(hostile);
                    }
                }
            }
        }
        // Sorts by distance, with ties broken by method_5667, so repeated queries return the same
        // order.
        result.sort(Comparator.comparingDouble((class_1588 hostile) -> villager.method_5858(hostile))
                .thenComparing(class_1297::method_5667));
        return result;
    }

    private Snapshot snapshot(class_3218 level) {
        class_5321<class_1937> dimension = level.method_27983();
        long tick = level.method_8510();
        Snapshot cached = this.snapshots.get(dimension);
        // Reuses the snapshot only within the tick it was built.
        if (cached != null && cached.tick() == tick) {
            return cached;
        }
        Map<Long, List<class_1588>> cells = new HashMap<>();
        // Only class_1588 entities that are alive and not removed at build time are bucketed.
        for (class_1297 entity : level.method_27909()) {
            if (entity instanceof class_1588 hostile && hostile.method_5805()
                    && !hostile.method_31481()) {
                long key = SharedNeighborIndex.key(SharedNeighborIndex.cell(hostile.method_23317()),
                        SharedNeighborIndex.cell(hostile.method_23321()));
                cells.computeIfAbsent(key, ignored -> new ArrayList<>()).add(hostile);
            }
        }
        for (List<class_1588> occupants : cells.values()) {
            // Sorts each cell by method_5667 so scan order does not depend on entity iteration
            // order.
            occupants.sort(Comparator.comparing(class_1297::method_5667));
        }
        Snapshot built = new Snapshot(tick, cells);
        this.snapshots.put(dimension, built);
        return built;
    }
}
