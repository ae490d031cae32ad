/*
 * Static hooks called when a villager's relationship tier, skill mastery, village role, life
 * state, mood or belief changes. All of them except skillMastery record the change through
 * ValueShifts.shift, stamped with world time. Relationship, mastery and role changes also write a
 * Chronicle entry and make the villager voice a line, through its brain when it has one and
 * otherwise as a speech bubble. Mood, belief and life-state changes are only recorded.
 */
package com.allerel.sapience.villager.social;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.communication.SpeechBubbles;
import com.allerel.sapience.villager.skills.SkillType;
import com.allerel.sapience.villager.values.ValueShifts;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.RoleTransitionPolicy;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Observes internal social transitions, records each value shift and narrates
 * the notable ones in the chronicle and as spoken reactions.
 */
public final class HumanValueShift {
    private HumanValueShift() {}

    public static void relationshipTier(class_3218 world, class_1646 witness,
                                        UUID otherId,
                                        Relationship.Type from, Relationship.Type to) {
        // Only transitions touching FRIEND, CLOSE_FRIEND, RIVAL or ENEMY count, so a move between
        // ACQUAINTANCE and an unranked tier is ignored.
        if (from == to || world == null || witness == null) return;
        if (!isMilestone(to) && !isMilestone(from)) return;
        boolean up = rank(to) > rank(from);
        // The magnitude is the signed rank difference, e.g. FRIEND to ENEMY is -4 and ACQUAINTANCE
        // to FRIEND is +1.
        ValueShifts.shift(ValueShifts.Axis.RELATIONSHIP, witness.method_5667(), otherId,
                from.name(), to.name(), rank(to) - rank(from), world.method_8510());
        String self = nameOf(witness.method_5797() == null ? null : witness.method_5797().getString(),
                "A villager");
        String other = nameOf(world, otherId);
        // When the other party cannot be named, the shift is still recorded, but the chronicle
        // entry and the spoken line are skipped.
        if ("someone".equals(other)) return;
        Chronicle.record(Chronicle.Category.BOND, witness.method_5667(), otherId, up ? 1 : -1,
                chronicleLine(self, other, to, from));
        voiceImportant(world, witness, bubbleLine(other, to, from));
    }

    /**
     * Mastery adds no value shift; it only writes a chronicle deed and a spoken line.
     */
    public static void skillMastery(class_3218 world, class_1646 villager, SkillType type) {
        if (world == null || villager == null || type == null) return;
        String name = nameOf(villager.method_5797() == null ? null : villager.method_5797().getString(),
                "A villager");
        Chronicle.record(Chronicle.Category.DEED, villager.method_5667(), null, 1,
                name + " has become a master " + type.getAgentNoun().toLowerCase(Locale.ROOT) + ".");
        voiceImportant(world, villager, "I've earned the right to call myself a master now.");
    }

    public static void status(class_3218 world, class_1646 villager,
                              VillageManager.VillageRole from, VillageManager.VillageRole to,
                              RoleTransitionPolicy.Reason reason) {
        // Role changes always shift with magnitude 1.0; the null checks below guard the chronicle
        // and speech steps, since shiftSimple handles nulls on its own.
        if (from == null || to == null || from == to) return;
        shiftSimple(ValueShifts.Axis.STATUS, world, villager, null, from.name(), to.name(), 1.0F);
        if (world == null || villager == null) return;
        String name = nameOf(villager.method_5797() == null
                ? null : villager.method_5797().getString(), "A villager");
        Chronicle.record(Chronicle.Category.DEED, villager.method_5667(), null, 1,
                RoleTransitionPolicy.chronicleLine(name, from, to, reason));
        voiceImportant(world, villager, RoleTransitionPolicy.bubbleLine(to, reason));
    }

    public static void lifeState(class_3218 world, class_1646 villager, UUID subject,
                                 String from, String to) {
        shiftSimple(ValueShifts.Axis.LIFE_STATE, world, villager, subject, from, to, 1.0F);
    }

    public static void mood(class_3218 world, class_1646 villager,
                            String from, String to, float magnitude) {
        shiftSimple(ValueShifts.Axis.MOOD, world, villager, null, from, to, magnitude);
    }

    public static void belief(class_3218 world, class_1646 villager,
                              String from, String to, float magnitude) {
        shiftSimple(ValueShifts.Axis.BELIEF, world, villager, null, from, to, magnitude);
    }

    /**
     * Ignores missing arguments and unchanged values, so repeated reports of the same state record
     * nothing.
     */
    private static void shiftSimple(ValueShifts.Axis axis, class_3218 world,
                                    class_1646 villager, UUID other,
                                    String from, String to, float magnitude) {
        if (world == null || villager == null || from == null || to == null || from.equals(to)) return;
        ValueShifts.shift(axis, villager.method_5667(), other, from, to, magnitude, world.method_8510());
    }

    /**
     * The brain's reaction path takes priority; the bubble fallback uses 80 and DRAMA priority.
     */
    private static void voiceImportant(class_3218 world, class_1646 villager, String line) {
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        if (brain != null) brain.voiceImportantReaction(line);
        else SpeechBubbles.show(world, villager, line, 80, SpeechBubbles.Priority.DRAMA);
    }

    private static boolean isMilestone(Relationship.Type t) {
        return t == Relationship.Type.FRIEND || t == Relationship.Type.CLOSE_FRIEND
                || t == Relationship.Type.RIVAL || t == Relationship.Type.ENEMY;
    }

    /**
     * Hostile tiers rank below zero and friendly ones above; any other type counts as 0.
     */
    private static int rank(Relationship.Type t) {
        return switch (t) {
            case ENEMY -> -2;
            case RIVAL -> -1;
            case ACQUAINTANCE -> 1;
            case FRIEND -> 2;
            case CLOSE_FRIEND -> 3;
            default -> 0;
        };
    }

    private static String chronicleLine(String self, String other,
                                        Relationship.Type to, Relationship.Type from) {
        // When the new tier is not a milestone, the wording depends on the tier being left.
        return switch (to) {
            case FRIEND -> self + " befriended " + other + ".";
            case CLOSE_FRIEND -> self + " grew close to " + other + ".";
            case ENEMY -> self + " turned against " + other + ".";
            case RIVAL -> self + " came to see " + other + " as a rival.";
            default -> switch (from) {
                case FRIEND, CLOSE_FRIEND -> self + " drifted apart from " + other + ".";
                case ENEMY, RIVAL -> self + " made peace with " + other + ".";
                default -> self + " and " + other + "'s bond shifted.";
            };
        };
    }

    private static String bubbleLine(String other, Relationship.Type to, Relationship.Type from) {
        return switch (to) {
            case FRIEND -> other + " has become a good friend.";
            case CLOSE_FRIEND -> "I'd trust " + other + " with my life.";
            case ENEMY -> "I'm done with " + other + ".";
            case RIVAL -> other + " and I never seem to agree.";
            default -> switch (from) {
                case FRIEND, CLOSE_FRIEND -> other + " and I have drifted apart.";
                case ENEMY, RIVAL -> "Maybe I was wrong about " + other + ".";
                default -> "Things feel different with " + other + ".";
            };
        };
    }

    /**
     * Looks for a named entity in the world first, then the server's player list, and returns
     * "someone" when both fail, which relationshipTier treats as unnamed.
     */
    private static String nameOf(class_3218 world, UUID id) {
        if (id == null) return "someone";
        class_1297 entity = world.method_14190(id);
        if (entity != null && entity.method_5797() != null) return entity.method_5797().getString();
        class_3222 player = world.method_8503().method_3760().method_14602(id);
        if (player != null) return player.method_5477().getString();
        return "someone";
    }

    private static String nameOf(String name, String fallback) {
        return name == null || name.isBlank() ? fallback : name;
    }
}
