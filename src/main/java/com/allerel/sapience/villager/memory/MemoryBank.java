/*
 * Keeps one villager's memories in several linked stores. These are a newest-first short-term list
 * capped at twenty, a long-term list capped at two hundred that consolidate() fills from it, a
 * label-to-position map and a label-to-direction map each capped at thirty-two, and a per-entity
 * index over the memories in both lists. store() is the entry point for new memories and feeds the
 * short-term list and both indexes; the remember... helpers build memories and pass them through
 * it after checking for duplicate episodes. tick() decays strengths, drops forgotten memories and
 * then prunes the entity index so it points only at memories still held in one of the two lists.
 * toNbt and loadFromNbt save and rebuild the stores; the entity index is rebuilt from the loaded
 * memories rather than saved.
 */
package com.allerel.sapience.villager.memory;

import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.math.ResponseCurve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * A villager's whole body of memory: a short-term buffer, a long-term store it
 * consolidates into, a spatial map, remembered directions, and an index of what
 * they remember about each entity.
 */
public class MemoryBank {

    /**
     * A twenty-first store() call drops the oldest short-term entry.
     */
    private static final int SHORT_TERM_CAPACITY = 20;
    private static final int LONG_TERM_CAPACITY = 200;
    private static final int SPATIAL_CAPACITY = 32;
    /**
     * Per-tick short-term decay, twenty times the long-term base rate; how it lowers strength is
     * up to Memory.decay.
     */
    private static final float SHORT_TERM_DECAY = 0.01f;
    /**
     * tick() scales this base rate by (1.2 - intensity): a memory at intensity 0.2 decays at
     * 0.0005 per tick, one at 1.0 at only 0.0001.
     */
    private static final float LONG_TERM_DECAY = 0.0005f;

    /**
     * Newest first: store() adds at the head and evicts at the tail, and getMostRecentMemory and
     * getRecentMemories rely on that order.
     */
    private final LinkedList<Memory> shortTerm = new LinkedList<>();
    private final List<Memory> longTerm = new ArrayList<>();
    /**
     * Shared by plain location memories and SPATIAL memories; keys are never null or empty because
     * every write goes through putSpatial.
     */
    private final Map<String, class_2338> spatialMemory = new HashMap<>();

    /**
     * A learned place together with its dimension, where the knowledge came
     * from, how confident the villager is in it, and when it was learned.
     */
    public record RememberedDirection(
            String label,
            class_2338 position,
            String dimension,
            String source,
            float confidence,
            long learnedAt) {
    }

    /**
     * Keyed by label like spatialMemory but filled only by the five-argument rememberLocation, so
     * a label can have a position without a direction; forgetLocation clears both.
     */
    private final Map<String, RememberedDirection> rememberedDirections = new HashMap<>();
    /**
     * Holds the same Memory objects as shortTerm and longTerm, not copies; tick() and loadFromNbt
     * keep it in step with those lists.
     */
    private final Map<UUID, List<Memory>> socialMemory = new HashMap<>();

    /** Records a fresh memory in short-term memory and indexes it socially and spatially. */
    public void store(Memory memory) {
        shortTerm.addFirst(memory);
        // Capacity is enforced right after insertion, so a full buffer loses its oldest entry
        // whether or not that memory was ever consolidated.
        if (shortTerm.size() > SHORT_TERM_CAPACITY) {
            shortTerm.removeLast();
        }

        if (memory.getRelatedEntity() != null) {
            // The entry stays here even if the memory later falls off the short-term tail, until
            // the next tick() prunes it.
            socialMemory.computeIfAbsent(memory.getRelatedEntity(), k -> new ArrayList<>()).add(memory);
        }

        // Only SPATIAL memories with a location update the label map, keyed by their description;
        // putSpatial still skips an empty description.
        if (memory.getType() == MemoryType.SPATIAL && memory.getLocation() != null) {
            putSpatial(memory.getDescription(), memory.getLocation());
        }
    }

    /**
     * Moves long-term-worthy short-term memories into long-term storage,
     * displacing the weakest long-term memory when full.
     */
    public void consolidate() {
        // Walks from newest to oldest and removes moved memories through the iterator, so the list
        // is never modified behind it.
        Iterator<Memory> it = shortTerm.iterator();
        while (it.hasNext()) {
            Memory m = it.next();
            if (!m.isLongTermWorthy()) {
                continue;
            }
            // When long-term is full, a candidate gets in only by being strictly stronger than the
            // weakest stored memory; otherwise it stays in short-term and is tried again on a
            // later call.
            if (longTerm.size() >= LONG_TERM_CAPACITY) {
                // Equal strength resolves to the oldest memory.
                Memory weakest = longTerm.stream()
                        .min(Comparator.comparingDouble(Memory::getStrength)
                                .thenComparingLong(Memory::getTimestamp))
                        .orElse(null);
                // For example, if the weakest stored memory has strength 0.30, a candidate at 0.30
                // stays in short-term while one at 0.31 replaces it.
                if (weakest != null && weakest.getStrength() < m.getStrength()) {
                    longTerm.remove(weakest);
                    longTerm.add(m);
                    it.remove();
                }
            } else {
                longTerm.add(m);
                it.remove();
            }
        }
    }

    /** Decays memory, culling what has faded to nothing. */
    public void tick() {
        // Short-term memories fade at a flat rate and are culled before long-term decay runs.
        shortTerm.forEach(memory -> memory.decay(SHORT_TERM_DECAY));
        shortTerm.removeIf(Memory::isForgotten);

        for (Memory m : longTerm) {
            // More intense memories fade more slowly than trivial ones.
            m.decay(LONG_TERM_DECAY * (1.2f - m.getEmotionalIntensity()));
            // Very intense memories and birthplaces never fade below a floor.
            if (m.getEmotionalIntensity() >= 0.9f) {
                m.floorStrength(0.25f);
            }
            // This check is independent of intensity, so an intense birthplace memory gets both
            // floor calls, the 0.25 one first.
            if (m.getEventKind() == Memory.EventKind.BIRTHPLACE) {
                m.floorStrength(0.15f);
            }
        }
        // Removal runs after the floors, so a floored memory is dropped only if isForgotten still
        // holds after floorStrength.
        longTerm.removeIf(Memory::isForgotten);

        // Drop social references to memories that have since been forgotten, so
        // the index never accumulates dead entries for the villager's lifetime.
        Set<Memory> live = Collections.newSetFromMap(new IdentityHashMap<>());
        live.addAll(shortTerm);
        live.addAll(longTerm);
        for (List<Memory> memories : socialMemory.values()) {
            memories.removeIf(memory -> !live.contains(memory));
        }
        // Empty lists are removed so that lookups return null for entities with nothing left.
        socialMemory.values().removeIf(List::isEmpty);
    }

    /** Everything (short and long term) tagged with a given emotion. */
    public List<Memory> recallByEmotion(Emotion emotion) {
        // Short-term matches come first, newest first, then long-term in stored order; because ==
        // is used, a null emotion returns every untagged memory.
        List<Memory> results = new ArrayList<>();
        for (Memory m : shortTerm) {
            if (m.getEmotionalTag() == emotion) {
                results.add(m);
            }
        }
        for (Memory m : longTerm) {
            if (m.getEmotionalTag() == emotion) {
                results.add(m);
            }
        }
        return results;
    }

    /** A sorted copy of the memories held about a given entity, oldest first. */
    public List<Memory> recallAboutEntity(UUID entityId) {
        // Reads the entity index, so the result may include memories pushed off the short-term
        // tail since the last tick().
        List<Memory> memories = socialMemory.get(entityId);
        if (memories != null) {
            List<Memory> out = new ArrayList<>(memories);
            // Equal timestamps fall back to description, so the order does not depend on insertion
            // order.
            out.sort(Comparator.comparingLong(Memory::getTimestamp)
                    .thenComparing(Memory::getDescription));
            return out;
        }
        // The empty list returned here is immutable, unlike the copy returned above.
        return Collections.emptyList();
    }

    /** A spatial memory by label, or null. */
    public class_2338 recallLocation(String label) {
        // Reads only the label map, not rememberedDirections.
        return spatialMemory.get(label);
    }

    /** Stores a place by label. */
    public void rememberLocation(String label, class_2338 pos) {
        // rememberedDirections is left alone, so a direction stored earlier under this label is
        // kept.
        putSpatial(label, pos);
    }

    /**
     * Stores a place together with the current dimension and the origin and
     * confidence of the claim. A missing source counts as firsthand.
     */
    public void rememberLocation(String label, class_2338 pos, class_1937 world, String source, float confidence) {
        // The label map is updated before the checks below, so a null world still records the
        // place, just without a direction entry.
        putSpatial(label, pos);
        if (label == null || label.isBlank() || pos == null || world == null) {
            return;
        }
        // Confidence is clamped into the unit range before it can affect eviction order.
        float bounded = ResponseCurve.clamp01(confidence);
        RememberedDirection direction = new RememberedDirection(
                label,
                pos.method_10062(),
                world.method_27983().method_29177().toString(),
                source == null || source.isBlank() ? "firsthand" : source,
                bounded,
                world.method_8510());
        // Learning a label again replaces the old record outright, including its confidence and
        // time.
        rememberedDirections.put(label, direction);
        // Trimming runs after the put, so the new entry is itself evicted if it ranks weakest.
        trimDirections();
    }

    /**
     * Returns null for a label never learned with a world, evicted by trimDirections, or
     * forgotten.
     */
    public RememberedDirection recallDirection(String label) {
        return rememberedDirections.get(label);
    }

    /**
     * Evicts until at most thirty-two directions remain, each pass scanning for the lowest
     * confidence, then the earliest learnedAt, then the greatest label.
     */
    private void trimDirections() {
        while (rememberedDirections.size() > SPATIAL_CAPACITY) {
            String evict = null;
            RememberedDirection weakest = null;
            for (Map.Entry<String, RememberedDirection> entry : rememberedDirections.entrySet()) {
                RememberedDirection candidate = entry.getValue();
                // The first entry seen always becomes the candidate, so evict is set before any
                // label comparison. Example: of (a, 0.5, 100), (b, 0.3, 200) and (c, 0.3, 50), c
                // goes as the older of the lower-confidence pair; had b also been learned at 50, c
                // would still go as the greater label.
                if (weakest == null
                        || candidate.confidence() < weakest.confidence()
                        || (candidate.confidence() == weakest.confidence()
                        && candidate.learnedAt() < weakest.learnedAt())
                        || (candidate.confidence() == weakest.confidence()
                        && candidate.learnedAt() == weakest.learnedAt()
                        && entry.getKey().compareTo(evict) > 0)) {
                    evict = entry.getKey();
                    weakest = candidate;
                }
            }
            if (evict == null) {
                break;
            }
            rememberedDirections.remove(evict);
        }
    }

    private void putSpatial(String label, class_2338 pos) {
        // Null or empty labels and null positions are ignored silently, which lets store() pass
        // any description.
        if (label == null || label.isEmpty() || pos == null) {
            return;
        }
        spatialMemory.put(label, pos);
        // Overwriting an existing label leaves the size unchanged, so only a new thirty-third
        // label triggers eviction.
        if (spatialMemory.size() <= SPATIAL_CAPACITY) {
            return;
        }
        // Evict the lexicographically greatest key.
        String greatest = Collections.max(spatialMemory.keySet());
        spatialMemory.remove(greatest);
    }

    /** Forgets a place by label. */
    public void forgetLocation(String label) {
        // Both label maps are cleared, but memories that mention the place are left untouched.
        spatialMemory.remove(label);
        rememberedDirections.remove(label);
    }

    /**
     * Maps a horizontal offset to one of eight compass names by rounding its angle to the nearest
     * 45 degrees, with negative dz as north and positive dx as east.
     */
    public static String compassDirection(int dx, int dz) {
        if (dx == 0 && dz == 0) {
            return "right here";
        }
        // atan2(dx, -dz) measures clockwise from north: (0, -5) gives 0, north; (5, 0) gives pi/2,
        // index 2, east; (-3, 0) gives -pi/2, index -2, which floorMod turns into 6, west.
        double angle = Math.atan2(dx, -dz);
        int octant = Math.floorMod((int) Math.round(angle / (Math.PI / 4.0)), 8);
        return new String[]{"north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"}[octant];
    }

    /** Deterministic tie policy: older first, then stable semantic label. */
    private static boolean tiePreferred(Memory a, Memory b) {
        // True when a should win a score tie against b.
        if (a.getTimestamp() != b.getTimestamp()) {
            return a.getTimestamp() < b.getTimestamp();
        }
        // Equal descriptions give false, so the current best keeps its place.
        return a.getDescription().compareTo(b.getDescription()) < 0;
    }

    /** The single strongest emotional long-term memory near a position. */
    public Memory getStrongestMemoryNear(class_2338 center, double radius) {
        // A negative radius squares to the same r2 as its absolute value.
        double r2 = radius * radius;
        Memory best = null;
        // Starting at zero means a memory scoring exactly zero is never returned, and null comes
        // back when nothing in range scores above zero.
        float bestScore = 0.0f;
        for (Memory m : longTerm) {
            if (m.getEmotionalTag() == null || m.getLocation() == null) {
                continue;
            }
            if (m.getLocation().method_10262(center) > r2) {
                continue;
            }
            // Example: intensity 0.8 at strength 0.5 scores 0.40 and beats intensity 0.9 at
            // strength 0.4, which scores 0.36.
            float score = m.getEmotionalIntensity() * m.getStrength();
            if (score > bestScore || (score == bestScore && best != null
                    && tiePreferred(m, best))) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    /** The most emotionally notable long-term memory overall, or null. */
    public Memory getMostNotableMemory() {
        // Same scoring and tie rule as getStrongestMemoryNear but with no location filter, so
        // memories without a location compete here.
        Memory best = null;
        float bestScore = 0.0f;
        for (Memory m : longTerm) {
            if (m.getEmotionalTag() == null) {
                continue;
            }
            float score = m.getEmotionalIntensity() * m.getStrength();
            if (score > bestScore || (score == bestScore && best != null
                    && tiePreferred(m, best))) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    /** Up to {@code count} formative memories, highest formative score first. */
    public List<Memory> getFormativeMemories(int count) {
        // A zero or negative count returns an immutable empty list.
        if (count <= 0) {
            return Collections.emptyList();
        }
        List<Memory> out = new ArrayList<>();
        for (Memory m : shortTerm) {
            if (m.isFormative()) out.add(m);
        }
        for (Memory m : longTerm) {
            if (m.isFormative()) out.add(m);
        }
        // Order: higher formative score first, then older, then event kind name, then description,
        // then entity id; a memory with no entity sorts as the empty string, ahead of any id.
        out.sort(Comparator.comparingDouble(Memory::getFormativeScore).reversed()
                .thenComparingLong(Memory::getTimestamp)
                .thenComparing(memory -> memory.getEventKind().name())
                .thenComparing(Memory::getDescription)
                .thenComparing(memory -> memory.getRelatedEntity() == null
                        ? "" : memory.getRelatedEntity().toString()));
        if (out.size() > count) {
            // Copies the prefix so the caller gets a list independent of out.
            return new ArrayList<>(out.subList(0, count));
        }
        return out;
    }

    /**
     * Firsthand causal episodes about an entity rather than emotionally inert
     * facts, strongest first, at most three.
     */
    public List<Memory> getStrongestBondReasons(UUID entityId, int count) {
        if (entityId == null || count <= 0) {
            return Collections.emptyList();
        }
        // Reads the entity index directly, unsorted, and relies on the sort below for order.
        List<Memory> source = socialMemory.get(entityId);
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        List<Memory> reasons = new ArrayList<>();
        for (Memory memory : source) {
            // Only firsthand memories count; secondhand memories about the entity never supply a
            // reason.
            if (memory.getProvenance() != Memory.Provenance.FIRSTHAND) {
                continue;
            }
            switch (memory.getEventKind()) {
                // Helpful and harmful episodes both count as reasons; kinds not listed fall to the
                // empty default and are skipped.
                case HELPED_WHEN_STARVING, SAVED_WHEN_STARVING, RESCUED_FROM_ATTACK,
                     RECEIVED_GIFT, BETRAYED, ATTACKED, REUNION,
                     WITNESSED_SABOTAGE -> reasons.add(memory);
                default -> {
                }
            }
        }
        reasons.sort(Comparator.comparingDouble(Memory::getFormativeScore).reversed()
                .thenComparingLong(Memory::getTimestamp)
                .thenComparing(m -> m.getEventKind().name()));
        // Capped at three whatever count is: count 5 returns at most three, count 2 at most two.
        int limit = Math.min(3, count);
        return reasons.size() > limit ? new ArrayList<>(reasons.subList(0, limit)) : reasons;
    }

    /**
     * Tick of the newest firsthand harm caused by a specific entity, or
     * {@link Long#MIN_VALUE} if there is none.
     */
    public long latestFirsthandHarmTick(UUID entityId) {
        // Long.MIN_VALUE doubles as the no-harm result, which hasRepairEvidenceAfter treats as
        // nothing to repair.
        if (entityId == null) return Long.MIN_VALUE;
        long latest = Long.MIN_VALUE;
        // The maximum is kept explicitly, so the result does not depend on the order of the sorted
        // copy.
        for (Memory memory : recallAboutEntity(entityId)) {
            if (memory.getProvenance() != Memory.Provenance.FIRSTHAND) {
                continue;
            }
            switch (memory.getEventKind()) {
                case BETRAYED, ATTACKED, WITNESSED_SABOTAGE ->
                        latest = Math.max(latest, memory.getTimestamp());
                default -> {
                }
            }
        }
        return latest;
    }

    /**
     * Reports whether the entity performed a firsthand helpful act strictly after the given tick,
     * such as a tick returned by latestFirsthandHarmTick.
     */
    public boolean hasRepairEvidenceAfter(UUID entityId, long afterTick) {
        if (entityId == null || afterTick == Long.MIN_VALUE) {
            return false;
        }
        for (Memory memory : recallAboutEntity(entityId)) {
            if (memory.getProvenance() != Memory.Provenance.FIRSTHAND
                    || memory.getTimestamp() <= afterTick) {
                continue;
            }
            switch (memory.getEventKind()) {
                case HELPED_WHEN_STARVING, SAVED_WHEN_STARVING,
                     RESCUED_FROM_ATTACK, RECEIVED_GIFT -> {
                    return true;
                }
                default -> {
                }
            }
        }
        return false;
    }

    /** Most cherished emotionally-charged social memory, or null. */
    public Memory getMostCherishedSocialMemory() {
        // Only long-term memories that name an entity and are tagged JOY or TRUST compete, scored
        // as intensity times strength.
        Memory best = null;
        float bestScore = 0.0f;
        for (Memory m : longTerm) {
            if (m.getRelatedEntity() == null) {
                continue;
            }
            Emotion e = m.getEmotionalTag();
            if (e != Emotion.JOY && e != Emotion.TRUST) {
                continue;
            }
            float score = m.getEmotionalIntensity() * m.getStrength();
            if (score > bestScore || (score == bestScore && best != null
                    && tiePreferred(m, best))) {
                bestScore = score;
                best = m;
            }
        }
        return best;
    }

    /** Best firsthand memory about an entity that may be shared now, or null. */
    public Memory getMostShareableMemoryAbout(UUID entityId, long now, long cooldownTicks) {
        // Starting at -1 lets a memory with a zero formative score still be chosen, unlike the
        // pickers that start at zero.
        List<Memory> memories = socialMemory.get(entityId);
        if (memories == null) {
            return null;
        }
        Memory best = null;
        float bestScore = -1.0f;
        for (Memory m : memories) {
            // Eligibility and cooldown are decided by Memory itself from now and cooldownTicks.
            if (!m.isShareableFirsthandPast() || !m.canShareAt(now, cooldownTicks)) {
                continue;
            }
            float score = m.getFormativeScore();
            if (score > bestScore || (score == bestScore && best != null
                    && tiePreferred(m, best))) {
                best = m;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Stamps as shared at now every firsthand memory about the entity whose event kind and
     * timestamp both match, and returns whether any matched; duplicate episodes at the same tick
     * are all marked together.
     */
    public boolean markSharedMemory(UUID entityId, Memory.EventKind eventKind,
                                    long occurredTick, long now) {
        List<Memory> memories = socialMemory.get(entityId);
        if (memories == null || eventKind == null) {
            return false;
        }
        boolean found = false;
        for (Memory m : memories) {
            if (m.getTimestamp() == occurredTick
                    && m.getEventKind() == eventKind
                    && m.getProvenance() == Memory.Provenance.FIRSTHAND) {
                m.markShared(now);
                found = true;
            }
        }
        return found;
    }

    /** The most recently made memory in short-term memory, or null. */
    public Memory getMostRecentMemory() {
        // The head is the newest entry because store() inserts at the front.
        return shortTerm.isEmpty() ? null : shortTerm.getFirst();
    }

    /** The most recent {@code count} short-term memories. */
    public List<Memory> getRecentMemories(int count) {
        // Takes from the head, so results are newest first; count must not be negative, since
        // Stream.limit throws for a negative size.
        return shortTerm.stream().limit(count).collect(Collectors.toList());
    }

    /**
     * The strength-weighted emotional bias the villager carries toward an
     * entity, in roughly {@code [-1, 1]}: positive memories about it pull
     * positive, its negative memories pull negative. Environmental hazards are
     * left out. Zero when nothing is remembered.
     */
    public float getEmotionalMemoryBias(UUID entityId) {
        List<Memory> memories = socialMemory.get(entityId);
        if (memories == null || memories.isEmpty()) {
            return 0.0f;
        }
        float sum = 0.0f;
        // The denominator starts at all indexed memories and drops only hazards, so untagged
        // memories still count and pull the average toward zero.
        int denominator = memories.size();
        for (Memory m : memories) {
            if (HazardMemoryPolicy.isHazardKind(m.getEventKind())) {
                denominator--;
                continue;
            }
            Emotion e = m.getEmotionalTag();
            if (e == null) {
                continue;
            }
            // Example: JOY at 0.8 by strength 0.5 adds 0.4 and ANGER at 0.6 by 1.0 subtracts 0.6;
            // with one untagged memory too, the result is (0.4 - 0.6) / 3, about -0.067.
            float sign = (e == Emotion.JOY || e == Emotion.TRUST || e == Emotion.ANTICIPATION)
                    ? 1.0f : -1.0f;
            sum += sign * m.getEmotionalIntensity() * m.getStrength();
        }
        // An index holding only hazards brings the denominator to zero, and 0 is returned instead
        // of dividing.
        return denominator <= 0 ? 0.0f : sum / denominator;
    }

    /** Whether the bank holds a memory with exactly this description. */
    public boolean hasMemoryOf(String description) {
        // Exact, case-sensitive match; a hit in either list is enough.
        for (Memory m : shortTerm) {
            if (m.getDescription().equals(description)) {
                return true;
            }
        }
        for (Memory m : longTerm) {
            if (m.getDescription().equals(description)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a firsthand environmental hazard only if this exact episode is not
     * already present. Returns whether the bank changed.
     */
    public boolean rememberEnvironmentalHazard(Memory.EventKind kind, HazardMemoryPolicy.Cause cause,
                                               String dimension, class_2338 location, UUID victim,
                                               long now, float intensity) {
        // The key is built first because a blank key is one of the rejection reasons; the same key
        // is stored on the new memory.
        String contextKey = HazardMemoryPolicy.contextKey(cause, dimension);
        if (!HazardMemoryPolicy.isHazardKind(kind) || contextKey.isBlank() || location == null) {
            return false;
        }
        // Both lists are searched, and any match judged by HazardMemoryPolicy.sameEpisode leaves
        // the bank unchanged.
        for (Memory existing : shortTerm) {
            if (HazardMemoryPolicy.sameEpisode(existing, kind, cause, dimension, location, now)) {
                return false;
            }
        }
        for (Memory existing : longTerm) {
            if (HazardMemoryPolicy.sameEpisode(existing, kind, cause, dimension, location, now)) {
                return false;
            }
        }
        // Going through store() also indexes the memory under the victim when one is given.
        store(new Memory(MemoryType.EPISODIC, kind, Memory.Provenance.FIRSTHAND,
                HazardMemoryPolicy.description(kind, cause), now, location.method_10062(), victim,
                Emotion.FEAR, ResponseCurve.clamp01(intensity), contextKey));
        return true;
    }

    /**
     * Stores a resource shortage at most once per nearby episode within a day.
     * Returns whether the bank changed.
     */
    public boolean rememberResourceShortage(String resource, class_2338 location, long now) {
        if (resource == null || resource.isBlank() || location == null) return false;
        // Lower-casing with the root locale makes "Wheat" and "wheat" the same key whatever the
        // system language.
        String key = "shortage:" + resource.toLowerCase(Locale.ROOT);
        if (hasRecentResourceShortage(shortTerm, key, location, now)
                || hasRecentResourceShortage(longTerm, key, location, now)) {
            return false;
        }
        // Tagged SADNESS at 0.55, so shortages also feed getAreaDanger, which counts SADNESS as
        // negative.
        store(new Memory(MemoryType.EPISODIC, Memory.EventKind.RESOURCE_SHORTAGE,
                Memory.Provenance.FIRSTHAND,
                "could not find usable " + resource.toLowerCase(Locale.ROOT), now,
                location.method_10062(), null, Emotion.SADNESS, 0.55f, key));
        return true;
    }

    private static boolean hasRecentResourceShortage(Iterable<Memory> memories, String key,
                                                     class_2338 location, long now) {
        for (Memory memory : memories) {
            if (memory.getEventKind() != Memory.EventKind.RESOURCE_SHORTAGE
                    || !key.equals(memory.getContextKey()) || memory.getLocation() == null) {
                continue;
            }
            // A timestamp later than now counts as age zero rather than a negative age.
            long age = now >= memory.getTimestamp() ? now - memory.getTimestamp() : 0L;
            // Both limits are inclusive: a shortage stored at tick 1,000 blocks another nearby one
            // for the same resource through tick 25,000.
            if (age <= 24_000L && memory.getLocation().method_19771(location, 8.0)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the bank recently recorded local firsthand danger in this dimension. */
    public boolean hasRecentEnvironmentalHazardNear(String dimension, class_2338 position, double radius,
                                                    long now, long maxAge) {
        // Invalid arguments answer false rather than throwing.
        if (dimension == null || dimension.isBlank() || position == null
                || radius < 0.0 || maxAge < 0L) {
            return false;
        }
        return hasRecentEnvironmentalHazardNear(shortTerm, dimension, position, radius, now, maxAge)
                || hasRecentEnvironmentalHazardNear(
                        longTerm, dimension, position, radius, now, maxAge);
    }

    private static boolean hasRecentEnvironmentalHazardNear(Iterable<Memory> memories,
                                                            String dimension, class_2338 position,
                                                            double radius, long now, long maxAge) {
        double radiusSquared = radius * radius;
        for (Memory memory : memories) {
            if (!HazardMemoryPolicy.isHazardKind(memory.getEventKind())
                    || memory.getLocation() == null
                    || memory.getProvenance() != Memory.Provenance.FIRSTHAND
                    || memory.isForgotten()
                    || !HazardMemoryPolicy.belongsToDimension(memory, dimension)) {
                continue;
            }
            long age = now >= memory.getTimestamp() ? now - memory.getTimestamp() : 0L;
            // Age and distance are both inclusive at their limits.
            if (age <= maxAge
                    && memory.getLocation().method_10262(position) <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    /** Total live memories (short + long term). */
    public int getTotalMemoryCount() {
        // Counts only list entries, not labels, directions or index entries.
        return shortTerm.size() + longTerm.size();
    }

    /**
     * The strength-weighted, recency-decayed danger remembered near a point, in
     * {@code [0, 1]}, from negative emotional memories no older than
     * {@code maxAge}. More intense memories stay relevant for longer.
     */
    public float getAreaDanger(class_2338 center, double radius, long now, long maxAge) {
        float danger = 0.0f;
        danger += scanDanger(shortTerm, center, radius, now, maxAge);
        danger += scanDanger(longTerm, center, radius, now, maxAge);
        // Short-term and long-term sums are added before clamping, and only the upper bound is
        // clamped.
        return Math.min(1.0f, danger);
    }

    private float scanDanger(Iterable<Memory> memories, class_2338 center, double radius,
                             long now, long maxAge) {
        double r2 = radius * radius;
        float sum = 0.0f;
        for (Memory m : memories) {
            if (HazardMemoryPolicy.isHazardKind(m.getEventKind())) {
                // Environmental hazards are not counted here; only emotional
                // danger memories contribute.
                continue;
            }
            Emotion e = m.getEmotionalTag();
            if (e == null) {
                continue;
            }
            boolean negative = e == Emotion.FEAR || e == Emotion.ANGER
                    || e == Emotion.SADNESS || e == Emotion.DISGUST;
            if (!negative || m.getLocation() == null) {
                continue;
            }
            // A timestamp later than now counts as age zero.
            long age = now >= m.getTimestamp() ? now - m.getTimestamp() : 0L;
            if (age > maxAge) {
                continue;
            }
            if (m.getLocation().method_10262(center) > r2) {
                continue;
            }
            float intensity = m.getEmotionalIntensity();
            // Recency falls linearly to zero over 24,000 × (0.5 + 1.5 × intensity) ticks: 19,200
            // at intensity 0.2 and 48,000 at 1.0, so at age 9,600 and intensity 0.2 recency is
            // 0.5.
            float recency = (float) Math.max(0.0,
                    1.0 - age / (24_000.0 * (0.5 + intensity * 1.5)));
            // Continuing that example with strength 0.5, the memory adds 0.2 × 0.5 × 0.5 = 0.05.
            sum += intensity * m.getStrength() * recency;
        }
        return sum;
    }

    // --- persistence ---

    public class_2487 toNbt() {
        // The entity index is not written, because loadFromNbt rebuilds it from the memories.
        class_2487 nbt = new class_2487();

        class_2499 longTermList = new class_2499();
        for (Memory m : longTerm) {
            longTermList.add(m.toNbt());
        }
        nbt.method_10566("longTerm", longTermList);

        class_2499 shortTermList = new class_2499();
        // Short-term is written newest first, and loadFromNbt appends in read order, so the order
        // survives a round trip.
        for (Memory m : shortTerm) {
            shortTermList.add(m.toNbt());
        }
        nbt.method_10566("shortTerm", shortTermList);

        class_2487 spatialNbt = new class_2487();
        for (Map.Entry<String, class_2338> entry : spatialMemory.entrySet()) {
            spatialNbt.method_10544(entry.getKey(), entry.getValue().method_10063());
        }
        nbt.method_10566("spatial", spatialNbt);

        class_2487 directionsNbt = new class_2487();
        // Labels are visited in sorted order so entries are written in a fixed sequence.
        List<String> directionKeys = new ArrayList<>(rememberedDirections.keySet());
        Collections.sort(directionKeys);
        for (String key : directionKeys) {
            RememberedDirection direction = rememberedDirections.get(key);
            class_2487 entry = new class_2487();
            entry.method_10544("pos", direction.position().method_10063());
            entry.method_10582("dimension", direction.dimension());
            entry.method_10582("source", direction.source());
            entry.method_10548("confidence", direction.confidence());
            entry.method_10544("learnedAt", direction.learnedAt());
            directionsNbt.method_10566(key, entry);
        }
        nbt.method_10566("directions", directionsNbt);

        return nbt;
    }

    /**
     * Shares every limit and check with loadFromNbt by delegating to it.
     */
    public static MemoryBank fromNbt(class_2487 nbt) {
        MemoryBank bank = new MemoryBank();
        bank.loadFromNbt(nbt);
        return bank;
    }

    /**
     * Replaces the bank's contents: clears every store, then loads long-term memories, labels,
     * directions and short-term memories in that order, indexing both memory lists by entity as
     * they arrive.
     */
    public void loadFromNbt(class_2487 nbt) {
        longTerm.clear();
        shortTerm.clear();
        spatialMemory.clear();
        rememberedDirections.clear();
        socialMemory.clear();

        class_2499 longTermList = nbt.method_10554("longTerm", 10);
        List<Memory> loaded = new ArrayList<>();
        for (int i = 0; i < longTermList.size(); i++) {
            try {
                // Each record is parsed on its own, and any exception drops only that record.
                loaded.add(Memory.fromNbt(longTermList.method_10602(i)));
            } catch (Exception ignored) {
                // A single corrupt record should not discard the whole bank.
            }
        }
        // Over capacity, the strongest memories survive, older ones first among equal strength;
        // for example, 210 saved records keep the 200 strongest.
        if (loaded.size() > LONG_TERM_CAPACITY) {
            // Deterministic survivor choice independent of snapshot order.
            loaded.sort(Comparator.comparingDouble(Memory::getStrength).reversed()
                    .thenComparingLong(Memory::getTimestamp));
            loaded = new ArrayList<>(loaded.subList(0, LONG_TERM_CAPACITY));
        }
        for (Memory m : loaded) {
            longTerm.add(m);
            if (m.getRelatedEntity() != null) {
                socialMemory.computeIfAbsent(m.getRelatedEntity(), k -> new ArrayList<>()).add(m);
            }
        }

        class_2487 spatialNbt = nbt.method_10562("spatial");
        List<String> spatialKeys = new ArrayList<>(spatialNbt.method_10541());
        Collections.sort(spatialKeys);
        // At most thirty-two labels are read, in sorted order, so an oversized save keeps the
        // alphabetically first ones.
        for (int i = 0; i < spatialKeys.size() && i < SPATIAL_CAPACITY; i++) {
            String key = spatialKeys.get(i);
            putSpatial(key, class_2338.method_10092(spatialNbt.method_10537(key)));
        }

        class_2487 directionsNbt = nbt.method_10562("directions");
        List<String> directionKeys = new ArrayList<>(directionsNbt.method_10541());
        Collections.sort(directionKeys);
        for (String key : directionKeys) {
            // Capacity is checked before each entry, so at most thirty-two directions load,
            // earliest labels first; skipped entries do not use up a slot.
            if (rememberedDirections.size() >= SPATIAL_CAPACITY) {
                break;
            }
            try {
                class_2487 entry = directionsNbt.method_10562(key);
                String dimension = entry.method_10558("dimension");
                String source = entry.method_10558("source");
                // Entries with a blank dimension or source are dropped.
                if (dimension.isBlank() || source.isBlank()) {
                    continue;
                }
                // Confidence is clamped into the unit range and a negative learnedAt is raised to
                // zero.
                rememberedDirections.put(key, new RememberedDirection(
                        key,
                        class_2338.method_10092(entry.method_10537("pos")),
                        dimension,
                        source,
                        ResponseCurve.clamp01(entry.method_10583("confidence")),
                        Math.max(0L, entry.method_10537("learnedAt"))));
            } catch (RuntimeException ignored) {
                // One bad entry must not discard the rest.
            }
        }

        class_2499 shortTermList = nbt.method_10554("shortTerm", 10);
        // Loading stops at twenty entries, so surplus entries at the saved tail, the oldest, are
        // ignored.
        for (int i = 0; i < shortTermList.size() && shortTerm.size() < SHORT_TERM_CAPACITY; i++) {
            try {
                Memory m = Memory.fromNbt(shortTermList.method_10602(i));
                // addLast keeps the saved newest-first order.
                shortTerm.addLast(m);
                if (m.getRelatedEntity() != null) {
                    socialMemory.computeIfAbsent(m.getRelatedEntity(), k -> new ArrayList<>()).add(m);
                }
            } catch (Exception ignored) {
                // A single corrupt record should not discard the whole bank.
            }
        }
    }
}
