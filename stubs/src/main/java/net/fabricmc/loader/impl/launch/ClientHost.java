// Stand-in for Fabric Loader's client launch and the game client it starts: entrypoints, a client world, rendering, Mod Menu.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.fabricmc.loader.impl.ModDescriptors;
import net.minecraft.class_1092;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_3887;
import net.minecraft.class_4050;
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
 * Starts the client side as Fabric does on a game client: the mods' {@code main} entrypoints, then their
 * {@code client} entrypoints, and the {@code modmenu} entrypoint Mod Menu asks for config screens. The client then
 * creates the villager renderer (firing Fabric's feature-renderer registration callback for it) and joins a small
 * client world whose villagers carry what the server sends of them: the name the mod's brain gives them (custom
 * name, shown as {@code alwaysShowNames} says), armour and held items, motion, sprinting or an item in use, and the
 * sleeping pose of a villager sleeping on the ground. Each {@link #frame()} draws every villager through the
 * stand-in renderer and returns, in text, what each drew. Over the world it opens Mod Menu's screen and the mod's
 * config screen, whose buttons {@link #press(String)} presses by their label.
 *
 * <p>{@link #main} runs this at the console: it prints a frame and the config screen, then reads labels from
 * standard input, pressing each and printing the screen again; {@code quit} or the end of input disconnects
 * (Fabric's {@code DISCONNECT} event) and exits. The game folder is the working directory.
 *
 * <p>One JVM is one game: the entrypoints run on the first {@link #start} only; a later start (after
 * {@link #disconnect()}) joins the world again, as a client rejoining a world does.
 */
public final class ClientHost {
    /** Full-bright packed light (block light 15, sky light 15). */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** The player's entity interaction range in 1.21.1: how far the crosshair picks an entity. */
    private static final double ENTITY_REACH = 3.0;
    /** The player stands here, looking south (yaw 0, +z) over the villagers. */
    private static final class_243 PLAYER_POS = new class_243(0.5, 64.0, 0.5);

    /** The game folder of this JVM's game, set by the first start. */
    private static Path gameDir;
    private static String modMenuModName;
    private static ConfigScreenFactory<?> configScreenFactory;

    private final class_310 client = class_310.method_1551();
    private final class_634 handler = new class_634(client);
    private final class_963 villagerRenderer;
    private final List<class_1646> villagers = new ArrayList<>();
    private int frames;

    private ClientHost() {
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
     * Starts the client with {@code dir} as the game folder (config in {@code dir/config}): on the first call
     * the entrypoints, then on every call the renderers, the world and the config screen over Mod Menu's screen.
     */
    public static synchronized ClientHost start(Path dir) {
        Path wanted = dir.toAbsolutePath().normalize();
        if (gameDir == null) {
            System.setProperty("fabric.gameDir", wanted.toString());
            gameDir = wanted;
            for (ModInitializer main : ModDescriptors.entrypoints("main", ModInitializer.class)) {
                main.onInitialize();
            }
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
        ClientHost host = new ClientHost();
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

    /**
     * The client world as the server sends it: the player and six villagers, each with the custom name the
     * mod's brain gives it and what the server tracks of it (equipment, motion, sprinting, item use, pose).
     */
    private void joinWorld() {
        class_638 world = new class_638(class_1937.field_25179, 0L);
        class_746 player = new class_746(world, new GameProfile(new UUID(0L, 1L), "Player"));
        player.method_5808(PLAYER_POS.field_1352, PLAYER_POS.field_1351, PLAYER_POS.field_1350, 0.0F, 0.0F);
        world.method_53875(player);

        // Right in front of the player, within reach: the crosshair is on it. Full iron armour and a sword,
        // sprinting (the mod's combat sprints a guard toward a threat).
        class_1646 guard = villager(world, 1, 0.5, 3.0, 180.0F);
        guard.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8743));
        guard.method_5673(class_1304.field_6174, new class_1799(class_1802.field_8523));
        guard.method_5673(class_1304.field_6172, new class_1799(class_1802.field_8396));
        guard.method_5673(class_1304.field_6166, new class_1799(class_1802.field_8660));
        guard.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8371));
        guard.method_5728(true);
        guard.method_18800(0.0, 0.0, -0.2);
        // A farmer walking west with a hoe.
        class_1646 farmer = villager(world, 2, -2.5, 6.5, 90.0F);
        farmer.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8609));
        farmer.method_18800(-0.1, 0.0, 0.0);
        // A villager eating bread, in a helmet.
        class_1646 eater = villager(world, 3, 3.5, 7.5, 200.0F);
        eater.method_5673(class_1304.field_6169, new class_1799(class_1802.field_8805));
        eater.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8229));
        eater.method_6019(class_1268.field_5808);
        // Sleeping on the ground: the brain's ground sleep sets the sleeping pose with no bed.
        class_1646 sleeper = villager(world, 4, 0.5, 9.5, 90.0F);
        sleeper.method_18380(class_4050.field_18078);
        // Behind the player.
        villager(world, 5, 2.5, -5.5, 0.0F);
        // Far ahead, beyond the nameplate radius but within vanilla's 64 blocks.
        villager(world, 6, 4.5, 30.5, 180.0F);

        client.field_1687 = world;
        client.field_1724 = player;
        class_4184 camera = client.field_1773.method_19418();
        camera.method_19322(player.method_33571());
        camera.method_19325(player.method_36454(), player.method_36455());
    }

    /** A villager as its spawn packet and tracked data give it: fixed UUID, position, yaw and the brain's name. */
    private class_1646 villager(class_638 world, int number, double x, double z, float yaw) {
        class_1646 villager = new class_1646(class_1299.field_6077, world);
        villager.method_5826(new UUID(0x5A91E0CE00000000L + number * 0x9E3779B97F4A7C15L, number));
        villager.method_5808(x, 64.0, z, yaw, 0.0F);
        villager.method_5665(class_2561.method_43470(brainName(villager.method_5667())));
        villager.method_5880(brainShowsNames());
        world.method_53875(villager);
        villagers.add(villager);
        return villager;
    }

    /*
     * In a single-player game the integrated server's brain names each villager (VillagerBrain.applyName): a
     * custom name from VillagerNames.random, seeded by the UUID's high bits (the next of up to 8 candidates when
     * another villager has it), shown always when the config's alwaysShowNames is on. The stubs are built before
     * the mod, so its classes are reached by name.
     */

    /** The name the mod's brain gives the villager with this UUID. */
    private String brainName(UUID id) {
        Set<String> taken = new HashSet<>();
        for (class_1646 other : villagers) {
            taken.add(other.method_5797().getString());
        }
        try {
            Method random = Class.forName("com.allerel.sapience.villager.VillagerNames").getMethod("random", Random.class);
            String name = null;
            for (int i = 0; i < 8; i++) {
                name = (String) random.invoke(null, new Random(id.getMostSignificantBits() + i * 7919L));
                if (!taken.contains(name)) break;
            }
            return name;
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("The mod's villager names are not on the class path", ex);
        }
    }

    /** Whether the mod's brain shows villager names always (the config's alwaysShowNames). */
    private static boolean brainShowsNames() {
        try {
            Class<?> config = Class.forName("com.allerel.sapience.config.SapienceConfig");
            return config.getField("alwaysShowNames").getBoolean(config.getMethod("get").invoke(null));
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("The mod's config is not on the class path", ex);
        }
    }

    /**
     * Draws one frame: picks the crosshair target, then renders every villager through the villager renderer
     * (model angles, layers, label) at its place relative to the camera, listing what each drew.
     */
    public List<String> frame() {
        List<String> out = new ArrayList<>();
        class_638 world = client.field_1687;
        if (world == null) {
            out.add("Not in a world.");
            return out;
        }
        frames++;
        class_4184 camera = client.field_1773.method_19418();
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

    /** The entity the look ray from {@code eye} hits first within reach (the game's crosshair target), or null. */
    private class_1297 crosshairTarget(class_638 world, class_243 eye, class_243 look) {
        class_1297 best = null;
        double bestDistance = ENTITY_REACH;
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

    /** Leaves the world: Fabric's DISCONNECT event, then the client drops its world, player, target and screen. */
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
        out.add("Disconnected.");
        return out;
    }

    public static void main(String[] args) throws IOException {
        ClientHost host = start(Paths.get(""));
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
