// Stand-in for Minecraft 1.21.1 util/Language (intermediary class_2477): only the members the mod uses.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The en_us translations: those under assets/minecraft and those of every mod on the class path
 * (assets/MODID/lang/en_us.json, MODID read from each fabric.mod.json), as a server with Fabric API has.
 */
public class class_2477 {
    private static volatile class_2477 instance;

    private final Map<String, String> translations;

    private class_2477(Map<String, String> translations) {
        this.translations = translations;
    }

    /** getInstance */
    public static class_2477 method_10517() {
        class_2477 current = instance;
        if (current == null) {
            synchronized (class_2477.class) {
                current = instance;
                if (current == null) instance = current = load();
            }
        }
        return current;
    }

    /** get(String key, String fallback) */
    public String method_48307(String key, String fallback) {
        String value = translations.get(key);
        if (value != null) return value;
        String vanilla = vanillaName(key);
        return vanilla != null ? vanilla : fallback;
    }

    /**
     * Vanilla's en_us names its blocks, items and entities by their ids in title case ("block.minecraft.oak_log"
     * is "Oak Log"); without vanilla's language file the name is derived that way.
     */
    private static String vanillaName(String key) {
        for (String prefix : new String[]{"block.minecraft.", "item.minecraft.", "entity.minecraft."}) {
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0) {
                StringBuilder sb = new StringBuilder();
                for (String word : key.substring(prefix.length()).split("_")) {
                    if (word.isEmpty()) continue;
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                return sb.toString();
            }
        }
        return null;
    }

    private static class_2477 load() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = class_2477.class.getClassLoader();
        Set<String> namespaces = new LinkedHashSet<>();
        namespaces.add("minecraft");
        try {
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                try (InputStream in = mods.nextElement().openStream()) {
                    JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    if (json.isJsonObject() && json.getAsJsonObject().has("id")) {
                        namespaces.add(json.getAsJsonObject().get("id").getAsString());
                    }
                } catch (RuntimeException ignored) {
                    // a broken fabric.mod.json contributes no namespace
                }
            }
        } catch (java.io.IOException ignored) {
            // no fabric.mod.json on the class path
        }
        Map<String, String> map = new HashMap<>();
        for (String ns : namespaces) {
            try {
                Enumeration<URL> files = loader.getResources("assets/" + ns + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        if (!json.isJsonObject()) continue;
                        JsonObject obj = json.getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                            if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
                        }
                    } catch (RuntimeException ignored) {
                        // a broken language file is skipped
                    }
                }
            } catch (java.io.IOException ignored) {
                // no language file for this namespace
            }
        }
        return new class_2477(map);
    }
}
