package com.allerel.sapience.villager.brain;

/**
 * Pure hysteretic activity bands. Boundary order is explicit: ACTIVE is the inclusive
 * active island, BACKGROUND runs while a player is within its inclusive radius, and
 * DORMANT lies beyond it.
 */
public final class SimulationBand {
    private SimulationBand() {
    }

    public enum Tier {
        ACTIVE,
        BACKGROUND,
        DORMANT
    }

    /** Persisted continuity phase. Loaded villager bands project active/background/dormant;
     *  unloaded storage has its own state. */
    public enum ContinuityState {
        ACTIVE_LOADED,
        BACKGROUND_LOADED,
        DORMANT_LOADED,
        UNLOADED_STORED
    }

    /**
     * One-shot band classifier without hysteresis.
     */
    public static Tier classify(
            double nearestPlayerDistance,
            double activeDistance,
            double backgroundDistance) {
        // Non-finite or inconsistent radii fall to DORMANT instead of throwing.
        if (!valid(nearestPlayerDistance, activeDistance, backgroundDistance)) {
            return Tier.DORMANT;
        }

        // A negative distance is treated as 0.
        double distance = Math.max(0.0D, nearestPlayerDistance);
        if (distance > backgroundDistance) {
            return Tier.DORMANT;
        }
        // Both radii are inclusive: a player exactly at activeDistance keeps ACTIVE.
        return distance > activeDistance ? Tier.BACKGROUND : Tier.ACTIVE;
    }

    /**
     * Continuous transition classifier. Each migration uses an inward enter line
     * and an outward exit line, so small crossings cannot chatter across a boundary.
     */
    public static Tier stabilize(
            Tier previous,
            double nearestPlayerDistance,
            double activeDistance,
            double backgroundDistance) {
        if (!valid(nearestPlayerDistance, activeDistance, backgroundDistance)) {
            return Tier.DORMANT;
        }
        if (previous == null) {
            return classify(nearestPlayerDistance, activeDistance, backgroundDistance);
        }

        double distance = Math.max(0.0D, nearestPlayerDistance);
        // Example: active 64, background 128 give margin 4. That makes activeEnter 60, activeLeave
        // 68, backgroundEnter 124 and backgroundLeave 132.
        double margin = hysteresisMargin(activeDistance, backgroundDistance);
        double activeEnter = Math.max(0.0D, activeDistance - margin);
        double activeLeave = activeDistance + margin;
        // Floored at activeDistance so the background entry line never falls inside the active
        // radius.
        double backgroundEnter = Math.max(activeDistance, backgroundDistance - margin);
        double backgroundLeave = backgroundDistance + margin;

        return switch (previous) {
            // ACTIVE may drop straight to DORMANT when the distance passes backgroundLeave.
            case ACTIVE -> distance > backgroundLeave
                    ? Tier.DORMANT
                    : distance > activeLeave ? Tier.BACKGROUND : Tier.ACTIVE;
            case BACKGROUND -> distance <= activeEnter
                    ? Tier.ACTIVE
                    : distance > backgroundLeave ? Tier.DORMANT : Tier.BACKGROUND;
            // DORMANT goes directly to ACTIVE when the distance is at or inside activeEnter.
            case DORMANT -> distance <= activeEnter
                    ? Tier.ACTIVE
                    : distance <= backgroundEnter ? Tier.BACKGROUND : Tier.DORMANT;
        };
    }

    /**
     * Buffered shell width in blocks: a sixteenth of the active radius, at least one
     * block and at most eight.
     */
    public static double hysteresisMargin(double activeDistance, double backgroundDistance) {
        if (!Double.isFinite(activeDistance)
                || !Double.isFinite(backgroundDistance)
                || activeDistance <= 0.0D
                || backgroundDistance < activeDistance) {
            return 0.0D;
        }
        // Since background is at least active here, the min is the active radius. Example: active
        // 10 gives 0.625, raised to 1. Active 200 gives 12.5, capped at 8.
        return Math.min(8.0D, Math.max(1.0D, Math.min(activeDistance, backgroundDistance) / 16.0D));
    }

    public static ContinuityState loadedState(Tier tier) {
        // Null maps to DORMANT_LOADED. This method never yields UNLOADED_STORED.
        if (tier == null) {
            return ContinuityState.DORMANT_LOADED;
        }
        return switch (tier) {
            case ACTIVE -> ContinuityState.ACTIVE_LOADED;
            case BACKGROUND -> ContinuityState.BACKGROUND_LOADED;
            case DORMANT -> ContinuityState.DORMANT_LOADED;
        };
    }

    private static boolean valid(
            double nearestPlayerDistance,
            double activeDistance,
            double backgroundDistance) {
        return Double.isFinite(nearestPlayerDistance)
                && Double.isFinite(activeDistance)
                && Double.isFinite(backgroundDistance)
                && activeDistance > 0.0D
                && backgroundDistance > 0.0D
                && backgroundDistance >= activeDistance;
    }
}
