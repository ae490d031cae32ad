package com.allerel.sapience.villager.skills;

/**
 * All available skill domains for villagers.
 */
public enum SkillType {
    /**
     * Constant order sets iteration order and the getBestSkill tie-break, and names are save keys.
     * Rates run from 0.001 (BUILDING, ARCHERY, HEALING) to 0.003 (SOCIAL).
     */
    FARMING(0.002f, "farming", "Farmer"), MINING(0.0015f, "mining", "Miner"), WOODCUTTING(0.0018f, "woodcutting", "Woodcutter"), BUILDING(0.001f, "building", "Builder"), COMBAT(0.0012f, "combat", "Warrior"), SOCIAL(0.003f, "social", "Diplomat"), TRADING(0.002f, "trading", "Trader"), CRAFTING(0.0015f, "crafting", "Craftsman"), COOKING(0.002f, "cooking", "Cook"), ARCHERY(0.001f, "archery", "Archer"), FISHING(0.002f, "fishing", "Angler"), HEALING(0.001f, "healing", "Healer");

    // Per-practice gain at zero skill; the real rate slows as skill rises, so novices
    // improve fast while masters improve rarely.
    private final float baseGainRate;
    /**
     * The lowercase identifier, as distinct from the capitalised agent noun.
     */
    private final String displayName;
    /** Agent noun for this discipline, e.g. 'Farmer'. */
    private final String agentNoun;

    SkillType(float baseGainRate, String displayName, String agentNoun) {
        this.baseGainRate = baseGainRate;
        this.displayName = displayName;
        this.agentNoun = agentNoun;
    }

    public float getBaseGainRate() {
        return baseGainRate;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The colloquial agent noun for this discipline ('Farmer', 'Miner', 'Cook'). */
    public String getAgentNoun() {
        return agentNoun;
    }
}
