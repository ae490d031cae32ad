// Stand-in for Minecraft 1.21.1 server/MinecraftServer (kept under its readable name, as the mod's sources use it): only the members the mod uses.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import net.minecraft.class_1937;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_5321;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The server: its worlds (the overworld first), players, commands and tick count. */
public class MinecraftServer {
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final class_3324 playerManager = new class_3324(this);
    private final Path runDirectory;
    private final class_2170 commandManager;
    private int ticks;
    private boolean running = true;

    /**
     * A server with an overworld of the seed; its commands get the environment given (dedicated for a
     * dedicated server).
     */
    public MinecraftServer(Path runDirectory, long seed, class_2170.class_5364 environment) {
        this.runDirectory = runDirectory;
        worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179, seed));
        this.commandManager = new class_2170(environment);
    }

    /** getOverworld */
    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); }

    /** getWorlds */
    public Iterable<class_3218> method_3738() { return worlds.values(); }

    /** getPlayerManager */
    public class_3324 method_3760() { return playerManager; }

    /** getCommandManager */
    public class_2170 method_3734() { return commandManager; }

    /** getTicks */
    public int method_3780() { return ticks; }

    /** getSavePath(WorldSavePath): the path in the world folder (run directory/world). */
    public Path method_27050(class_5218 savePath) {
        return runDirectory.resolve("world").resolve(savePath.method_27423()).normalize();
    }

    /** getRunDirectory */
    public Path method_3831() { return runDirectory; }

    /** getPermissionLevel(GameProfile): 4 for an operator, else 0. */
    public int method_3835(GameProfile profile) {
        return playerManager.method_14569(profile) ? 4 : 0;
    }

    /** tick(BooleanSupplier): one server tick: every world ticks. */
    public void method_3748(BooleanSupplier shouldKeepTicking) {
        ticks++;
        for (class_3218 world : worlds.values()) world.method_18765(shouldKeepTicking);
    }
}
