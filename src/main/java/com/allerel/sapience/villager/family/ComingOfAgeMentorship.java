/*
 * Tracks which adults a young villager watched finishing work in a skill, then settles one of them
 * as its mentor once, when the villager stops being a baby. observeCompletedWork builds a bounded
 * table of candidates keyed by mentor and skill, and observeAge turns it into a Milestone. The
 * trackedBaby and resolved flags gate both methods: once resolved is set, nothing more is recorded
 * and no second milestone is produced. toNbt and loadFromNbt carry the flags, the chosen mentor
 * and the pending candidates across saves.
 */
package com.allerel.sapience.villager.family;

import com.allerel.sapience.villager.math.ResponseCurve;
import com.allerel.sapience.villager.skills.SkillType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.ToDoubleFunction;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

public final class ComingOfAgeMentorship {
    /**
     * Minimum number of separate witnessed completions a candidate needs before it can be chosen.
     * loadFromNbt also uses it as the floor for a stored mentor's count.
     */
    public static final int REQUIRED_WITNESSES = 3;
    public static final int MAX_CANDIDATES = 8;
    /**
     * Upper bound for any witness count, applied on increment, construction and load.
     */
    private static final int MAX_WITNESS_COUNT = 255;
    private static final int MAX_NAME_LENGTH = 64;

    public record Milestone(UUID mentorId, String mentorName, SkillType skill,
                            int witnessedCompletions) {}

    private record Key(UUID mentorId, SkillType skill) {}

    /**
     * Mutable evidence for one mentor-and-skill pair; its key fields are final so the map entry
     * stays consistent with its Key.
     */
    private static final class Candidate {
        final UUID mentorId;
        final SkillType skill;
        int witnessedCompletions;
        float mentorSkill;
        long lastWitnessTick;
        String mentorName;

        Candidate(UUID mentorId, String mentorName, SkillType skill,
                  int witnessedCompletions, float mentorSkill, long lastWitnessTick) {
            this.mentorId = mentorId;
            this.mentorName = boundedName(mentorName);
            this.skill = skill;
            // A count below 1 is raised to 1, so a stored row with zero witnesses still loads as
            // one sighting.
            this.witnessedCompletions = Math.max(1, Math.min(MAX_WITNESS_COUNT, witnessedCompletions));
            this.mentorSkill = ResponseCurve.clamp01(mentorSkill);
            this.lastWitnessTick = Math.max(0L, lastWitnessTick);
        }
    }

    /**
     * At most MAX_CANDIDATES entries, enforced by eviction on insert and by truncation on load;
     * emptied whenever observeAge resolves.
     */
    private final Map<Key, Candidate> candidates = new HashMap<>();
    private boolean trackedBaby;
    private boolean resolved;
    private UUID mentorId;
    private String mentorName = "";
    private SkillType mentoredSkill;
    private int witnessedCompletions;

    public ComingOfAgeMentorship(boolean currentlyBaby) {
        resetForLegacyState(currentlyBaby);
    }

    /**
     * Returns true only when the evidence changed, whether by adding a new candidate or by
     * counting another sighting of an existing one.
     */
    public boolean observeCompletedWork(UUID observedMentor, String observedName,
                                        SkillType skill, float observedSkill,
                                        long worldTick) {
        if (resolved || !trackedBaby || observedMentor == null || skill == null || worldTick < 0L) {
            return false;
        }
        Key key = new Key(observedMentor, skill);
        Candidate existing = candidates.get(key);
        if (existing != null) {
            // A second report in the same tick for the same pair counts as one sighting, not two.
            if (existing.lastWitnessTick == worldTick) return false;
            existing.witnessedCompletions = Math.min(
                    MAX_WITNESS_COUNT, existing.witnessedCompletions + 1);
            existing.mentorSkill = Math.max(existing.mentorSkill,
                    ResponseCurve.clamp01(observedSkill));
            existing.lastWitnessTick = worldTick;
            existing.mentorName = boundedName(observedName);
            return true;
        }
        Candidate incoming = new Candidate(observedMentor, observedName, skill, 1,
                observedSkill, worldTick);
        // When the table is full, the newcomer must strictly outrank the current worst entry to
        // replace it.
        if (candidates.size() >= MAX_CANDIDATES) {
            // compareBestFirst sorts best first, so max() under it yields the worst candidate.
            Candidate weakest = candidates.values().stream()
                    .max(ComingOfAgeMentorship::compareBestFirst).orElse(null);
            // The newcomer has one witness, so it can only win against a one-witness entry.
            // Against an entry with 1 witness and skill 0.4, a newcomer with skill 0.6 compares as
            // -1 and evicts it. Against an entry with 2 witnesses it compares as 1 and is dropped.
            if (weakest == null || compareBestFirst(incoming, weakest) >= 0) return false;
            candidates.remove(new Key(weakest.mentorId, weakest.skill));
        }
        candidates.put(key, incoming);
        return true;
    }

    /**
     * Whether some mentor has been seen completing this skill often enough to qualify. The
     * milestone itself is only granted by
     * {@link #observeAge(boolean, SkillType, ToDoubleFunction)}.
     */
    public boolean hasQualifiedEvidence(SkillType skill) {
        if (skill == null) return false;
        return candidates.values().stream().anyMatch(candidate ->
                candidate.skill == skill
                        && candidate.witnessedCompletions >= REQUIRED_WITNESSES);
    }

    /**
     * Call this each time age is checked: baby calls arm tracking, and the first adult call
     * resolves permanently and returns a milestone only if a qualified candidate exists for
     * preferredSkill.
     */
    public Optional<Milestone> observeAge(boolean currentlyBaby,
                                          SkillType preferredSkill,
                                          ToDoubleFunction<UUID> relationshipDisposition) {
        if (resolved) return Optional.empty();
        if (currentlyBaby) {
            trackedBaby = true;
            return Optional.empty();
        }
        // An adult that was never tracked as a baby has no coming of age to observe.
        if (!trackedBaby) {
            resolved = true;
            candidates.clear();
            return Optional.empty();
        }
        resolved = true;
        trackedBaby = false;
        // Only candidates in the preferred skill with at least REQUIRED_WITNESSES count, and min()
        // under compareForSelection picks the best of them. A null preferredSkill always resolves
        // with no milestone.
        Candidate selected = preferredSkill == null ? null : candidates.values().stream()
                .filter(candidate -> candidate.skill == preferredSkill
                        && candidate.witnessedCompletions >= REQUIRED_WITNESSES)
                .min((a, b) -> compareForSelection(a, b, relationshipDisposition)).orElse(null);
        // Candidates are discarded whether or not one was chosen, since resolved now blocks any
        // further use of them.
        candidates.clear();
        if (selected == null) return Optional.empty();
        mentorId = selected.mentorId;
        mentorName = selected.mentorName;
        mentoredSkill = selected.skill;
        witnessedCompletions = selected.witnessedCompletions;
        return Optional.of(new Milestone(mentorId, mentorName, mentoredSkill,
                witnessedCompletions));
    }

    /**
     * Negative when a is the better mentor: more witnesses first, then higher skill, then warmer
     * relationship. The mentor UUID settles full ties so the choice is deterministic.
     */
    private static int compareForSelection(Candidate a, Candidate b,
                                           ToDoubleFunction<UUID> relationshipDisposition) {
        int byEvidence = Integer.compare(b.witnessedCompletions, a.witnessedCompletions);
        if (byEvidence != 0) return byEvidence;
        int bySkill = Float.compare(b.mentorSkill, a.mentorSkill);
        if (bySkill != 0) return bySkill;
        double aDisposition = finiteDisposition(relationshipDisposition, a.mentorId);
        double bDisposition = finiteDisposition(relationshipDisposition, b.mentorId);
        // Higher disposition sorts first; scores are made finite and clamped by finiteDisposition
        // before comparing.
        int byRelationship = Double.compare(bDisposition, aDisposition);
        if (byRelationship != 0) return byRelationship;
        return a.mentorId.compareTo(b.mentorId);
    }

    /**
     * Ranking used for eviction, saving and load truncation. It replaces the relationship
     * tie-break with recency, since no relationship scorer is available there, and ends with the
     * skill ordinal so two distinct keys never compare as equal.
     */
    private static int compareBestFirst(Candidate a, Candidate b) {
        int byEvidence = Integer.compare(b.witnessedCompletions, a.witnessedCompletions);
        if (byEvidence != 0) return byEvidence;
        int bySkill = Float.compare(b.mentorSkill, a.mentorSkill);
        if (bySkill != 0) return bySkill;
        int byRecency = Long.compare(b.lastWitnessTick, a.lastWitnessTick);
        if (byRecency != 0) return byRecency;
        int byId = a.mentorId.compareTo(b.mentorId);
        if (byId != 0) return byId;
        return Integer.compare(a.skill.ordinal(), b.skill.ordinal());
    }

    /**
     * A missing scorer or a NaN or infinite score counts as neutral 0. Other scores are clamped to
     * [-1,1].
     */
    private static double finiteDisposition(ToDoubleFunction<UUID> scorer, UUID id) {
        if (scorer == null) return 0.0;
        double value = scorer.applyAsDouble(id);
        return Double.isFinite(value) ? Math.max(-1.0, Math.min(1.0, value)) : 0.0;
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        nbt.method_10556("trackedBaby", trackedBaby);
        nbt.method_10556("resolved", resolved);
        // Mentor fields are written only as a complete pair, so a loader never sees a skill
        // without its mentor.
        if (mentorId != null && mentoredSkill != null) {
            nbt.method_25927("mentor", mentorId);
            nbt.method_10582("mentorName", mentorName);
            nbt.method_10582("skill", mentoredSkill.name());
            nbt.method_10569("witnesses", witnessedCompletions);
        }
        if (!candidates.isEmpty()) {
            class_2499 rows = new class_2499();
            // Rows are written best first, so truncation on load keeps the strongest entries.
            candidates.values().stream().sorted(ComingOfAgeMentorship::compareBestFirst)
                    .forEach(candidate -> {
                        class_2487 row = new class_2487();
                        row.method_25927("mentor", candidate.mentorId);
                        row.method_10582("mentorName", candidate.mentorName);
                        row.method_10582("skill", candidate.skill.name());
                        row.method_10569("witnesses", candidate.witnessedCompletions);
                        row.method_10548("mentorSkill", candidate.mentorSkill);
                        row.method_10544("lastWitness", candidate.lastWitnessTick);
                        rows.add(row);
                    });
            nbt.method_10566("candidates", rows);
        }
        return nbt;
    }

    /**
     * Rebuilds all state from a tag. currentlyBaby supplies defaults for missing flags, and a null
     * or empty tag falls back to the same defaults as the constructor.
     */
    public void loadFromNbt(class_2487 nbt, boolean currentlyBaby) {
        candidates.clear();
        mentorId = null;
        mentorName = "";
        mentoredSkill = null;
        witnessedCompletions = 0;
        if (nbt == null || nbt.method_33133()) {
            resetForLegacyState(currentlyBaby);
            return;
        }
        trackedBaby = nbt.method_10545("trackedBaby")
                ? nbt.method_10577("trackedBaby") : currentlyBaby;
        // A missing resolved flag means resolved for an adult and still open for a baby.
        resolved = nbt.method_10545("resolved") ? nbt.method_10577("resolved") : !currentlyBaby;
        if (!currentlyBaby && !trackedBaby) resolved = true;  // Never infer a childhood from a gap.
        if (nbt.method_25928("mentor") && nbt.method_10545("skill")) {
            try {
                mentorId = nbt.method_25926("mentor");
                mentorName = boundedName(nbt.method_10558("mentorName"));
                mentoredSkill = SkillType.valueOf(nbt.method_10558("skill"));
                // A stored mentor already passed selection, so its count is raised to at least
                // REQUIRED_WITNESSES and capped at MAX_WITNESS_COUNT.
                witnessedCompletions = Math.max(REQUIRED_WITNESSES,
                        Math.min(MAX_WITNESS_COUNT, nbt.method_10550("witnesses")));
            } catch (IllegalArgumentException ignored) {
                mentorId = null;
                mentorName = "";
                mentoredSkill = null;
                witnessedCompletions = 0;
            }
        }
        // A resolved state keeps no candidates, matching observeAge, which clears them on
        // resolution.
        if (resolved || !nbt.method_10545("candidates")) return;
        // 10 is the compound tag type.
        class_2499 rows = nbt.method_10554("candidates", 10);
        Map<Key, Candidate> recovered = new HashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            class_2487 row = rows.method_10602(i);
            if (!row.method_25928("mentor") || !row.method_10545("skill")) continue;
            try {
                Candidate candidate = new Candidate(
                        row.method_25926("mentor"), row.method_10558("mentorName"),
                        SkillType.valueOf(row.method_10558("skill")), row.method_10550("witnesses"),
                        row.method_10583("mentorSkill"), row.method_10537("lastWitness"));
                Key key = new Key(candidate.mentorId, candidate.skill);
                Candidate existing = recovered.get(key);
                // Duplicate rows for the same key collapse into the best-ranked one.
                if (existing == null || compareBestFirst(candidate, existing) < 0) {
                    recovered.put(key, candidate);
                }
            } catch (IllegalArgumentException ignored) {
                // One removed skill must not erase the rest of a child's ceremony.
            }
        }
        // Sorting before limit keeps the top MAX_CANDIDATES by compareBestFirst. For example, ten
        // valid rows reload as their best eight.
        recovered.values().stream().sorted(ComingOfAgeMentorship::compareBestFirst)
                .limit(MAX_CANDIDATES)
                .forEach(candidate -> candidates.put(
                        new Key(candidate.mentorId, candidate.skill), candidate));
    }

    /**
     * Babies start tracked and unresolved; anyone else starts resolved, so an adult never gets a
     * coming of age.
     */
    private void resetForLegacyState(boolean currentlyBaby) {
        trackedBaby = currentlyBaby;
        resolved = !currentlyBaby;
    }

    /**
     * Null or blank names become the placeholder "a villager"; other names are trimmed and cut to
     * MAX_NAME_LENGTH characters.
     */
    private static String boundedName(String value) {
        if (value == null || value.isBlank()) return "a villager";
        String trimmed = value.trim();
        return trimmed.length() <= MAX_NAME_LENGTH
                ? trimmed : trimmed.substring(0, MAX_NAME_LENGTH);
    }

    public boolean isResolved() { return resolved; }
    public int candidateCount() { return candidates.size(); }
    public UUID getMentorId() { return mentorId; }
    public String getMentorName() { return mentorName; }
    public SkillType getMentoredSkill() { return mentoredSkill; }
    public int getWitnessedCompletions() { return witnessedCompletions; }
}
