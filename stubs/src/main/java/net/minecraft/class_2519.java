// Stand-in for Minecraft 1.21.1 nbt/NbtString (intermediary class_2519): only the members the mod uses.
package net.minecraft;

/** A string tag. */
public final class class_2519 implements class_2520 {
    private final String value;

    private class_2519(String value) {
        this.value = value;
    }

    /** of */
    public static class_2519 method_23256(String value) {
        if (value == null) throw new NullPointerException("Null string not allowed");
        return new class_2519(value);
    }

    /** The string. */
    public String value() { return value; }

    @Override
    public byte method_10711() { return 8; }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return escape(value); }

    /** escape: a quoted SNBT string. */
    public static String escape(String value) {
        // Unlike Minecraft, which switches to single quotes when the first quote in the value is a
        // double quote, this stub always quotes with double quotes.
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '"') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_2519 s && s.value.equals(value); }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return method_10714(); }
}
