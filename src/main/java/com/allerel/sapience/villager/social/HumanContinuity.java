/*
 * Keeps one villager's remembered evidence about people and about how it copes with stress: how
 * often each helper lowered its stress, how well each coping action worked, up to three food
 * debts, and a single long-running project. Callers report observations (consolations, coping
 * samples, emergency aid, project steps), and the query methods turn that evidence into choices
 * such as a confidant, a coping goal or a creditor to repay. Coping effectiveness fades only when
 * it is read or updated, so queries change stored rows. toNbt and loadFromNbt round-trip every
 * store except the in-progress coping sample, which loading always discards.
 */
package com.allerel.sapience.villager.social;

import com.allerel.sapience.villager.goals.Goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;

/**
 * Durable human continuity for one villager. Every value is derived from
 * observations the villager itself witnessed; absent evidence stays absent.
 */
public final class HumanContinuity {
    /**
     * Links each coping behaviour to the Goal.Type that carries it out; fromGoal maps a running
     * goal back to the behaviour whose evidence it should feed.
     */
    public enum CopingAction {
        QUIET_COMPANY(Goal.Type.SOCIALIZE), HOME_REST(Goal.Type.RELAX),
        SHORT_WALK(Goal.Type.WANDER), GRAVESIDE(Goal.Type.MOURN);
        private final Goal.Type goal;
        CopingAction(Goal.Type goal) { this.goal = goal; }
        public Goal.Type goal() { return goal; }
        static CopingAction fromGoal(Goal.Type type) {
            // GO_HOME is counted as HOME_REST even though HOME_REST's own goal is RELAX, so
            // walking home and resting at home build one shared evidence row; preferredCopingGoal
            // applies the same pairing.
            if (type == Goal.Type.GO_HOME) return HOME_REST;
            for (CopingAction action : values()) {
                if (action.goal == type) return action;
            }
            // Null means the goal is not a coping action, and observeCoping then drops any running
            // sample.
            return null;
        }
    }
    public enum PromiseAction { REPAY_FOOD }
    public enum ProjectKind { RESTORE_HOME, REBUILD_TRUST, CARE_FOR_FAMILY }
    public enum ProjectState { ACTIVE, PAUSED, COMPLETED, FAILED, ABANDONED }
    /**
     * A deadline of Long.MIN_VALUE means there is none; toNbt leaves the key out and loadFromNbt
     * restores the sentinel when the key is absent.
     */
    public record PromiseRecord(UUID counterparty, PromiseAction action, String cause,
                                 long acceptedAt, long deadline, boolean active) {}
    /**
     * progress stays within 0..100; records are immutable, so every project change builds a whole
     * new record.
     */
    public record ProjectRecord(ProjectKind kind, String cause, UUID subject, long startedAt,
                                 int progress, long lastMeaningfulAction, ProjectState state) {}

    /**
     * Caps that trimConfidants, acknowledgeEmergencyAid and loadFromNbt all enforce.
     */
    private static final int MAX_CONFIDANTS = 8;
    private static final int MAX_PROMISES = 3;
    /**
     * A sample is scored only after this many units of now, and stored effectiveness loses 10
     * percent for each full decay period without an outcome.
     */
    private static final long COPING_SAMPLE_TICKS = 100L;
    private static final long COPING_DECAY_TICKS = 120_000L;

    /**
     * successes is capped at 255 both when counting and when loading.
     */
    private static final class ConsolationEvidence {
        int successes;
        long lastSuccess;
    }
    /**
     * effectiveness is kept in [-1, 1] by clampSigned; rows with zero samples are neither saved
     * nor used by preferredCopingGoal.
     */
    private static final class CopingEvidence {
        float effectiveness;
        int samples;
        long lastOutcome;
    }

    private final Map<UUID, ConsolationEvidence> consolation = new HashMap<>();
    private final EnumMap<CopingAction, CopingEvidence> coping =
            new EnumMap<>(CopingAction.class);
    private final Map<UUID, PromiseRecord> promises = new HashMap<>();
    private ProjectRecord project;

    /**
     * State of the single coping sample in progress; Long.MIN_VALUE marks that no sample is
     * running.
     */
    private CopingAction sampledAction;
    private long sampleStartedAt = Long.MIN_VALUE;
    private long lastSampleAt = Long.MIN_VALUE;
    private float sampleBaseline;

    public boolean recordEffectiveConsolation(UUID helper, long now,
                                               float beforeStress, float afterStress) {
        // Stress must fall by at least 0.005 to count: 0.40 to 0.39 is a success, while 0.40 to
        // 0.398 (a drop of 0.002) or any rise is rejected without touching the map.
        if (helper == null || now < 0L || !Float.isFinite(beforeStress)
                || !Float.isFinite(afterStress) || beforeStress - afterStress < 0.005F) {
            return false;
        }
        ConsolationEvidence row = consolation.computeIfAbsent(helper, ignored -> new ConsolationEvidence());
        row.successes = Math.min(255, row.successes + 1);
        row.lastSuccess = now;
        // A new helper can push the map to nine entries, so the weakest confidant is dropped right
        // after the insert.
        trimConfidants();
        return true;
    }

    public boolean isEarnedConfidant(UUID person) {
        ConsolationEvidence row = consolation.get(person);
        // Three successful consolations earn confidant trust.
        return row != null && row.successes >= 3;
    }

    public int consolationSuccesses(UUID person) {
        ConsolationEvidence row = consolation.get(person);
        return row == null ? 0 : row.successes;
    }

    /**
     * Among the candidates that are earned confidants, picks the one with the most successes; ties
     * go to the smaller UUID, so the result is deterministic. Returns null when no candidate
     * qualifies.
     */
    public UUID bestEarnedConfidant(Set<UUID> candidates) {
        if (candidates == null || candidates.isEmpty()) return null;
        return candidates.stream()
                .filter(this::isEarnedConfidant)
                .sorted(Comparator.comparingInt(this::consolationSuccesses).reversed()
                        .thenComparing(Comparator.naturalOrder()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Meant to be called repeatedly while a goal runs; an unsafe moment, a non-coping goal, a
     * non-finite stress or a negative time ends the current sample without scoring it.
     */
    public void observeCoping(Goal.Type goal, float stress, long now, boolean safe) {
        CopingAction action = safe ? CopingAction.fromGoal(goal) : null;
        if (action == null || !Float.isFinite(stress) || now < 0L) {
            resetSample();
            return;
        }
        stress = Math.max(0.0F, Math.min(1.0F, stress));
        // Switching action, or a clock that has gone backwards, restarts the sample with the
        // current stress as its baseline and scores nothing.
        if (sampledAction != action || now < lastSampleAt) {
            sampledAction = action;
            sampleStartedAt = now;
            lastSampleAt = now;
            sampleBaseline = stress;
            return;
        }
        // Only judge the action once it has run for a full sample window.
        if (now - sampleStartedAt < COPING_SAMPLE_TICKS || now - lastSampleAt < COPING_SAMPLE_TICKS) {
            return;
        }
        // Gains earn a 0.05 bonus, capped at 0.25, and losses are capped at 0.20: baseline 0.6 and
        // stress 0.4 gives +0.25, baseline 0.3 and stress 0.5 gives -0.20. Changes under 0.01 add
        // no sample.
        float delta = sampleBaseline - stress;
        if (Math.abs(delta) >= 0.01F) {
            CopingEvidence row = coping.computeIfAbsent(action, ignored -> new CopingEvidence());
            // Ages the old score up to now first, so a stale rating does not carry full weight
            // into the new sum.
            decayCoping(row, now);
            float change = delta > 0.0F
                    ? Math.min(0.25F, 0.05F + delta)
                    : -Math.min(0.20F, -delta);
            row.effectiveness = clampSigned(row.effectiveness + change);
            row.samples = Math.min(255, row.samples + 1);
            row.lastOutcome = now;
        }
        // The baseline rolls forward even when nothing was scored, so each window measures only
        // its own change in stress.
        sampleBaseline = stress;
        lastSampleAt = now;
    }

    /**
     * Returns the goal of the legal coping action with the highest effectiveness above 0.05, or
     * null; ties keep the earlier enum constant because the comparison is strict.
     */
    public Goal.Type preferredCopingGoal(Set<Goal.Type> legal, long now) {
        if (legal == null || legal.isEmpty()) return null;
        CopingAction best = null;
        float bestScore = 0.05F;
        for (CopingAction action : CopingAction.values()) {
            Goal.Type goal = action.goal();
            // HOME_REST is eligible when either RELAX or GO_HOME is legal.
            if (!legal.contains(goal) && !(action == CopingAction.HOME_REST && legal.contains(Goal.Type.GO_HOME))) {
                continue;
            }
            CopingEvidence row = coping.get(action);
            if (row == null || row.samples <= 0) continue;
            decayCoping(row, now);
            if (row.effectiveness > bestScore) { best = action; bestScore = row.effectiveness; }
        }
        if (best == null) return null;
        // When HOME_REST wins and GO_HOME is legal, GO_HOME is chosen over RELAX.
        if (best == CopingAction.HOME_REST && legal.contains(Goal.Type.GO_HOME)) return Goal.Type.GO_HOME;
        return best.goal();
    }

    public float copingEffectiveness(CopingAction action, long now) {
        CopingEvidence row = coping.get(action);
        if (row == null) return 0.0F;
        decayCoping(row, now);
        return row.effectiveness;
    }

    /**
     * Allows one promise per helper and at most MAX_PROMISES in total; repeated aid from the same
     * helper is refused rather than stacked.
     */
    public boolean acknowledgeEmergencyAid(UUID helper, long now) {
        if (helper == null || now < 0L || promises.containsKey(helper)
                || promises.size() >= MAX_PROMISES) return false;
        promises.put(helper, new PromiseRecord(helper, PromiseAction.REPAY_FOOD,
                "emergency_food_aid", now, Long.MIN_VALUE, true));
        return true;
    }

    /**
     * Returns the creditor of the oldest active food promise, with UUID order breaking ties in
     * accepted time.
     */
    public UUID promisedFoodRecipient() {
        return promises.values().stream()
                .filter(p -> p.active && p.action == PromiseAction.REPAY_FOOD)
                .sorted(Comparator.comparingLong(PromiseRecord::acceptedAt)
                        .thenComparing(PromiseRecord::counterparty))
                .map(PromiseRecord::counterparty)
                .findFirst()
                .orElse(null);
    }

    /**
     * A kept promise is removed outright, which frees a slot for acknowledgeEmergencyAid.
     */
    public boolean fulfillFoodPromise(UUID counterparty) {
        PromiseRecord row = promises.get(counterparty);
        if (row == null || !row.active || row.action != PromiseAction.REPAY_FOOD) return false;
        promises.remove(counterparty);
        return true;
    }

    public int activePromiseCount() { return promises.size(); }

    /**
     * Only one project exists; a paused, completed, failed or abandoned project may be replaced,
     * but an active one blocks the start. The cause is trimmed and cut to 64 characters.
     */
    public boolean startProject(ProjectKind kind, String cause, UUID subject, long now) {
        if (kind == null || cause == null || cause.isBlank() || now < 0L) return false;
        if (project != null && project.state == ProjectState.ACTIVE) return false;
        project = new ProjectRecord(kind, sanitize(cause), subject, now, 0,
                now, ProjectState.ACTIVE);
        return true;
    }

    /**
     * Only the active project of the same kind advances; progress caps at 100, and reaching it
     * completes the project, e.g. 90 plus 25 stores 100 as COMPLETED.
     */
    public void advanceProject(ProjectKind kind, int amount, long now) {
        if (project == null || project.kind != kind || project.state != ProjectState.ACTIVE
                || amount <= 0 || now < 0L) return;
        int progress = Math.min(100, project.progress + amount);
        project = new ProjectRecord(project.kind, project.cause, project.subject,
                project.startedAt, progress, now,
                progress >= 100 ? ProjectState.COMPLETED : ProjectState.ACTIVE);
    }

    /**
     * A paused project is ignored by advanceProject, and startProject may replace it.
     */
    public void pauseProject(ProjectKind kind, long now) {
        if (project == null || project.kind != kind || project.state != ProjectState.ACTIVE || now < 0L) return;
        project = new ProjectRecord(project.kind, project.cause, project.subject,
                project.startedAt, project.progress, now, ProjectState.PAUSED);
    }

    public ProjectRecord project() { return project; }

    /**
     * Confidants and promises are written in UUID order and capped again. The active flag is not
     * written because every stored promise is active, and loadFromNbt restores them as active.
     */
    public class_2487 toNbt() {
        class_2487 out = new class_2487();
        class_2487 confidants = new class_2487();
        consolation.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_CONFIDANTS)
                .forEach(entry -> {
                    class_2487 confidantRow = new class_2487();
                    confidantRow.method_10569("successes", entry.getValue().successes);
                    confidantRow.method_10544("last", entry.getValue().lastSuccess);
                    confidants.method_10566(entry.getKey().toString(), confidantRow);
                });
        out.method_10566("confidants", confidants);

        class_2487 copingNbt = new class_2487();
        for (CopingAction action : CopingAction.values()) {
            CopingEvidence evidence = coping.get(action);
            if (evidence == null || evidence.samples <= 0) continue;
            class_2487 row = new class_2487();
            row.method_10548("effect", evidence.effectiveness);
            row.method_10569("samples", evidence.samples);
            row.method_10544("last", evidence.lastOutcome);
            copingNbt.method_10566(action.name(), row);
        }
        out.method_10566("coping", copingNbt);

        class_2487 promiseNbt = new class_2487();
        promises.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .limit(MAX_PROMISES)
                .forEach(entry -> {
                    PromiseRecord promise = entry.getValue();
                    class_2487 promiseRow = new class_2487();
                    promiseRow.method_10582("action", promise.action.name());
                    promiseRow.method_10582("cause", promise.cause);
                    promiseRow.method_10544("accepted", promise.acceptedAt);
                    if (promise.deadline != Long.MIN_VALUE) promiseRow.method_10544("deadline", promise.deadline);
                    promiseNbt.method_10566(entry.getKey().toString(), promiseRow);
                });
        out.method_10566("promises", promiseNbt);
        if (project != null) {
            class_2487 row = new class_2487();
            row.method_10582("kind", project.kind.name());
            row.method_10582("cause", project.cause);
            if (project.subject != null) row.method_25927("subject", project.subject);
            row.method_10544("started", project.startedAt);
            row.method_10569("progress", project.progress);
            row.method_10544("last", project.lastMeaningfulAction);
            row.method_10582("state", project.state.name());
            out.method_10566("project", row);
        }
        return out;
    }

    /**
     * Replaces all state, including any running coping sample; a null input leaves the villager
     * with no evidence.
     */
    public void loadFromNbt(class_2487 nbt) {
        consolation.clear();
        coping.clear();
        promises.clear();
        project = null;
        resetSample();
        if (nbt == null) return;
        class_2487 confidants = nbt.method_10562("confidants");
        // Keys are read in sorted order, so if more than eight are stored, which ones are kept
        // does not depend on map iteration order.
        for (String key : sortedKeys(confidants)) {
            if (consolation.size() >= MAX_CONFIDANTS) break;
            // A key that is not a UUID throws IllegalArgumentException and only that row is
            // skipped; rows with zero successes are dropped.
            try {
                UUID id = UUID.fromString(key);
                class_2487 row = confidants.method_10562(key);
                int successes = Math.max(0, Math.min(255, row.method_10550("successes")));
                if (successes <= 0) continue;
                ConsolationEvidence evidence = new ConsolationEvidence();
                evidence.successes = successes;
                evidence.lastSuccess = Math.max(0L, row.method_10537("last"));
                consolation.put(id, evidence);
            } catch (IllegalArgumentException ignored) { }
        }

        class_2487 copingNbt = nbt.method_10562("coping");
        for (String key : sortedKeys(copingNbt)) {
            try {
                // Unknown action names make valueOf throw, which skips the row.
                CopingAction action = CopingAction.valueOf(key);
                class_2487 row = copingNbt.method_10562(key);
                CopingEvidence evidence = new CopingEvidence();
                evidence.effectiveness = clampSigned(row.method_10583("effect"));
                evidence.samples = Math.max(0, Math.min(255, row.method_10550("samples")));
                evidence.lastOutcome = Math.max(0L, row.method_10537("last"));
                if (evidence.samples > 0) coping.put(action, evidence);
            } catch (IllegalArgumentException ignored) { }
        }

        class_2487 promiseNbt = nbt.method_10562("promises");
        for (String key : sortedKeys(promiseNbt)) {
            if (promises.size() >= MAX_PROMISES) break;
            try {
                UUID id = UUID.fromString(key);
                class_2487 row = promiseNbt.method_10562(key);
                PromiseAction action = PromiseAction.valueOf(row.method_10558("action"));
                promises.put(id, new PromiseRecord(id, action,
                        sanitize(row.method_10558("cause")), Math.max(0L, row.method_10537("accepted")),
                        row.method_10545("deadline") ? Math.max(0L, row.method_10537("deadline")) : Long.MIN_VALUE,
                        true));
            } catch (IllegalArgumentException ignored) { }
        }
        // An unknown kind or state name drops the project and leaves it null.
        if (nbt.method_10545("project")) {
            try {
                class_2487 row = nbt.method_10562("project");
                ProjectKind kind = ProjectKind.valueOf(row.method_10558("kind"));
                ProjectState state = ProjectState.valueOf(row.method_10558("state"));
                project = new ProjectRecord(kind, sanitize(row.method_10558("cause")),
                        row.method_25928("subject") ? row.method_25926("subject") : null,
                        Math.max(0L, row.method_10537("started")),
                        Math.max(0, Math.min(100, row.method_10550("progress"))),
                        Math.max(0L, row.method_10537("last")), state);
            } catch (IllegalArgumentException ignored) { }
        }
    }

    /**
     * Evicts the confidant with the fewest successes, then the oldest last success, then the
     * smallest UUID, until the cap holds.
     */
    private void trimConfidants() {
        while (consolation.size() > MAX_CONFIDANTS) {
            UUID remove = consolation.entrySet().stream()
                    .min(Comparator.comparingInt((Map.Entry<UUID, ConsolationEvidence> e) -> e.getValue().successes)
                            .thenComparingLong(e -> e.getValue().lastSuccess)
                            .thenComparing(Map.Entry::getKey))
                    .map(Map.Entry::getKey).orElse(null);
            if (remove == null) return;
            consolation.remove(remove);
        }
    }

    /**
     * Sorting makes loading independent of the order in which the compound yields its keys.
     */
    private static List<String> sortedKeys(class_2487 nbt) {
        List<String> out = new ArrayList<>(nbt.method_10541());
        out.sort(String::compareTo);
        return out;
    }

    /**
     * Null becomes empty; surrounding whitespace is removed before the result is cut to 64
     * characters.
     */
    private static String sanitize(String value) {
        String clean = value == null ? "" : value.trim();
        return clean.length() <= 64 ? clean : clean.substring(0, 64);
    }

    /**
     * NaN or an infinite value resets to 0 instead of spreading through later sums.
     */
    private static float clampSigned(float value) {
        if (!Float.isFinite(value)) return 0.0F;
        return Math.max(-1.0F, Math.min(1.0F, value));
    }
    /**
     * Applies only whole decay periods: with effectiveness 0.8 and 250000 elapsed, two periods
     * give 0.8 × 0.81 = 0.648 and lastOutcome moves forward by 240000, so the remainder still
     * counts later. At most 20 periods are applied per call, and a lastOutcome of 0 never decays.
     */
    private static void decayCoping(CopingEvidence row, long now) {
        if (row.lastOutcome <= 0L || now <= row.lastOutcome
                || now - row.lastOutcome < COPING_DECAY_TICKS) return;
        long periods = Math.min(20L, (now - row.lastOutcome) / COPING_DECAY_TICKS);
        row.effectiveness *= (float) Math.pow(0.9, periods);
        row.lastOutcome += periods * COPING_DECAY_TICKS;
    }

    private void resetSample() {
        sampledAction = null;
        sampleStartedAt = Long.MIN_VALUE;
        lastSampleAt = Long.MIN_VALUE;
        sampleBaseline = 0.0F;
    }
}
