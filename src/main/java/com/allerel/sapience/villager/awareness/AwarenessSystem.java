package com.allerel.sapience.villager.awareness;

import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_1657;
import net.minecraft.class_243;

/**
 * Determines whether the player is "looking at" a villager (their crosshair is
 * on it) and tracks how long a villager has had an observer fixed on them plus
 * how long it has been since the villager last thought.
 */
public class AwarenessSystem {

    /** How far away the player can be and still "watch" a villager. */
    private static final double WATCH_RANGE = 14.0;
    /** Cosine threshold for the crosshair to be on the villager (~10 degrees). */
    private static final double GAZE_DOT = 0.985;
    /** Gaze ticks after which the villager counts as stared at. */
    private static final int STARED_THRESHOLD = 50;

    private int gazeTicks;           // ticks the observer has held the gaze
    private UUID observer;           // who is currently watching
    private boolean newlyNoticed;    // true on the update a watcher starts looking
    private int sinceLastThought;    // ticks since the villager last "thought"

    /**
     * Pure line-of-sight / crosshair test.
     */
    public static boolean isLookingAt(class_1657 player, class_1646 villager) {
        class_243 eye = player.method_33571();
        class_243 to = villager.method_33571().method_1020(eye);
        double dist = to.method_1033();
        // Anything beyond WATCH_RANGE fails, and so do eyes closer than 0.01, which also keeps the
        // 1 / dist scaling below away from near-zero lengths.
        if (dist > WATCH_RANGE || dist < 0.01) return false;
        class_243 look = player.method_5828(1.0f);
        // Scaling by 1 / dist makes the target direction unit length, so with a unit look vector
        // the dot product is the cosine compared against GAZE_DOT.
        double dot = look.method_1026(to.method_1021(1.0 / dist));
        // The sight check runs only once the angle test has passed.
        return dot > GAZE_DOT && villager.method_6057(player);
    }

    /**
     * Advances tracking by {@code step} ticks with the result of the gaze test
     * and the current observer.
     */
    public void update(boolean watched, UUID who, int step) {
        if (watched) {
            // A different non-null observer restarts the count at step instead of adding to the
            // old one.
            if (who != null && !who.equals(observer)) {
                newlyNoticed = true;
                gazeTicks = step;
            } else {
                // With the same or a null observer, the gaze counts as newly noticed only if it
                // was at 0. Example: update(true, A, 5) then update(true, A, 5) gives 10 ticks,
                // with newlyNoticed true only on the first call.
                newlyNoticed = (gazeTicks == 0);
                gazeTicks += step;
            }
            observer = who;
        } else {
            gazeTicks = 0;
            observer = null;
            newlyNoticed = false;
        }
        // This counts in every branch, watched or not, until markThought resets it.
        sinceLastThought += step;
    }

    public boolean isBeingWatched() { return gazeTicks > 0; }

    /** Observer has held the gaze long enough to trigger the "stared at" reaction. */
    public boolean isBeingStaredAt() { return gazeTicks >= STARED_THRESHOLD; }

    /** True only on the update where a watcher starts looking. */
    public boolean justNoticedWatcher() { return newlyNoticed; }

    public UUID getObserver() { return observer; }

    public int getGazeTicks() { return gazeTicks; }

    public int getTicksSinceLastThought() { return sinceLastThought; }

    /** Resets the cooldown after the villager has had a thought. */
    public void markThought() { sinceLastThought = 0; }
}
