package com.allerel.sapience.villager.values;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Typed channel through which every axis signals a <b>notable</b> shift in a value.
 * Listeners learn WHAT changed about a person — richer than a scalar delta.
 *
 * <p>Subscribers are invoked with defensive try/catch: a throwing subscriber
 * must never break the caller.
 */
public final class ValueShifts {

    private ValueShifts() {
    }

    /** The axis a notable shift occurred on. */
    public enum Axis { RELATIONSHIP, STATUS, LIFE_STATE, MOOD, BELIEF }

    /**
     * A notable value shift.
     *
     * @param axis      which axis shifted
     * @param subject   the villager whose value changed
     * @param other     the paired villager (relationship shifts) or null
     * @param from      prior band / state label
     * @param to        new band / state label
     * @param magnitude an abstract size 0..1 (how notable)
     * @param tick      tick it happened
     */
    public record ValueShift(Axis axis, java.util.UUID subject, java.util.UUID other,
                             String from, String to, float magnitude, long tick) {
    }

    public interface Subscriber {
        void onShift(ValueShift shift);
    }

    private static final List<Subscriber> SUBS = new ArrayList<>(4);

    public static void subscribe(Subscriber s) {
        if (s != null) SUBS.add(s);
    }

    /**
     * Emit a notable shift. Subscribers are invoked defensively; one throwing
     * subscriber cannot break the caller or other subscribers.
     */
    public static void shift(Axis axis, java.util.UUID subject, java.util.UUID other,
                             String from, String to, float magnitude, long tick) {
        if (SUBS.isEmpty()) return;
        ValueShift s = new ValueShift(axis, subject, other, from, to, magnitude, tick);
        for (Subscriber sub : SUBS) {
            try {
                sub.onShift(s);
            } catch (Exception ignored) {
                // A faulty subscriber must never crash the caller or other subscribers.
            }
        }
    }

    /** Clears subscribers. */
    public static void clear() {
        SUBS.clear();
    }

    /** Number of registered subscribers. */
    public static int subscriberCount() {
        return SUBS.size();
    }
}
