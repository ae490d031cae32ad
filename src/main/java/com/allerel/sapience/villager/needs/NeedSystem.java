package com.allerel.sapience.villager.needs;

import com.allerel.sapience.villager.math.ResponseCurve;
import com.allerel.sapience.villager.personality.Personality;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_2487;

/**
 * A villager's innate drives. Each {@link NeedType} is a satisfaction value that
 * decays at a rate modulated by personality and raises urgency as it falls.
 */
public class NeedSystem {

    /**
     * Cached once so each tick does not copy the enum array. Satisfaction is indexed by ordinal,
     * so the array follows enum declaration order.
     */
    private static final NeedType[] VALUES = NeedType.values();
    private final float[] satisfaction = new float[VALUES.length];

    private final Personality personality;
    private float vigorDecayFactor = 1f;
    /** Hunger decays at half rate while asleep. */
    private static final float SLEEPING_HUNGER_DECAY_FACTOR = 0.5f;

    /** Scales the decay of hunger and rest. */
    public void setVigorDecayFactor(float factor) { this.vigorDecayFactor = factor; }

    /**
     * Drains safety under acute danger; otherwise it recovers slowly, faster while asleep.
     */
    public void tickFeltSafety(boolean directThreat, boolean sleeping) {
        // Values are per tick. A direct threat drains 0.002, so a full bar empties in 500 ticks.
        // Recovery is 0.0005 asleep (2000 ticks from empty to full) and 0.00025 awake. satisfy()
        // keeps the result within 0..1.
        satisfy(NeedType.SAFETY, directThreat ? -0.002f : (sleeping ? 0.0005f : 0.00025f));
    }

    public NeedSystem(Personality personality) {
        this.personality = personality;
        // Every need starts at the same 0.9. loadFromNbt also falls back to 0.9 for a NaN value.
        java.util.Arrays.fill(this.satisfaction, 0.9f);   // start fairly content
    }

    // ---------------------------------------------------------------- decay / satisfy

    public void tick() {
        tick(false);
    }

    public void tick(boolean asleep) {
        for (NeedType type : VALUES) {
            // Worked example for HUNGER asleep with vigor 1: 0.00003 × 1 × 1 × 0.5 = 0.000015 per
            // tick.
            float decay = type.getDecayPerTick() * getPersonalityModifier(type);
            // Vigor scales only hunger and rest decay
            if (type == NeedType.HUNGER || type == NeedType.REST) decay *= vigorDecayFactor;
            if (asleep && type == NeedType.HUNGER) decay *= SLEEPING_HUNGER_DECAY_FACTOR;
            // Floored at zero, so an exhausted need stays at 0 rather than going negative.
            satisfaction[type.ordinal()] = Math.max(0f, satisfaction[type.ordinal()] - decay);
        }
    }

    public void satisfy(NeedType type, float amount) {
        // Clamped on both sides, so a negative amount drains and a large one saturates at 1.
        satisfaction[type.ordinal()] = Math.max(0f, Math.min(1f, satisfaction[type.ordinal()] + amount));
    }

    // ---------------------------------------------------------------- queries

    public float getSatisfaction(NeedType type) {
        return satisfaction[type.ordinal()];
    }

    /** Response curve of the deficit × multiplier × personality. */
    public float getUrgency(NeedType type) {
        // Deficit runs 0..1, the inverse of satisfaction.
        float deficit = 1f - satisfaction[type.ordinal()];
        float curve = switch (type) {
            // Life-support pressure stays quiet until the deficit becomes large.
            case HUNGER, REST -> logistic(deficit, 0.65f, 10f);
            // Belonging and comfort use the same late-rising curve.
            case SOCIAL, COMFORT -> logistic(deficit, 0.65f, 10f);
            // SAFETY, PURPOSE and CURIOSITY rise quadratically, so a deficit of 0.5 gives 0.25.
            default -> deficit * deficit;
        };
        // The result can exceed 1 because the multiplier (SAFETY uses 1.2) and the personality
        // modifier scale it. Use getUrgency01 wherever a 0..1 score is required.
        return curve * type.getUrgencyMultiplier() * getPersonalityModifier(type);
    }

    /** Urgency capped at 1 for action-selection scoring. */
    public float getUrgency01(NeedType type) { return Math.min(1f, getUrgency(type)); }

    private static float logistic(float deficit, float x0, float k) {
        return ResponseCurve.logistic(deficit, x0, k);
    }

    /** The highest-urgency need, or {@code null} if every score is zero. */
    public NeedType getMostUrgent() {
        NeedType best = null;
        // Starting at 0 with a strict comparison means all-zero urgency yields null. On ties, the
        // need declared earliest in NeedType wins.
        float bestUrgency = 0f;
        for (NeedType type : VALUES) {
            float u = getUrgency(type);
            if (u > bestUrgency) {
                bestUrgency = u;
                best = type;
            }
        }
        return best;
    }

    /** All needs whose urgency exceeds the threshold, most urgent first. */
    public List<NeedType> getUrgentNeeds(float threshold) {
        List<NeedType> urgent = new ArrayList<>();
        for (NeedType type : VALUES) {
            if (getUrgency(type) > threshold) urgent.add(type);
        }
        // Urgency is recomputed in each comparison. List.sort is stable, so needs with equal
        // urgency keep their declaration order.
        urgent.sort((a, b) -> Float.compare(getUrgency(b), getUrgency(a)));
        return urgent;
    }

    public boolean isCritical(NeedType type) {
        // This tests raw satisfaction below 0.15, independent of urgency and personality.
        return satisfaction[type.ordinal()] < 0.15f;
    }

    public boolean isAnyCritical() {
        for (NeedType type : VALUES) {
            if (isCritical(type)) return true;
        }
        return false;
    }

    /** Average satisfaction across all needs — a 0..1 wellbeing read. */
    public float getOverallWellbeing() {
        float sum = 0f;
        for (float s : satisfaction) sum += s;
        // Every need carries equal weight in this average, including SAFETY, which never decays on
        // its own.
        return sum / satisfaction.length;
    }

    // ---------------------------------------------------------------- personality

    private float getPersonalityModifier(NeedType type) {
        // The switch is exhaustive over NeedType, so a new constant will not compile until it gets
        // a case here.
        return switch (type) {
            // A physical need is a body fact; personality does not change it.
            case HUNGER, REST -> 1f;
            case SOCIAL -> 0.5f + personality.getSociability() * 1.0f;        // more sociable -> faster
            case COMFORT -> 0.7f + personality.getNeuroticism() * 0.6f;        // more neurotic -> needier
            case SAFETY -> 0.7f + personality.getAnxietyProneness() * 0.6f;
            case PURPOSE -> 0.5f + personality.getWorkEthic() * 1.0f;          // purpose needs work
            case CURIOSITY -> 0.3f + personality.getCuriosity() * 1.4f;        // curious -> drawn to mystery
        };
    }

    // ---------------------------------------------------------------- nbt

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        for (NeedType type : VALUES) {
            // Keys are the constant names, so reordering NeedType keeps saved values, but renaming
            // a constant drops its stored value.
            nbt.method_10548(type.name(), satisfaction[type.ordinal()]);
        }
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        for (NeedType type : VALUES) {
            // A missing key leaves the current value in place, usually the constructor's 0.9.
            if (nbt.method_10545(type.name())) {
                float v = nbt.method_10583(type.name());
                // A NaN value resets to 0.9, and out-of-range values are clamped to 0..1.
                satisfaction[type.ordinal()] = Float.isNaN(v) ? 0.9f : Math.max(0f, Math.min(1f, v));
            }
        }
    }
}
