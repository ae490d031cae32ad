/*
 * Keeps, per person, the most recent valuable contact (kind, quality, tick and an optional place),
 * and from it derives how connected or isolated the owner is and whether a search for someone may
 * start. Each accepted note replaces that person's entry and sets lastMeaningfulTick.
 * currentQuality, ticksWithoutContact and state then read that value against the tick the caller
 * passes in. Search claims live on the entry and survive refreshes, and beyond 64 people the
 * entries with the lowest lastTick are evicted. toNbt writes rows in UUID order, and loadFromNbt
 * replaces negative or future ticks with the load time.
 */
package com.allerel.sapience.villager.social;

import com.allerel.sapience.villager.math.ResponseCurve;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2499;

/**
 * Per-villager social contact ledger.
 *
 * <p>This is not a second social graph. {@link SocialNetwork} holds trust and tiers;
 * these entries remember the last valuable contact with each person for isolation and searching.</p>
 */
public final class SocialContactLedger {

    /**
     * trim enforces this cap, so noting a 65th person drops the entry with the lowest lastTick.
     */
    private static final int MAX_CONTACTS = 64;
    public static final long RECENT_CONTACT_TICKS   = 1200L;  // 1 minute
    public static final long LONG_ISOLATION_TICKS   = 24000L; // 1 Minecraft day
    /**
     * Reunion shares the long-isolation threshold, and the test is >=, so a gap of exactly 24000
     * ticks already counts as a reunion.
     */
    public static final long REUNION_GAP_TICKS      = LONG_ISOLATION_TICKS; // 1 day

    /**
     * The three-argument note uses the kind's quality; the longer overloads take an explicit
     * quality, clamped to 0..1.
     */
    public enum Kind {
        CONVERSATION(1.0f),
        CONSOLATION(1.0f),
        SHARED_MEAL(0.9f),
        HELP(0.85f),
        GIFT(0.8f),
        FAMILY_PRESENCE(0.75f),
        TRADE(0.65f),
        SHARED_WORK(0.6f),
        PLAYER_INTERACTION(0.8f);

        private final float defaultQuality;
        Kind(float defaultQuality) { this.defaultQuality = defaultQuality; }
        public float defaultQuality() { return defaultQuality; }
    }

    /**
     * state() checks these in priority order: CONNECTED first, then BEREAVED_AND_ALONE, then
     * LONG_ISOLATION, else LOCALLY_ALONE.
     */
    public enum IsolationState {
        CONNECTED,
        LOCALLY_ALONE,
        LONG_ISOLATION,
        BEREAVED_AND_ALONE
    }

    /**
     * previousTick is Long.MIN_VALUE for a first contact or a rejected note, and gapTicks is then
     * 0; it is also 0 when now precedes the previous tick.
     */
    public record ContactResult(long previousTick, long gapTicks, boolean reunion) {}

    /** Immutable view of one person contact. {@code position} can be null. */
    public record ContactFact(UUID personId,
                              long lastTick,
                              Kind kind,
                              float quality,
                              class_2338 position,
                              String dimension,
                              long lastSearchTick,
                              long searchCooldownUntil) {}

    /**
     * A mutable per-person record; callers only see ContactFact snapshots of it. The search fields
     * start at Long.MIN_VALUE, meaning never searched and no cooldown.
     */
    private static final class Entry {
        final UUID personId;
        long lastTick;
        Kind kind;
        float quality;
        class_2338 position;
        String dimension;
        long lastSearchTick = Long.MIN_VALUE;
        long searchCooldownUntil = Long.MIN_VALUE;

        Entry(UUID personId, long lastTick, Kind kind, float quality,
              class_2338 position, String dimension) {
            this.personId = personId;
            this.lastTick = lastTick;
            this.kind = kind;
            this.quality = quality;
            this.position = position;
            // A blank dimension, or one longer than 128 characters, becomes null, which keeps the
            // entry out of placed-contact and search queries.
            this.dimension = normalizeDimension(dimension);
        }
    }

    /**
     * Because note does a remove followed by a put, a refreshed person moves to the end of the
     * iteration order.
     */
    private final LinkedHashMap<UUID, Entry> contacts = new LinkedHashMap<>();
    /**
     * The earliest tick of observation; it serves as the isolation anchor while no contact has
     * been noted.
     */
    private long observedSince = Long.MIN_VALUE;
    /**
     * The tick of the newest note; currentQuality takes the best quality among the entries whose
     * lastTick equals it.
     */
    private long lastMeaningfulTick = Long.MIN_VALUE;

    public void beginObservation(long now) {
        // Only ever moves earlier, so repeated calls with later ticks leave the anchor unchanged.
        if (observedSince == Long.MIN_VALUE || now < observedSince) observedSince = now;
    }

    public ContactResult note(UUID personId, Kind kind, long now) {
        return note(personId, kind, now, kind != null ? kind.defaultQuality() : 0f);
    }

    public ContactResult note(UUID personId, Kind kind, long now, float quality) {
        return note(personId, kind, now, quality, null, null);
    }

    public ContactResult note(UUID personId, Kind kind, long now, float quality,
                              class_2338 position, String dimension) {
        // A null person or kind changes no state and is reported as a first contact with no
        // reunion.
        if (personId == null || kind == null) return new ContactResult(Long.MIN_VALUE, 0L, false);
        beginObservation(now);
        float safeQuality = ResponseCurve.clamp01(quality);
        Entry prior = contacts.remove(personId);
        long previous = prior != null ? prior.lastTick : Long.MIN_VALUE;
        // Example: previous 1000 and now 25500 give a gap of 24500, which is >= 24000, so it is a
        // reunion. Had now been 900, the gap would be 0 and there would be no reunion.
        long gap = previous == Long.MIN_VALUE || now < previous ? 0L : now - previous;
        boolean reunion = previous != Long.MIN_VALUE && gap >= REUNION_GAP_TICKS;
        // a note without a position or dimension keeps the ones already known
        Entry entry = new Entry(personId, now, kind, safeQuality,
            position != null ? position.method_10062() : prior != null ? prior.position : null,
            dimension != null ? dimension : prior != null ? prior.dimension : null);
        if (prior != null) {
            // the search claim carries over to the refreshed entry
            entry.lastSearchTick = prior.lastSearchTick;
            entry.searchCooldownUntil = prior.searchCooldownUntil;
        }
        contacts.put(personId, entry);
        // Every accepted note counts as meaningful whatever its quality; a note of quality 0 still
        // resets ticksWithoutContact, but it leaves currentQuality at 0.
        lastMeaningfulTick = now;
        // Trimming happens after the put, so the new entry is only evicted when the other entries
        // carry later ticks.
        trim();
        return new ContactResult(previous, gap, reunion);
    }

    public float currentQuality(long now) {
        if (lastMeaningfulTick == Long.MIN_VALUE || now < lastMeaningfulTick) return 0f;
        long age = now - lastMeaningfulTick;
        // Recency steps down: 1.0 within 1200 ticks, 0.65 up to 6000, 0.25 up to 24000, then 0.
        // Example: a CONVERSATION (1.0) noted 3000 ticks ago yields 0.65.
        float recency = age <= RECENT_CONTACT_TICKS ? 1.0f
            : age <= 6000L ? 0.65f : age <= LONG_ISOLATION_TICKS ? 0.25f : 0.0f;
        float best = 0f;
        for (Entry entry : contacts.values()) {
            // Only people noted on the newest tick count; an older entry of higher quality is
            // ignored.
            if (entry.lastTick == lastMeaningfulTick) best = Math.max(best, entry.quality);
        }
        return ResponseCurve.clamp01(best * recency);
    }

    public long ticksWithoutContact(long now) {
        // Falls back to the observation start, so a villager who has never had contact still
        // builds up isolation time. The result is 0 before either value is set, or when now
        // precedes the anchor.
        long anchor = lastMeaningfulTick != Long.MIN_VALUE ? lastMeaningfulTick : observedSince;
        if (anchor == Long.MIN_VALUE || now < anchor) return 0L;
        return now - anchor;
    }

    public IsolationState state(long now, int willingPeopleNearby, boolean carryingNamedLoss) {
        // Someone willing nearby, or a last contact of positive quality within 24000 ticks, counts
        // as connected.
        if (willingPeopleNearby > 0 || currentQuality(now) > 0f) return IsolationState.CONNECTED;
        long gap = ticksWithoutContact(now);
        // Bereavement outranks long isolation and needs only 1200 ticks alone. Example: a gap of
        // 2000 with a named loss gives BEREAVED_AND_ALONE; without the loss it gives
        // LOCALLY_ALONE.
        if (carryingNamedLoss && gap >= RECENT_CONTACT_TICKS) return IsolationState.BEREAVED_AND_ALONE;
        if (gap >= LONG_ISOLATION_TICKS) return IsolationState.LONG_ISOLATION;
        return IsolationState.LOCALLY_ALONE;
    }

    public boolean hasContact(UUID personId) { return contacts.containsKey(personId); }

    public ContactFact lastContact(UUID personId) {
        Entry e = contacts.get(personId);
        return e == null ? null : new ContactFact(
            e.personId, e.lastTick, e.kind, e.quality,
            e.position, e.dimension, e.lastSearchTick, e.searchCooldownUntil);
    }

    /** Most recent contact with a known position and dimension. */
    public ContactFact mostRecentPlacedContact() {
        // With the UUID comparator reversed, max picks the smaller UUID when two entries share a
        // lastTick.
        Entry best = contacts.values().stream()
            .filter(e -> e.position != null && e.dimension != null)
            .max(Comparator.comparingLong((Entry e) -> e.lastTick)
                .thenComparing(e -> e.personId, Comparator.reverseOrder()))
            .orElse(null);
        return best == null ? null : new ContactFact(
            best.personId, best.lastTick, best.kind, best.quality,
            best.position, best.dimension, best.lastSearchTick, best.searchCooldownUntil);
    }

    /** Grants one search per person and bounded cooldown. */
    public boolean claimSearch(UUID personId, long now, long cooldownTicks) {
        Entry e = contacts.get(personId);
        // Only a contact with both a position and a dimension can be searched, and a now earlier
        // than the contact is refused.
        if (e == null || e.position == null || e.dimension == null || now < e.lastTick) return false;
        // A claim succeeds again once now reaches the stored end tick.
        if (e.searchCooldownUntil != Long.MIN_VALUE && now < e.searchCooldownUntil) return false;
        // The cooldown is forced into the range 1200..168000 ticks; for example, 100 becomes 1200
        // and 500000 becomes 168000.
        long safeCooldown = Math.max(20L * 60L,
            Math.min(168000L, cooldownTicks));
        e.lastSearchTick = now;
        // Saturating keeps a very large now from wrapping to a negative end tick, which would let
        // the next claim through at once.
        e.searchCooldownUntil = saturatingAdd(now, safeCooldown);
        return true;
    }

    public int size() { return contacts.size(); }
    public long lastMeaningfulTick() { return lastMeaningfulTick; }

    private void trim() {
        while (contacts.size() > MAX_CONTACTS) {
            // Picks the lowest lastTick, with the smaller UUID first on ties; the whole map is
            // rescanned for each eviction.
            UUID evict = contacts.values().stream()
                .min(Comparator.comparingLong((Entry e) -> e.lastTick).thenComparing(e -> e.personId))
                .map(e -> e.personId)
                .orElse(null);
            if (evict == null) break;
            contacts.remove(evict);
        }
    }

    public class_2487 toNbt() {
        class_2487 nbt = new class_2487();
        // Fields still at Long.MIN_VALUE are left out, and loadFromNbt then falls back to its
        // defaults for them.
        if (observedSince != Long.MIN_VALUE) nbt.method_10544("observedSince", observedSince);
        if (lastMeaningfulTick != Long.MIN_VALUE) nbt.method_10544("lastMeaningful", lastMeaningfulTick);
        class_2499 list = new class_2499();
        List<Entry> ordered = new ArrayList<>(contacts.values());
        // Sorting by UUID makes the output independent of the order in which people were noted.
        ordered.sort(Comparator.comparing(e -> e.personId));
        for (Entry entry : ordered) {
            class_2487 row = new class_2487();
            row.method_25927("id", entry.personId);
            row.method_10544("tick", entry.lastTick);
            row.method_10582("kind", entry.kind.name());
            row.method_10548("quality", entry.quality);
            // Position and dimension are only written as a pair, which matches what loadFromNbt
            // accepts.
            if (entry.position != null && entry.dimension != null) {
                row.method_10544("pos", entry.position.method_10063());
                row.method_10582("dimension", entry.dimension);
            }
            if (entry.lastSearchTick != Long.MIN_VALUE) {
                row.method_10544("lastSearch", entry.lastSearchTick);
            }
            if (entry.searchCooldownUntil != Long.MIN_VALUE) {
                row.method_10544("searchCooldownUntil", entry.searchCooldownUntil);
            }
            list.add(row);
        }
        nbt.method_10566("contacts", list);
        return nbt;
    }

    public void loadFromNbt(class_2487 nbt, long now) {
        contacts.clear();
        // A save without observedSince starts observation at load time, so isolation is counted
        // from then.
        observedSince = nbt.method_10545("observedSince")
            ? pastOrNow(nbt.method_10537("observedSince"), now) : now;
        lastMeaningfulTick = nbt.method_10545("lastMeaningful")
            ? pastOrNow(nbt.method_10537("lastMeaningful"), now) : Long.MIN_VALUE;
        // 10 is the NBT compound tag type, so each row is read as a compound.
        class_2499 list = nbt.method_10554("contacts", 10);
        for (int i = 0; i < list.size(); i++) {
            class_2487 row = list.method_10602(i);
            // Rows without a UUID id are skipped.
            if (!row.method_25928("id")) continue;
            try {
                UUID id = row.method_25926("id");
                // An unknown kind name throws IllegalArgumentException, which the catch below
                // turns into dropping only this row.
                Kind kind = Kind.valueOf(row.method_10558("kind"));
                long tick = pastOrNow(row.method_10537("tick"), now);
                float quality = ResponseCurve.clamp01(row.method_10583("quality"));
                class_2338 pos = row.method_10545("pos") ? class_2338.method_10092(row.method_10537("pos")) : null;
                String dimension = row.method_10545("dimension")
                    ? normalizeDimension(row.method_10558("dimension")) : null;
                if (pos == null || dimension == null) {
                    // A position without dimension has no searchable identity; keep the fact, drop only the lead.
                    pos = null;
                    dimension = null;
                }
                Entry previous = contacts.get(id);
                // When an id appears twice, the row with the later tick wins; on equal ticks the
                // first row read is kept.
                if (previous == null || tick > previous.lastTick) {
                    Entry loaded = new Entry(id, tick, kind, quality, pos, dimension);
                    if (row.method_10545("lastSearch")) {
                        loaded.lastSearchTick = pastOrNow(row.method_10537("lastSearch"), now);
                    }
                    if (row.method_10545("searchCooldownUntil")) {
                        long until = row.method_10537("searchCooldownUntil");
                        // A negative stored end means no cooldown. Other values are capped at
                        // 168000 ticks past load, the same maximum that claimSearch grants.
                        loaded.searchCooldownUntil = until < 0L ? Long.MIN_VALUE
                            : Math.min(until,
                                saturatingAdd(now, 168000L));
                    }
                    contacts.put(id, loaded);
                }
            } catch (IllegalArgumentException ignored) {
                // one invalid social row must not discard the entire ledger
            }
        }
        // Trimming comes first so that the fallback below only sees kept entries.
        trim();
        // A save without lastMeaningful rebuilds it from the newest entry tick; with no entries it
        // stays unset.
        if (lastMeaningfulTick == Long.MIN_VALUE) {
            for (Entry entry : contacts.values()) {
                lastMeaningfulTick = Math.max(lastMeaningfulTick, entry.lastTick);
            }
        }
    }

    private static String normalizeDimension(String dimension) {
        if (dimension == null) return null;
        String clean = dimension.trim();
        return clean.isEmpty() || clean.length() > 128 ? null : clean;
    }

    private static long pastOrNow(long tick, long now) {
        // A negative or future tick becomes the load time; for example, tick 90000 loaded at now
        // 50000 becomes 50000.
        return tick < 0L || tick > now ? now : tick;
    }

    private static long saturatingAdd(long left, long right) {
        // Only a positive right can overflow here; a non-positive right is added directly.
        if (right > 0L && left > Long.MAX_VALUE - right) return Long.MAX_VALUE;
        return left + right;
    }
}
