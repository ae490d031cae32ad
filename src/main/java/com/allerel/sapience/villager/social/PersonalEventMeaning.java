/*
 * Turns a firsthand event that happens to another person into one observer's emotional response.
 * interpret reads clamped observer traits from a Context and decides whether the observer cares
 * about that person or is cold toward them. It then returns a Response with a meaning, a
 * behavioural pressure, two intensities and a signed valence. Caring is checked before coldness,
 * and an unmatched case falls back to an all-zero NONE response. The class holds no state, so
 * calls can happen in any order.
 */
package com.allerel.sapience.villager.social;

public final class PersonalEventMeaning {
    private PersonalEventMeaning() {}

    public enum Event {
        PERSON_STRUCK,
        PERSON_GIFTED
    }

    public enum Meaning {
        PROTECTIVE_ANGER,
        ANXIOUS_CONCERN,
        COLD_SATISFACTION,
        SHARED_JOY,
        ENVY,
        QUIET_APPROVAL,
        NONE
    }

    public enum Pressure { PROTECT, CHECK_ON, WITHDRAW, NONE }

    public record Context(
            float disposition,
            float grudge,
            float agreeableness,
            float anxiety,
            float bravery,
            float safety,
            float hunger,
            boolean family,
            boolean responsibleDefender,
            boolean firsthand
    ) {
        /**
         * Clamps disposition to -1..1 and the other six floats to 0..1, so interpret can rely on
         * those ranges even when callers pass out-of-range values.
         */
        public Context {
            disposition = clampSigned(disposition);
            grudge = clamp01(grudge);
            agreeableness = clamp01(agreeableness);
            anxiety = clamp01(anxiety);
            bravery = clamp01(bravery);
            safety = clamp01(safety);
            hunger = clamp01(hunger);
        }
    }

    /**
     * signedValence is positive for caring outcomes and negative for cold ones; the cold values
     * can go below -1, for example -(0.30 + 1) at full grudge.
     */
    public record Response(
            Meaning meaning,
            Pressure pressure,
            float primaryIntensity,
            float secondaryIntensity,
            float signedValence
    ) {}

    public static Response interpret(Event event, Context context) {
        // Null inputs and secondhand reports both produce the NONE response.
        if (event == null || context == null || !context.firsthand()) return none();
        // An observer can be both cared and cold, for example family with a grudge of 0.5; because
        // the cared branch is tested first, it wins.
        boolean cared = context.family() || context.disposition() > 0.30f;
        boolean cold = context.grudge() > 0.25f || context.disposition() < -0.20f;
        return switch (event) {
            case PERSON_STRUCK -> {
                if (cared) {
                    // Family guarantees a bond of at least 0.65: disposition 0.4 gives bond 0.65
                    // with family and 0.4 without it.
                    float bond = Math.max(context.disposition(), context.family() ? 0.65f : 0f);
                    boolean protect = context.responsibleDefender() || context.family()
                            || context.bravery() >= 0.55f;
                    // With bond 0.65 and protect true, anger is 0.10 + 0.13 + 0.08 = 0.31; with
                    // anxiety 0.5 and safety 0.2, fear is 0.05 + 0.05 + 0.064 = 0.164.
                    float anger = clamp01(0.10f + bond * 0.20f + (protect ? 0.08f : 0f));
                    float fear = clamp01(0.05f + context.anxiety() * 0.10f
                            + (1f - context.safety()) * 0.08f);
                    yield new Response(
                            protect ? Meaning.PROTECTIVE_ANGER : Meaning.ANXIOUS_CONCERN,
                            protect ? Pressure.PROTECT : Pressure.CHECK_ON,
                            anger,
                            fear,
                            bond);
                }
                if (cold) {
                    // A grudge of 0.5 gives relief 0.04 + 0.075 = 0.115 and valence -0.80.
                    float relief = clamp01(0.04f + context.grudge() * 0.15f);
                    yield new Response(
                            Meaning.COLD_SATISFACTION,
                            Pressure.WITHDRAW,
                            relief,
                            0f,
                            -(0.30f + context.grudge()));
                }
                yield none();
            }
            case PERSON_GIFTED -> {
                if (cared) {
                    float bond = Math.max(context.disposition(), context.family() ? 0.65f : 0f);
                    yield new Response(
                            Meaning.SHARED_JOY,
                            Pressure.NONE,
                            clamp01(0.05f + bond * 0.14f),
                            0f,
                            bond);
                }
                if (cold) {
                    // Scarcity is largest when hunger is low: hunger 0 adds 0.05, and hunger 1
                    // adds nothing.
                    float scarcity = (1f - context.hunger()) * 0.05f;
                    yield new Response(
                            Meaning.ENVY,
                            Pressure.WITHDRAW,
                            clamp01(0.04f + context.grudge() * 0.08f + scarcity),
                            0.04f,
                            -(0.20f + context.grudge()));
                }
                // A neutral observer with agreeableness of at least 0.70 still gives a small fixed
                // approval; any other neutral observer gives NONE.
                yield context.agreeableness() >= 0.70f
                        ? new Response(Meaning.QUIET_APPROVAL, Pressure.NONE, 0.04f, 0f, 0.10f)
                        : none();
            }
        };
    }

    private static Response none() {
        return new Response(Meaning.NONE, Pressure.NONE, 0f, 0f, 0f);
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static float clampSigned(float value) {
        return Math.max(-1f, Math.min(1f, value));
    }
}
