package com.allerel.sapience.villager.gathering;

import java.util.Set;

/**
 * Tag-based rules for which animals villagers may tend and milk.
 */
public final class AnimalChorePolicy {
    public static final String OWNERSHIP_TAG = "sapience.village_livestock";

    private AnimalChorePolicy() {}

    /** One milk tag per game day (24000 ticks). */
    public static String milkDayTag(long worldTick) {
        // Integer division gives every tick of one day the same tag: ticks 48000 to 71999 give
        // "sapience.milk.2". The max folds negative days into day 0.
        return "sapience.milk." + Math.max(0L, worldTick / 24000L);
    }

    /** True only if the tags hold the milk tag for the current day. */
    public static boolean milkTagIsCurrent(Set<String> tags, long worldTick) {
        return tags != null && tags.contains(milkDayTag(worldTick));
    }

    /** True if the animal carries {@link #OWNERSHIP_TAG}. */
    public static boolean explicitlyPermitted(Set<String> tags) {
        return tags != null && tags.contains(OWNERSHIP_TAG);
    }
}
