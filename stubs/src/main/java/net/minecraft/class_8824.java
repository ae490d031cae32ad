// Stand-in for Minecraft 1.21.1 text/TextCodecs (intermediary class_8824): only the members the mod uses.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The text codec, in Minecraft's JSON text format: a plain literal is a string; otherwise an object with
 * "text" or "translate"/"with"/"fallback", the style keys ("color", "bold", ...) and "extra" siblings.
 */
public final class class_8824 {
    /** CODEC */
    public static final Codec<class_2561> field_46597 = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_2561 input) {
            try {
                return DataResult.success(encode(ops, input));
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Failed to encode text " + input + ": " + e.getMessage());
            }
        }

        @Override
        public String toString() {
            return "TextCodecs.CODEC";
        }
    };

    private class_8824() {
    }

    private static <T> T encode(DynamicOps<T> ops, class_2561 text) {
        class_5250 mutable = text instanceof class_5250 m ? m : text.method_27661();
        boolean plain = mutable.literalString() != null && text.formattings().isEmpty() && text.method_10855().isEmpty();
        if (plain) return ops.createString(mutable.literalString());
        Map<T, T> map = new LinkedHashMap<>();
        if (mutable.literalString() != null) {
            map.put(ops.createString("text"), ops.createString(mutable.literalString()));
        } else {
            map.put(ops.createString("translate"), ops.createString(mutable.translationKey()));
            if (mutable.translationFallback() != null) {
                map.put(ops.createString("fallback"), ops.createString(mutable.translationFallback()));
            }
            Object[] args = mutable.translationArgs();
            if (args.length > 0) {
                List<T> with = new ArrayList<>();
                for (Object arg : args) {
                    if (arg instanceof class_2561 t) with.add(encode(ops, t));
                    else if (arg instanceof Number n) with.add(ops.createNumeric(n));
                    else if (arg instanceof Boolean b) with.add(ops.createBoolean(b));
                    else with.add(ops.createString(String.valueOf(arg)));
                }
                map.put(ops.createString("with"), ops.createList(with.stream()));
            }
        }
        // Only formatting codes become style keys here; Minecraft's codec also writes hex colours,
        // fonts, insertion text and click and hover events.
        for (class_124 f : text.formattings()) {
            if (f.method_543()) map.put(ops.createString("color"), ops.createString(f.method_537()));
            else if (f == class_124.field_1067) map.put(ops.createString("bold"), ops.createBoolean(true));
            else if (f == class_124.field_1056) map.put(ops.createString("italic"), ops.createBoolean(true));
            else if (f == class_124.field_1073) map.put(ops.createString("underlined"), ops.createBoolean(true));
            else if (f == class_124.field_1055) map.put(ops.createString("strikethrough"), ops.createBoolean(true));
            else if (f == class_124.field_1051) map.put(ops.createString("obfuscated"), ops.createBoolean(true));
        }
        if (!text.method_10855().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (class_2561 sibling : text.method_10855()) extra.add(encode(ops, sibling));
            map.put(ops.createString("extra"), ops.createList(extra.stream()));
        }
        return ops.createMap(map);
    }

    /** Reads a text from its JSON form; null for JSON that is not a text. */
    static class_2561 decode(JsonElement json) {
        if (json == null || json.isJsonNull()) return null;
        if (json.isJsonPrimitive()) return class_2561.method_43470(json.getAsString());
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            // An empty array gives an empty text in this stub, where Minecraft's text codec
            // rejects an empty list of components.
            if (array.isEmpty()) return class_2561.method_43473();
            class_5250 first = decode(array.get(0)) != null ? decode(array.get(0)).method_27661() : class_2561.method_43473();
            for (int i = 1; i < array.size(); i++) {
                class_2561 next = decode(array.get(i));
                if (next != null) first.method_10852(next);
            }
            return first;
        }
        JsonObject obj = json.getAsJsonObject();
        class_5250 text;
        if (obj.has("text")) {
            text = class_2561.method_43470(obj.get("text").getAsString());
        } else if (obj.has("translate")) {
            List<Object> args = new ArrayList<>();
            if (obj.has("with")) {
                for (JsonElement arg : obj.getAsJsonArray("with")) {
                    if (arg.isJsonPrimitive()) {
                        JsonPrimitive p = arg.getAsJsonPrimitive();
                        args.add(p.isNumber() ? p.getAsNumber() : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString());
                    } else {
                        args.add(decode(arg));
                    }
                }
            }
            String fallback = obj.has("fallback") ? obj.get("fallback").getAsString() : null;
            text = class_5250.translatable(obj.get("translate").getAsString(), fallback, args.toArray());
        } else {
            // Objects with neither "text" nor "translate" become an empty text here; Minecraft
            // also reads keybind, score, selector and nbt contents and fails on objects it cannot
            // match.
            text = class_2561.method_43473();
        }
        if (obj.has("color")) {
            // Only named formatting colours are read; Minecraft also accepts "#RRGGBB" hex
            // colours, which this stub drops.
            class_124 color = class_124.method_533(obj.get("color").getAsString());
            if (color != null) text.method_27692(color);
        }
        if (obj.has("bold") && obj.get("bold").getAsBoolean()) text.method_27692(class_124.field_1067);
        if (obj.has("italic") && obj.get("italic").getAsBoolean()) text.method_27692(class_124.field_1056);
        if (obj.has("underlined") && obj.get("underlined").getAsBoolean()) text.method_27692(class_124.field_1073);
        if (obj.has("strikethrough") && obj.get("strikethrough").getAsBoolean()) text.method_27692(class_124.field_1055);
        if (obj.has("obfuscated") && obj.get("obfuscated").getAsBoolean()) text.method_27692(class_124.field_1051);
        if (obj.has("extra")) {
            for (JsonElement e : obj.getAsJsonArray("extra")) {
                class_2561 sibling = decode(e);
                if (sibling != null) text.method_10852(sibling);
            }
        }
        return text;
    }
}
