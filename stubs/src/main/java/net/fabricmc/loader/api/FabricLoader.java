// Stand-in for Fabric Loader's FabricLoader: game and config folders, loaded mods from fabric.mod.json, dev flag.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The loader as the mod sees it. The game folder is the working directory, the config folder is
 * {@code config/} in it, the loaded mods are those whose {@code fabric.mod.json} is on the
 * classpath, and the development flag is the system property {@code fabric.development}.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private volatile Map<String, ModContainer> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Paths.get(".").toAbsolutePath().normalize();
    }

    /** {@code config/} in the game folder, created when it does not exist yet. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException ex) {
            throw new UncheckedIOException("Creating config directory " + dir, ex);
        }
        return dir;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    /** The mod with this id, empty when no fabric.mod.json on the classpath declares it. */
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    private Map<String, ModContainer> mods() {
        Map<String, ModContainer> found = mods;
        if (found == null) {
            synchronized (this) {
                if (mods == null) {
                    mods = readMods();
                }
                found = mods;
            }
        }
        return found;
    }

    /** Reads every fabric.mod.json resource; the first one declaring an id wins. */
    private static Map<String, ModContainer> readMods() {
        Map<String, ModContainer> found = new LinkedHashMap<>();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FabricLoader.class.getClassLoader();
        }
        try {
            Enumeration<URL> resources = loader.getResources("fabric.mod.json");
            for (URL url : Collections.list(resources)) {
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonElement parsed = JsonParser.parseReader(reader);
                    if (!parsed.isJsonObject()) {
                        continue;
                    }
                    JsonObject json = parsed.getAsJsonObject();
                    if (!json.has("id")) {
                        continue;
                    }
                    String id = json.get("id").getAsString();
                    String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
                    found.putIfAbsent(id, new Container(new Metadata(id, () -> version)));
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException("Reading fabric.mod.json", ex);
        }
        return found;
    }

    private record Metadata(String getId, Version getVersion) implements ModMetadata {
    }

    private record Container(ModMetadata getMetadata) implements ModContainer {
    }
}
