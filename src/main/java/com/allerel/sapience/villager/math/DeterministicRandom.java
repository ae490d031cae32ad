package com.allerel.sapience.villager.math;

/**
 * A small seeded random stream whose whole state is one {@code long}, so it can be saved and
 * restored exactly: after {@code setState(getState())} on another instance, both draw the same
 * sequence. The brain seeds it from the villager's UUID, so every villager's choices are fixed
 * by its identity and a reloaded villager continues where it stopped.
 *
 * <p>The generator is splitmix64: the state advances by a fixed odd constant on every draw and
 * the output is a mix of the new state. Any seed, including 0, gives a full-quality stream.</p>
 */
public final class DeterministicRandom {

    /** The splitmix64 increment (the 64-bit golden ratio). */
    private static final long GAMMA = 0x9E3779B97F4A7C15L;

    private long state;

    /** Starts the stream at {@code seed}; {@link #getState()} returns the seed until the first draw. */
    public DeterministicRandom(long seed) {
        this.state = seed;
    }

    /** The current state, to be saved and later passed to {@link #setState}. */
    public long getState() { return state; }

    /** Resumes the stream from a state returned by {@link #getState}. */
    public void setState(long state) { this.state = state; }

    /** The next 64 well-mixed bits. */
    private long next64() {
        state += GAMMA;
        long z = state;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Uniform in [0, bound). Draws that would make the low values more likely are rejected and
     * redrawn, so every value is equally likely.
     *
     * @throws IllegalArgumentException if {@code bound} is not positive
     */
    public int nextInt(int bound) {
        if (bound <= 0) throw new IllegalArgumentException("bound must be positive: " + bound);
        int r = (int) (next64() >>> 33);                  // 31 random bits
        int m = bound - 1;
        if ((bound & m) == 0) return (int) ((bound * (long) r) >> 31);   // power of two
        // u - r + m overflows past Integer.MAX_VALUE exactly when u lies in the last, partial
        // block of size bound, which is the biased tail.
        int u = r;
        while (u - (r = u % bound) + m < 0) u = (int) (next64() >>> 33);
        return r;
    }

    /** Uniform in [0, 1), with 24 bits of precision. */
    public float nextFloat() {
        return (next64() >>> 40) * 0x1.0p-24f;
    }
}
