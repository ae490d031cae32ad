package com.allerel.sapience.villager.communication;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Per-player budgets plus repeat gating for societal-drama chat lines.
 */
public final class DramaDirector {

    private DramaDirector() {}

    private static final int BUDGET_PER_MIN = 5;   // societal lines a player can see per minute
    private static final long MINUTE = 1200L;      // ticks in a minute
    private static final long REPEAT_COOLDOWN = 600L; // ticks before the same line can be repeated

    // Per-player budget window + repeat guard. In-memory, transient.
    private static final Map<UUID, Long> windowStart = new HashMap<>();
    private static final Map<UUID, Integer> windowCount = new HashMap<>();
    private static final Map<UUID, Map<String, Long>> recentLines = new HashMap<>();

    /**
     * Delivers a societal-drama line to nearby players. Suppressed if it repeats a recent line, or
     * if a player has exhausted their per-minute budget.
     */
    public static void submit(class_3218 world, String message, double x, double y, double z, double radius) {
        long now = world.method_8510();
        double radiusSq = radius * radius;
        for (class_3222 p : world.method_18456()) {
            // Squared distances avoid a square root. The source point is raised one block.
            if (p.method_5649(x, y + 1, z) > radiusSq) continue;
            UUID id = p.method_5667();

            // Reset this player's budget window if a minute has passed.
            long start = windowStart.getOrDefault(id, now - MINUTE);
            if (windowExpired(now, start)) {
                windowStart.put(id, now);
                windowCount.put(id, 0);
                Map<String, Long> rec = recentLines.get(id);
                // Stale repeat entries are pruned only on window resets. Lines still cooling down
                // survive the prune.
                if (rec != null) rec.values().removeIf(t -> !repeatCooldownActive(now, t));
            }

            // Don't repeat the same line within the cooldown.
            Map<String, Long> rec = recentLines.computeIfAbsent(id, k -> new HashMap<>());
            Long lastSame = rec.get(message);
            // The repeat check comes before the budget, so a suppressed repeat costs no budget.
            // Gating is per player: one player may hear a line while another is blocked.
            if (lastSame != null && repeatCooldownActive(now, lastSame)) continue;

            // Budget: a player only hears so many societal lines per minute.
            int count = windowCount.getOrDefault(id, 0);
            if (count >= BUDGET_PER_MIN) continue;

            // A line is recorded only once it is actually delivered.
            rec.put(message, now);
            windowCount.put(id, count + 1);
            p.method_7353(class_2561.method_43470(message), false);
        }
    }

    /** True once the per-player budget window is stale (a minute or more, or out of order). */
    static boolean windowExpired(long now, long ws) {
        // A clock that ran backwards (now < ws) also forces a reset, so the budget cannot stay
        // stuck.
        return ws == Long.MIN_VALUE || now < ws || now - ws >= MINUTE;
    }

    /** True while the same-line cooldown blocks a repeat. */
    static boolean repeatCooldownActive(long now, long previous) {
        // A timestamp in the future does not block.
        return now >= previous && now - previous < REPEAT_COOLDOWN;
    }

    /** Drops all tracking for one player. */
    public static void forget(UUID id) {
        windowStart.remove(id);
        windowCount.remove(id);
        recentLines.remove(id);
    }

    public static void clear() {
        windowStart.clear();
        windowCount.clear();
        recentLines.clear();
    }
}
