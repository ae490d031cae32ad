package com.allerel.sapience.villager.village;

import com.allerel.sapience.SapienceMod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The village's written history. A bounded ring of notable events, STRUCTURED
 * (day + category + actor + target + valence) so callers can filter them and
 * pull a person's real past.
 *
 * <p>{@link #record(String)} (no structure) still works — those events record
 * {@code category=UNKNOWN}. Links are stored as entity UUID strings.
 */
public final class Chronicle {

    private static final int MAX_ENTRIES = 120;

    private Chronicle() {
    }

    private static final List<ChronicleEntry> ENTRIES = new ArrayList<>();

    // Field separator for persisted entries.
    private static final char US = '\u001F';

    /** Categories of notable events. */
    public enum Category {
        UNKNOWN, BIRTH, DEATH, MARRIAGE, ROMANTIC_REJECTION, ELECTION, COUP, PLOT_DISCOVERED,
        FOUNDING, BATTLE, PERSONALITY_SHIFT, REACTION_DIVERGENCE, BOND, COMING_OF_AGE, DEED
    }

    /**
     * One structured chronicle entry. {@code text} is the rendered line;
     * actor/target/valence add the structure callers filter on.
     * {@code actorId}/{@code targetId} are entity UUID strings (may be empty).
     */
    public record ChronicleEntry(int day, Category category, String actorId,
                                 String targetId, int valence, String text) {
        /** Day-prefixed text; the plain text when the day is unknown. */
        public String render() {
            return day < 0 ? text : "" + day + "" + text;
        }

        /** True if this entry involves the given entity id. */
        public boolean involves(String id) {
            return id != null && !id.isEmpty() && (id.equals(actorId) || id.equals(targetId));
        }
    }

    private static final String USS = String.valueOf(US);
    private static final String STRUCT_HEAD = "";

    private static String uid(UUID u) {
        return u == null ? "" : u.toString();
    }

    /** Records a plain text entry with no structure. */
    public static void record(String text) {
        record(Category.UNKNOWN, "", "", 0, text);
    }

    /**
     * The name a dead villager had in the chronicle, taken from the text of its
     * latest death entry. Returns null when the death was never recorded under
     * that id or no name can be cut out.
     */
    public static String diedName(java.util.UUID deadId) {
        if (deadId == null) return null;
        String id = deadId.toString();
        for (int i = ENTRIES.size() - 1; i >= 0; i--) {
            ChronicleEntry e = ENTRIES.get(i);
            if (e.category() == Category.DEATH && id.equals(e.actorId())) {
                String text = e.text().replaceAll("", "").trim();
                for (String cut : new String[] { " was ", " burned ", " drowned", " fell ",
                        " starved", " froze ", " has died" }) {
                    int at = text.indexOf(cut);
                    if (at > 0) return text.substring(0, at).trim();
                }
                return null;
            }
        }
        return null;
    }

    /** How many entries of one category the current village-day has recorded. */
    public static int countToday(Category category) {
        int day = VillageManager.getInstance().getDayAge();
        int n = 0;
        for (ChronicleEntry e : ENTRIES) if (e.day() == day && e.category() == category) n++;
        return n;
    }

    /**
     * Record a structured chronicle entry. Adjacent exact duplicates are ignored.
     */
    public static void record(Category category, UUID actor, UUID target, int valence, String text) {
        record(category, uid(actor), uid(target), valence, text);
    }

    /** Record a structured entry keyed by raw id strings. */
    public static void record(Category category, String actorId, String targetId, int valence, String text) {
        if (text == null || text.isEmpty()) return;
        int day = VillageManager.getInstance().getDayAge();
        ChronicleEntry entry = new ChronicleEntry(day, category == null ? Category.UNKNOWN : category,
            actorId == null ? "" : actorId, targetId == null ? "" : targetId, valence, text);
        if (!ENTRIES.isEmpty()) {
            ChronicleEntry newest = ENTRIES.get(ENTRIES.size() - 1);
            if (encode(newest).equals(encode(entry))) return;
        }
        ENTRIES.add(entry);
        while (ENTRIES.size() > MAX_ENTRIES) ENTRIES.remove(0);
        com.allerel.sapience.villager.diagnostics.Diagnostics.get().event(
            "CHRONICLE_CHANNEL", "category=" + entry.category() + " actor=" + entry.actorId()
                + " target=" + entry.targetId() + " valence=" + entry.valence()
                + " text=" + entry.text());
        SapienceMod.LOGGER.info("[Chronicle] {}", text);
    }

    /** All entries on a given village day, rendered. */
    public static List<String> ofDay(int day) {
        List<String> out = new ArrayList<>();
        for (ChronicleEntry e : ENTRIES) if (e.day() == day) out.add(e.render());
        return out;
    }

    /** The most recent {@code n} entries, oldest first, rendered. */
    public static List<String> recent(int n) {
        int from = Math.max(0, ENTRIES.size() - n);
        List<String> out = new ArrayList<>();
        for (int i = from; i < ENTRIES.size(); i++) out.add(ENTRIES.get(i).render());
        return out;
    }

    /**
     * Recent chronicle entries involving this villager (as actor or target), oldest
     * first — capped to {@code max}.
     */
    public static List<ChronicleEntry> forVillager(UUID id, int max) {
        if (id == null) return new ArrayList<>();
        String s = id.toString();
        List<ChronicleEntry> matches = new ArrayList<>();
        for (ChronicleEntry e : ENTRIES) if (e.involves(s)) matches.add(e);
        int from = Math.max(0, matches.size() - max);
        return new ArrayList<>(matches.subList(from, matches.size()));
    }

    /** Number of retained entries. */
    public static int size() {
        return ENTRIES.size();
    }

    /** All retained entries, rendered (oldest first). */
    public static List<String> all() {
        List<String> out = new ArrayList<>();
        for (ChronicleEntry e : ENTRIES) out.add(e.render());
        return out;
    }

    /** Encoded entries for persistence (one string per entry). */
    public static List<String> encodedForPersistence() {
        List<String> out = new ArrayList<>();
        for (ChronicleEntry e : ENTRIES) out.add(encode(e));
        return out;
    }

    /** Restores from persisted encoded entries. Bounded to MAX_ENTRIES (newest kept). */
    public static void load(List<String> lines) {
        ENTRIES.clear();
        if (lines == null) return;
        List<ChronicleEntry> newestFirst = new ArrayList<>(MAX_ENTRIES);
        for (int i = lines.size() - 1; i >= 0 && newestFirst.size() < MAX_ENTRIES; i--) {
            ChronicleEntry e = decode(lines.get(i));
            if (e != null) newestFirst.add(e);
        }
        java.util.Collections.reverse(newestFirst);
        ENTRIES.addAll(newestFirst);
    }

    public static void clear() {
        ENTRIES.clear();
    }

    // ── codec: <day> US <category> US <actor> US <target> US <valence> US <text> ──

    public static String encode(ChronicleEntry e) {
        return "" + e.day() + US + e.category().name() + US + e.actorId() + US
            + e.targetId() + US + e.valence() + US + e.text();
    }

    /** Decodes a line. Structured lines keep their fields; lines without the
     *  structured header migrate to category=UNKNOWN; malformed structured lines
     *  become day -1 UNKNOWN so they are never dropped. */
    public static ChronicleEntry decode(String line) {
        if (line == null) return null;
        // structured: day US category US actor US target US valence US text (6 fields)
        if (line.startsWith(STRUCT_HEAD)) {
            String body = line.substring(STRUCT_HEAD.length());
            String[] parts = body.split(USS, 6);
            if (parts.length < 6) return new ChronicleEntry(-1, Category.UNKNOWN, "", "", 0, line);
            Category cat;
            try { cat = Category.valueOf(parts[1]); } catch (Exception ignored) { cat = Category.UNKNOWN; }
            return new ChronicleEntry(parseInt(parts[0], 0), cat, parts[2], parts[3],
                parseInt(parts[4], 0), parts[5]);
        }
        // legacy day-prefixed line
        java.util.regex.Matcher m = LEGACY_DAY.matcher(line);
        if (m.find()) {
            return new ChronicleEntry(parseInt(m.group(1), 0), Category.UNKNOWN, "", "",
                0, line.substring(m.end()));
        }
        return new ChronicleEntry(-1, Category.UNKNOWN, "", "", 0, line);
    }

    private static final java.util.regex.Pattern LEGACY_DAY =
        java.util.regex.Pattern.compile("");

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }
}
