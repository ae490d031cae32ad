package com.allerel.sapience.villager.spatial;

import java.util.UUID;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;

/**
 * Deterministic spatial-query primitives: ring slots around a point, facing
 * checks and a stable proximity ordering.
 */
public final class SpatialQuery {

    private SpatialQuery() {
    }

    /**
     * Angular fraction in [0,1) of slot {@code slotIndex} out of {@code totalSlots},
     * evenly spaced. Deterministic for equal inputs.
     */
    public static double evenSlotTurns(int slotIndex, int totalSlots) {
        if (totalSlots < 1) totalSlots = 1;
        int idx = ((slotIndex % totalSlots) + totalSlots) % totalSlots;
        return idx / (double) totalSlots;
    }

    /**
     * A safe, standable block for a ring slot around {@code center}. Strategy:
     * try the requested angle first, then jitter outward in both directions, then
     * relax the radius. Returns null if no standable column is found.
     */
    public static class_2338 ringSlot(class_1937 world, class_243 center, double radius,
                                      int slotIndex, int totalSlots, double baseTurns) {
        if (totalSlots < 1) totalSlots = 1;
        double base = baseTurns + evenSlotTurns(slotIndex, totalSlots);

        // jitter order: 0, +0.5/N, -0.5/N, +1/N, -1/N, +1.5/N, -1.5/N
        double[] offsets = {0.0, 0.5 / totalSlots, -0.5 / totalSlots,
                1.0 / totalSlots, -1.0 / totalSlots, 1.5 / totalSlots, -1.5 / totalSlots};

        int yGuess = (int) Math.floor(center.field_1351);
        for (double r = radius; r >= 1.5; r -= 0.5) {
            for (double off : offsets) {
                double theta = (base + off) * 2.0 * Math.PI;
                int x = (int) Math.floor(center.field_1352 + Math.cos(theta) * r);
                int z = (int) Math.floor(center.field_1350 + Math.sin(theta) * r);
                class_2338 spot = standableColumn(world, x, yGuess, z);
                if (spot != null) return spot;
            }
        }
        return null;
    }

    /** Finds a 2-high standable air column near yGuess in column (x,z). */
    private static class_2338 standableColumn(class_1937 world, int x, int yGuess, int z) {
        for (int dy = 2; dy >= -3; dy--) {
            class_2338 feet = new class_2338(x, yGuess + dy, z);
            class_2680 below = world.method_8320(feet.method_10074());
            if (below.method_26212(world, feet.method_10074()) && below.method_26227().method_15769()
                    && world.method_8320(feet).method_26215() && world.method_8320(feet).method_26227().method_15769()
                    && world.method_8320(feet.method_10084()).method_26215()) {
                return feet;
            }
        }
        return null;
    }

    /**
     * Cosine of the angle between from->a and from->b, in [-1,1]; 0 when either
     * vector is degenerate.
     */
    public static double facingDot(class_243 from, class_243 a, class_243 b) {
        class_243 va = a.method_1020(from);
        class_243 vb = b.method_1020(from);
        double la = va.method_1033(), lb = vb.method_1033();
        if (la < 1e-6 || lb < 1e-6) return 0.0;
        return va.method_1026(vb) / (la * lb);
    }

    /** Deterministic tie-break: closest first, then lowest UUID. */
    public static int byDistanceThenUuid(double squaredDistA, UUID idA,
                                         double squaredDistB, UUID idB) {
        int d = Double.compare(squaredDistA, squaredDistB);
        return (d != 0) ? d : idA.compareTo(idB);
    }
}
