package com.allerel.sapience.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_2477;

/**
 * Starts the server the README command starts, in process: {@link ServerHost#start(Path)} with the world in a
 * temporary game folder. The mod's entrypoints run once per JVM, as in the game; each later start is the game
 * reopening a world. The config file is the loader's ({@code config/} of the working folder).
 */
final class HostedServer {
    private HostedServer() {}

    static ServerHost start(Path gameDir) {
        return ServerHost.start(gameDir);
    }

    /** The config file the mod reads. */
    static Path configFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("sapience.json");
    }

    /** Writes the mod's config file and reloads it, as an operator would with {@code /sapience reload}. */
    static void useConfig(ServerHost host, String json) throws java.io.IOException {
        java.nio.file.Files.writeString(configFile(), json);
        host.runCommand("/sapience reload");
    }

    /**
     * Back to the default config for the tests after this one (an empty file migrates to the defaults), then stops
     * the server and removes the file, as a fresh working folder has none.
     */
    static void stopWithDefaultConfig(ServerHost host) throws java.io.IOException {
        useConfig(host, "{}");
        host.stop();
        java.nio.file.Files.deleteIfExists(configFile());
    }

    /** The English text of a translation key, as the player sees it, after the player's name. */
    static String said(String key) {
        return "[" + ServerHost.PLAYER_NAME + "] " + class_2477.method_10517().method_48307(key, key);
    }

    static void assertPrinted(List<String> lines, String expected) {
        assertTrue(lines.contains(expected), () -> "expected " + expected + " in " + lines);
    }

    static void assertAnyContains(List<String> lines, String part) {
        assertTrue(lines.stream().anyMatch(l -> l.contains(part)), () -> "expected a line with " + part + " in " + lines);
    }
}
