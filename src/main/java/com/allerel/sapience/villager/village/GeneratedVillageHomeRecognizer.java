package com.allerel.sapience.villager.village;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;

/**
 * Recognises a house that the world generated (not one the village built) from a bed a villager slept
 * in: the bed must stand in a closed, roofed room. It only reads the world; the room's beds that pass the
 * caller's safety check become the home's capacity.
 */
public final class GeneratedVillageHomeRecognizer {

    /** How far the room may spread from the bed before the space counts as open ground. */
    private static final int MAX_RADIUS = 8;
    /** Room cells may lie this far below and above the cell over the bed. */
    private static final int MAX_DROP = 2;
    private static final int MAX_RISE = 4;
    /** A larger air volume is no house room. */
    private static final int MAX_CELLS = 512;
    /** Every room cell needs a solid block this close above it. */
    private static final int ROOF_SEARCH = 6;

    private GeneratedVillageHomeRecognizer() {}

    /**
     * The home around {@code bed}, or null when the bed is not inside a closed, roofed room or no bed of
     * that room passes {@code safeReachableBed}. The origin is the room's lowest north-west corner, so the
     * same house is recognised under the same origin from any of its beds.
     */
    public static VillageManager.GeneratedHome recognize(class_3218 world, class_2338 bed,
                                                         Predicate<class_2338> safeReachableBed) {
        if (world == null || bed == null || !(world.method_8320(bed).method_26204() instanceof class_2244)) {
            return null;
        }
        Set<class_2338> room = enclosedRoom(world, bed.method_10084());
        if (room == null) return null;
        List<class_2338> beds = new ArrayList<>();
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        for (class_2338 cell : room) {
            minX = Math.min(minX, cell.method_10263());
            minY = Math.min(minY, cell.method_10264());
            minZ = Math.min(minZ, cell.method_10260());
            class_2338 below = cell.method_10074();
            class_2680 state = world.method_8320(below);
            // One entry per bed: its foot half.
            if (state.method_26204() instanceof class_2244
                    && state.method_11654(class_2244.field_9967) == class_2742.field_12557
                    && safeReachableBed.test(below)) {
                beds.add(below.method_10062());
            }
        }
        if (beds.isEmpty()) return null;
        beds.sort(Comparator.comparingLong(class_2338::method_10063));
        return new VillageManager.GeneratedHome(new class_2338(minX, minY, minZ), beds);
    }

    /** The air cells connected to {@code start}, or null when they reach open ground or open sky. */
    private static Set<class_2338> enclosedRoom(class_3218 world, class_2338 start) {
        if (!world.method_8320(start).method_26215()) return null;
        Set<class_2338> seen = new HashSet<>();
        ArrayDeque<class_2338> open = new ArrayDeque<>();
        seen.add(start);
        open.add(start);
        while (!open.isEmpty()) {
            class_2338 cell = open.poll();
            if (Math.abs(cell.method_10263() - start.method_10263()) > MAX_RADIUS
                    || Math.abs(cell.method_10260() - start.method_10260()) > MAX_RADIUS
                    || cell.method_10264() < start.method_10264() - MAX_DROP
                    || cell.method_10264() > start.method_10264() + MAX_RISE
                    || seen.size() > MAX_CELLS
                    || !roofed(world, cell)) {
                return null;
            }
            for (class_2338 next : List.of(cell.method_10095(), cell.method_10072(), cell.method_10078(),
                    cell.method_10067(), cell.method_10084(), cell.method_10074())) {
                if (world.method_8320(next).method_26215() && seen.add(next)) open.add(next);
            }
        }
        return seen;
    }

    private static boolean roofed(class_3218 world, class_2338 cell) {
        class_2338 above = cell;
        for (int i = 0; i < ROOF_SEARCH; i++) {
            above = above.method_10084();
            if (!world.method_8320(above).method_26215()) return true;
        }
        return false;
    }
}
