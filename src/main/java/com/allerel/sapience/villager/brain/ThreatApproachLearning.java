package com.allerel.sapience.villager.brain;

import net.minecraft.class_2338;

/**
 * A bearing bucket is recorded as generalized spatial knowledge only
 * after repeated attacks provide corroboration. This deliberately favors
 * false under-learning over one experience becoming permanent behavior.
 */
final class ThreatApproachLearning {
    /**
     * Observations of the same octant within one in-game day chain into a
     * single episode; longer gaps start over.
     */
    static final long SAME_EPISODE_TICKS = 24_000L;

    private ThreatApproachLearning() {}

    private static final double SECTOR_RADIANS = Math.PI / 4.0;

    record State(int octant, int observations, long lastObserved) {
        static State empty() {
            return new State(-1, 0, Long.MIN_VALUE);
        }
    }

    /** Returns a 0..7 horizontal bearing bucket, or -1 when geometry is absent. */
    static int octant(class_2338 centre, class_2338 attacker) {
        if (centre == null || attacker == null) return -1;
        int dx = attacker.method_10263() - centre.method_10263();
        // Clockwise from north: 0 = N, 2 = E, 4 = S, 6 = W.
        int dz = attacker.method_10260() - centre.method_10260();
        if (dx == 0 && dz == 0) return -1;
        double angle = Math.atan2(dx, -dz);
        return Math.floorMod(
                (int) Math.round(angle / SECTOR_RADIANS), 8);
    }

    /** Pure, bounded state transition. */
    static State observe(State previous, int octant, long now) {
        if (octant < 0 || octant > 7) {
            return previous != null ? previous : State.empty();
        }
        // Treat stale, unset or backwards-clock state as a fresh episode
        // instead of learning from a negative interval.
        if (previous == null || previous.octant() != octant
                || previous.lastObserved() == Long.MIN_VALUE
                || now < previous.lastObserved()
                || now - previous.lastObserved() > SAME_EPISODE_TICKS) {
            return new State(octant, 1, now);
        }
        return new State(octant, Math.min(3,
                previous.observations() + 1), now);
    }

    /** True only on the observation that first reaches the two-sample bar. */
    static boolean newlyLearned(State previous, State current) {
        return current != null
                && current.observations() >= 2
                && (previous == null || previous.octant() != current.octant()
                || previous.observations() < 2);
    }
}
