package com.allerel.sapience.villager.perception;

/**
 * Types of stimuli that villagers can perceive.
 * Each stimulus has a salience (importance/intensity).
 *
 * The temporal nature of a stimulus determines HOW it should influence
 * emotions — an event ("player attacked me") is processed once, while a
 * condition ("player is nearby, unarmed, 10 blocks away") should be an
 * ambient state that doesn't continuously drive emotional appraisal.
 */
public enum StimulusType {
    /**
     * Salience values run from 0.1 to 1.0. Only STARTLED uses ONSET_ONLY, so it is the only
     * constant whose processing depends on isNew.
     */
    HOSTILE_ENTITY_NEARBY(0.9f, TemporalMode.CONDITION, true),
    /**
     * Because affective is false, shouldProcessEmotion always returns false for this constant,
     * whatever its mode.
     */
    PLAYER_NEARBY(0.5f, TemporalMode.CONDITION, false), // not affective on its own
    PLAYER_GIFT(0.8f, TemporalMode.EVENT, true),
    FIRE_NEARBY(0.7f, TemporalMode.CONDITION, true),
    VILLAGER_DEATH(0.95f, TemporalMode.EVENT, true),
    VILLAGER_NEARBY(0.15f, TemporalMode.CONDITION, true),
    WEATHER_RAIN(0.2f, TemporalMode.CONDITION, true),
    WEATHER_THUNDER(0.6f, TemporalMode.CONDITION, true),
    NIGHT_TIME(0.3f, TemporalMode.CONDITION, true),
    DAY_TIME(0.1f, TemporalMode.CONDITION, true),
    HURT(1.0f, TemporalMode.EVENT, true),
    SOUND_ALARM(0.5f, TemporalMode.CONDITION, true),
    STARTLED(0.7f, TemporalMode.ONSET_ONLY, true),
    OUTNUMBERED(0.8f, TemporalMode.CONDITION, true),
    ALLY_IN_DISTRESS(0.7f, TemporalMode.CONDITION, true),
    INJURED_ALLY(0.4f, TemporalMode.CONDITION, true),
    ARMED_PLAYER(0.4f, TemporalMode.CONDITION, true),
    DARKNESS(0.35f, TemporalMode.CONDITION, true),
    SMELL_COOKING(0.35f, TemporalMode.CONDITION, true),
    SMELL_SMOKE(0.25f, TemporalMode.CONDITION, true);

    /**
     * How a stimulus should influence emotional processing.
     */
    public enum TemporalMode {
        /** Discrete event: a single moment that happened (hit, gift, death) — process once */
        EVENT,
        /** Ambient condition: a persistent state (darkness, proximity) — integrate gradually */
        CONDITION,
        /** Sudden onset: a startle or surprise — spike once on first detection */
        ONSET_ONLY
    }

    private final float salience;
    private final TemporalMode temporalMode;
    private final boolean affective;

    StimulusType(float salience, TemporalMode temporalMode, boolean affective) {
        this.salience = salience;
        this.temporalMode = temporalMode;
        this.affective = affective;
    }

    public float getSalience() {
        return salience;
    }

    public TemporalMode getTemporalMode() {
        return temporalMode;
    }

    /**
     * Whether this stimulus type should generate an emotional response at all.
     */
    public boolean isAffective() {
        return affective;
    }

    /**
     * Whether this stimulus should be processed given its onset state.
     * ONSET_ONLY stimuli are only processed on their first detection (isNew=true).
     * EVENT and CONDITION stimuli are not gated on isNew.
     */
    public boolean shouldProcessEmotion(boolean isNew) {
        // The affective check runs before the mode check, so a non-affective ONSET_ONLY stimulus
        // is never processed, even when it is new.
        if (!affective) return false;
        // This switch has no default branch, so adding a TemporalMode constant stops it compiling
        // until the new constant is handled here.
        return switch (temporalMode) {
            case ONSET_ONLY -> isNew;
            case EVENT -> true;
            case CONDITION -> true;
        };
    }
}
