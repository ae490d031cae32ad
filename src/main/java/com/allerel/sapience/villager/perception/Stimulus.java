package com.allerel.sapience.villager.perception;

import java.util.UUID;

import net.minecraft.class_2338;

/**
 * One perceived fact about the world, with a location, an optional source
 * entity, and an intensity produced by perception (distance falloff, cone
 * position). Stimuli are ephemeral: the perception system rebuilds the list
 * every sweep, and anything still happening re-appears.
 */
public class Stimulus {

    private final StimulusType type;
    private final class_2338 location;       // where it is; may be null
    private final UUID sourceEntity;         // who/what — null for environmental stimuli
    private final float intensity;           // clamped to 0-1
    private final long timestamp;            // world tick when perceived

    public Stimulus(StimulusType type, class_2338 location, UUID sourceEntity, float intensity, long timestamp) {
        this.type = type;
        this.location = location;
        this.sourceEntity = sourceEntity;
        // Intensity is clamped to 0..1 here, so callers may pass unclamped falloff values.
        this.intensity = Math.max(0f, Math.min(1f, intensity));
        this.timestamp = timestamp;
    }

    public StimulusType getType() { return type; }
    public class_2338 getLocation() { return location; }
    public UUID getSourceEntity() { return sourceEntity; }
    public float getIntensity() { return intensity; }
    public long getTimestamp() { return timestamp; }

    /** Static type salience times measured intensity. */
    public float getEffectiveSalience() {
        // Example: a type salience of 0.8 with intensity 0.5 gives 0.4.
        return type.getSalience() * intensity;
    }

    public boolean isThreatening() {
        // SOUND_ALARM is not listed. FearAttention treats it as hostile through isAlarmingSound
        // instead.
        return type == StimulusType.HOSTILE_ENTITY_NEARBY
                || type == StimulusType.FIRE_NEARBY
                || type == StimulusType.HURT
                || type == StimulusType.STARTLED
                || type == StimulusType.OUTNUMBERED;
    }

    /** A threat with a real location; OUTNUMBERED is only anchored at the perceiver. */
    public boolean isSpatialThreatAnchor() {
        // OUTNUMBERED is placed at the perceiver's own position, so it must not be used as the
        // location of a threat.
        return isThreatening() && location != null && type != StimulusType.OUTNUMBERED;
    }

    public boolean isAlarmingSound() {
        return type == StimulusType.SOUND_ALARM;
    }

    public boolean isPositive() {
        // SMELL_SMOKE counts as positive, while FIRE_NEARBY from the same scan counts as
        // threatening.
        return type == StimulusType.PLAYER_GIFT
                || type == StimulusType.DAY_TIME
                || type == StimulusType.SMELL_COOKING
                || type == StimulusType.SMELL_SMOKE;
    }
}
