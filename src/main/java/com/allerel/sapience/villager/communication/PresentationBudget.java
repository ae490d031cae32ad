/*
 * Rate-limits sound and particle cues per 16-block horizontal cell of each dimension. acquire
 * finds or creates the cell's counter, restarts it when its 20-tick window has lapsed, and asks
 * admit whether one more event fits. admit keeps ambient cues out of the last reserved slots, so
 * social and drama cues still get through. emitParticle adds a per-priority cap on burst size on
 * top of acquire. Counters live in one static map, capped at MAX_CELLS by evicting the cell with
 * the oldest window.
 */
package com.allerel.sapience.villager.communication;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_3218;

/**
 * Coordinates ambient sound and particle emissions by source cell.
 */
public final class PresentationBudget {
    private PresentationBudget() {
    }

    public enum Channel {
        SOUND,
        PARTICLE
    }

    public enum Priority {
        AMBIENT,
        SOCIAL,
        DRAMA
    }

    /**
     * The shift floors toward negative infinity, so x = 37 lands in cell 2 and x = -1 in cell -1.
     */
    private static final int CELL_SHIFT = 4;
    private static final long WINDOW_TICKS = 20L;
    /**
     * With these values, ambient cues get at most 4 of the 6 sound slots and 3 of the 4 particle
     * slots per window.
     */
    private static final int SOUND_CAP = 6;
    private static final int PARTICLE_CAP = 4;
    private static final int SOUND_RESERVE = 2;
    private static final int PARTICLE_RESERVE = 1;
    private static final int AMBIENT_BURST_CAP = 4;
    private static final int SOCIAL_BURST_CAP = 6;
    private static final int DRAMA_BURST_CAP = 8;
    private static final int MAX_CELLS = 512;

    /**
     * Cells are keyed by the dimension id string and the cell's x and z; height is ignored.
     */
    private record Key(String dimension, int x, int z) {
    }

    private static final class Counter {
        long windowStart;
        int sounds;
        int particles;

        Counter(long windowStart) {
            this.windowStart = windowStart;
        }
    }

    /**
     * All access runs under the class lock: the public methods are synchronized, and makeRoomFor
     * is reached only from acquire. Eviction picks by window start, not by insertion order.
     */
    private static final Map<Key, Counter> CELLS = new LinkedHashMap<>();

    public static synchronized boolean acquire(class_3218 world, class_2338 pos, Channel channel, Priority priority) {
        if (world == null || pos == null || channel == null || priority == null) {
            return false;
        }

        long now = world.method_8510();
        Key key = new Key(world.method_27983().method_29177().toString(),
                pos.method_10263() >> CELL_SHIFT, pos.method_10260() >> CELL_SHIFT);
        Counter counter = CELLS.get(key);
        if (counter == null) {
            makeRoomFor(key);
            counter = new Counter(now);
            CELLS.put(key, counter);
        } else if (now < counter.windowStart || now - counter.windowStart >= WINDOW_TICKS) {
            counter.windowStart = now;
            counter.sounds = 0;
            counter.particles = 0;
        }

        int cap = channel == Channel.SOUND ? SOUND_CAP : PARTICLE_CAP;
        int reserve = channel == Channel.SOUND ? SOUND_RESERVE : PARTICLE_RESERVE;
        int used = channel == Channel.SOUND ? counter.sounds : counter.particles;
        // A rejected request leaves both counts unchanged.
        if (!admit(used, cap, reserve, priority)) {
            return false;
        }

        if (channel == Channel.SOUND) {
            counter.sounds++;
        } else {
            counter.particles++;
        }
        return true;
    }

    /**
     * For example, with cap 6 and reserve 2: at used 4 an AMBIENT request fails and a SOCIAL one
     * passes, and at used 6 every request fails. A reserve larger than the cap is clamped, which
     * leaves ambient requests a limit of 0.
     */
    public static boolean admit(int used, int cap, int meaningfulReserve, Priority priority) {
        if (used < 0 || cap <= 0 || meaningfulReserve < 0 || priority == null) {
            return false;
        }
        if (used >= cap) {
            return false;
        }
        int ambientLimit = Math.max(0, cap - Math.min(cap, meaningfulReserve));
        return priority != Priority.AMBIENT || used < ambientLimit;
    }

    /**
     * Sends a bounded particle burst only after its source cell admits one particle event.
     */
    public static boolean emitParticle(class_3218 world, class_2338 budgetPos, class_2394 particle,
                                       Priority priority, double x, double y, double z, int requestedCount,
                                       double deltaX, double deltaY, double deltaZ, double speed) {
        // A null particle or a zero count returns before acquire and spends no budget slot. An
        // admitted burst counts as one event however many particles it holds.
        int count = boundedParticleCount(requestedCount, priority);
        if (particle == null || count == 0
                || !acquire(world, budgetPos, Channel.PARTICLE, priority)) {
            return false;
        }
        world.method_14199(particle, x, y, z, count, deltaX, deltaY, deltaZ, speed);
        return true;
    }

    /**
     * A request for 10 particles at AMBIENT is cut to 4. Zero or negative counts, or a null
     * priority, give 0.
     */
    public static int boundedParticleCount(int requestedCount, Priority priority) {
        if (requestedCount <= 0 || priority == null) return 0;
        int cap = switch (priority) {
            case AMBIENT -> AMBIENT_BURST_CAP;
            case SOCIAL -> SOCIAL_BURST_CAP;
            case DRAMA -> DRAMA_BURST_CAP;
        };
        return Math.min(requestedCount, cap);
    }

    /** True on the ticks where a recurring presentation cue is due. */
    public static boolean periodicCueDue(long ticksRemaining, int intervalTicks) {
        // With interval 20, remaining values of 40 and 20 are due and 30 is not. A remaining value
        // of 0 is never due.
        return ticksRemaining > 0 && intervalTicks > 0 && ticksRemaining % intervalTicks == 0;
    }

    /**
     * At the cap, drops the cell with the smallest window start. Ties break on dimension, then x,
     * then z, so the choice does not depend on map order. The containsKey guard skips eviction
     * when the key is already present.
     */
    private static void makeRoomFor(Key incoming) {
        if (CELLS.containsKey(incoming) || CELLS.size() < MAX_CELLS) return;
        Key oldest = CELLS.entrySet().stream()
                .min(Comparator.<Map.Entry<Key, Counter>>comparingLong(e -> e.getValue().windowStart)
                        .thenComparing(e -> e.getKey().dimension)
                        .thenComparingInt(e -> e.getKey().x)
                        .thenComparingInt(e -> e.getKey().z))
                .map(Map.Entry::getKey)
                .orElse(null);
        if (oldest != null) {
            CELLS.remove(oldest);
        }
    }

    public static synchronized int trackedCellCount() {
        return CELLS.size();
    }

    public static synchronized void clear() {
        CELLS.clear();
    }
}
