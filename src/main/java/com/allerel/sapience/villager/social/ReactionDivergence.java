/*
 * Narrates a split reaction when one witness strongly cares about a villager who was struck or
 * gifted and another witness is strongly cold. witness collects the brains of nearby villagers and
 * hands them to resolve. resolve asks each witness to react and picks the strongest positive and
 * strongest negative reactor. Unless the subject was narrated recently, it records a chronicle
 * line and has both witnesses voice a line. A static map from subject UUID to last narration time
 * is shared by all calls and kept bounded in size; clear empties it.
 */
package com.allerel.sapience.villager.social;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.village.Chronicle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_3218;

public final class ReactionDivergence {
    private ReactionDivergence() {}

    public enum Catalyst {
        STRUCK,
        GIFTED
    }

    /**
     * Values are the world time from method_8510 at the subject's last narration.
     */
    private static final java.util.Map<UUID, Long> lastTold = new java.util.HashMap<>();
    private static final long TELL_COOLDOWN = 1200L;
    private static final int MAX_TOLD_SUBJECTS = 256;

    public static void clear() {
        lastTold.clear();
    }

    public static void witness(
            class_3218 world,
            class_1646 subject,
            Catalyst catalyst,
            double radius
    ) {
        List<VillagerBrain> witnesses = new ArrayList<>();
        // Searches the subject's bounding box expanded by radius; non-villagers and villagers
        // without a brain are skipped.
        for (class_1297 e : world.method_8335(subject, subject.method_5829().method_1014(radius))) {
            if (e instanceof class_1646 v) {
                VillagerBrain b = SmartVillagerManager.getInstance().getBrain(v);
                if (b != null) witnesses.add(b);
            }
        }
        resolve(subject, catalyst, witnesses);
    }

    public static void resolve(
            class_1646 subject,
            Catalyst catalyst,
            List<VillagerBrain> witnesses
    ) {
        // Sorts the caller's list in place by UUID; only strictly stronger values replace the
        // current best, so ties go to the witness with the smallest UUID.
        witnesses.sort(java.util.Comparator.comparing(b -> b.getVillager().method_5667()));

        VillagerBrain carer = null;
        VillagerBrain cold = null;
        // A reaction counts only if it is above 0.25 or below -0.25; values 0.3, 0.5 and -0.2 give
        // a carer but no cold witness, so nothing is narrated.
        float bestPos = 0.25f;
        float bestNeg = -0.25f;
        for (VillagerBrain wb : witnesses) {
            float v = wb.reactToWitnessedCatalyst(subject, catalyst);
            if (v > bestPos) {
                bestPos = v;
                carer = wb;
            } else if (v < bestNeg) {
                bestNeg = v;
                cold = wb;
            }
        }
        if (carer == null || cold == null) return;

        long now = subject.method_37908().method_8510();
        // When the map is full, entries 24000 or more before now, or dated after now, are dropped
        // first.
        if (lastTold.size() >= MAX_TOLD_SUBJECTS) {
            lastTold.values().removeIf(
                    t -> !tellCooldownActive(now, t, 24000L));
        }
        Long last = lastTold.get(subject.method_5667());
        // With cooldown 1200, a last narration at 5000 blocks a call at 5800 but not one at 6200.
        if (last != null && tellCooldownActive(now, last, TELL_COOLDOWN)) return;
        // Recorded before the line is built, so a second call at the same time is blocked.
        rememberNarration(subject.method_5667(), now);

        String s = subjectName(subject);
        String line = switch (catalyst) {
            case STRUCK -> "§e" + carer.displayName() + " bristled at the blow to " + s
                    + ", while " + cold.displayName() + " looked on, unmoved.";
            case GIFTED -> "§e" + carer.displayName() + " was glad to see " + s + " rewarded"
                    + ", while " + cold.displayName() + " watched with envy.";
        };
        Chronicle.record(Chronicle.Category.REACTION_DIVERGENCE, subject.method_5667(), null, 0, line);

        switch (catalyst) {
            case STRUCK -> {
                carer.voiceReaction("Back off! Leave " + s + " alone!");
                cold.voiceReaction("You brought that on yourself, " + s + ".");
            }
            case GIFTED -> {
                carer.voiceReaction("You deserved that, " + s + ".");
                cold.voiceReaction("Must be nice, " + s + ".");
            }
        }
    }

    static boolean tellCooldownActive(long now, long previous, long cooldown) {
        // A zero or negative cooldown never blocks, and a previous time later than now counts as
        // expired.
        return cooldown > 0L && now >= previous && now - previous < cooldown;
    }

    static void rememberNarration(UUID subject, long now) {
        if (subject == null) return;
        lastTold.put(subject, now);
        // Evicts the entry with the oldest time, ties broken by UUID, until the size is back to
        // MAX_TOLD_SUBJECTS; each eviction scans the whole map.
        while (lastTold.size() > MAX_TOLD_SUBJECTS) {
            UUID oldest = lastTold.entrySet().stream()
                    .min(java.util.Map.Entry.<UUID, Long>comparingByValue()
                            .thenComparing(java.util.Map.Entry::getKey))
                    .map(java.util.Map.Entry::getKey)
                    .orElse(null);
            if (oldest == null) break;
            lastTold.remove(oldest);
        }
    }

    static int trackedNarrationSubjects() {
        return lastTold.size();
    }

    private static String subjectName(class_1646 subject) {
        VillagerBrain b = SmartVillagerManager.getInstance().getBrain(subject);
        // Prefers the brain's display name, then the entity's custom name, then a generic phrase.
        return b != null ? b.displayName()
                : (subject.method_5797() != null ? subject.method_5797().getString() : "a villager");
    }
}
