// Stand-in for Minecraft 1.21.1 text/Text (intermediary class_2561): only the members the mod uses.
package net.minecraft;

import java.util.List;

/** A chat text: literal or translatable content, formatting, and appended siblings. */
public interface class_2561 {
    /** getString: the plain string, translations resolved through the loaded language. */
    String getString();

    /** getSiblings */
    List<class_2561> method_10855();

    /** getFormatting: the colours and styles applied to this text. */
    List<class_124> formattings();

    /** copy: a mutable copy. */
    class_5250 method_27661();

    /** literal */
    static class_5250 method_43470(String string) {
        return class_5250.literal(string);
    }

    /** translatable(String) */
    static class_5250 method_43471(String key) {
        return class_5250.translatable(key, null, new Object[0]);
    }

    /** translatable(String, Object...) */
    static class_5250 method_43469(String key, Object... args) {
        return class_5250.translatable(key, null, args);
    }

    /** empty */
    static class_5250 method_43473() {
        return class_5250.literal("");
    }

    /** Text.Serialization: texts to and from their JSON strings. */
    final class class_2562 {
        private class_2562() {
        }

        /** toJsonString(Text, WrapperLookup) */
        public static String method_10867(class_2561 text, class_7225.class_7874 registries) {
            return class_8824.field_46597.encodeStart(com.mojang.serialization.JsonOps.INSTANCE, text).result()
                    .map(Object::toString).orElseThrow(() -> new IllegalArgumentException("Cannot encode " + text));
        }

        /** fromJson(String, WrapperLookup): null for malformed JSON. */
        public static class_5250 method_10877(String json, class_7225.class_7874 registries) {
            try {
                class_2561 text = class_8824.decode(com.google.gson.JsonParser.parseString(json));
                return text == null ? null : text instanceof class_5250 m ? m : text.method_27661();
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
