// Stand-in for Minecraft 1.21.1 world/poi/PointOfInterestStorage (intermediary class_4153): only the members the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** The points of interest of a world, kept as their blocks are placed and removed. */
public class class_4153 {
    private final Map<class_2338, class_4156> points = new LinkedHashMap<>();

    /** Updates the points of interest at a position whose block changed. */
    void onBlockChanged(class_2338 pos, class_2680 newState) {
        class_6880<class_4158> type = class_7477.typeOf(newState);
        class_4156 existing = points.get(pos);
        if (type == null) {
            points.remove(pos);
        } else if (existing == null || existing.method_19142() != type) {
            points.put(pos, new class_4156(pos, type));
        }
    }

    /**
     * getInSquare(typePredicate, center, radius, occupationStatus): the points within the square of the
     * radius around the centre (any height) whose kind and occupation match.
     */
    public Stream<class_4156> method_22383(Predicate<class_6880<class_4158>> typePredicate, class_2338 pos, int radius,
                                            class_4155 occupationStatus) {
        List<class_4156> result = new ArrayList<>();
        for (class_4156 poi : points.values()) {
            class_2338 p = poi.method_19141();
            if (Math.abs(p.method_10263() - pos.method_10263()) <= radius && Math.abs(p.method_10260() - pos.method_10260()) <= radius
                    && typePredicate.test(poi.method_19142()) && occupationStatus.test(poi)) {
                result.add(poi);
            }
        }
        return result.stream();
    }

    /** getType(BlockPos) */
    public java.util.Optional<class_6880<class_4158>> method_19132(class_2338 pos) {
        class_4156 poi = points.get(pos);
        return java.util.Optional.ofNullable(poi == null ? null : poi.method_19142());
    }

    /** PointOfInterestStorage.OccupationStatus */
    public enum class_4155 implements Predicate<class_4156> {
        /** HAS_SPACE */
        field_18489,
        /** IS_OCCUPIED */
        field_18488,
        /** ANY */
        field_18487;

        @Override
        public boolean test(class_4156 poi) {
            return switch (this) {
                case field_18489 -> poi.method_19144();
                case field_18488 -> poi.method_19143();
                case field_18487 -> true;
            };
        }
    }
}
