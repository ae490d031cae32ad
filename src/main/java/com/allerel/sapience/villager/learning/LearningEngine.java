/*
 * Learns a value for each string state and action pair, moving it 5% toward half of each observed
 * reward, and also keeps a running success rate and attempt count for each action;
 * getActionConfidence blends the three into one 0..1 score. Each store is capped at 64 keys by
 * removing the lexicographically greatest key, so which entries survive depends only on key names,
 * not on insertion or map order. toNbt writes the three maps as nested compounds, and loadFromNbt
 * rebuilds from them, keeping the alphabetically first keys under the same caps.
 */
package com.allerel.sapience.villager.learning;

import com.allerel.sapience.villager.math.ResponseCurve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Small tabular learner: a Q-table of state -> action values plus
 * per-action success rates and attempt counts, all size-bounded and
 * persisted to NBT.
 */
public class LearningEngine {

    private static final float LEARNING_RATE = 0.05f;
    private static final int MAX_STATES = 64;
    private static final int MAX_ACTIONS = 64;

    // Q-table: state -> action -> value
    private final Map<String, Map<String, Float>> outcomeMemory = new HashMap<>();
    private final Map<String, Float> actionSuccessRate = new HashMap<>();
    private final Map<String, Integer> actionAttempts = new HashMap<>();

    public void learnFromObservation(String state, String action, float observedReward) {
        if (state == null || action == null) return;
        // Non-finite rewards count as 0, so they pull the value toward zero and count as a failure
        // instead of turning stored numbers into NaN.
        float reward = Float.isFinite(observedReward) ? observedReward : 0f;

        // Q-update toward half the observed reward.
        float currentQ = getObservedValue(state, action);
        // Example: currentQ 0 and reward 1 give a target of 0.5, so newQ = 0 + 0.05 * (0.5 - 0) =
        // 0.025; repeated rewards of 1 converge toward 0.5.
        float newQ = currentQ + LEARNING_RATE * (reward * 0.5f - currentQ);
        setObservedValue(state, action, newQ);

        // Success-rate running average (attempt count clamps instead of
        // overflowing into a negative divisor after two billion steps).
        int previous = actionAttempts.getOrDefault(action, 0);
        int attempts = previous == Integer.MAX_VALUE ? Integer.MAX_VALUE : previous + 1;
        actionAttempts.put(action, attempts);
        float oldRate = actionSuccessRate.getOrDefault(action, 0.5f);
        float successSignal = reward > 0 ? 1.0f : 0.0f;
        // The 0.5 prior is fully replaced on the first attempt, because attempts is then 1, so the
        // rate becomes exactly 0 or 1. Later steps weigh the signal by 1/attempts: a rate of 1
        // followed by a failure on attempt 2 gives 1 + (0 - 1) / 2 = 0.5. attempts is at least 1
        // here, so the division is never by zero.
        actionSuccessRate.put(action, oldRate + (successSignal - oldRate) / attempts);

        // Keep the stores bounded.
        trimLexicographic(actionAttempts, MAX_ACTIONS);
        trimLexicographic(actionSuccessRate, MAX_ACTIONS);
    }

    private float getObservedValue(String state, String action) {
        Map<String, Float> stateOutcomes = outcomeMemory.get(state);
        return stateOutcomes == null ? 0f : stateOutcomes.getOrDefault(action, 0f);
    }

    private void setObservedValue(String state, String action, float value) {
        Map<String, Float> actions = outcomeMemory.computeIfAbsent(state, ignored -> new HashMap<>());
        actions.put(action, Float.isFinite(value) ? value : 0f);
        // The inner action map is trimmed before the state map, and a new state whose name sorts
        // last can be evicted along with the value just stored.
        trimLexicographic(actions, MAX_ACTIONS);
        trimLexicographic(outcomeMemory, MAX_STATES);
    }

    public float getActionConfidence(String state, String action) {
        float learnedOutcome = getObservedValue(state, action);   // learned Q-value
        float successRate = actionSuccessRate.getOrDefault(action, 0.5f);
        int attempts = actionAttempts.getOrDefault(action, 0);
        float experience = Math.min(1f, attempts / 20f);

        // With no data the score is 0.3 * 0.5 = 0.15. Example: Q 0.4, rate 0.8 and 10 attempts
        // give 0.2 + 0.24 + 0.1 = 0.54. Experience stops growing at 20 attempts. Negative Q values
        // are clamped away by the final 0..1 clamp.
        return ResponseCurve.clamp01(0.5f * learnedOutcome + 0.3f * successRate + 0.2f * experience);
    }

    public float getSuccessRate(String action) { return actionSuccessRate.getOrDefault(action, 0.5f); }
    public int getTotalExperiences() {
        // The counts are summed in a long and capped at the end, because each count can itself
        // reach Integer.MAX_VALUE, and an int sum would wrap negative.
        long total = 0;
        for (Integer attempts : actionAttempts.values()) total += attempts;
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    // =================================================================
    // Persistence
    // =================================================================

    public net.minecraft.class_2487 toNbt() {
        net.minecraft.class_2487 nbt = new net.minecraft.class_2487();
        net.minecraft.class_2487 qTable = new net.minecraft.class_2487();
        for (var stateEntry : outcomeMemory.entrySet()) {
            net.minecraft.class_2487 actionTable = new net.minecraft.class_2487();
            for (var actionEntry : stateEntry.getValue().entrySet()) {
                actionTable.method_10548(actionEntry.getKey(), actionEntry.getValue());
            }
            qTable.method_10566(stateEntry.getKey(), actionTable);
        }
        nbt.method_10566("qTable", qTable);

        net.minecraft.class_2487 successNbt = new net.minecraft.class_2487();
        for (var entry : actionSuccessRate.entrySet()) successNbt.method_10548(entry.getKey(), entry.getValue());
        nbt.method_10566("successRate", successNbt);

        net.minecraft.class_2487 attemptsNbt = new net.minecraft.class_2487();
        for (var entry : actionAttempts.entrySet()) attemptsNbt.method_10569(entry.getKey(), entry.getValue());
        nbt.method_10566("attempts", attemptsNbt);
        return nbt;
    }

    public static LearningEngine fromNbt(net.minecraft.class_2487 nbt) {
        LearningEngine engine = new LearningEngine();
        engine.loadFromNbt(nbt);
        return engine;
    }

    public void loadFromNbt(net.minecraft.class_2487 nbt) {
        // All three maps are cleared first, so a load replaces the current state instead of
        // merging into it.
        outcomeMemory.clear();
        actionSuccessRate.clear();
        actionAttempts.clear();

        net.minecraft.class_2487 qTable = nbt.method_10562("qTable");
        // Sorting before applying the cap keeps the alphabetically first 64 keys, the same ones
        // trimLexicographic would leave.
        List<String> states = sorted(qTable.method_10541());
        for (int si = 0; si < states.size() && si < MAX_STATES; si++) {
            String state = states.get(si);
            net.minecraft.class_2487 actionTable = qTable.method_10562(state);
            Map<String, Float> actions = new HashMap<>();
            List<String> actionKeys = sorted(actionTable.method_10541());
            for (int ai = 0; ai < actionKeys.size() && ai < MAX_ACTIONS; ai++) {
                String action = actionKeys.get(ai);
                float value = actionTable.method_10583(action);
                // Non-finite saved values load as 0, as in setObservedValue.
                actions.put(action, Float.isFinite(value) ? value : 0f);
            }
            outcomeMemory.put(state, actions);
        }

        net.minecraft.class_2487 successNbt = nbt.method_10562("successRate");
        List<String> successKeys = sorted(successNbt.method_10541());
        for (int i = 0; i < successKeys.size() && i < MAX_ACTIONS; i++) {
            String action = successKeys.get(i);
            // Rates are clamped to 0..1 and attempt counts raised to at least 0, so loaded values
            // stay in the ranges the update arithmetic expects.
            actionSuccessRate.put(action, ResponseCurve.clamp01(successNbt.method_10583(action)));
        }

        net.minecraft.class_2487 attemptsNbt = nbt.method_10562("attempts");
        List<String> attemptKeys = sorted(attemptsNbt.method_10541());
        for (int i = 0; i < attemptKeys.size() && i < MAX_ACTIONS; i++) {
            String action = attemptKeys.get(i);
            actionAttempts.put(action, Math.max(0, attemptsNbt.method_10550(action)));
        }
    }

    private static List<String> sorted(Set<String> keys) {
        List<String> out = new ArrayList<>(keys);
        Collections.sort(out);
        return out;
    }

    private static <V> void trimLexicographic(Map<String, V> map, int maximum) {
        while (map.size() > maximum) {
            // Each pass scans every key to find the greatest one. This stays cheap because callers
            // add at most one key before trimming.
            map.remove(Collections.max(map.keySet()));
        }
    }
}
