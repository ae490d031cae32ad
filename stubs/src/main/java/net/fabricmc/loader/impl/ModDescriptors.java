// Stand-in for Fabric Loader's mod discovery: the fabric.mod.json files on the class path, their entrypoints and mixins.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Every mod is a {@code fabric.mod.json} that the system class loader can see; the first per id wins. */
public final class ModDescriptors {

    private static List<JsonObject> descriptors;

    private ModDescriptors() {}

    /** The parsed fabric.mod.json of every mod, read once. */
    public static synchronized List<JsonObject> all() {
        if (descriptors == null) {
            List<JsonObject> found = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            try {
                for (URL url : Collections.list(ClassLoader.getSystemClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonElement parsed = JsonParser.parseReader(in);
                        if (!parsed.isJsonObject() || !parsed.getAsJsonObject().has("id")) continue;
                        JsonObject mod = parsed.getAsJsonObject();
                        if (!ids.contains(mod.get("id").getAsString())) {
                            ids.add(mod.get("id").getAsString());
                            found.add(mod);
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Reading fabric.mod.json", e);
            }
            descriptors = List.copyOf(found);
        }
        return descriptors;
    }

    /** A new instance of every class that the mods list under the entrypoint {@code key}, in mod order. */
    public static <T> List<T> entrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (JsonObject mod : all()) {
            if (!mod.has("entrypoints") || !mod.getAsJsonObject("entrypoints").has(key)) continue;
            for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                String name = e.isJsonPrimitive() ? e.getAsString() : e.getAsJsonObject().get("value").getAsString();
                try {
                    out.add(type.cast(Class.forName(name, true, ClassLoader.getSystemClassLoader())
                            .getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Cannot create entrypoint " + key + " " + name, ex);
                }
            }
        }
        return out;
    }

    /** The mixin configs the mods name for {@code side} ("client" or "server"; "*" entries serve both). */
    public static List<String> mixinConfigs(String side) {
        List<String> configs = new ArrayList<>();
        for (JsonObject mod : all()) {
            if (!mod.has("mixins")) continue;
            for (JsonElement e : mod.getAsJsonArray("mixins")) {
                if (e.isJsonPrimitive()) {
                    configs.add(e.getAsString());
                } else {
                    JsonObject o = e.getAsJsonObject();
                    String env = o.has("environment") ? o.get("environment").getAsString() : "*";
                    if (env.equals("*") || env.equalsIgnoreCase(side)) configs.add(o.get("config").getAsString());
                }
            }
        }
        return configs;
    }
}
