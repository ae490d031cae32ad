package com.allerel.sapience.villager.math;

/**
 * Small bounded response helpers used across needs, cognition, and social code.
 *
 * <p>These functions shape scores whose inputs are already normalized.
 * All outputs stay inside [0, 1].</p>
 */
public final class ResponseCurve {

    private ResponseCurve() {}

    /** Clamps input to [0, 1]; NaN is treated as empty. */
    public static float clamp01(float x) {
        if (Float.isNaN(x)) return 0f;
        // NaN fails every comparison and would pass through unchanged, so it is caught above and
        // mapped to 0.
        return x < 0f ? 0f : x > 1f ? 1f : x;
    }

    /** Clamps input to [lo, hi]; NaN becomes lo. */
    public static float clamp(float x, float lo, float hi) {
        // NaN fails every comparison and would be returned unclamped, so it is mapped to lo first.
        if (Float.isNaN(x)) return lo;
        return x < lo ? lo : x > hi ? hi : x;
    }

    /** Linear response on normalized input. */
    public static float linear(float x) {
        return clamp01(x);
    }

    /** Quadratic response: small inputs produce small outputs. */
    public static float quadratic(float x) {
        float c = clamp01(x);
        return c * c;
    }

    /** Inverse response: high input gives low output. */
    public static float inverse(float x) {
        return 1f - clamp01(x);
    }

    /**
     * Logistic squash centered at x0 with steepness k.
     * The range is open at both asymptotes; callers compose it
     * with clamp01 where a bounded score is required.
     */
    public static float logistic(float x, float x0, float k) {
        // At x == x0 the result is 0.5. With k = 4, x - x0 = 1 gives about 0.98.
        return 1f / (1f + (float) Math.exp(-k * (x - x0)));
    }
}
