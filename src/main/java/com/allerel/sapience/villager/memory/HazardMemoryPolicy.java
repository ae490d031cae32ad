package com.allerel.sapience.villager.memory;

import java.util.Locale;

import net.minecraft.class_2338;

/**
 * Pure decisions behind hazard memory: which damage types count, who may
 * witness a hazard, what a hazard memory description says, and when a new
 * hit is only another part of the same episode.
 */
public final class HazardMemoryPolicy {

    public static final double WITNESS_RANGE = 12.0;
    /**
     * Inclusive window in ticks. A hit exactly 300 ticks after the stored one still folds into it.
     */
    public static final long EPISODE_WINDOW_TICKS = 300L;
    public static final double EPISODE_RADIUS = 1.5;

    /** Stable context families selected in {@link #classify(String)}. */
    public enum Cause {
        FALL, FIRE, LAVA, DROWNING, CONTACT, IMPACT, FREEZING, CRUSHING
    }

    private HazardMemoryPolicy() {}

    /** Maps a damage-type name to a stable cause, or null if it is not a hazard. */
    public static Cause classify(String sourceName) {
        if (sourceName == null || sourceName.isBlank()) return null;
        // Strips non-alphanumerics and lowercases, so "on_fire" and "onFire" both become "onfire".
        // A namespace prefix stays in the key and reaches the default branch.
        String key = sourceName.replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
        return switch (key) {
            case "fall" -> Cause.FALL;
            case "onfire", "infire", "fire", "fireball" -> Cause.FIRE;
            case "lava" -> Cause.LAVA;
            case "drown", "drowning" -> Cause.DROWNING;
            case "cactus", "sweetberrybush", "hotfloor" -> Cause.CONTACT;
            case "flyintowall", "stalagmite" -> Cause.IMPACT;
            case "freeze", "freezing", "powdersnow" -> Cause.FREEZING;
            case "inwall", "cramming" -> Cause.CRUSHING;
            default -> null;
        };
    }

    /** At least one point of damage, no attacker, victim visible and within witness range. */
    public static boolean mayWitness(
            float amount, boolean attackerAbsent, boolean canSeeVictim, double distanceSquared
    ) {
        // Compares squared distances, 12 * 12 = 144, which avoids a square root.
        return amount >= 1f && attackerAbsent && canSeeVictim
                && distanceSquared <= WITNESS_RANGE * WITNESS_RANGE;
    }

    public static boolean isHazardKind(Memory.EventKind kind) {
        return kind == Memory.EventKind.SURVIVED_HAZARD || kind == Memory.EventKind.WITNESSED_HAZARD;
    }

    /** Description of a hazard memory as "kind:cause", or empty if not a hazard. */
    public static String description(Memory.EventKind kind, Cause cause) {
        if (!isHazardKind(kind) || cause == null) return "";
        return kind.name().toLowerCase(Locale.ROOT) + ":" + cause.name().toLowerCase(Locale.ROOT);
    }

    /** Cause plus dimension is one avoidance context. */
    public static String contextKey(Cause cause, String dimension) {
        if (cause == null || dimension == null || dimension.isBlank()) return "";
        return cause.name() + "|" + dimension;
    }

    public static boolean belongsToDimension(Memory memory, String dimension) {
        if (memory == null || dimension == null || dimension.isBlank()) return false;
        String context = memory.getContextKey();
        // Cause names never contain '|', so the first '|' ends the cause and the rest is the
        // dimension. A key with no '|', such as an empty one, belongs to no dimension.
        int separator = context.indexOf('|');
        return separator >= 0 && context.substring(separator + 1).equals(dimension);
    }

    /**
     * Folds damage within a short time and distance into one episode. Anything
     * further apart in time or space counts as another episode.
     */
    public static boolean sameEpisode(
            Memory existing,
            Memory.EventKind kind,
            Cause cause,
            String dimension,
            class_2338 location,
            long now
    ) {
        if (existing == null || location == null || existing.getLocation() == null) return false;
        if (existing.getEventKind() != kind || existing.getProvenance() != Memory.Provenance.FIRSTHAND) return false;
        // The context key carries both cause and dimension, so both must match.
        if (!existing.getContextKey().equals(contextKey(cause, dimension))) return false;
        // If the clock runs backwards, age counts as 0 and the hit joins the episode.
        long age = now >= existing.getTimestamp() ? now - existing.getTimestamp() : 0L;
        // Compared against 1.5 * 1.5 = 2.25.
        return age <= EPISODE_WINDOW_TICKS
                && existing.getLocation().method_10262(location) <= EPISODE_RADIUS * EPISODE_RADIUS;
    }
}
