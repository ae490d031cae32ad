/*
 * Tests DeterministicRandom for reproducibility, resumable state and range. Streams are compared
 * through draws, which alternates nextInt(1000) and nextFloat so both kinds of draw advance the
 * same state. Equal seeds must give equal arrays, and getState with setState must hand a stream
 * over midway. nextInt must stay within its bound and reject a bound of zero.
 */
package com.allerel.sapience.villager.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DeterministicRandomTest {

    /** A mixed run of draws, as the brain and speech make them. */
    private static float[] draws(DeterministicRandom r, int n) {
        float[] out = new float[n];
        // Even indices hold an integer below 1000 widened to float and odd ones a float, so a
        // divergence in either method shows up in the array.
        for (int i = 0; i < n; i++) out[i] = i % 2 == 0 ? r.nextInt(1000) : r.nextFloat();
        return out;
    }

    @Test
    void sameSeedGivesSameStreamAndSeedsDiffer() {
        assertArrayEquals(draws(new DeterministicRandom(42L), 50), draws(new DeterministicRandom(42L), 50));
        assertFalse(Arrays.equals(draws(new DeterministicRandom(42L), 50), draws(new DeterministicRandom(43L), 50)));
        // Seed 0 (speech's default) is not degenerate.
        float[] zero = draws(new DeterministicRandom(0L), 50);
        assertFalse(Arrays.equals(zero, new float[50]));
    }

    @Test
    void savedStateResumesExactlyWhereTheStreamStopped() {
        DeterministicRandom original = new DeterministicRandom(-7L);
        draws(original, 13);
        long saved = original.getState();
        float[] expected = draws(original, 40);

        // The second generator starts from an unrelated seed, so matching the expected draws shows
        // setState replaces the whole state.
        DeterministicRandom restored = new DeterministicRandom(999L);
        restored.setState(saved);
        assertArrayEquals(expected, draws(restored, 40));
    }

    @Test
    void drawsStayInRangeAndSpreadEvenly() {
        DeterministicRandom r = new DeterministicRandom(12345L);
        int[] counts = new int[3];
        for (int i = 0; i < 30_000; i++) counts[r.nextInt(3)]++;
        // Thirty thousand draws over three buckets expect 10,000 each, and the test allows 500
        // either way, about 5 percent.
        for (int c : counts) assertTrue(c > 9_500 && c < 10_500, "count " + c);
        for (int i = 0; i < 10_000; i++) {
            int p = r.nextInt(8);
            float f = r.nextFloat();
            assertTrue(p >= 0 && p < 8);
            assertTrue(f >= 0f && f < 1f);
        }
        // A bound of zero must throw IllegalArgumentException rather than return a value.
        assertThrows(IllegalArgumentException.class, () -> r.nextInt(0));
    }
}
