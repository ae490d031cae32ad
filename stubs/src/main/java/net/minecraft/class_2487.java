// Stand-in for Minecraft 1.21.1 nbt/NbtCompound (intermediary class_2487): only the members the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A compound tag: named elements. The typed getters answer Minecraft's defaults for a missing key or a
 * key of another type (0, false, "", an empty compound or list, an empty array).
 */
public class class_2487 implements class_2520 {
    private final Map<String, class_2520> entries;

    public class_2487() {
        this(new HashMap<>());
    }

    private class_2487(Map<String, class_2520> entries) {
        this.entries = entries;
    }

    /** getKeys */
    public Set<String> method_10541() { return entries.keySet(); }

    /** isEmpty */
    public boolean method_33133() { return entries.isEmpty(); }

    /** put: returns the previous element. */
    public class_2520 method_10566(String key, class_2520 element) {
        if (element == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return entries.put(key, element);
    }

    /** get */
    public class_2520 method_10580(String key) { return entries.get(key); }

    /** getType(String): the element's type id, 0 when absent. */
    public byte method_10540(String key) {
        class_2520 e = entries.get(key);
        return e == null ? 0 : e.method_10711();
    }

    /** contains(String) */
    public boolean method_10545(String key) { return entries.containsKey(key); }

    /** contains(String, int): 99 matches any number type. */
    public boolean method_10573(String key, int type) {
        int actual = method_10540(key);
        if (actual == type) return true;
        return type == 99 && actual >= 1 && actual <= 6;
    }

    /** putByte */
    public void method_10567(String key, byte value) { entries.put(key, class_2481.method_23233(value)); }

    /** putShort */
    public void method_10575(String key, short value) { entries.put(key, class_2516.method_23254(value)); }

    /** putInt */
    public void method_10569(String key, int value) { entries.put(key, class_2497.method_23247(value)); }

    /** putLong */
    public void method_10544(String key, long value) { entries.put(key, class_2503.method_23251(value)); }

    /** putFloat */
    public void method_10548(String key, float value) { entries.put(key, class_2494.method_23244(value)); }

    /** putBoolean */
    public void method_10556(String key, boolean value) { entries.put(key, class_2481.method_23234(value)); }

    /** putString */
    public void method_10582(String key, String value) { entries.put(key, class_2519.method_23256(value)); }

    /** putLongArray */
    public void method_10564(String key, long[] value) { entries.put(key, new class_2501(value)); }

    /** putUuid: stored as an int array of four. */
    public void method_25927(String key, UUID uuid) { entries.put(key, new class_2495(uuidToInts(uuid))); }

    private class_2514 number(String key) {
        return entries.get(key) instanceof class_2514 n ? n : null;
    }

    /** getByte */
    public byte method_10571(String key) {
        class_2514 n = number(key);
        return n == null ? 0 : n.method_10698();
    }

    /** getShort */
    public short method_10568(String key) {
        class_2514 n = number(key);
        return n == null ? 0 : n.method_10696();
    }

    /** getInt */
    public int method_10550(String key) {
        class_2514 n = number(key);
        return n == null ? 0 : n.method_10701();
    }

    /** getLong */
    public long method_10537(String key) {
        class_2514 n = number(key);
        return n == null ? 0L : n.method_10699();
    }

    /** getFloat */
    public float method_10583(String key) {
        class_2514 n = number(key);
        return n == null ? 0.0F : n.method_10700();
    }

    /** getBoolean */
    public boolean method_10577(String key) { return method_10571(key) != 0; }

    /** getString */
    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 s ? s.value() : "";
    }

    /** getCompound: the stored compound itself (so edits show), or a new empty one. */
    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 c ? c : new class_2487();
    }

    /** getList(String, int): the stored list when its element type matches (or it is empty). */
    public class_2499 method_10554(String key, int type) {
        if (entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.method_10601() == type)) return list;
        return new class_2499();
    }

    /** getLongArray */
    public long[] method_10565(String key) {
        return entries.get(key) instanceof class_2501 a ? a.method_10615() : new long[0];
    }

    /** containsUuid: an int array of four under the key. */
    public boolean method_25928(String key) {
        return entries.get(key) instanceof class_2495 a && a.method_10588().length == 4;
    }

    /** getUuid: fails for a key that holds no UUID, as Minecraft's does. */
    public UUID method_25926(String key) {
        class_2520 e = entries.get(key);
        if (!(e instanceof class_2495 a) || a.method_10588().length != 4) {
            throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + e);
        }
        int[] i = a.method_10588();
        return new UUID((long) i[0] << 32 | i[1] & 0xFFFFFFFFL, (long) i[2] << 32 | i[3] & 0xFFFFFFFFL);
    }

    private static int[] uuidToInts(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    @Override
    public byte method_10711() { return 10; }

    /** copy: a deep copy. */
    public class_2487 method_10553() {
        Map<String, class_2520> copy = new HashMap<>();
        for (Map.Entry<String, class_2520> e : entries.entrySet()) copy.put(e.getKey(), e.getValue().method_10707());
        return new class_2487(copy);
    }

    @Override
    public class_2520 method_10707() { return method_10553(); }

    @Override
    public String method_10714() {
        StringBuilder sb = new StringBuilder("{");
        entries.keySet().stream().sorted().forEach(key -> {
            if (sb.length() > 1) sb.append(',');
            String k = key.matches("[A-Za-z0-9._+-]+") ? key : class_2519.escape(key);
            sb.append(k).append(':').append(entries.get(key).method_10714());
        });
        return sb.append('}').toString();
    }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof class_2487 c && c.entries.equals(entries); }

    @Override
    public int hashCode() { return entries.hashCode(); }

    @Override
    public String toString() { return method_10714(); }
}
