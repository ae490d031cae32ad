// Stand-in for Fabric Loader's client launch and the game client it starts: entrypoints, a single-player game
// (the integrated server and the client's copy of its world), rendering, Mod Menu.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.loader.impl.ModDescriptors;
import net.minecraft.class_1092;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_3887;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;
import net.minecraft.class_5617;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_963;

/**
 * Starts the client side as Fabric does on a game client: the mods' {@code main} entrypoints (through
 * {@link ServerHost#initializeMods()}, the same once-per-JVM initialisation the server uses), then their
 * {@code client} entrypoints, and the {@code modmenu} entrypoint Mod Menu asks for config screens. The client then
 * creates the villager renderer (firing Fabric's feature-renderer registration callback for it) and plays a
 * single-player game: it starts the integrated server in process ({@link ServerHost#start(Path)}: the world in
 * {@code world/} of the game folder, the mod's brains running there) and joins it as that server's player.
 *
 * <p>The client's world ({@code class_638}) is its own copy, filled as the server's network code fills it: the
 * world time, the blocks as chunk data and block updates, and each villager within tracking range as the entity
 * tracker sends it (spawn with UUID, position and rotation; then position, rotation, velocity, the tracked data -
 * custom name and its visibility, pose, sprinting, sneaking, invisibility, baby, health, the item in use and the
 * sleeping position - and the equipment). Each {@link #frame()} first takes in what the server holds now, then draws every
 * villager through the stand-in renderer from the player's eyes and returns, in text, what each drew. Over the
 * world it opens Mod Menu's screen and the mod's config screen, whose buttons {@link #press(String)} presses by
 * their label. The integrated server ticks when its caller ticks it ({@link #server()}).
 *
 * <p>{@link #main} runs this at the console: it lets the integrated server run one second, prints a frame and the
 * config screen, then reads labels from standard input, pressing each and printing the screen again; {@code quit}
 * or the end of input disconnects (Fabric's {@code DISCONNECT} event) and stops the integrated server, which saves
 * the world. The game folder is the working directory.
 *
 * <p>One JVM is one game: the entrypoints run on the first {@link #start} only; a later start (after
 * {@link #disconnect()}) opens the saved world again, as reopening a single-player world does.
 */
public final class ClientHost {
    /** Full-bright packed light (block light 15, sky light 15). */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** The player's entity interaction range in 1.21.1: how far the crosshair picks an entity. */
    private static final double ENTITY_REACH = 3.0;
    /** The player's block interaction range in 1.21.1: a block hit nearer than an entity hides the entity. */
    private static final double BLOCK_REACH = 4.5;
    /** A villager's tracking range (EntityType.VILLAGER: 10 chunks), in blocks. */
    private static final double VILLAGER_TRACKING_RANGE = 10 * 16;
    /** How long {@link #main} lets the integrated server run before the first frame: one second. */
    private static final int CONSOLE_JOIN_TICKS = 20;

    /** The game folder of this JVM's game, set by the first start. */
    private static Path gameDir;
    private static String modMenuModName;
    private static ConfigScreenFactory<?> configScreenFactory;

    private final class_310 client = class_310.method_1551();
    private final class_634 handler = new class_634(client);
    private final class_963 villagerRenderer;
    private final ServerHost server;
    /** The client's copies of the tracked villagers, by UUID. */
    private final Map<UUID, class_1646> tracked = new HashMap<>();
    /** The blocks the client has been sent (chunk data, then block updates). */
    private Map<class_2338, class_2680> sentBlocks = new HashMap<>();
    private int frames;

    private ClientHost(ServerHost server) {
        this.server = server;
        // Renderers are made when resources load; Fabric fires the callback for each living-entity renderer.
        class_5617.class_5618 context = new class_5617.class_5618(new class_1092());
        villagerRenderer = new class_963(context);
        LivingEntityFeatureRendererRegistrationCallback.EVENT.invoker().registerRenderers(class_1299.field_6077,
                villagerRenderer, new LivingEntityFeatureRendererRegistrationCallback.RegistrationHelper() {
                    @Override
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    public <T extends class_1309> void register(class_3887<T, ? extends class_583<T>> feature) {
                        villagerRenderer.method_4046((class_3887) feature);
                    }
                }, context);
    }

    /**
     * Starts the client with {@code dir} as the game folder (config in {@code dir/config}, the world in
     * {@code dir/world}): on the first call the entrypoints, then on every call the renderers, the integrated
     * server, the client's world and the config screen over Mod Menu's screen.
     */
    public static synchronized ClientHost start(Path dir) {
        Path wanted = dir.toAbsolutePath().normalize();
        if (gameDir == null) {
            System.setProperty("fabric.gameDir", wanted.toString());
            gameDir = wanted;
            ServerHost.initializeMods();
            for (ClientModInitializer clientMain : ModDescriptors.entrypoints("client", ClientModInitializer.class)) {
                clientMain.onInitializeClient();
            }
            List<ModMenuApi> modMenu = ModDescriptors.entrypoints("modmenu", ModMenuApi.class);
            if (!modMenu.isEmpty()) {
                configScreenFactory = modMenu.get(0).getModConfigScreenFactory();
                modMenuModName = modMenuModName();
            }
        } else if (!gameDir.equals(wanted)) {
            throw new IllegalStateException("This JVM's game already runs in " + gameDir);
        }
        ClientHost host = new ClientHost(ServerHost.start(gameDir));
        host.joinWorld();
        if (configScreenFactory != null) {
            class_437 mods = new ClientModsScreen(modMenuModName, configScreenFactory);
            host.client.method_1507(mods);
            host.client.method_1507(configScreenFactory.create(mods));
        }
        return host;
    }

    /** The name of the first mod that offers a {@code modmenu} entrypoint (the one whose factory is used). */
    private static String modMenuModName() {
        for (JsonObject mod : ModDescriptors.all()) {
            JsonElement entrypoints = mod.get("entrypoints");
            if (entrypoints != null && entrypoints.getAsJsonObject().has("modmenu")) {
                return mod.has("name") ? mod.get("name").getAsString() : mod.get("id").getAsString();
            }
        }
        return "mod";
    }

    /** The integrated server this client plays on (ticked, given commands and stopped through it). */
    public ServerHost server() {
        return server;
    }

    /**
     * Joins the integrated server's world: a client world of the player's dimension and the client's player
     * with the server player's profile; the first sync sends the chunks and spawns the tracked villagers.
     */
    private void joinWorld() {
        class_3222 serverPlayer = server.player();
        class_638 world = new class_638(serverPlayer.method_37908().method_27983(), 0L);
        class_746 player = new class_746(world, serverPlayer.method_7334());
        world.method_53875(player);
        client.field_1687 = world;
        client.field_1724 = player;
        sync();
    }

    /**
     * Takes in what the server sends between two frames: the world time, block updates, the player's position
     * (the server moves it on a teleport), and the tracked villagers - spawned when they come within tracking range, updated, and
     * removed when they leave it or the server world.
     */
    private void sync() {
        class_3222 serverPlayer = server.player();
        class_1937 serverWorld = serverPlayer.method_37908();
        class_638 world = client.field_1687;
        world.setTimes(serverWorld.method_8510(), serverWorld.method_8532());
        syncBlocks(serverWorld, world);

        class_746 player = client.field_1724;
        player.method_5808(serverPlayer.method_23317(), serverPlayer.method_23318(), serverPlayer.method_23321(),
                serverPlayer.method_36454(), serverPlayer.method_36455());

        Set<UUID> inRange = new HashSet<>();
        for (class_1297 entity : serverWorld.allEntities()) {
            if (!(entity instanceof class_1646 villager) || entity.method_31481()) continue;
            if (villager.method_5858(serverPlayer) > VILLAGER_TRACKING_RANGE * VILLAGER_TRACKING_RANGE) continue;
            inRange.add(villager.method_5667());
            class_1646 copy = tracked.get(villager.method_5667());
            if (copy == null) {
                copy = spawn(world, villager);
                if (copy == null) continue;
                tracked.put(villager.method_5667(), copy);
            }
            update(villager, copy);
        }
        for (Iterator<Map.Entry<UUID, class_1646>> it = tracked.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<UUID, class_1646> entry = it.next();
            if (!inRange.contains(entry.getKey())) {
                entry.getValue().method_31472();
                it.remove();
            }
        }
    }

    /** Chunk data and block updates: every block the server world holds that the client does not have yet. */
    private void syncBlocks(class_1937 serverWorld, class_638 world) {
        Map<class_2338, class_2680> now = serverWorld.storedBlocks();
        for (Map.Entry<class_2338, class_2680> block : now.entrySet()) {
            if (sentBlocks.get(block.getKey()) != block.getValue()) world.method_8652(block.getKey(), block.getValue(), 2);
        }
        for (class_2338 pos : sentBlocks.keySet()) {
            if (!now.containsKey(pos)) world.method_8652(pos, class_2246.field_10124.method_9564(), 2);
        }
        sentBlocks = now;
    }

    /** The entity spawn packet: the same type created on the client, with the server's UUID and place. */
    private static class_1646 spawn(class_638 world, class_1646 villager) {
        if (!(villager.method_5864().method_5883(world) instanceof class_1646 copy)) return null;
        copy.method_5826(villager.method_5667());
        copy.method_5808(villager.method_23317(), villager.method_23318(), villager.method_23321(),
                villager.method_36454(), villager.method_36455());
        copy.method_18799(villager.method_18798());
        world.method_53875(copy);
        return copy;
    }

    /**
     * What the tracker sends of a villager: equipment changes, the tracked data (sleeping position, pose, flags,
     * custom name and its visibility, baby, health, the item in use), hurt animation, position, rotation and
     * velocity.
     */
    private static void update(class_1646 villager, class_1646 copy) {
        for (class_1304 slot : class_1304.values()) {
            class_1799 stack = villager.method_6118(slot);
            class_1799 held = copy.method_6118(slot);
            if (!class_1799.method_31577(stack, held) || stack.method_7947() != held.method_7947()) {
                copy.method_5673(slot, stack.method_7972());
            }
        }
        Optional<class_2338> sleeping = villager.method_18398();
        if (!sleeping.equals(copy.method_18398())) {
            if (sleeping.isPresent()) copy.method_18403(sleeping.get());
            else copy.method_18400();
        }
        copy.method_18380(villager.method_18376());
        copy.method_5728(villager.method_5624());
        copy.method_5660(villager.method_5715());
        copy.method_5648(villager.method_5767());
        copy.method_7217(villager.method_6109());
        copy.method_5665(villager.method_5797() == null ? null : villager.method_5797().method_27661());
        copy.method_5880(villager.method_5807());
        copy.method_6033(villager.method_6032());
        copy.field_6235 = villager.field_6235;
        // The living flags: using an item, and with which hand.
        if (villager.method_6115()) {
            if (!copy.method_6115() || copy.method_6058() != villager.method_6058()) {
                copy.method_6021();
                copy.method_6019(villager.method_6058());
            }
        } else if (copy.method_6115()) {
            copy.method_6021();
        }
        copy.method_5808(villager.method_23317(), villager.method_23318(), villager.method_23321(),
                villager.method_36454(), villager.method_36455());
        copy.method_18799(villager.method_18798());
    }

    /**
     * Draws one frame: takes in what the server sent, puts the camera at the player's eyes, picks the crosshair
     * target, then renders every villager through the villager renderer (model angles, layers, label) at its
     * place relative to the camera, listing what each drew.
     */
    public List<String> frame() {
        List<String> out = new ArrayList<>();
        class_638 world = client.field_1687;
        if (world == null) {
            out.add("Not in a world.");
            return out;
        }
        sync();
        frames++;
        class_746 player = client.field_1724;
        class_4184 camera = client.field_1773.method_19418();
        camera.method_19322(player.method_33571());
        camera.method_19325(player.method_36454(), player.method_36455());
        class_243 eye = camera.method_19326();
        client.field_1692 = crosshairTarget(world, eye, class_243.method_1030(camera.method_19329(), camera.method_19330()));
        out.add(String.format(Locale.ROOT, "Frame %d: camera at %.2f/%.2f/%.2f yaw %.1f pitch %.1f; crosshair on %s",
                frames, eye.field_1352, eye.field_1351, eye.field_1350, camera.method_19330(), camera.method_19329(),
                client.field_1692 == null ? "nothing" : client.field_1692.method_5477().getString()));
        for (class_1297 entity : world.method_18112()) {
            if (!(entity instanceof class_1646 villager)) continue;
            class_4597.Recording drawn = new class_4597.Recording();
            class_4587 matrices = new class_4587();
            matrices.method_46416((float) (villager.method_23317() - eye.field_1352),
                    (float) (villager.method_23318() - eye.field_1351), (float) (villager.method_23321() - eye.field_1350));
            villagerRenderer.method_3936(villager, villager.method_36454(), 1.0F, matrices, drawn, FULL_BRIGHT);
            out.add(String.format(Locale.ROOT, "Villager \"%s\" at %.1f/%.1f/%.1f:", villager.method_5477().getString(),
                    villager.method_23317(), villager.method_23318(), villager.method_23321()));
            boolean label = false;
            for (String line : drawn.lines()) {
                out.add("  " + line);
                label |= line.contains("] label \"");
            }
            if (!label) out.add("  no label");
        }
        return out;
    }

    /**
     * The entity the look ray from {@code eye} hits first within reach (the game's crosshair target), or null; a
     * block the ray hits nearer than the entity hides it, as the game's crosshair pick does.
     */
    private class_1297 crosshairTarget(class_638 world, class_243 eye, class_243 look) {
        class_1297 best = null;
        double bestDistance = ENTITY_REACH;
        class_3965 block = world.method_17742(new class_3959(eye, eye.method_1019(look.method_1021(BLOCK_REACH)),
                class_3959.class_3960.field_17559, class_3959.class_242.field_1348, client.field_1724));
        if (block.method_17783() != class_239.class_240.field_1333) {
            bestDistance = Math.min(bestDistance, block.method_17784().method_1022(eye));
        }
        for (class_1297 entity : world.method_18112()) {
            if (entity == client.field_1724) continue;
            double hit = rayHit(entity.method_5829(), eye, look);
            if (hit >= 0.0 && hit <= bestDistance) {
                best = entity;
                bestDistance = hit;
            }
        }
        return best;
    }

    /** How far along the unit ray the box is entered (0 when the ray starts inside), or -1 when it is missed. */
    private static double rayHit(class_238 box, class_243 from, class_243 dir) {
        double near = 0.0;
        double far = Double.MAX_VALUE;
        double[][] slabs = {
                {from.field_1352, dir.field_1352, box.field_1323, box.field_1320},
                {from.field_1351, dir.field_1351, box.field_1322, box.field_1325},
                {from.field_1350, dir.field_1350, box.field_1321, box.field_1324}};
        for (double[] s : slabs) {
            if (Math.abs(s[1]) < 1.0E-9) {
                if (s[0] < s[2] || s[0] > s[3]) return -1.0;
                continue;
            }
            double t1 = (s[2] - s[0]) / s[1];
            double t2 = (s[3] - s[0]) / s[1];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return -1.0;
        }
        return near;
    }

    /** The open screen as drawn: its texts and buttons, one line each. */
    public List<String> screen() {
        List<String> out = new ArrayList<>();
        class_437 screen = client.field_1755;
        if (screen == null) {
            out.add("No screen open.");
            return out;
        }
        class_332 context = new class_332();
        screen.method_25394(context, 0, 0, 1.0F);
        out.add("Screen:");
        for (String line : context.lines()) {
            out.add("  " + line);
        }
        return out;
    }

    /**
     * Presses the button of the open screen labelled {@code label} (or, when none is, the one button whose label
     * starts with it, e.g. "Speech bubbles" for "Speech bubbles: On"); returns what happened and the screen after.
     */
    public List<String> press(String label) {
        List<String> out = new ArrayList<>();
        class_4185 button = button(label.strip());
        if (button == null) {
            out.add("No button \"" + label.strip() + "\" on this screen.");
        } else {
            out.add("Pressed \"" + button.method_25369().getString() + "\".");
            button.method_25306();
        }
        out.addAll(screen());
        return out;
    }

    private class_4185 button(String label) {
        if (client.field_1755 == null || label.isEmpty()) return null;
        List<class_4185> buttons = new ArrayList<>();
        for (class_364 child : client.field_1755.method_25396()) {
            if (child instanceof class_4185 b) buttons.add(b);
        }
        for (class_4185 b : buttons) {
            if (b.method_25369().getString().equalsIgnoreCase(label)) return b;
        }
        class_4185 found = null;
        for (class_4185 b : buttons) {
            if (b.method_25369().getString().toLowerCase(Locale.ROOT).startsWith(label.toLowerCase(Locale.ROOT))) {
                if (found != null) return null;
                found = b;
            }
        }
        return found;
    }

    /**
     * Leaves the world: Fabric's DISCONNECT event, then the client drops its world, player, target and screen,
     * and the integrated server stops (saving the world).
     */
    public List<String> disconnect() {
        List<String> out = new ArrayList<>();
        if (client.field_1687 == null) {
            out.add("Not connected.");
            return out;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, client);
        client.field_1687 = null;
        client.field_1724 = null;
        client.field_1692 = null;
        client.method_1507(null);
        tracked.clear();
        sentBlocks = new HashMap<>();
        // Leaving a single-player world stops the integrated server, which saves the world.
        server.stop();
        out.add("Disconnected.");
        return out;
    }

    public static void main(String[] args) throws IOException {
        ClientHost host = start(Paths.get(""));
        host.server.tick(CONSOLE_JOIN_TICKS);
        print(host.frame());
        print(host.screen());
        System.out.println("Type a button's label to press it; quit to leave.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty()) continue;
            if (line.equals("quit")) break;
            print(host.press(line));
        }
        print(host.disconnect());
    }

    private static void print(List<String> lines) {
        for (String line : lines) {
            System.out.println(line);
        }
    }
}
