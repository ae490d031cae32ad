/*
 * Converts a village role into a numeric presentation code and a mastery level from 1 to 5, using
 * only the values passed in. codeFor and levelForRole each switch over all eight VillageRole
 * constants without a default. levelForRole reads the skill that matches the role and hands it to
 * levelForSkill for banding.
 */
package com.allerel.sapience.villager.village;

import com.allerel.sapience.villager.skills.SkillSystem;
import com.allerel.sapience.villager.skills.SkillType;

/** Pure role-to-presentation mapping. */
public final class RolePresentationPolicy {

    /**
     * Code 0 is what codeFor returns for a null role; isKnown treats it as unknown and accepts
     * only 1 through 8.
     */
    public static final int VANILLA = 0;
    public static final int LEADER = 1;
    public static final int FARMER = 2;
    public static final int BUILDER = 3;
    public static final int WARRIOR = 4;
    public static final int MINER = 5;
    public static final int WOODCUTTER = 6;
    public static final int TRADER = 7;
    public static final int CITIZEN = 8;

    private RolePresentationPolicy() {}

    public static int codeFor(VillageManager.VillageRole role) {
        if (role == null) return VANILLA;
        return switch (role) {
            case LEADER -> LEADER;
            case FARMER -> FARMER;
            case BUILDER -> BUILDER;
            case WARRIOR -> WARRIOR;
            case MINER -> MINER;
            case WOODCUTTER -> WOODCUTTER;
            case TRADER -> TRADER;
            case CITIZEN -> CITIZEN;
        };
    }

    public static boolean isKnown(int code) {
        return code >= LEADER && code <= CITIZEN;
    }

    /** Five mastery levels derived from the simulation's 0..1 skill level. */
    public static int levelForSkill(float skillLevel) {
        // NaN, infinities and anything under 0.25 give level 1; for example 0.6 gives 3, and
        // values above 1 give 5.
        if (!Float.isFinite(skillLevel) || skillLevel < 0.25f) return 1;
        if (skillLevel < 0.5f) return 2;
        if (skillLevel < 0.7f) return 3;
        if (skillLevel < 0.85f) return 4;
        return 5;
    }

    public static int levelForRole(VillageManager.VillageRole role, SkillSystem skills) {
        if (role == null || skills == null) return 1;
        float level = switch (role) {
            case FARMER -> skills.getLevel(SkillType.FARMING);
            case BUILDER -> skills.getLevel(SkillType.BUILDING);
            // Warriors take the better of their two combat skills; LEADER and CITIZEN have no
            // matching skill and therefore always land at level 1.
            case WARRIOR -> Math.max(skills.getLevel(SkillType.COMBAT),
                                     skills.getLevel(SkillType.ARCHERY));
            case MINER -> skills.getLevel(SkillType.MINING);
            case WOODCUTTER -> skills.getLevel(SkillType.WOODCUTTING);
            case TRADER -> skills.getLevel(SkillType.TRADING);
            case LEADER, CITIZEN -> 0.0f;
        };
        return levelForSkill(level);
    }

    public static int normalizeLevel(int level) {
        // Clamps a stored level into 1..5, e.g. 0 becomes 1 and 7 becomes 5.
        return Math.max(1, Math.min(5, level));
    }
}
