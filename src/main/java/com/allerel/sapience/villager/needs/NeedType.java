package com.allerel.sapience.villager.needs;

/**
 * The kinds of drive a villager experiences. Each decays toward zero on its own
 * and, as it falls, raises the urgency of goals that satisfy it.
 *
 * <p>Decay rates are per-tick. Urgency multipliers set each need's intrinsic
 * weight before personality is applied.
 */
public enum NeedType {

    // Physical needs
    HUNGER(0.00003f, 1.0f),
    /**
     * Rates are per tick before modifiers. REST at 0.00006 drains from full in about 16,700 ticks,
     * and HUNGER at 0.00003 in about 33,300.
     */
    REST(0.00006f, 0.9f),

    // Safety does not decay; it moves only through felt safety.
    SAFETY(0.0f, 1.2f),

    // Social
    SOCIAL(0.00005f, 0.6f),

    // Higher needs
    PURPOSE(0.00004f, 0.4f),
    COMFORT(0.00005f, 0.5f),
    /**
     * Declaration order sets the satisfaction array index and the tie-break order in getMostUrgent
     * and getUrgentNeeds.
     */
    CURIOSITY(0.000025f, 0.3f);   // slowest decay

    private final float decayPerTick;
    private final float urgencyMultiplier;

    NeedType(float decayPerTick, float urgencyMultiplier) {
        this.decayPerTick = decayPerTick;
        this.urgencyMultiplier = urgencyMultiplier;
    }

    public float getDecayPerTick() {
        return decayPerTick;
    }

    public float getUrgencyMultiplier() {
        return urgencyMultiplier;
    }
}
