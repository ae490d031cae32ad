// Stand-in for Fabric Loader's FabricLoader: game and config folders, loaded mods from fabric.mod.json, dev flag.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

import net.fabricmc.loader.impl.ModDescriptors;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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

    /** The working directory, or the folder a host names in the system property {@code fabric.gameDir}. */
    public Path getGameDir() {
        return Paths.get(System.getProperty("fabric.gameDir", ".")).toAbsolutePath().normalize();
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

    /** The mods ModDescriptors finds; the first one declaring an id wins. */
    private static Map<String, ModContainer> readMods() {
        Map<String, ModContainer> found = new LinkedHashMap<>();
        for (JsonObject json : ModDescriptors.all()) {
            String version = json.has("version") ? json.get("version").getAsString() : "0.0.0";
            Version parsedVersion = () -> version;
            ModMetadata metadata = () -> parsedVersion;
            found.putIfAbsent(json.get("id").getAsString(), () -> metadata);
        }
        return found;
    }
}
