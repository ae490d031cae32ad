package com.allerel.sapience.villager.skills;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.villager.math.ResponseCurve;
import com.allerel.sapience.villager.personality.Personality;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_2487;

/**
 * Dynamic skill system that improves based on villager experience and personality.
 */
public class SkillSystem {
    /**
     * Every SkillType gets an entry in the constructor, so get() always has a value to unbox.
     */
    private final EnumMap<SkillType, Float> levels = new EnumMap<>(SkillType.class);
    private final EnumMap<SkillType, Integer> practiceCount = new EnumMap<>(SkillType.class);
    private final Personality personality;
    /** Notified after practice from completed work, not from plain practice calls. */
    private Consumer<SkillType> completedWorkObserver = ignored -> {};

    /** Above this level a skill has 'graduated' journeyman -> master. */
    public static final float MASTERY = 0.85f;

    public SkillSystem(Personality personality) {
        this.personality = personality;
        // Initialize all skills at low levels (beginner)
        for (SkillType type : SkillType.values()) {
            // Start with a small amount based on personality aptitude
            float startLevel = 0.05f + (startingAptitude(type) * 0.15f);
            levels.put(type, startLevel);
            practiceCount.put(type, 0);
        }
    }

    /** Personality-derived innate aptitude for each skill, in 0..1. */
    private float startingAptitude(SkillType type) {
        return switch (type) {
            case COMBAT, ARCHERY -> personality.getBravery();
            case FARMING, COOKING -> personality.getWorkEthic();
            // The MINING and WOODCUTTING weights each sum to 1, which keeps aptitude in 0..1 when
            // traits are.
            case MINING -> personality.getWorkEthic() * 0.8f + (1f - personality.getNeuroticism()) * 0.2f;
            case WOODCUTTING -> personality.getWorkEthic() * 0.8f + (1f - personality.getNeuroticism()) * 0.15f + personality.getOpenness() * 0.05f;
            case BUILDING, CRAFTING -> personality.getCreativity();
            case SOCIAL, TRADING -> personality.getSociability();
            case HEALING -> personality.getAgreeableness();
            case FISHING -> 1f - personality.getImpulsiveness();
        };
    }

    /** Set of skills that just crossed the mastery threshold (drained by consumeJustMastered). */
    private final EnumSet<SkillType> justMastered = EnumSet.noneOf(SkillType.class);

    /**
     * Practice a skill, improving the level.
     */
    public void practice(SkillType type) {
        if (type == null) return;

        float currentLevel = levels.get(type);
        // A maxed skill does not count as practice either.
        if (currentLevel >= 1.0f) return; // already at maximum

        // Learning rate is modified by personality
        float baseRate = type.getBaseGainRate();
        float modifier = getLearningModifier(type);

        // Diminishing returns: harder to get better at high skills
        float progress = 1.0f - (currentLevel * 0.8f);

        float gain = baseRate * modifier * progress;
        float next = Math.min(1.0f, currentLevel + gain);
        levels.put(type, next);
        practiceCount.put(type, practiceCount.get(type) + 1);
        // Only an upward crossing made by practice is recorded. inheritAptitude and loadFromNbt
        // can pass MASTERY without being reported.
        if (currentLevel < MASTERY && next >= MASTERY) justMastered.add(type);
    }

    /** Record progress only after the associated work produced a durable world result. */
    public void practiceCompletedWork(SkillType type) {
        if (type == null) return;
        practice(type);
        // The observer runs after the level is stored, and it also runs when practice made no
        // change because the skill was maxed.
        try {
            completedWorkObserver.accept(type);
        } catch (Throwable t) {
            // An observer failure must not undo or interrupt the recorded skill progress.
            SapienceMod.LOGGER.warn("Sapience: completed-work observer failed for {}; skill progress was preserved", type, t);
        }
    }

    public void setCompletedWorkObserver(Consumer<SkillType> observer) {
        // null resets to a no-op, so accept is always callable.
        completedWorkObserver = observer == null ? ignored -> {} : observer;
    }

    /** Drain the skills that first reached mastery since the last call (empty set if none). */
    public Set<SkillType> consumeJustMastered() {
        // The empty result is immutable; a non-empty result is a fresh copy, detached from
        // internal state.
        if (justMastered.isEmpty()) return Collections.emptySet();
        java.util.EnumSet<SkillType> out = java.util.EnumSet.copyOf(justMastered); justMastered.clear(); return out;
    }

    /** Adds an inherited head start of 15% of the parent's level, capped at 1. */
    public void inheritAptitude(SkillType type, float parentLevel) {
        if (type == null) return;
        float current = levels.get(type);
        // A negative parent level adds nothing; parent 0.8 adds 0.12. This counts as no practice
        // and records no mastery.
        levels.put(type, Math.min(1.0f, current + Math.max(0, parentLevel) * 0.15f));
    }

    /** Personality-based multiplier on the learning rate of each skill. */
    private float getLearningModifier(SkillType type) {
        return switch (type) {
            // Each modifier assumes traits in 0..1; COMBAT, for example, ranges 0.7..1.2.
            case COMBAT, ARCHERY -> 0.7f + (personality.getBravery() * 0.5f);
            case FARMING, COOKING -> 0.8f + (personality.getConscientiousness() * 0.4f);
            case MINING, WOODCUTTING -> 0.8f + (personality.getWorkEthic() * 0.4f);
            case BUILDING -> 0.7f + (personality.getCreativity() * 0.3f) + (personality.getConscientiousness() * 0.3f);
            case CRAFTING -> 0.7f + (personality.getOpenness() * 0.3f) + (personality.getConscientiousness() * 0.3f);
            case SOCIAL, TRADING -> 0.6f + (personality.getSociability() * 0.6f);
            case HEALING -> 0.7f + (personality.getAgreeableness() * 0.5f);
            case FISHING -> 0.9f + (1.0f - personality.getImpulsiveness()) * 0.3f;
        };
    }

    /**
     * Current proficiency of a skill, on a 0..1 scale where 0 is a novice and 1 is an expert.
     */
    public float getLevel(SkillType type) {
        // A null type throws NullPointerException when the missing value is unboxed.
        return levels.get(type);
    }

    /**
     * Effectiveness floor: even a complete novice does the action, just poorly and slowly,
     * rather than being hard-locked out. 0 -> 0.3, 1 -> 1.0.
     */
    public float getEfficiency(SkillType type) {
        // Level 0.5 gives 0.65.
        return 0.3f + getLevel(type) * 0.7f;
    }

    /** Execution speed: beginners act slower, experts faster. 0 -> 0.5x, 1 -> 1.0x. */
    public float getSpeed(SkillType type) {
        return 0.5f + getLevel(type) * 0.5f;
    }

    /**
     * Yield/success-chance multiplier, equal to the skill level.
     */
    public float getQuality(SkillType type) {
        return getLevel(type);
    }

    /** Get the most proficient skill for a villager. */
    public SkillType getBestSkill() {
        // A strict > means ties go to the earlier constant. If every level is 0, FARMING is
        // returned.
        SkillType best = SkillType.FARMING;
        float maxLevel = 0;
        for (SkillType type : SkillType.values()) {
            if (levels.get(type) > maxLevel) {
                maxLevel = levels.get(type);
                best = type;
            }
        }
        return best;
    }

    /** Returns the total practice count across all skills. */
    public int getTotalPractice() {
        return practiceCount.values().stream().mapToInt(Integer::intValue).sum();
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        for (SkillType type : SkillType.values()) {
            // Constant names are the tag keys, so renaming a SkillType strands its saved level and
            // count.
            nbt.method_10548(type.name(), levels.get(type));
            nbt.method_10569(type.name() + "_p", practiceCount.get(type));
        }
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        for (SkillType type : SkillType.values()) {
            // A skill without a saved level keeps its constructor start level, and its practice
            // count is then not read.
            if (nbt.method_10545(type.name())) {
                // Clamp so a bad tag cannot push a level outside 0..1.
                levels.put(type, ResponseCurve.clamp01(nbt.method_10583(type.name())));
                // Negative saved counts are floored to 0.
                practiceCount.put(type, Math.max(0, nbt.method_10550(type.name() + "_p")));
            }
        }
    }
}
