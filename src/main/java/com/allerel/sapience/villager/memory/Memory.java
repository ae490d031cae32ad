/*
 * Holds one villager experience: fixed facts (type, description, time, place, related entity,
 * emotion, clamped intensity, event kind, provenance, context key) plus mutable strength, recall
 * count and two cooldown ticks. The shorter constructors chain into the full one, which infers a
 * missing event kind or provenance from the description's prefix. Strength starts from intensity,
 * then falls through decay and rises through reinforce, and the scoring and predicate methods
 * combine intensity, strength and recall count. toNbt and fromNbt round-trip every field; fromNbt
 * falls back to description inference when a stored event kind or provenance is missing or
 * unrecognised.
 */
package com.allerel.sapience.villager.memory;

import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.math.ResponseCurve;

import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;

/**
 * A single experience a villager carries: what happened, where and with whom,
 * the emotion attached to it, and how strongly and often it has been recalled.
 */
public class Memory {

    private final MemoryType type;
    private final String description;
    private final long timestamp;
    private final class_2338 location;
    private final UUID relatedEntity;
    private final Emotion emotionalTag;
    private final float emotionalIntensity;
    private final Provenance provenance;
    private final EventKind eventKind;
    private float strength;
    private int recallCount;
    /**
     * Long.MIN_VALUE means never marked; cooldownElapsed treats it as always elapsed, and toNbt
     * omits it.
     */
    private long lastSharedTick = Long.MIN_VALUE;
    private long lastSituatedRecallTick = Long.MIN_VALUE;

    /** Durable event classes used for sharing and formative identity. */
    public enum EventKind {
        /**
         * Each constant takes (formative, sharedPast); Memory.isFormative and
         * isShareableFirsthandPast add intensity, recall and provenance conditions on top of these
         * flags.
         */
        UNKNOWN(false, false),
        BIRTHPLACE(true, false),
        EXPLORED(false, false),
        WITNESSED_DEATH(true, false),
        HELPED_WHEN_STARVING(true, true),
        SAVED_WHEN_STARVING(true, true),
        RESCUED_FROM_ATTACK(true, true),
        RECEIVED_GIFT(true, true),
        BETRAYED(true, true),
        ATTACKED(true, true),
        WITNESSED_SABOTAGE(false, false),
        SURVIVED_HAZARD(false, false),
        WITNESSED_HAZARD(false, false),
        RESOURCE_SHORTAGE(false, false),
        ROMANTIC_REJECTION(true, true),
        REUNION(true, true),
        COMING_OF_AGE_MENTORSHIP(true, true),
        REGRET(true, false),
        EXPECTED_HOME_LOST(true, false),
        PLAYER_INTERACTION(false, false);

        private final boolean formative;
        /** A personal past shared with another entity that may be told to others. */
        private final boolean sharedPast;

        EventKind(boolean formative, boolean sharedPast) { this.formative = formative; this.sharedPast = sharedPast; }
        public boolean isFormative() { return formative; }
        public boolean isSharedPast() { return sharedPast; }
    }

    /** Distinguishes firsthand experience from a relayed report. */
    public enum Provenance {
        FIRSTHAND,
        /** Heard from someone else. */
        SECONDHAND
    }

    /**
     * Both kind and provenance come from the description, so "heard: betrayed_by ..." yields
     * BETRAYED and SECONDHAND.
     */
    public Memory(MemoryType type, String description, long timestamp,
                  class_2338 location, UUID relatedEntity,
                  Emotion emotionalTag, float emotionalIntensity) {
        this(type, inferEventKind(description), inferProvenance(description),
                description, timestamp, location, relatedEntity, emotionalTag, emotionalIntensity);
    }

    public Memory(MemoryType type, EventKind eventKind, Provenance provenance,
                  String description, long timestamp, class_2338 location,
                  UUID relatedEntity, Emotion emotionalTag, float emotionalIntensity) {
        this(type, eventKind, provenance, description, timestamp, location, relatedEntity,
                emotionalTag, emotionalIntensity, "");
    }

    public Memory(MemoryType type, EventKind eventKind, Provenance provenance,
                  String description, long timestamp, class_2338 location,
                  UUID relatedEntity, Emotion emotionalTag,
                  float emotionalIntensity, String contextKey) {
        this.type = type;
        // Null is normalised to "" before inference, so inference sees the same string that is
        // stored and serialised.
        this.description = description == null ? "" : description;
        this.eventKind = eventKind == null ? inferEventKind(this.description) : eventKind;
        // Missing provenance is inferred from a "heard: " description prefix.
        this.provenance = provenance == null ? inferProvenance(this.description) : provenance;
        this.timestamp = timestamp;
        this.location = location;
        this.relatedEntity = relatedEntity;
        this.emotionalTag = emotionalTag;
        // Out-of-range intensity is clamped, and NaN becomes 0.
        this.emotionalIntensity = ResponseCurve.clamp01(emotionalIntensity);
        this.contextKey = contextKey == null ? "" : contextKey;
        // Initial strength lies in [0.5, 1.0]; intensity 0.4 gives 0.5 + 0.2 = 0.7.
        this.strength = 0.5f + this.emotionalIntensity * 0.5f;
        this.recallCount = 0;
    }

    /**
     * Empty means no context; hazard memories carry "CAUSE|dimension" as built by
     * HazardMemoryPolicy.contextKey, which belongsToDimension and sameEpisode compare against.
     */
    private final String contextKey;

    /** Importance from emotional intensity and how often the memory was recalled. */
    public float getImportance() {
        // Recall saturates at 10; intensity 0.5 with 3 recalls gives 0.30 + 0.3 * 0.4 = 0.42.
        return emotionalIntensity * 0.6f + Math.min(1.0f, recallCount * 0.1f) * 0.4f;
    }

    /**
     * Score used to decide if a memory has become part of identity. Unlike
     * {@link #getImportance()}, it weighs mostly emotional intensity and
     * retained strength, with recall counting only a little.
     */
    public float getFormativeScore() {
        // Recall saturates at 5; intensity 0.8, strength 0.6, 2 recalls gives 0.44 + 0.21 + 0.04 =
        // 0.69.
        return emotionalIntensity * 0.55f
                + strength * 0.35f
                + Math.min(1.0f, recallCount / 5.0f) * 0.1f;
    }

    public void decay(float amount) {
        // Floors at zero, which is exactly where isForgotten starts returning true.
        strength = Math.max(0.0f, strength - amount);
    }

    /** Raises strength to at least {@code min}. */
    public void floorStrength(float min) {
        if (strength < min) strength = min;
    }

    public void reinforce() {
        // Strength caps at 1.0, but the recall count still rises on every call, so importance can
        // keep growing after strength is maxed.
        strength = Math.min(1.0f, strength + 0.1f);
        recallCount++;
    }

    public boolean isForgotten() { return strength <= 0.0f; }

    /**
     * Worth keeping long-term: the birthplace, high emotional intensity,
     * frequently recalled, or still strong.
     */
    public boolean isLongTermWorthy() {
        // The intensity test is strict here but inclusive in isFormative, so intensity exactly 0.5
        // alone makes a formative-kind memory formative but not long-term worthy.
        return eventKind == EventKind.BIRTHPLACE
                || emotionalIntensity > 0.5f
                || recallCount >= 3
                || strength > 0.7f;
    }

    /** A formative kind that is the birthplace, emotionally strong, or often recalled. */
    public boolean isFormative() {
        // The kind flag gates everything; a BETRAYED memory at intensity 0.3 becomes formative on
        // its third reinforce.
        return eventKind.isFormative() && (
                eventKind == EventKind.BIRTHPLACE
                        || emotionalIntensity >= 0.5f
                        || recallCount >= 3);
    }

    /**
     * A firsthand memory of a shared past with a specific entity, charged
     * enough to be worth telling others.
     */
    public boolean isShareableFirsthandPast() {
        // Relayed reports never qualify, and the related entity must be known.
        return provenance == Provenance.FIRSTHAND
                && eventKind.isSharedPast()
                && relatedEntity != null
                && emotionalIntensity >= 0.5f;
    }

    /** True once the cooldown has elapsed since this memory was last shared. */
    public boolean canShareAt(long gameTime, long cooldownTicks) {
        // Sharing and situated recall keep separate timers, so one never delays the other.
        return cooldownElapsed(gameTime, lastSharedTick, cooldownTicks);
    }

    public void markShared(long gameTime) { this.lastSharedTick = gameTime; }

    public boolean canSurfaceSituatedAt(long gameTime, long cooldownTicks) {
        return cooldownElapsed(gameTime, lastSituatedRecallTick, cooldownTicks);
    }

    public void markSituatedRecall(long gameTime) { this.lastSituatedRecallTick = gameTime; }

    private static boolean cooldownElapsed(long now, long previous, long cooldownTicks) {
        if (previous == Long.MIN_VALUE) return true;
        // Time went backwards: treat the cooldown as elapsed.
        if (now < previous) return true;
        // A negative cooldown counts as zero; with previous 100, cooldown 200 and now 250, 150 <
        // 200 so it has not elapsed.
        return now - previous >= Math.max(0L, cooldownTicks);
    }

    public MemoryType getType() { return type; }
    public EventKind getEventKind() { return eventKind; }
    public Provenance getProvenance() { return provenance; }
    public String getDescription() { return description; }
    public long getTimestamp() { return timestamp; }
    public class_2338 getLocation() { return location; }
    public UUID getRelatedEntity() { return relatedEntity; }
    public Emotion getEmotionalTag() { return emotionalTag; }
    public float getEmotionalIntensity() { return emotionalIntensity; }
    public String getContextKey() { return contextKey; }
    public float getStrength() { return strength; }
    public int getRecallCount() { return recallCount; }
    public long getLastSharedTick() { return lastSharedTick; }
    public long getLastSituatedRecallTick() { return lastSituatedRecallTick; }

    /**
     * Optional fields are written only when set, and fromNbt uses key presence to restore null, ""
     * or the Long.MIN_VALUE sentinel; location is stored as a single long and rebuilt from it.
     */
    public class_2487 toNbt() {
        class_2487 t = new class_2487();
        t.method_10582("type", type.name());
        t.method_10582("eventKind", eventKind.name());
        t.method_10582("provenance", provenance.name());
        t.method_10582("desc", description);
        t.method_10544("time", timestamp);
        if (location != null) t.method_10544("loc", location.method_10063());
        if (relatedEntity != null) t.method_25927("entity", relatedEntity);
        if (emotionalTag != null) t.method_10582("emotion", emotionalTag.name());
        t.method_10548("emoIntensity", emotionalIntensity);
        if (!contextKey.isBlank()) t.method_10582("contextKey", contextKey);
        t.method_10548("strength", strength);
        t.method_10569("recalls", recallCount);
        if (lastSharedTick != Long.MIN_VALUE) t.method_10544("lastShared", lastSharedTick);
        if (lastSituatedRecallTick != Long.MIN_VALUE) t.method_10544("lastSituated", lastSituatedRecallTick);
        return t;
    }

    public static Memory fromNbt(class_2487 t) {
        String description = t.method_10558("desc");
        // Type and emotion are read with valueOf and have no fallback, unlike event kind and
        // provenance.
        Memory m = new Memory(MemoryType.valueOf(t.method_10558("type")),
                readEventKind(t, description), readProvenance(t, description),
                description, t.method_10537("time"),
                t.method_10545("loc") ? class_2338.method_10092(t.method_10537("loc")) : null,
                t.method_10545("entity") ? t.method_25926("entity") : null,
                t.method_10545("emotion") ? Emotion.valueOf(t.method_10558("emotion")) : null,
                ResponseCurve.clamp01(t.method_10583("emoIntensity")),
                t.method_10545("contextKey") ? t.method_10558("contextKey") : "");
        // The constructor derived strength from intensity, so the saved strength overwrites it
        // here, clamped to [0, 1]; recall counts below zero become 0.
        m.strength = ResponseCurve.clamp01(t.method_10583("strength"));
        m.recallCount = Math.max(0, t.method_10550("recalls"));
        m.lastSharedTick = t.method_10545("lastShared") ? t.method_10537("lastShared") : Long.MIN_VALUE;
        m.lastSituatedRecallTick = t.method_10545("lastSituated") ? t.method_10537("lastSituated") : Long.MIN_VALUE;
        return m;
    }

    private static EventKind readEventKind(class_2487 t, String description) {
        if (t.method_10545("eventKind")) {
            // An unrecognised stored name falls through to inference from the description.
            try { return EventKind.valueOf(t.method_10558("eventKind")); }
            catch (IllegalArgumentException ignored) {}
        }
        return inferEventKind(description);
    }

    private static Provenance readProvenance(class_2487 t, String description) {
        if (t.method_10545("provenance")) {
            // "HEARD" is accepted as another name for SECONDHAND.
            if ("HEARD".equals(t.method_10558("provenance"))) return Provenance.SECONDHAND;
            try { return Provenance.valueOf(t.method_10558("provenance")); }
            catch (IllegalArgumentException ignored) {}
        }
        return inferProvenance(description);
    }

    private static Provenance inferProvenance(String description) {
        // Only the exact prefix with its trailing space counts; a description beginning "heard:"
        // without the space stays FIRSTHAND.
        return description != null && description.startsWith("heard: ")
                ? Provenance.SECONDHAND
                : Provenance.FIRSTHAND;
    }

    private static EventKind inferEventKind(String description) {
        String d = description == null ? "" : description;
        while (d.startsWith("heard: ")) d = d.substring("heard: ".length());
        if (d.startsWith("witnessed_death")) return EventKind.WITNESSED_DEATH;
        if (d.startsWith("helped_when_starving")) return EventKind.HELPED_WHEN_STARVING;
        if (d.startsWith("saved_me_when_starving")) return EventKind.SAVED_WHEN_STARVING;
        if (d.startsWith("received_gift")) return EventKind.RECEIVED_GIFT;
        // Checks run in order and the first match wins; the contains tests catch "betrayed" or
        // "attacked" anywhere, so a hazard or rejection description containing either word
        // classifies as BETRAYED or ATTACKED.
        if (d.startsWith("betrayed_by") || d.contains("betrayed")) return EventKind.BETRAYED;
        if (d.startsWith("attacked_by") || d.contains("attacked")) return EventKind.ATTACKED;
        if (d.startsWith("survived_hazard:")) return EventKind.SURVIVED_HAZARD;
        if (d.startsWith("witnessed_hazard:")) return EventKind.WITNESSED_HAZARD;
        if (d.startsWith("turned_away_by")) return EventKind.ROMANTIC_REJECTION;
        if (d.startsWith("reunited_with")) return EventKind.REUNION;
        if (d.startsWith("coming_of_age_mentor:")) return EventKind.COMING_OF_AGE_MENTORSHIP;
        if (d.startsWith("regret_")) return EventKind.REGRET;
        if (d.startsWith("expected_home_lost")) return EventKind.EXPECTED_HOME_LOST;
        // These three need an exact match, not a prefix.
        if (d.equals("birthplace")) return EventKind.BIRTHPLACE;
        if (d.equals("explored")) return EventKind.EXPLORED;
        if (d.equals("player_interaction")) return EventKind.PLAYER_INTERACTION;
        // UNKNOWN is neither formative nor a shared past, so such memories fail both identity and
        // sharing checks.
        return EventKind.UNKNOWN;
    }
}
