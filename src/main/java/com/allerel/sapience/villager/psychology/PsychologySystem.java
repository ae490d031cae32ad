package com.allerel.sapience.villager.psychology;

import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.emotion.EmotionState;
import com.allerel.sapience.villager.math.ResponseCurve;
import com.allerel.sapience.villager.personality.Personality;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Psychology — how villagers feel about their life.
 * 
 * Personality: who you ARE (stable traits)
 * Emotions: what you FEEL right now (fast changing)
 * Psychology: how you COPE with life (medium-term states)
 * 
 * Psychology creates:
 * - Stress (accumulates, degrades performance, causes breakdown)
 * - Trauma (from events, causes flashbacks, influences decisions)
 * - Morale (affects work motivation and social cooperation)
 * - Paranoia (fear of betrayal, mistrust of others)
 * - Moral identity (what they believe is right/wrong)
 * - Loyalty (to kingdom, to useful people)
 * - Coping mechanisms (how they deal with problems)
 */
public class PsychologySystem {

    // =========================================================================
    // MORAL IDENTITY — what they believe
    // =========================================================================

    public enum Ideology {
        COLLECTIVIST("The group comes first."),
        INDIVIDUALIST("Every villager for themselves."),
        AUTHORITARIAN("Order requires strong leadership."),
        LIBERTARIAN("Freedom above all else."),
        PACIFIST("Violence solves nothing."),
        MILITANT("Strength is the only language.");

        public final String motto;

        Ideology(String motto) {
            this.motto = motto;
        }
    }

    // =========================================================================
    // TRAUMA — events that scar emotionally
    // =========================================================================

    public static class Trauma {
        public final String cause;
        public final long timestamp;
        public float severity;     // 0-1
        public float healed;       // 0-1 (how much recovered)
        public int flashbackCooldown; // ticks until next flashback possible

        /**
         * flashbackCooldown starts at 0, so a new trauma above 0.3 effective severity can flash
         * back on the next threat.
         */
        public Trauma(String cause, long timestamp, float severity) {
            this.cause = cause;
            this.timestamp = timestamp;
            this.severity = severity;
            this.healed = 0;
        }

        public float getEffectiveSeverity() {
            return Math.max(0, severity - healed);
        }

        public boolean isResolved() {
            return getEffectiveSeverity() < 0.05f;
        }
    }

    // =========================================================================
    // STATE — all psychological values
    // =========================================================================

    private final Personality personality;
    private final EmotionState emotions;

    // Core psychology
    private Ideology ideology;
    private float stress;           // 0-1 (accumulates over time)
    private float morale;           // 0-1 (positive = willing to work/socialize)
    private float loyalty;          // 0-1 (toward community/kingdom)
    private float paranoia;         // 0-1 (distrust of others)
    private float willpower;        // 0-1 (resistance to manipulation)
    private float pride = 0.5f;     // 0-1 (self-worth; shame when it collapses)
    private boolean burnedOut;      // high stress caused psychological shutdown
    private int burnoutRecoveryTicks;

    // Trauma and coping
    private final List<Trauma> traumas = new ArrayList<>();

    // Relationship memory
    // Bounded: nobody holds grudges against more than 128 individuals, and nobody carries more than
    // 128 simultaneous vendetta cooldowns.
    private final Map<UUID, Float> grudges = new HashMap<>();   // → active vendettas
    private final Map<UUID, Float> loyalties = new HashMap<>();
    private final Map<UUID, Long> vendettaCooldowns = new HashMap<>(); // absolute cooldown deadlines in world ticks
    private static final int MAX_GRUDGES = 128;
    private static final int MAX_VENDETTA_COOLDOWNS = 128;

    // Manipulation state
    private UUID manipulatedBy;     // who has power over them (null = free)

    // ─── GRIEF ───────────────────────────────────────────────────────
    // Staged bereavement using Kübler-Ross's *structure* lightly, as a
    // narrative scaffold: the stages are a sequence of felt experiences,
    // not a diagnosis.
    //
    // A villager whose intimate bond was just broken by death enters a
    // grief state that slowly passes through these phases, ending in
    // acceptance.

    public enum GriefStage { NONE, DENIAL, ANGER, BARGAINING, DEPRESSION, ACCEPTANCE }
    private GriefStage griefStage = GriefStage.NONE;
    private int griefTicks;
    private float griefCloseness;
    private int lonelinessTicks;

    private static final int TICK_STEP = 10;

    // Memory bound: a mind can only carry so many traumas at once.
    private static final int MAX_TRAUMAS = 30;

    /** Minecraft ticks a vendetta stays dormant once attempted. */
    private static final long VENDETTA_COOLDOWN = 12_000L;

    public static final float MAX_VILLAGER_GRUDGE = 0.84F;
    private static final int MAX_LOYALTIES = 128;

    public PsychologySystem(Personality personality, EmotionState emotions) {
        this.personality = personality;
        this.emotions = emotions;
        this.ideology = determineIdeology();
        this.stress = 0.1f;
        this.morale = 0.6f; // start with decent morale
        this.loyalty = 0.5f;
        // Starting paranoia is capped at 0.3.
        this.paranoia = personality.getNeuroticism() * 0.3f;
        // Willpower is an even blend of calm and conscientiousness. For example, neuroticism 0.4
        // and conscientiousness 0.8 give 0.3 + 0.4 = 0.7.
        this.willpower = (1.0f - personality.getNeuroticism()) * 0.5f
                + personality.getConscientiousness() * 0.5f;
    }

    // =========================================================================
    // CORE UPDATE
    // =========================================================================

    private Ideology determineIdeology() {
        float agr = personality.getAgreeableness();
        float opn = personality.getOpenness();
        float ext = personality.getExtraversion();
        float con = personality.getConscientiousness();
        float brv = personality.getBravery();

        // The first match wins, so order matters. PACIFIST is reached only with agreeableness
        // above 0.7, openness from 0.4 to 0.7 and bravery under 0.3, because COLLECTIVIST and
        // LIBERTARIAN catch the other openness values first.
        if (agr > 0.7f && opn < 0.4f) return Ideology.COLLECTIVIST;
        if (agr < 0.3f && opn > 0.5f) return Ideology.INDIVIDUALIST;
        if (con > 0.7f && agr < 0.5f) return Ideology.AUTHORITARIAN;
        if (opn > 0.7f && agr > 0.5f) return Ideology.LIBERTARIAN;
        if (agr > 0.7f && brv < 0.3f) return Ideology.PACIFIST;
        if (brv > 0.7f && agr < 0.5f) return Ideology.MILITANT;
        return Ideology.COLLECTIVIST; // default
    }

    public void tick() {
        // Stress is added by events, but also decays slowly on its own
        stress = Math.max(0, stress - 0.0005f);

        // Burnout recovery only progresses while stress is low
        if (stress < 0.3f && burnedOut) {
            burnoutRecoveryTicks++;
            // The counter is not reset when stress rises above 0.3; it only pauses. Recovery needs
            // 2401 low-stress ticks in total.
            if (burnoutRecoveryTicks > 2400) {
                burnedOut = false;
                burnoutRecoveryTicks = 0;
            }
        }

        // Morale follows emotion valence + decays toward baseline
        float valence = emotions.getValence();
        // This is a 1% step toward 0.5 + valence/2. With valence 0 and morale 0.6, morale becomes
        // 0.599.
        morale = morale * 0.99f + (0.5f + valence * 0.5f) * 0.01f;

        // Paranoia responds to fear
        float fear = emotions.getIntensity(Emotion.FEAR);
        paranoia = paranoia * 0.995f + fear * 0.005f;

        // Trauma healing
        for (Trauma t : traumas) {
            if (t.flashbackCooldown > 0) t.flashbackCooldown--;
            // Slow natural healing
            t.healed = Math.min(t.severity, t.healed + 0.0001f);
        }
        // Healing is capped at severity, so effective severity never goes negative. A trauma
        // created below 0.05 is removed on the first tick. One at 0.5 needs (0.5 - 0.05) / 0.0001
        // = 4500 ticks of natural healing.
        traumas.removeIf(Trauma::isResolved);

        // Burnout from chronic high stress
        if (!burnedOut && stress > 0.85f) {
            burnedOut = true;
            burnoutRecoveryTicks = 0;
            emotions.trigger(Emotion.SADNESS, 0.5f);
        }

        // Grudges ebb over a long time but high-grudge links ebb far slower. Waiting is not healing.
        float baseForgive = 0.99985f - personality.getAgreeableness() * 0.0018f;
        grudges.entrySet().removeIf(e -> {
            float g = e.getValue();
            // 0.65 is the VENDETTA threshold in tierOf. At or above it, the per-tick factor is at
            // least 0.99996, however agreeable the villager is. With agreeableness 0.5 the base
            // factor is 0.99895, but a 0.7 grudge still decays at 0.99996.
            float f = g >= 0.65F ? Math.max(baseForgive, 0.99996F) : baseForgive;
            e.setValue(g * f);
            return e.getValue() < 0.01f;
        });

        processGrief();
    }

    // ─── GRIEF LIFECYCLE ─────────────────────────────────────────────

    /** Triggered when a close bond (family/friend/partner) dies. */
    public void beginGrief(float closeness) {
        // Losses below 0.3 closeness never start or extend grief.
        if (closeness < 0.3f) return;
        // A new loss while grieving keeps the larger closeness and restarts the clock without
        // changing the stage here. The next processGrief then recomputes the stage from ticks 10,
        // which drops it back to DENIAL through the default branch, with no emotion injected.
        if (griefStage != GriefStage.NONE) {
            griefCloseness = Math.max(griefCloseness, closeness);
            griefTicks = 0; // restart; fresh loss is strongest
            return;
        }
        griefStage = GriefStage.DENIAL;
        griefTicks = 0;
        griefCloseness = closeness;
    }

    private void processGrief() {
        if (griefStage == GriefStage.NONE) return;
        griefTicks += TICK_STEP;
        GriefStage prev = griefStage;
        GriefStage now = stageForTicks(griefTicks);
        // Emotions are injected only on a stage change, so each phase's spike fires once.
        if (now != prev) {
            griefStage = now;
            // On transition, inject the phase's emotional signature.
            switch (now) {
                case ANGER -> emotions.trigger(Emotion.ANGER, 0.5f * griefCloseness);
                case BARGAINING -> emotions.trigger(Emotion.ANTICIPATION, 0.3f * griefCloseness);
                case DEPRESSION -> {
                    emotions.trigger(Emotion.SADNESS, 0.7f * griefCloseness);
                    morale = Math.max(0.1f, morale - 0.2f);
                }
                case ACCEPTANCE -> emotions.trigger(Emotion.SADNESS, 0.2f * griefCloseness); // gentle embers
                default -> {}
            }
        }
        // Maintain the depression phase's baseline every 500 grief ticks.
        if (griefStage == GriefStage.DEPRESSION && griefTicks % 500 == 0) {
            emotions.trigger(Emotion.SADNESS, 0.2f * griefCloseness);
        }
        // Once acceptance has run its course, grief clears.
        if (griefStage == GriefStage.ACCEPTANCE && griefTicks > 9_600) griefStage = GriefStage.NONE;
    }

    private GriefStage stageForTicks(int t) {
        // Fixed thresholds for every villager.
        if (t < 600) return GriefStage.DENIAL;
        if (t < 1_800) return GriefStage.ANGER;
        if (t < 3_600) return GriefStage.BARGAINING;
        if (t < 7_200) return GriefStage.DEPRESSION;
        return GriefStage.ACCEPTANCE;
    }

    public GriefStage getGriefStage() { return griefStage; }
    public boolean isGrieving() { return griefStage != GriefStage.NONE; }

    /**
     * Track how long the villager has gone without a meaningful
     * conversation partner. Extraverts accumulate loneliness faster;
     * once it crosses a threshold the mood steadily drifts toward
     * sadness and etches morale down.
     */
    public void updateLoneliness(float actualContactQuality) {
        float quality = ResponseCurve.clamp01(actualContactQuality);
        if (quality > 0f) {
            // A genuine, friendly, reciprocal exchange clears loneliness.
            // Trivial "no target" calls carry zero value.
            lonelinessTicks = Math.max(0, lonelinessTicks - Math.max(1, Math.round(30 * quality)));
            return;
        }
        float rate = (1.0f + personality.getExtraversion()); // extraverts lonelier
        // The cast truncates, so extraversion 0.55 adds 15 ticks. The 6000 threshold is reached
        // after 600 calls at extraversion 0 and after 300 calls at extraversion 1.
        lonelinessTicks += (int)(TICK_STEP * rate);
        // Past a threshold, isolation etches morale down
        if (lonelinessTicks > 6_000) { // ~5 minutes of isolation
            morale *= 0.999f;
            emotions.approachToward(Emotion.SADNESS, 0.55f * getLoneliness(), 0.08f);
        }
    }

    public float getLoneliness() {
        // Loneliness saturates at 1 once 12000 ticks have accumulated.
        return Math.min(1f, lonelinessTicks / 12_000f);
    }

    // =========================================================================
    // TRAUMA EVENTS
    // =========================================================================

    /**
     * A traumatic event occurred. Adds a psychological scar that heals slowly.
     */
    public void addTrauma(String cause, long timestamp, float severity) {
        // Neuroticism scales severity by 0.5 to 1. For example, severity 0.8 at neuroticism 0.4
        // gives 0.56, adding 0.168 stress and 0.112 paranoia.
        float effectiveSeverity = ResponseCurve.clamp01(severity * (0.5f + personality.getNeuroticism() * 0.5f));
        traumas.add(new Trauma(cause, timestamp, effectiveSeverity));
        stress = Math.min(1.0f, stress + effectiveSeverity * 0.3f);
        paranoia = Math.min(1.0f, paranoia + effectiveSeverity * 0.2f);
        // Heavy trauma has a hard ceiling — only the strongest
        // memories survive; the mildest one falls out.
        if (traumas.size() > MAX_TRAUMAS) {
            Trauma mildest = null;
            for (Trauma t : traumas) {
                if (mildest == null || t.getEffectiveSeverity() < mildest.getEffectiveSeverity()) mildest = t;
            }
            traumas.remove(mildest);
        }
    }

    /**
     * A trauma can flash back. Call periodically and at threat moments.
     */
    public void onThreatPerceived() {
        for (Trauma t : traumas) {
            // List order decides which trauma fires, so the earliest qualifying trauma wins, not
            // the most severe one.
            if (!t.isResolved() && t.flashbackCooldown <= 0 && t.getEffectiveSeverity() > 0.3f) {
                triggerFlashback(t);
                return; // one flashback at a time
            }
        }
    }

    private void triggerFlashback(Trauma trauma) {
        // Flashback spikes fear and sadness and adds a small stress kickback.
        emotions.trigger(Emotion.FEAR, trauma.getEffectiveSeverity() * 0.6f);
        emotions.trigger(Emotion.SADNESS, trauma.getEffectiveSeverity() * 0.3f);
        stress = Math.min(1.0f, stress + 0.1f);
        trauma.flashbackCooldown = 1200;
    }

    // =========================================================================
    // THERAPY / COPING
    // =========================================================================

    /**
     * Someone talks to this villager. Helps process trauma if done sincerely.
     */
    public void receiveTherapy(float quality) {
        for (Trauma t : traumas) {
            // Every trauma heals by the same amount, capped at its own severity, so a large
            // quality cannot push healed past severity.
            t.healed = Math.min(t.severity, t.healed + quality * 0.05f);
        }
        stress = Math.max(0, stress - quality * 0.1f);
        morale = Math.min(1.0f, morale + quality * 0.05f);
    }

    /**
     * Adds stress, amplified by neuroticism.
     */
    public void addStress(float amount) {
        float modified = amount * (0.5f + personality.getNeuroticism() * 0.5f);
        stress = Math.min(1.0f, stress + modified);
    }

    public void relieveStress(float amount) {
        stress = Math.max(0, stress - amount);
    }

    // =========================================================================
    // PRIDE — pride goeth before the fall, and righteous work lifts
    // =========================================================================

    public void addPride(float amount) {
        // Extraversion scales felt pride by 0.7 to 1.3.
        float felt = amount * (0.7f + personality.getExtraversion() * 0.6f);
        pride = Math.min(1, pride + felt);
        emotions.trigger(Emotion.JOY, felt * 0.5f);
        morale = Math.min(1, morale + felt * 0.2f);
    }

    public void addShame(float amount) {
        // Conscientiousness scales felt shame by 0.7 to 1.3.
        float felt = amount * (0.7f + personality.getConscientiousness() * 0.6f);
        pride = Math.max(0, pride - felt);
        emotions.trigger(Emotion.SADNESS, felt * 0.4f);
        stress = Math.min(1, stress + felt * 0.2f);
    }

    public float getPride() { return pride; }

    // =========================================================================
    // GRUDGES & LOYALTY
    // =========================================================================

    public void addGrudge(UUID target, float severity) {
        if (target == null) return;
        float existing = grudges.getOrDefault(target, 0f);
        // Agreeable villagers absorb harm before hatred builds; disagreeable ones
        // move from mild resentments to durable vendettas more easily.
        float newGrudge = grudgeAfterHarm(existing, severity, personality.getAgreeableness());
        grudges.put(target, newGrudge);
        trimWeakest(grudges, MAX_GRUDGES);
    }

    public static float grudgeAfterHarm(float existing, float severity, float agreeableness) {
        float current = ResponseCurve.clamp01(existing);
        float harm = ResponseCurve.clamp01(severity);
        float agree = ResponseCurve.clamp01(agreeableness);
        // Sensitivity runs from 1 down to 0.25. For example, existing 0.3, severity 0.4 and
        // agreeableness 0.8 give 0.3 + 0.4 * 0.4 = 0.46, which is RESENT.
        float sensitivity = 1f - agree * 0.75f;
        return ResponseCurve.clamp01(current + harm * sensitivity);
    }

    public float getGrudge(UUID target) {
        return grudges.getOrDefault(target, 0f);
    }

    /** Who do they hate most? Only grudges above 0.3 count. */
    public UUID getWorstGrudge() {
        UUID best = null;
        float bestVal = 0f;
        for (var e : grudges.entrySet()) {
            float val = e.getValue();
            UUID key = e.getKey();
            if (best == null) {
                best = key;
                bestVal = val;
                continue;
            }
            int c = Float.compare(val, bestVal);
            // On equal values the larger UUID wins, so the result does not depend on HashMap
            // iteration order. The 0.3 floor is checked only after the maximum is picked.
            if (c > 0 || (c == 0 && key.compareTo(best) > 0)) {
                best = key;
                bestVal = val;
            }
        }
        return best != null && bestVal > 0.3f ? best : null;
    }

    /** How hot the feud is — mapped from the raw grudge number. */
    public enum GrudgeTier { NONE, COLD, RESENT, VENDETTA, ENEMY }

    public GrudgeTier tierOf(float g) {
        if (g >= 0.85f)      return GrudgeTier.ENEMY;
        if (g >= 0.65f)      return GrudgeTier.VENDETTA;
        if (g >= 0.40f)      return GrudgeTier.RESENT;
        if (g >= 0.15f)      return GrudgeTier.COLD;
        return GrudgeTier.NONE;
    }

    public GrudgeTier tierFor(UUID target) {
        return tierOf(getGrudge(target));
    }

    public boolean canPursueVendetta(UUID target, long now) {
        if (target == null) return false;
        Long until = vendettaCooldowns.get(target);
        // The cooldown is over when now reaches the deadline exactly, which matches the <= pruning
        // in recordVendettaAttempt and reconcilePassiveCooldowns.
        return until == null || now >= until;
    }

    public void recordVendettaAttempt(UUID target, long now) {
        if (target == null) return;
        // A negative tick is treated as 0 before pruning and before the deadline is computed.
        long tick = Math.max(0L, now);
        // Expired deadlines are dropped first, so the size cap below only evicts cooldowns that
        // are still running.
        vendettaCooldowns.values().removeIf(until -> until <= tick);
        // The deadline saturates at Long.MAX_VALUE instead of overflowing into a negative value
        // that canPursueVendetta would treat as already past.
        long deadline = tick > Long.MAX_VALUE - VENDETTA_COOLDOWN ? Long.MAX_VALUE : tick + VENDETTA_COOLDOWN;
        vendettaCooldowns.put(target, deadline);
        // Eviction removes the soonest-expiring deadline, with ties going to the smallest UUID.
        // The result does not depend on HashMap order, and a newly added deadline is normally the
        // latest one, so it stays.
        while (vendettaCooldowns.size() > MAX_VENDETTA_COOLDOWNS) {
            UUID earliest = null;
            long until = Long.MAX_VALUE;
            for (var e : vendettaCooldowns.entrySet()) {
                if (earliest == null || e.getValue() < until || (e.getValue() == until && e.getKey().compareTo(earliest) < 0)) {
                    earliest = e.getKey();
                    until = e.getValue();
                }
            }
            if (earliest == null) break;
            vendettaCooldowns.remove(earliest);
        }
    }

    /** Cathartic expression (insult, retaliation) moves hot feuds a step toward cooling. */
    public void catharticRelease(UUID target) {
        // One release moves 0.9 (ENEMY) to 0.54 (RESENT). computeIfPresent never creates an entry
        // for an unknown target.
        grudges.computeIfPresent(target, (k, g) -> g * 0.6F);
    }

    public void capGrudge(UUID target, float max) {
        // A non-finite ceiling is ignored entirely rather than clamped.
        if (target == null || !Float.isFinite(max)) return;
        float ceiling = ResponseCurve.clamp01(max);
        grudges.computeIfPresent(target, (k, g) -> Math.min(g, ceiling));
    }

    public void addVillagerGrudge(UUID target, float severity) {
        addGrudge(target, severity);
        // 0.84 sits just under the ENEMY threshold of 0.85, so a grudge added through this path
        // tops out at VENDETTA tier.
        capGrudge(target, MAX_VILLAGER_GRUDGE);
    }

    /** Debug/test helper kept deliberately non-canonical: imagine a feud tens of thousands of ticks old. */
    public void debugSetGrudge(UUID target, float value) {
        if (target == null) return;
        grudges.put(target, ResponseCurve.clamp01(value));
        trimWeakest(grudges, MAX_GRUDGES);
    }

    /** Debug/test helper: set loyalty toward a target directly. */
    public void debugSetLoyalty(UUID target, float value) {
        if (target == null) return;
        loyalties.put(target, ResponseCurve.clamp01(value));
    }

    /** In-game devtool: make this villager a haven of courage and hope. Does NOT grant combat ability —
     *  only spirits. Strips lingering despair/trauma aimed at fighting. */
    public void debugMakeBold() {
        morale = 1.0f;
        pride = 1.0f;
        stress = 0.0f;
        // This uses the same substring test on cause as getCombatMotivation, so exactly the
        // traumas that lower combat motivation are removed.
        traumas.removeIf(t -> t.cause.contains("combat") || t.cause.contains("attack"));
    }

    public int getActiveGrudgeCount() {
        int n = 0;
        // This uses the same strict 0.3 floor as getWorstGrudge.
        for (float g : grudges.values()) if (g > 0.3f) n++;
        return n;
    }

    public int getVendettaCount() {
        int n = 0;
        // The 0.65 threshold matches VENDETTA in tierOf and the slow-decay threshold in tick.
        for (float g : grudges.values()) if (g >= 0.65f) n++;
        return n;
    }

    private static void trimWeakest(Map<UUID, Float> values, int max) {
        while (values.size() > max) {
            UUID weakest = null;
            float lowest = Float.MAX_VALUE;
            for (var e : values.entrySet()) {
                float value = e.getValue();
                // Ties are broken by the smallest UUID, so which entry is trimmed stays the same
                // across runs regardless of HashMap iteration order. The entry that was just added
                // can be the one removed.
                if (value < lowest || (value == lowest && (weakest == null || e.getKey().compareTo(weakest) < 0))) {
                    lowest = value;
                    weakest = e.getKey();
                }
            }
            if (weakest == null) break;
            values.remove(weakest);
        }
    }

    public void addLoyalty(UUID target, float amount) {
        // A negative amount lowers loyalty to a floor of 0, but the entry stays in the map until
        // it is trimmed.
        if (target == null || !Float.isFinite(amount)) return;
        float existing = loyalties.getOrDefault(target, 0f);
        loyalties.put(target, ResponseCurve.clamp01(existing + amount));
        trimWeakest(loyalties, MAX_LOYALTIES);
    }

    public float getLoyalty(UUID target) {
        return loyalties.getOrDefault(target, 0f);
    }

    // =========================================================================
    // MANIPULATION RESISTANCE
    // =========================================================================

    /**
     * Someone tries to manipulate this villager.
     * @return true if manipulation succeeded
     */
    public boolean attemptManipulation(UUID manipulator, float skill) {
        if (manipulator == null || !Float.isFinite(skill)) return false;
        // An existing hold is exclusive. The same manipulator always succeeds, while anyone else
        // fails without a skill check and without raising paranoia.
        if (manipulatedBy != null) return manipulatedBy.equals(manipulator);

        float boundedSkill = ResponseCurve.clamp01(skill);
        // Resistance can exceed 1. Skill is clamped to 1 and must be strictly greater, so at
        // resistance 1 or more manipulation cannot succeed. For example, willpower 0.6 plus
        // paranoia 0.2 gives 0.66.
        float resistance = willpower + paranoia * 0.3f; // paranoid people harder to control
        if (boundedSkill > resistance) {
            manipulatedBy = manipulator;
            return true;
        }

        // Failed manipulation increases paranoia
        paranoia = Math.min(1.0f, paranoia + 0.1f);
        return false;
    }

    public boolean isManipulated() { return manipulatedBy != null; }
    public UUID getManipulatedBy() { return manipulatedBy; }

    public void breakFreeFromManipulation() {
        manipulatedBy = null;
        willpower = Math.min(1.0f, willpower + 0.1f); // getting out makes you stronger
    }

    // =========================================================================
    // WORK MOTIVATION — how much effort do they put in?
    // =========================================================================

    public float getWorkMotivation() {
        if (burnedOut) return 0.1f;
        // The weights sum to 1, so the result stays in 0 to 1 while the inputs do. Burnout
        // overrides the result with a flat 0.1.
        return morale * 0.5f + (1.0f - stress) * 0.3f + willpower * 0.2f;
    }

    // =========================================================================
    // SOCIAL ENGAGEMENT — do they want to talk?
    // =========================================================================

    public float getSocialMotivation() {
        if (paranoia > 0.6f) return 0.2f; // very paranoid = less social
        return morale * 0.4f + personality.getSociability() * 0.4f + (1.0f - stress) * 0.2f;
    }

    // =========================================================================
    // COMBAT MOTIVATION — will they fight?
    // =========================================================================

    public float getCombatMotivation() {
        float traumaEffect = 0f;
        for (Trauma t : traumas) {
            if (t.cause.contains("combat") || t.cause.contains("attack")) {
                traumaEffect += t.getEffectiveSeverity() * 0.3f;
            }
        }
        // Pride adds courage; shame saps it.
        float confidence = (pride - 0.5f) * 0.3f;
        return Math.max(0, personality.getBravery() * 0.5f + morale * 0.3f + confidence
                - traumaEffect - stress * 0.2f);
    }

    // =========================================================================
    // BETRAYAL — would they turn?
    // =========================================================================

    public boolean wouldBetray(UUID leaderId) {
        float grudge = getGrudge(leaderId);
        float disloyalty = 1.0f - getLoyalty(leaderId);
        // Betrayal needs: grudge against leader + low loyalty + low morale
        return grudge > 0.5f && disloyalty > 0.6f && morale < 0.3f;
    }

    // =========================================================================
    // GETTERS
    // =========================================================================

    public Ideology getIdeology() { return ideology; }
    public float getStress() { return stress; }
    public float getMorale() { return morale; }
    public float getParanoia() { return paranoia; }
    public float getWillpower() { return willpower; }
    public boolean isBurnedOut() { return burnedOut; }
    public List<Trauma> getTraumas() { return traumas; }
    public boolean hasTrauma() { return !traumas.isEmpty(); }

    /** Catch up trauma flashback cooldowns and drop expired vendetta cooldowns after time passed unprocessed. */
    public void reconcilePassiveCooldowns(long elapsedWorldTicks, long currentWorldTick) {
        // Elapsed world time is turned into tick() calls by dividing by TICK_STEP. For example,
        // 12000 elapsed world ticks take 1200 off each cooldown, which clears a full flashback
        // cooldown.
        long steps = Math.max(0L, elapsedWorldTicks / TICK_STEP);
        if (steps > 0) {
            // Clamping before the cast keeps a huge elapsed value from wrapping to a negative int,
            // which would add cooldown instead of removing it.
            int decrement = (int) Math.min(Integer.MAX_VALUE, steps);
            for (Trauma trauma : traumas) {
                trauma.flashbackCooldown = Math.max(0, trauma.flashbackCooldown - decrement);
            }
        }
        vendettaCooldowns.entrySet().removeIf(e -> e.getValue() <= currentWorldTick);
    }

    // =========================================================================
    // PERSISTENCE
    // =========================================================================

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        // Key names must match the ones read in loadFromNbt.
        nbt.method_10582("ideology", ideology.name());
        nbt.method_10548("stress", stress);
        nbt.method_10548("morale", morale);
        nbt.method_10548("loyalty", loyalty);
        nbt.method_10548("paranoia", paranoia);
        nbt.method_10548("willpower", willpower);
        nbt.method_10548("pride", pride);
        nbt.method_10556("burnedOut", burnedOut);
        nbt.method_10569("burnoutRecovery", burnoutRecoveryTicks);
        nbt.method_10582("griefStage", griefStage.name());
        nbt.method_10569("griefTicks", griefTicks);
        nbt.method_10548("griefCloseness", griefCloseness);
        nbt.method_10569("lonelinessTicks", lonelinessTicks);

        if (manipulatedBy != null) {
            nbt.method_25927("manipulatedBy", manipulatedBy);
        }

        // Grudges
        class_2487 grudgesNbt = new class_2487();
        for (var e : grudges.entrySet()) {
            grudgesNbt.method_10548(e.getKey().toString(), e.getValue());
        }
        nbt.method_10566("grudges", grudgesNbt);

        class_2487 loyaltiesNbt = new class_2487();
        for (var e : loyalties.entrySet()) loyaltiesNbt.method_10548(e.getKey().toString(), e.getValue());
        nbt.method_10566("loyalties", loyaltiesNbt);

        class_2487 vendettaNbt = new class_2487();
        for (var e : vendettaCooldowns.entrySet()) vendettaNbt.method_10544(e.getKey().toString(), e.getValue());
        nbt.method_10566("vendettaCooldowns", vendettaNbt);

        // Traumas
        class_2499 traumaList = new class_2499();
        for (Trauma t : traumas) {
            class_2487 tn = new class_2487();
            tn.method_10582("cause", t.cause);
            tn.method_10544("ts", t.timestamp);
            tn.method_10548("sev", t.severity);
            tn.method_10548("healed", t.healed);
            tn.method_10569("fbcd", t.flashbackCooldown);
            traumaList.add(tn);
        }
        nbt.method_10566("traumas", traumaList);

        return nbt;
    }

    public void loadFromNbt(class_2487 nbt) {
        // An unknown or malformed name keeps the ideology chosen from personality.
        if (nbt.method_10545("ideology")) {
            try { ideology = Ideology.valueOf(nbt.method_10558("ideology")); } catch (Exception ignored) {}
        }
        if (nbt.method_10545("stress")) stress = ResponseCurve.clamp01(nbt.method_10583("stress"));
        if (nbt.method_10545("morale")) morale = ResponseCurve.clamp01(nbt.method_10583("morale"));
        if (nbt.method_10545("loyalty")) loyalty = ResponseCurve.clamp01(nbt.method_10583("loyalty"));
        if (nbt.method_10545("paranoia")) paranoia = ResponseCurve.clamp01(nbt.method_10583("paranoia"));
        if (nbt.method_10545("willpower")) willpower = ResponseCurve.clamp01(nbt.method_10583("willpower"));
        if (nbt.method_10545("pride")) pride = ResponseCurve.clamp01(nbt.method_10583("pride"));
        burnedOut = nbt.method_10577("burnedOut");
        burnoutRecoveryTicks = Math.max(0, nbt.method_10550("burnoutRecovery"));
        if (nbt.method_10545("griefStage")) {
            try { griefStage = GriefStage.valueOf(nbt.method_10558("griefStage")); } catch (Exception ignored) {}
        }
        griefTicks = Math.max(0, nbt.method_10550("griefTicks"));
        griefCloseness = ResponseCurve.clamp01(nbt.method_10583("griefCloseness"));
        lonelinessTicks = Math.max(0, nbt.method_10550("lonelinessTicks"));

        // Clearing first means a save without the key leaves the villager free.
        manipulatedBy = null;
        if (nbt.method_10545("manipulatedBy")) {
            manipulatedBy = nbt.method_25926("manipulatedBy");
        }

        // Each map is cleared before filling. Keys that are not valid UUIDs are skipped, and the
        // result is trimmed to the same cap as live inserts.
        grudges.clear();
        class_2487 grudgesNbt = nbt.method_10562("grudges");
        for (String k : grudgesNbt.method_10541()) {
            try { grudges.put(UUID.fromString(k), ResponseCurve.clamp01(grudgesNbt.method_10583(k))); }
            catch (Exception ignored) {}
        }
        trimWeakest(grudges, MAX_GRUDGES);

        loyalties.clear();
        class_2487 loyaltiesNbt = nbt.method_10562("loyalties");
        for (String k : loyaltiesNbt.method_10541()) {
            try { loyalties.put(UUID.fromString(k), ResponseCurve.clamp01(loyaltiesNbt.method_10583(k))); }
            catch (Exception ignored) {}
        }
        trimWeakest(loyalties, MAX_LOYALTIES);

        vendettaCooldowns.clear();
        class_2487 vendettaNbt = nbt.method_10562("vendettaCooldowns");
        for (String k : vendettaNbt.method_10541()) {
            try { vendettaCooldowns.put(UUID.fromString(k), vendettaNbt.method_10537(k)); } catch (Exception ignored) {}
        }
        while (vendettaCooldowns.size() > MAX_VENDETTA_COOLDOWNS) {
            // This uses the same eviction order as recordVendettaAttempt: earliest deadline, then
            // smallest UUID. Expired deadlines are not pruned here.
            UUID earliest = vendettaCooldowns.entrySet().stream()
                    .min(java.util.Map.Entry.<UUID, Long>comparingByValue().thenComparing(java.util.Map.Entry::getKey))
                    .map(java.util.Map.Entry::getKey).orElse(null);
            if (earliest == null) break;
            vendettaCooldowns.remove(earliest);
        }

        traumas.clear();
        class_2499 traumaList = nbt.method_10554("traumas", 10);
        for (int i = 0; i < traumaList.size(); i++) {
            class_2487 tn = traumaList.method_10602(i);
            Trauma t = new Trauma(tn.method_10558("cause"), tn.method_10537("ts"),
                    ResponseCurve.clamp01(tn.method_10583("sev")));
            t.healed = ResponseCurve.clamp01(tn.method_10583("healed"));
            t.flashbackCooldown = tn.method_10550("fbcd");
            traumas.add(t);
        }
        // This is the same MAX_TRAUMAS cap as addTrauma, applied to loaded data.
        while (traumas.size() > MAX_TRAUMAS) {
            Trauma mildest = null;
            for (Trauma t : traumas) {
                if (mildest == null || t.getEffectiveSeverity() < mildest.getEffectiveSeverity()) mildest = t;
            }
            if (mildest == null) break;
            traumas.remove(mildest);
        }
    }
}
