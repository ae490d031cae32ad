package com.allerel.sapience.villager.goals;

import com.allerel.sapience.villager.schedule.DailySchedule;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;

/**
 * Long-term habits, not just the current goal: which goal types this
 * villager completes, remembered per time-of-day phase.
 */
public class HabitTracker {

    /** Completions remembered per phase — a window, enough to see habits
     *  without growing unbounded over a villager's whole life. */
    private static final int WINDOW = 16;

    /**
     * One deque per phase, oldest completion first. A phase has no entry until its first
     * completion or a load.
     */
    private final EnumMap<DailySchedule.Phase, Deque<Goal.Type>> history = new EnumMap<>(DailySchedule.Phase.class);

    /** Records a completed goal of {@code type} during {@code phase}. */
    public void recordCompletion(DailySchedule.Phase phase, Goal.Type type) {
        if (phase == null || type == null) return;
        Deque<Goal.Type> q = history.computeIfAbsent(phase, p -> new ArrayDeque<>());
        q.addLast(type);
        while (q.size() > WINDOW) q.removeFirst();
    }

    /** 0..1 — how much of this villager's recent {@code phase} it has
     *  spent on {@code type}. Zero is also returned when there is too
     *  little history to judge. */
    public float habitStrength(DailySchedule.Phase phase, Goal.Type type) {
        Deque<Goal.Type> q = history.get(phase);
        // EnumMap.get(null) returns null, so a null phase also yields 0. With 5 remembered
        // completions of which 3 match, the result is 0.6.
        if (q == null || q.size() < 4) return 0f; // not enough evidence yet
        int match = 0;
        for (Goal.Type t : q) if (t == type) match++;
        return (float) match / q.size();
    }

    /** Count across all phases' remembered windows, for {@link #earnedVocationCandidate}. */
    public int completionCount(Goal.Type type) {
        if (type == null) {
            return 0;
        }
        int count = 0;
        for (Deque<Goal.Type> q : history.values()) {
            for (Goal.Type completed : q) {
                if (completed == type) count++;
            }
        }
        return count;
    }

    /**
     * Earned vocation: the work goal type this villager has completed most
     * across the remembered windows, but only if it has enough completions
     * and strictly leads every other work type (a tie yields none).
     */
    public Goal.Type earnedVocationCandidate() {
        Goal.Type[] work = { Goal.Type.FARM, Goal.Type.MINE, Goal.Type.CHOP_WOOD,
                Goal.Type.BUILD, Goal.Type.CRAFT, Goal.Type.TRADE, Goal.Type.PATROL };
        Goal.Type best = null;
        int bestCount = 0;
        int runnerUp = 0;
        // Each count may reach 16 per phase, summed over all phases.
        for (Goal.Type t : work) {
            int count = completionCount(t);
            // An exact tie drops to the else branch and makes runnerUp equal bestCount, so the
            // strict-lead test below rejects it. With MINE 9 and FARM 5, MINE wins.
            if (count > bestCount) {
                runnerUp = bestCount;
                bestCount = count;
                best = t;
            } else {
                runnerUp = Math.max(runnerUp, count);
            }
        }
        // Require at least 8 completions and a strict lead over the runner-up.
        if (bestCount >= 8 && bestCount > runnerUp) {
            return best;
        }
        return null;
    }

    /** Live state for persistence. */
    public net.minecraft.class_2487 toNbt() {
        net.minecraft.class_2487 nbt = new net.minecraft.class_2487();
        for (var entry : history.entrySet()) {
            // Empty deques come only from loading an empty or fully unknown list. Skipping them
            // keeps an empty string out of the save.
            if (entry.getValue().isEmpty()) continue;
            // Comma-separated list, oldest first, one string per phase.
            StringBuilder sb = new StringBuilder();
            for (Goal.Type t : entry.getValue()) {
                if (sb.length() > 0) sb.append(',');
                sb.append(t.name());
            }
            nbt.method_10582(entry.getKey().name(), sb.toString());
        }
        return nbt;
    }

    /** Restore live state from persistence. Unknown phase and goal type
     *  names are dropped. */
    public void loadFromNbt(net.minecraft.class_2487 nbt) {
        // Clearing first means a load replaces the history instead of merging into it.
        history.clear();
        for (String key : nbt.method_10541()) {
            DailySchedule.Phase phase;
            try { phase = DailySchedule.Phase.valueOf(key); }
            catch (IllegalArgumentException e) { continue; }

            Deque<Goal.Type> q = new ArrayDeque<>();
            String csv = nbt.method_10558(key);
            // "".split(",") yields one empty element, which would fail valueOf. The check skips
            // that case.
            if (!csv.isEmpty()) {
                for (String name : csv.split(",")) {
                    try {
                        q.addLast(Goal.Type.valueOf(name));
                    } catch (IllegalArgumentException e) {
                        // Empty names from stray commas are dropped without a warning.
                        if (name != null && !name.isEmpty()) {
                            com.allerel.sapience.SapienceMod.LOGGER.warn(
                                    "Sapience: dropping unknown habit Goal.Type '{}' from a save (enum renamed?)",
                                    name);
                        }
                    }
                }
            }
            // Trim in case the saved window was bigger than current WINDOW.
            while (q.size() > WINDOW) q.removeFirst();
            history.put(phase, q);
        }
    }
}
