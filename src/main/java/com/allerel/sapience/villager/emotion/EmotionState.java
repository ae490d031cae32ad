package com.allerel.sapience.villager.emotion;

import com.allerel.sapience.villager.math.ResponseCurve;

import net.minecraft.class_2487;

/**
 * Holds current emotional state and decay.
 */
public class EmotionState {
    private static final Emotion[] VALUES = Emotion.values();
    private final float[] intensities = new float[VALUES.length];
    private final float[] mood = new float[VALUES.length];

    private static final float MOOD_INERTIA = 0.995f;
    private static final float MOOD_INFLUENCE = 0.005f;

    /** Upper bound of how much a masked negative (fear/sorrow) can be suppressed when composure
     *  is perfect. Masking never hides a feeling entirely: even full composure leaves part of it
     *  visible. */
    public static final float MASK_DEPTH = 0.85f;

    public void trigger(Emotion emotion, float intensity) {
        float current = intensities[emotion.ordinal()];
        float newVal = Math.min(1.0f, current + intensity);
        intensities[emotion.ordinal()] = newVal;

        Emotion opposite = emotion.getOpposite();
        float oppCurrent = intensities[opposite.ordinal()];
        // The opposite emotion loses a quarter of the requested amount, even when the target was
        // already capped at 1. A trigger of 0.4 lowers the opposite by 0.1.
        intensities[opposite.ordinal()] = Math.max(0.0f, oppCurrent - (intensity * 0.25f));
    }

    /**
     * Gently approach an emotion toward a target ceiling without exceeding it. Each call closes
     * the given fraction of the remaining gap; an emotion already at or above the ceiling is left
     * untouched.
     */
    public void approachToward(Emotion emotion, float ceiling, float fraction) {
        float cap = Math.max(0.0f, Math.min(1.0f, ceiling));
        float current = intensities[emotion.ordinal()];
        // Never lowers an emotion, so a low ceiling cannot pull a strong feeling down.
        if (current >= cap) return;
        float f = Math.max(0.0f, Math.min(1.0f, fraction));
        float next = current + (cap - current) * f;
        intensities[emotion.ordinal()] = Math.min(cap, next);
    }

    /**
     * Emotional contagion (social layer): nudge an emotion toward the ceiling a nearby speaker is
     * showing.
     */
    public void approachFromContagion(Emotion emotion, float ceiling, float fraction) {
        approachToward(emotion, ceiling, fraction);
    }

    /**
     * Soft recall: calling up a remembered moment lets part of its feeling drift back. Deliberately
     * weak, so a remembered joy can warm a sour stretch without masking how the villager is
     * actually doing right now. Only ever raises, and only up to a fraction of how intense the
     * memory was.
     */
    public void echoMemory(Emotion emotion, float memoryIntensity) {
        // A memory at full intensity gives a ceiling of 0.3, so one call from zero reaches 0.15.
        float strength = Math.max(0.0f, Math.min(1.0f, memoryIntensity)) * 0.3f;
        approachToward(emotion, strength, 0.5f);
    }

    /**
     * A recurring prosocial beat (noticing somebody, settling into an encounter): each repeat
     * closes half the remaining gap to the ceiling, so repeated moments compound instead of
     * re-adding one unchanged baseline, while still saturating at the ceiling.
     */
    public void triggerRecurring(Emotion emotion, float amount) {
        float ceiling = Math.max(0.0f, Math.min(1.0f, amount));
        int i = emotion.ordinal();
        float current = intensities[i];
        if (current >= ceiling) return;
        // Current 0.2 with amount 0.6 gives a rise of 0.2, to 0.4. The opposite then loses 0.05, a
        // quarter of the actual rise rather than of the amount.
        float rise = (ceiling - current) * 0.5f;
        intensities[i] = current + rise;
        int opp = emotion.getOpposite().ordinal();
        intensities[opp] = Math.max(0.0f, intensities[opp] - (rise * 0.25f));
    }

    public void decay() {
        decay(1.0f);
    }

    /**
     * Decay with a valence bias. Low wellbeing weakens how much current joy feeds into the
     * lasting mood.
     *
     * @param wellbeing01 the villager's wellbeing on [0,1]; lower wellbeing = less joy carried into mood
     */
    public void decay(float wellbeing01) {
        float w = Math.max(0.0f, Math.min(1.0f, wellbeing01));
        for (Emotion e : VALUES) {
            int i = e.ordinal();
            float current = intensities[i];
            if (current > 0.0f) {
                float decayed = current - e.getDecayRate();
                intensities[i] = Math.max(0.0f, decayed);
            }

            float currentMood = mood[i];
            // Mood is a running average. With a steady intensity I, mood settles where m = 0.995m
            // + 0.005I, which means m = I, so mood tracks long-run intensity.
            float influence = intensities[i] * MOOD_INFLUENCE;
            // At wellbeing 0, joy adds nothing to mood, and existing joy mood simply fades.
            if (e == Emotion.JOY) influence *= w;
            float newMood = (currentMood * MOOD_INERTIA) + influence;
            mood[i] = Math.min(1.0f, newMood);
        }
    }

    /**
     * Reconcile decay with game time that passed while the chunk was unloaded, applying one decay
     * step per 100 elapsed ticks (capped) so the state after an absence matches the state the
     * villager would have walked back into.
     */
    public void reconcilePassiveTime(long elapsedWorldTicks) {
        // One decay step per 100 ticks, capped at 24,000 steps; a negative elapsed time gives 0
        // steps and changes nothing. For example, 12,345 ticks give 123 steps.
        long steps = Math.max(0L, Math.min(24_000L, elapsedWorldTicks / 100L));
        if (steps == 0L) return;
        // This is the closed form of applying MOOD_INERTIA once per step. During an absence no
        // intensity feeds back into mood, so mood only fades: 100 steps keep about 61% of it.
        double moodRetention = Math.pow(MOOD_INERTIA, steps);
        for (Emotion emotion : VALUES) {
            int i = emotion.ordinal();
            // Intensity falls linearly, by the decay rate times the step count, and stops at zero.
            intensities[i] = Math.max(0.0f, intensities[i] - (emotion.getDecayRate() * steps));
            mood[i] = (float) Math.max(0.0, Math.min(1.0, mood[i] * moodRetention));
        }
    }

    public float getIntensity(Emotion emotion) {
        return intensities[emotion.ordinal()];
    }

    public float getMood(Emotion emotion) {
        return mood[emotion.ordinal()];
    }

    public Emotion getDominantEmotion() {
        Emotion dominant = Emotion.JOY;
        float highest = 0.0f;
        for (Emotion e : VALUES) {
            float v = intensities[e.ordinal()];
            if (v > highest) {
                highest = v;
                dominant = e;
            }
        }
        // JOY is only a placeholder. The result is null unless some intensity exceeds 0.05. On
        // ties, the earlier emotion in enum order wins because the comparison is strict.
        return highest > 0.05f ? dominant : null;
    }

    public Emotion getDominantMood() {
        Emotion dominant = Emotion.JOY;
        float highest = 0.0f;
        for (Emotion e : VALUES) {
            float v = mood[e.ordinal()];
            if (v > highest) {
                highest = v;
                dominant = e;
            }
        }
        // The threshold is lower than for intensities because mood builds slowly.
        return highest > 0.02f ? dominant : null;
    }

    /** Valence of current feeling in [-1,1]: positive happy/trusting, negative distressed/angry. */
    public float getValence() {
        float positive = intensities[Emotion.JOY.ordinal()] + intensities[Emotion.TRUST.ordinal()];
        float negative = intensities[Emotion.SADNESS.ordinal()] + intensities[Emotion.FEAR.ordinal()]
                + intensities[Emotion.ANGER.ordinal()] + intensities[Emotion.DISGUST.ordinal()];
        // Dividing by at least 1 keeps the result in [-1,1] without inflating small sums: joy 0.2
        // alone gives 0.2, not 1.0. SURPRISE does not count toward valence.
        return (positive - negative) / Math.max(1.0f, positive + negative);
    }

    /** Arousal in [-1,1]: energised (fear/anger/surprise/joy) vs low-energy (sadness/trust). */
    public float getArousal() {
        float high = intensities[Emotion.FEAR.ordinal()] + intensities[Emotion.ANGER.ordinal()]
                + intensities[Emotion.SURPRISE.ordinal()] + intensities[Emotion.JOY.ordinal()];
        float low = intensities[Emotion.SADNESS.ordinal()] + intensities[Emotion.TRUST.ordinal()];
        return (high - low) / Math.max(1.0f, high + low);
    }

    /**
     * What the villager chooses to show on their face. The negative feelings fear and sorrow can
     * be suppressed below what they actually feel, and {@code composure} ([0,1]) sets how
     * thoroughly.
     *
     * <p>This deliberately does NOT touch {@link #getCompoundEmotion()}: the felt state stays
     * intact; only the expressed output is masked.</p>
     */
    public static float expressedIntensity(Emotion e, float felt, float composure) {
        if (e != Emotion.FEAR && e != Emotion.SADNESS) return felt;
        float c = Math.max(0.0f, Math.min(1.0f, composure));
        // At full composure a felt 0.6 shows as 0.09, since 15% always remains visible.
        return felt * (1.0f - c * MASK_DEPTH);
    }

    /**
     * How full emotionally this villager is: the mean of their current intensities, without
     * exposing the raw vector or naming any single emotion.
     */
    public float getOverallIntensity() {
        float total = 0.0f;
        for (float v : intensities) total += v;
        return total / VALUES.length;
    }

    public boolean isCalm() {
        return getOverallIntensity() < 0.1f;
    }

    public boolean isDistressed() {
        return intensities[Emotion.FEAR.ordinal()] > 0.5f
                || intensities[Emotion.SADNESS.ordinal()] > 0.6f
                || intensities[Emotion.ANGER.ordinal()] > 0.6f;
    }

    public Emotion.CompoundEmotion getCompoundEmotion() {
        Emotion first = null;
        Emotion second = null;
        float firstVal = 0.0f;
        float secondVal = 0.0f;

        for (Emotion e : VALUES) {
            float v = intensities[e.ordinal()];
            // Strict comparisons mean ties keep the emotion that comes earlier in enum order.
            if (v > firstVal) {
                second = first;
                secondVal = firstVal;
                first = e;
                firstVal = v;
            } else if (v > secondVal) {
                second = e;
                secondVal = v;
            }
        }

        // A blend needs a clear leader above 0.3 and a runner-up above 0.2.
        if (first != null && second != null && firstVal > 0.3f && secondVal > 0.2f) {
            return first.blendWith(second);
        }
        return null;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        class_2487 intensityNbt = new class_2487();
        class_2487 moodNbt = new class_2487();

        for (Emotion e : VALUES) {
            // Keys are enum names, not ordinals, so reordering the enum keeps saves valid.
            // Renaming an emotion loses its saved value.
            intensityNbt.method_10548(e.name(), intensities[e.ordinal()]);
            moodNbt.method_10548(e.name(), mood[e.ordinal()]);
        }

        nbt.method_10566("intensities", intensityNbt);
        nbt.method_10566("mood", moodNbt);
        return nbt;
    }

    public static EmotionState fromNbt(class_2487 nbt) {
        EmotionState state = new EmotionState();
        state.loadFromNbt(nbt);
        return state;
    }

    public void loadFromNbt(class_2487 nbt) {
        class_2487 intensityNbt = nbt.method_10562("intensities");
        class_2487 moodNbt = nbt.method_10562("mood");

        for (Emotion e : VALUES) {
            if (intensityNbt.method_10545(e.name())) {
                // Saved values are clamped to [0,1]. Missing keys leave the current value in
                // place.
                intensities[e.ordinal()] = ResponseCurve.clamp01(intensityNbt.method_10583(e.name()));
            }
            if (moodNbt.method_10545(e.name())) {
                mood[e.ordinal()] = ResponseCurve.clamp01(moodNbt.method_10583(e.name()));
            }
        }
    }
}
