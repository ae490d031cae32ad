package com.allerel.sapience.villager.personality;

import java.util.Random;

import net.minecraft.class_2487;

/**
 * Big Five personality model. Every villager has a unique combination,
 * and that combination drives both emotion (how they react) and behavior
 * (what they pursue).
 */
public class Personality {

    private float openness;          // Curious, imaginative vs. traditional, safe
    private float conscientiousness; // Disciplined, reliable vs. spontaneous, chaotic
    private float extraversion;      // Outgoing, social vs. quiet, alone
    private float agreeableness;     // Cooperative, trusting vs. suspicious
    private float neuroticism;       // Anxious, volatile vs. calm, stable

    /**
     * Every trait passes through clamp, so stored values always lie in [0, 1] and a NaN argument
     * becomes 0.5.
     */
    public Personality(float openness, float conscientiousness, float extraversion,
                       float agreeableness, float neuroticism) {
        this.openness = clamp(openness);
        this.conscientiousness = clamp(conscientiousness);
        this.extraversion = clamp(extraversion);
        this.agreeableness = clamp(agreeableness);
        this.neuroticism = clamp(neuroticism);
    }

    /**
     * Shift personality slightly based on experience.
     */
    public void drift(float dO, float dC, float dE, float dA, float dN) {
        // A NaN delta resets that trait to 0.5 through clamp instead of leaving NaN behind. Large
        // deltas stop at 0 or 1.
        this.openness = clamp(this.openness + dO);
        this.conscientiousness = clamp(this.conscientiousness + dC);
        this.extraversion = clamp(this.extraversion + dE);
        this.agreeableness = clamp(this.agreeableness + dA);
        this.neuroticism = clamp(this.neuroticism + dN);
    }

    /**
     * Generate a new random personality for a new villager.
     * Uses a slight bell curve — most people are in the middle,
     * a few are extreme on each axis.
     */
    public static Personality randomize(Random random) {
        return new Personality(
                gaussianTrait(random),
                gaussianTrait(random),
                gaussianTrait(random),
                gaussianTrait(random),
                gaussianTrait(random)
        );
    }

    /** All traits at 0.5 — a deliberately unremarkable founder. */
    public static Personality neutralFounder() {
        return new Personality(0.5f, 0.5f, 0.5f, 0.5f, 0.5f);
    }

    /** A single trait drawn from a normal distribution around 0.5 (sd 0.2), clamped to [0, 1]. */
    private static float gaussianTrait(Random random) {
        // About 95% of draws fall in [0.1, 0.9]. Draws more than 2.5 sd from the centre all land
        // on exactly 0 or 1.
        return clamp((float) (0.5 + random.nextGaussian() * 0.2));
    }

    public static Personality blend(Personality a, Personality b, Random random) {
        return blend(a, b);
    }

    /**
     * A child's trait is the midpoint of mother and father.
     */
    public static Personality blend(Personality a, Personality b) {
        return new Personality(
                inherit(a.openness, b.openness),
                inherit(a.conscientiousness, b.conscientiousness),
                inherit(a.extraversion, b.extraversion),
                inherit(a.agreeableness, b.agreeableness),
                inherit(a.neuroticism, b.neuroticism)
        );
    }

    private static float inherit(float mother, float father) {
        // Both inputs are already in [0, 1], so their midpoint is too. For example, 0.2 and 0.8
        // give 0.5.
        return clamp((mother + father) / 2.0f);
    }

    private static float clamp(float v) {
        // Math.max and Math.min pass NaN through, so NaN has to be caught before them.
        if (Float.isNaN(v)) {
            return 0.5f;
        }
        return Math.max(0f, Math.min(1f, v));
    }

    // === Getters ===
    public float getOpenness() { return openness; }
    public float getConscientiousness() { return conscientiousness; }
    public float getExtraversion() { return extraversion; }
    public float getAgreeableness() { return agreeableness; }
    public float getNeuroticism() { return neuroticism; }

    // === Derived Traits ===
    // These are blended combinations used by the emotion system and behavior.

    /** How strongly emotions are felt (neuroticism + extraversion amplify, agreeableness dampens) */
    public float getEmotionalReactivity() {
        // The weights in each derived formula sum to 1, so results stay in [0, 1], and with every
        // trait at 0.5 each formula gives 0.5. Example: N 0.9, A 0.3, E 0.5 gives 0.54 + 0.14 +
        // 0.10 = 0.78.
        return neuroticism * 0.6f + (1f - agreeableness) * 0.2f + extraversion * 0.2f;
    }

    /** How likely to seek novelty and attend to new information */
    public float getCuriosity() {
        return openness * 0.7f + extraversion * 0.3f;
    }

    /** How likely to approach threats vs. retreat */
    public float getBravery() {
        return (1f - neuroticism) * 0.5f + extraversion * 0.3f + openness * 0.2f;
    }

    /** How likely to initiate or accept social interaction */
    public float getSociability() {
        return extraversion * 0.6f + agreeableness * 0.4f;
    }

    /** How much the villager values work, progress, and achievement */
    public float getWorkEthic() {
        return conscientiousness * 0.7f + (1f - openness) * 0.15f + agreeableness * 0.15f;
    }

    /** How trusting and cooperative the villager is by default */
    public float getTrustingness() {
        return agreeableness * 0.6f + (1f - neuroticism) * 0.4f;
    }

    /** How creative and likely to build unusual things */
    public float getCreativity() {
        return openness * 0.7f + (1f - conscientiousness) * 0.3f;
    }

    /** How likely to take leadership or initiative in social situations */
    public float getLeadership() {
        return extraversion * 0.4f + conscientiousness * 0.3f + (1f - agreeableness) * 0.15f + (1f - neuroticism) * 0.15f;
    }

    /** How prone to anxiety and worry */
    public float getAnxietyProneness() {
        return neuroticism * 0.7f + (1f - extraversion) * 0.3f;
    }

    /** How impulsive vs. calculated in decision making */
    public float getImpulsiveness() {
        return (1f - conscientiousness) * 0.5f + extraversion * 0.3f + neuroticism * 0.2f;
    }

    // === Persistence ===

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        // These one-letter keys must match fromNbt. Renaming one makes previously saved villagers
        // load that trait as 0.5.
        nbt.method_10548("O", openness);
        nbt.method_10548("C", conscientiousness);
        nbt.method_10548("E", extraversion);
        nbt.method_10548("A", agreeableness);
        nbt.method_10548("N", neuroticism);
        return nbt;
    }

    public static Personality fromNbt(class_2487 nbt) {
        // A trait falls back to 0.5 when method_10545 fails for its key. Loaded values still pass
        // through clamp in the constructor.
        return new Personality(
                nbt.method_10545("O") ? nbt.method_10583("O") : 0.5f,
                nbt.method_10545("C") ? nbt.method_10583("C") : 0.5f,
                nbt.method_10545("E") ? nbt.method_10583("E") : 0.5f,
                nbt.method_10545("A") ? nbt.method_10583("A") : 0.5f,
                nbt.method_10545("N") ? nbt.method_10583("N") : 0.5f
        );
    }

    @Override
    public String toString() {
        return String.format("Personality[O=%.2f C=%.2f E=%.2f A=%.2f N=%.2f]",
                openness, conscientiousness, extraversion, agreeableness, neuroticism);
    }
}
