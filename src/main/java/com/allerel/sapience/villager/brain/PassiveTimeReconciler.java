package com.allerel.sapience.villager.brain;

/** Pure passive-state clock decision. */
public final class PassiveTimeReconciler {
    /** Upper bound on the elapsed ticks reported in one reconciliation. */
    public static final long MAX_ELAPSED_TICKS = 2_400_000L;

    private PassiveTimeReconciler() {
    }

    public static long elapsedWorldTicks(boolean hasSavedTick, long savedTick, long currentWorldTick) {
        // A missing or negative tick, or a clock that moved backward, reports 0 elapsed. Otherwise
        // the gap is clamped to 2,400,000.
        if (!hasSavedTick || savedTick < 0 || currentWorldTick < 0 || currentWorldTick < savedTick) {
            return 0;
        }
        return Math.min(MAX_ELAPSED_TICKS, currentWorldTick - savedTick);
    }
}
