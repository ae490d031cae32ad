package com.allerel.sapience.villager.knowledge;

import com.allerel.sapience.villager.math.ResponseCurve;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Per-villager knowledge: beliefs about (subject, topic) pairs, each with a
 * confidence. Beliefs come from witnessing (0.95) or hearing from others
 * (speaker's confidence * 0.7), are capped in number, and decay over time.
 */
public final class KnowledgeSystem {

    /**
     * Above this count, put() evicts the weakest belief.
     */
    private static final int MAX_BELIEFS = 64;

    public enum Topic {
        /**
         * sentimentToward weights the sentiment by confidence. HARMED_VILLAGER at 0.95 contributes
         * -0.665.
         */
        HARMED_VILLAGER(-0.7f, "hurt one of us"),
        DANGEROUS(-0.5f,       "is dangerous"),
        DIED(0f,               "has died"),
        GOOD_WORKER(0.2f,      "is a hard worker"),
        IS_KIND(0.4f,          "is kind"),
        HELPED_VILLAGER(0.6f,  "helped one of us");

        public final float sentiment;
        public final String phrase;
        Topic(float sentiment, String phrase) { this.sentiment = sentiment; this.phrase = phrase; }
    }

    public static final class Belief {
        public final UUID subject;
        public final Topic topic;
        public float confidence;     // 0..1
        public boolean firsthand;
        public long learnedTick;

        Belief(UUID subject, Topic topic, float confidence, boolean firsthand, long tick) {
            this.subject = subject; this.topic = topic;
            this.confidence = confidence; this.firsthand = firsthand; this.learnedTick = tick;
        }

        private long mapKey() { return KnowledgeSystem.key(subject, topic); }
    }

    /** Compact belief key: subject UUID (128 bits -> 64) folded with the
     *  topic ordinal. Collisions only blur two beliefs about different
     *  (subject, topic) pairs into one slot. */
    private static long key(UUID subject, Topic t) {
        // The long arithmetic may wrap. Saved repApplied values and every key tie-break depend on
        // this formula and on the topic ordinal, so changing either or reordering Topic orphans
        // saved reputation keys.
        return (subject.getMostSignificantBits() * 31L + subject.getLeastSignificantBits()) * 31L + t.ordinal();
    }

    private final Map<Long, Belief> beliefs = new HashMap<>();
    /** Keys of (subject, topic) facts that have already produced a
     *  reputation nudge — see {@link #claimReputationNudge}. */
    private final Set<Long> reputationApplied = new HashSet<>();
    /** Bound on {@link #reputationApplied}; the lowest key is evicted when full. */
    private static final int MAX_REP_APPLIED = 256;

    /** This villager saw it happen. */
    public float witness(UUID subject, Topic topic, long tick) {
        if (subject == null) return 0f;
        Belief b = beliefs.get(key(subject, topic));
        if (b == null) {
            b = new Belief(subject, topic, 0.95f, true, tick);
            put(b);
        } else {
            // Witnessing never lowers confidence. Marking it firsthand also switches it to the
            // slower decay rate.
            b.confidence = Math.min(1f, Math.max(b.confidence, 0.95f));
            b.firsthand = true;
            b.learnedTick = tick;
        }
        return b.confidence;
    }

    /** Learned second-hand. {@code fromConfidence} is the speaker's
     *  confidence; we incur a 30% discount (*0.7) and replace an existing
     *  weaker belief only if we'd believe it more. Returns true if the
     *  belief was added or strengthened. */
    public boolean hear(UUID subject, Topic topic, float fromConfidence, long tick) {
        if (subject == null) return false;
        // A speaker at 0.95 gives 0.665. A new belief needs at least 0.12, which means a speaker
        // near 0.171 or higher.
        float incoming = fromConfidence * 0.7f;
        Belief b = beliefs.get(key(subject, topic));
        if (b == null) {
            if (incoming < 0.12f) return false;
            put(new Belief(subject, topic, incoming, false, tick));
            // put() may evict the new belief itself when it is the weakest at the cap, so the
            // result reports whether it survived.
            return beliefs.containsKey(key(subject, topic));
        }
        // Replacing an existing belief needs a margin of 0.05. The firsthand flag is left as it
        // was.
        if (incoming > b.confidence + 0.05f) {
            b.confidence = Math.min(1f, incoming);
            b.learnedTick = tick;
            return true;
        }
        return false;
    }

    private void put(Belief b) {
        beliefs.put(b.mapKey(), b);
        if (beliefs.size() > MAX_BELIEFS) {
            // Drop the weakest (bounded — no runaway memory).
            Long weakest = null;
            float lo = Float.MAX_VALUE;
            for (var e : beliefs.entrySet()) {
                float c = e.getValue().confidence;
                // Equal confidences must evict deterministically, not by
                // HashMap iteration order: the key is a pure function of
                // (subject, topic), so it makes the tie-break seed-proof.
                if (c < lo
                        || (c == lo && (weakest == null || e.getKey() < weakest))) {
                    lo = c; weakest = e.getKey();
                }
            }
            if (weakest != null) beliefs.remove(weakest);
        }
    }

    /**
     * Claims a reputation nudge for this (subject, topic) knowledge key.
     * Returns false if one has already been paid out for exactly this fact.
     */
    public boolean claimReputationNudge(UUID subject, Topic topic) {
        if (subject == null) return false;
        long k = key(subject, topic);
        if (reputationApplied.contains(k)) return false;
        // The set stays at MAX_REP_APPLIED or below. Saving and loading keep the highest keys,
        // which matches this eviction.
        if (reputationApplied.size() >= MAX_REP_APPLIED) {
            // Evict the lowest key.
            long lo = Long.MAX_VALUE;
            for (long e : reputationApplied) lo = Math.min(lo, e);
            reputationApplied.remove(lo);
        }
        reputationApplied.add(k);
        return true;
    }

    /**
     * Pick the strongest belief worth passing along, preferring one the
     * listener doesn't already hold at least as strongly.
     */
    public Belief pickGossipFor(KnowledgeSystem listener, UUID listenerId) {
        Belief best = null;
        // Same reason put() tie-breaks by key: collectors must not be
        // map-order-dependent.
        for (Belief b : beliefs.values().stream()
                .sorted(Comparator.comparingLong(Belief::mapKey)).toList()) {
            // 0.25 is the lowest confidence whose discounted value, 0.175, still clears hear()'s
            // 0.12 floor.
            if (b.confidence < 0.25f) continue;
            if (b.subject.equals(listenerId)) continue; // don't gossip about them to themselves
            Belief had = listener.beliefs.get(b.mapKey());
            // The listener is skipped when its belief already meets what it would get from hearing
            // ours (ours times 0.7). hear() also needs a 0.05 margin, so the chosen gossip may
            // still not change the listener.
            if (had != null && had.confidence >= b.confidence * 0.7f) continue;
            if (best == null
                    || b.confidence > best.confidence
                    || (b.confidence == best.confidence && b.mapKey() < best.mapKey())) {
                best = b;
            }
        }
        return best;
    }

    public boolean knows(UUID subject, Topic topic) {
        Belief b = beliefs.get(key(subject, topic));
        // Beliefs at 0.2 or below count as not known, even though they stay stored until decay
        // drops them.
        return b != null && b.confidence > 0.2f;
    }

    /** Belief confidence in one (subject, topic) pair, or 0 if unknown. */
    public float confidence(UUID subject, Topic topic) {
        Belief b = beliefs.get(key(subject, topic));
        return b != null ? b.confidence : 0f;
    }

    /** How this villager feels about {@code subject}, from beliefs about them (-1..1). */
    public float sentimentToward(UUID subject) {
        float sum = 0f;
        for (Belief b : beliefs.values()) {
            if (b.subject.equals(subject)) sum += b.topic.sentiment * b.confidence;
        }
        // The raw sum can pass the bounds. HARMED_VILLAGER and DANGEROUS both at 1.0 give -1.2,
        // which clamps to -1.
        return Math.max(-1f, Math.min(1f, sum));
    }

    public int beliefCount() { return beliefs.size(); }

    /** Number of beliefs whose {@link Topic} has positive sentiment. */
    public int positiveBeliefCount() {
        int c = 0;
        for (Belief b : beliefs.values()) if (b.topic.sentiment > 0) c++;
        return c;
    }

    /** Fades every belief a little (second-hand ones faster); beliefs at
     *  or below 0.05 confidence are dropped. */
    public void decay() {
        var it = beliefs.entrySet().iterator();
        while (it.hasNext()) {
            Belief b = it.next().getValue();
            // From 0.95, a firsthand belief lasts about 600 calls. From 0.665, a second-hand
            // belief lasts about 154 calls.
            b.confidence -= b.firsthand ? 0.0015f : 0.004f;
            if (b.confidence <= 0.05f) it.remove();
        }
    }

    // ------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------

    public net.minecraft.class_2487 toNbt() {
        net.minecraft.class_2487 nbt = new net.minecraft.class_2487();
        net.minecraft.class_2499 list = new net.minecraft.class_2499();
        for (Belief b : beliefs.values()) {
            net.minecraft.class_2487 c = new net.minecraft.class_2487();
            c.method_25927("s", b.subject);
            // Storing the name lets Topic constants be reordered without remapping saved beliefs.
            c.method_10582("tn", b.topic.name());   // by NAME, not ordinal
            c.method_10548("c", b.confidence);
            c.method_10556("f", b.firsthand);
            c.method_10544("w", b.learnedTick);
            list.add(c);
        }
        nbt.method_10566("beliefs", list);
        // Reputation dedup set, stored sorted ascending.
        long[] keys = reputationApplied.stream().mapToLong(Long::longValue).sorted().toArray();
        nbt.method_10564("repApplied", keys);
        return nbt;
    }

    public void loadFromNbt(net.minecraft.class_2487 nbt) {
        beliefs.clear();
        reputationApplied.clear();
        if (nbt.method_10545("repApplied")) {
            // Keep the highest keys up to MAX_REP_APPLIED, mirroring the
            // runtime lowest-key eviction.
            long[] applied = nbt.method_10565("repApplied");
            // Keys are walked from highest down, so the highest MAX_REP_APPLIED keys are kept.
            java.util.Arrays.sort(applied);
            for (int i = applied.length - 1; i >= 0 && reputationApplied.size() < MAX_REP_APPLIED; i--) {
                reputationApplied.add(applied[i]);
            }
        }
        if (!nbt.method_10545("beliefs")) return;
        net.minecraft.class_2499 list = nbt.method_10554("beliefs", 10);
        Topic[] topics = Topic.values();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.class_2487 c = list.method_10602(i);
            Topic topic = resolveTopic(c, topics);
            if (topic == null) continue;
            try {
                // Loading through put() applies the same cap and weakest-first eviction as
                // runtime. A failing entry is skipped alone.
                put(new Belief(c.method_25926("s"), topic,
                        ResponseCurve.clamp01(c.method_10583("c")), c.method_10577("f"), c.method_10537("w")));
            } catch (Exception ignored) { /* corrupt entry */ }
        }
    }

    /**
     * Prefer the stable topic name; fall back to a legacy ordinal stored
     * under "t". Unknown topics are dropped instead of coerced.
     */
    private static Topic resolveTopic(net.minecraft.class_2487 c, Topic[] topics) {
        if (c.method_10545("tn")) {
            // A renamed topic is dropped; it does not fall back to the ordinal.
            try { return Topic.valueOf(c.method_10558("tn")); }
            catch (IllegalArgumentException removedInThisBuild) { return null; }
        }
        if (c.method_10545("t")) {
            int ti = c.method_10550("t");
            if (ti >= 0 && ti < topics.length) return topics[ti];
        }
        return null;
    }
}
