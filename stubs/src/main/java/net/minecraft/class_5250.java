// Stand-in for Minecraft 1.21.1 text/MutableText (intermediary class_5250): only the members the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A text that can be styled and appended to. */
public class class_5250 implements class_2561 {
    private final String literal;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<class_124> formatting = new ArrayList<>();
    private final List<class_2561> siblings = new ArrayList<>();

    private class_5250(String literal, String key, String fallback, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static class_5250 literal(String string) {
        return new class_5250(string == null ? "null" : string, null, null, new Object[0]);
    }

    static class_5250 translatable(String key, String fallback, Object[] args) {
        return new class_5250(null, key, fallback, args == null ? new Object[0] : args.clone());
    }

    /** The literal string, or null for a translatable text. */
    public String literalString() { return literal; }

    /** The translation key, or null for a literal text. */
    public String translationKey() { return key; }

    /** The translation arguments. */
    public Object[] translationArgs() { return args.clone(); }

    /** The fallback shown when the key is not translated, or null. */
    public String translationFallback() { return fallback; }

    /** formatted(Formatting) */
    public class_5250 method_27692(class_124 formatting) {
        // The game folds each formatting into the text's style, where a later colour replaces an
        // earlier one; this stub only appends to a list, so every formatting given stays, in
        // order.
        this.formatting.add(formatting);
        return this;
    }

    /** append(Text) */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    @Override
    public List<class_2561> method_10855() { return siblings; }

    @Override
    public List<class_124> formattings() { return formatting; }

    @Override
    public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, fallback, args);
        copy.formatting.addAll(formatting);
        copy.siblings.addAll(siblings);
        return copy;
    }

    /** The content alone, without siblings. */
    public String contentString() {
        if (literal != null) return literal;
        String pattern = class_2477.method_10517().method_48307(key, fallback != null ? fallback : key);
        return format(pattern, args);
    }

    /** Formats a translation pattern the way Minecraft does: %s, %N$s and %%; a bad pattern shows as is. */
    static String format(String pattern, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        try {
            while (i < pattern.length()) {
                char c = pattern.charAt(i);
                if (c != '%') {
                    out.append(c);
                    i++;
                    continue;
                }
                if (i + 1 >= pattern.length()) throw new IllegalArgumentException("dangling %");
                char n = pattern.charAt(i + 1);
                if (n == '%') {
                    out.append('%');
                    i += 2;
                } else if (n == 's') {
                    out.append(arg(args, next++));
                    i += 2;
                } else {
                    int j = i + 1;
                    while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                    if (j == i + 1 || j + 1 >= pattern.length() || pattern.charAt(j) != '$' || pattern.charAt(j + 1) != 's') {
                        throw new IllegalArgumentException("unsupported format");
                    }
                    out.append(arg(args, Integer.parseInt(pattern.substring(i + 1, j)) - 1));
                    i = j + 2;
                }
            }
            return out.toString();
        } catch (RuntimeException e) {
            return pattern;
        }
    }

    private static String arg(Object[] args, int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("missing argument " + index);
        Object a = args[index];
        if (a instanceof class_2561 t) return t.getString();
        return String.valueOf(a);
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contentString());
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof class_5250 t)) return false;
        return java.util.Objects.equals(literal, t.literal) && java.util.Objects.equals(key, t.key)
                && Arrays.equals(args, t.args) && formatting.equals(t.formatting) && siblings.equals(t.siblings);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(literal, key, Arrays.hashCode(args), formatting, siblings);
    }

    @Override
    public String toString() {
        // Unlike the game's text, which also shows its style and siblings when it has any, this
        // stub shows only the content.
        return literal != null ? "literal{" + literal + "}" : "translation{key='" + key + "', args="
                + Arrays.toString(args) + "}";
    }
}
