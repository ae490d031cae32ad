// Stand-in for Fabric Loader's server launch and the dedicated server's main loop: the server host part.
package net.fabricmc.loader.impl.launch;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.ModDescriptors;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * A dedicated server with one operator player, driven the way the game drives it.
 *
 * <p>{@link #start(Path)} runs the mods' {@code main} entrypoints (once per JVM, as the game does when it
 * starts), creates the server (its command manager fires the command registration), makes the overworld in
 * {@code world/} of the game folder (generated on the first start, loaded from the folder afterwards), fires
 * SERVER_STARTED, and lets the operator player join (JOIN). Each {@link #tick(int) tick} fires START_SERVER_TICK,
 * ticks the worlds and their entities, and fires END_SERVER_TICK. {@link #runCommand(String)} runs a command
 * line as the player through the server's command dispatcher. {@link #stop()} fires SERVER_STOPPING, disconnects
 * the player (DISCONNECT) and saves its data, and saves the world's level data, blocks and entities.
 *
 * <p>Every message a player receives (command feedback included) is printed to standard output as
 * {@code [name] text}, its translations resolved, and kept for the caller. {@link #main(String[])} runs the
 * server in the working folder at 20 ticks a second and runs each console line between two ticks; {@code stop}
 * or the end of the input stops it. Tests use the same methods in process.
 */
public final class ServerHost {
    /** The name of the operator player who joins; the UUID is the offline-mode one of the name. */
    public static final String PLAYER_NAME = "Player";
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static boolean modsInitialized;

    private final Path gameDir;
    private final WorldStorage storage;
    private final long seed;
    private final MinecraftServer server;
    private final class_2338 spawn;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<class_3222.Message> previousSink;
    private class_3222 player;
    private class_3244 connection;
    private volatile boolean stopRequested;
    private boolean stopped;

    /**
     * Runs the {@code main} entrypoint of every mod, once per JVM: the game initializes its mods once when it
     * starts, before any server exists, and a later server in the same process (a world reopened) reuses them.
     */
    public static synchronized void initializeMods() {
        if (modsInitialized) return;
        modsInitialized = true;
        for (ModInitializer initializer : ModDescriptors.entrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }
    }

    /** Starts a server whose world lives in {@code gameDir/world}; the player has joined when this returns. */
    public static ServerHost start(Path gameDir) {
        initializeMods();
        return new ServerHost(gameDir);
    }

    private ServerHost(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
        this.storage = new WorldStorage(this.gameDir.resolve("world"));
        previousSink = class_3222.messageSink;
        class_3222.messageSink = message -> {
            String line = "[" + message.player().method_7334().getName() + "] " + message.text().getString();
            output.add(line);
            System.out.println(line);
        };
        try {
            boolean existing = storage.exists();
            class_2487 level = existing ? storage.readLevel() : null;
            seed = existing ? level.method_10537("RandomSeed") : new Random().nextLong();
            server = new MinecraftServer(this.gameDir, seed, class_2170.class_5364.field_25421);
            registerHostCommands();
            class_3218 overworld = server.method_30002();
            if (existing) {
                int blocks = storage.readBlocks(overworld);
                overworld.setTimes(level.method_10537("Time"), level.method_10537("DayTime"));
                spawn = new class_2338(level.method_10550("SpawnX"), level.method_10550("SpawnY"), level.method_10550("SpawnZ"));
                int entities = storage.readEntities(overworld);
                log("Loaded the world in " + this.gameDir.resolve("world") + ": " + blocks + " blocks, " + entities + " entities");
            } else {
                FlatOverworld.generate(overworld, seed);
                spawn = FlatOverworld.spawn();
                log("Generated a new world in " + this.gameDir.resolve("world"));
            }
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            join(overworld);
        } catch (IOException e) {
            class_3222.messageSink = previousSink;
            throw new UncheckedIOException("Reading the world in " + this.gameDir.resolve("world"), e);
        } catch (RuntimeException | Error e) {
            class_3222.messageSink = previousSink;
            throw e;
        }
    }

    /** The host's own command: {@code stop} (operators), as the dedicated server has it. */
    private void registerHostCommands() {
        server.method_3734().method_9235().register(class_2170.method_9247("stop")
                .requires(source -> source.method_9259(4))
                .executes(context -> {
                    context.getSource().method_9226(() -> class_2561.method_43470("Stopping the server"), true);
                    stopRequested = true;
                    return 1;
                }));
    }

    /** The operator player connects: saved data read back (or placed at the spawn), then JOIN fires. */
    private void join(class_3218 overworld) throws IOException {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(id, PLAYER_NAME);
        server.method_3760().method_14582(profile);
        player = new class_3222(server, overworld, profile);
        class_2487 saved = storage.readPlayer(id);
        if (saved != null) {
            player.method_5651(saved);
        } else {
            player.method_5808(spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, 0.0F, 0.0F);
        }
        connection = server.method_3760().connect(player);
        log(PLAYER_NAME + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, new PacketSender() {}, server);
    }

    // --- what a caller drives -------------------------------------------------------------------

    /** Runs {@code n} server ticks at once. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) tickOnce();
    }

    private void tickOnce() {
        ServerTickEvents.START_SERVER_TICK.invoker().onStartTick(server);
        server.method_3748(() -> true);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    /**
     * Runs a command line as the operator player (a leading slash is optional) and returns the lines it
     * printed. {@code stop} stops the server after its feedback.
     */
    public List<String> runCommand(String line) {
        if (stopped) throw new IllegalStateException("The server has stopped");
        int mark = output.size();
        server.method_3734().method_44252(class_2168.ofPlayer(player), line.strip());
        List<String> printed;
        synchronized (output) {
            printed = new ArrayList<>(output.subList(mark, output.size()));
        }
        if (stopRequested) stop();
        return printed;
    }

    /**
     * Stops the server as the game's shutdown does: SERVER_STOPPING first, then the player is disconnected
     * (DISCONNECT) and its data saved, then the world's level data, blocks and entities are saved.
     */
    public void stop() {
        if (stopped) return;
        stopped = true;
        try {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, server);
            storage.writePlayer(player);
            server.method_3760().method_14611(player);
            class_3218 overworld = server.method_30002();
            storage.writeLevel(seed, overworld, spawn);
            storage.writeBlocks(overworld);
            int entities = storage.writeEntities(overworld);
            log("Saved the world: " + entities + " entities");
        } catch (IOException e) {
            throw new UncheckedIOException("Saving the world in " + gameDir.resolve("world"), e);
        } finally {
            class_3222.messageSink = previousSink;
        }
    }

    /** Whether the server has stopped. */
    public boolean isStopped() { return stopped; }

    /** Every line printed since the start, oldest first. */
    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public MinecraftServer server() { return server; }

    public class_3222 player() { return player; }

    /** The game folder (config/ is the loader's, world/ is this server's). */
    public Path gameDir() { return gameDir; }

    private static void log(String line) {
        System.err.println("[Server] " + line);
    }

    // --- the program ----------------------------------------------------------------------------

    /**
     * Ticks 20 times a second and runs each console line between two ticks, until {@code stop} or the end
     * of the input; then stops cleanly. A tick that throws ends the loop the same way, after its report.
     */
    public void runConsole(InputStream in) {
        Object endOfInput = new Object();
        BlockingQueue<Object> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader console = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = console.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                log("Console closed: " + e);
            }
            lines.add(endOfInput);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        try {
            long next = System.nanoTime();
            while (!stopped && !stopRequested) {
                tickOnce();
                next += TICK_NANOS;
                long behind = System.nanoTime() - next;
                if (behind > TICK_NANOS * 40) {
                    log("Can't keep up! Running " + behind / TICK_NANOS + " ticks behind; skipping them");
                    next = System.nanoTime();
                }
                // Until the next tick is due, each console line runs as it comes in.
                for (long wait; !stopped && !stopRequested && (wait = next - System.nanoTime()) > 0; ) {
                    Object line = lines.poll(wait, TimeUnit.NANOSECONDS);
                    if (line != null) console(line, endOfInput);
                }
                for (Object line; !stopped && (line = lines.poll()) != null; ) console(line, endOfInput);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException | Error e) {
            log("Exception in the server tick loop");
            e.printStackTrace();
        } finally {
            stop();
        }
    }

    private void console(Object line, Object endOfInput) {
        if (line == endOfInput) stop();
        else if (!((String) line).isBlank()) runCommand((String) line);
    }

    /** Starts the server in the working folder (config/, world/) and reads console lines from standard input. */
    public static void main(String[] args) {
        if (System.getProperty("fabric.side") == null) {
            System.err.println("The mods' mixins are applied by the loader's agent: start Java with "
                    + "-javaagent:<the stubs jar> (see README).");
            System.exit(1);
        }
        ServerHost host = start(FabricLoader.getInstance().getGameDir());
        // As the dedicated server's shutdown thread: an interrupted program (Ctrl+C) still stops cleanly.
        Thread serverThread = Thread.currentThread();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            host.stopRequested = true;
            try {
                serverThread.join(TimeUnit.SECONDS.toMillis(30));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "Server Shutdown Thread"));
        log("Done! Type a command (as " + PLAYER_NAME + "), or stop.");
        host.runConsole(System.in);
    }
}
