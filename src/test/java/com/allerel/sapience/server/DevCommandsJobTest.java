/*
 * Drives a hosted server through the mod's development commands. It checks each command's printed
 * report and, in the later tests, the world changes behind it: staged scenes, gathering, building,
 * house registration and needs. All tests share the private start and stop pair. start saves the
 * sapience.devcommands property and five config switches in static fields before launching, and
 * stop restores them even when stopping the server throws. Because the saved values live in static
 * fields, each stop must follow the start it undoes. Each test calls stop in finally with a host
 * that is still null if start never returned.
 */
package com.allerel.sapience.server;

import static com.allerel.sapience.server.HostedServer.assertAnyContains;
import static com.allerel.sapience.server.HostedServer.assertPrinted;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.emotion.Emotion;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.village.VillageManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_2595;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_4050;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 17, first half: the development commands, registered when {@code sapience.devcommands} is set as
 * the server starts (the mod's commands register anew with each server's command manager).
 */
class DevCommandsJobTest {

    /**
     * Holds the values saved by the latest start for stop to put back. A null devCommandsBefore
     * means the property was unset before.
     */
    private static String devCommandsBefore;
    /**
     * Stores the switches in this order: enableSpeech, alwaysShowNames, enableCombatVsPlayers,
     * enableVillagerArmor, enableHeldItems. stop writes them back by the same indices.
     */
    private static boolean[] configBefore;

    /**
     * Starts a server with development commands; {@link #stop} restores the property and the config
     * switches the testbed and the showcase turn on in the live config.
     */
    private static ServerHost start(Path gameDir) {
        // setProperty returns the previous value, or null when there was none. stop uses that to
        // choose between clearing and restoring.
        devCommandsBefore = System.setProperty("sapience.devcommands", "true");
        SapienceConfig c = SapienceConfig.get();
        configBefore = new boolean[] {c.enableSpeech, c.alwaysShowNames, c.enableCombatVsPlayers,
                c.enableVillagerArmor, c.enableHeldItems};
        ServerHost host = HostedServer.start(gameDir);
        // The world's villagers get their brains on their first ticks.
        host.tick(20);
        return host;
    }

    private static void stop(ServerHost host) {
        try {
            if (host != null) host.stop();
        } finally {
            // This runs in finally, so a failing stop still restores the property and the config
            // for the next test in the same JVM.
            if (devCommandsBefore == null) System.clearProperty("sapience.devcommands");
            else System.setProperty("sapience.devcommands", devCommandsBefore);
            SapienceConfig c = SapienceConfig.get();
            c.enableSpeech = configBefore[0];
            c.alwaysShowNames = configBefore[1];
            c.enableCombatVsPlayers = configBefore[2];
            c.enableVillagerArmor = configBefore[3];
            c.enableHeldItems = configBefore[4];
        }
    }

    /**
     * Fails with a clear message, rather than an index error, when a command printed no lines, and
     * otherwise returns the first line.
     */
    private static String first(List<String> lines) {
        assertFalse(lines.isEmpty(), "the command printed nothing");
        return lines.get(0);
    }

    /**
     * Counts only brains whose villager is present and passes method_5805, so the numbers the
     * reports must print match the living villagers.
     */
    private static List<VillagerBrain> brains() {
        List<VillagerBrain> brains = new ArrayList<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()) brains.add(b);
        }
        return brains;
    }

    /**
     * Counts entries of the world's storedBlocks map whose state is of the given block. Tests read
     * it before and after ticking to see blocks removed or placed.
     */
    private static long count(ServerHost host, class_2248 block) {
        return host.server().method_30002().storedBlocks().values().stream().filter(s -> s.method_27852(block)).count();
    }

    private static class_2680 block(ServerHost host, int x, int y, int z) {
        return host.server().method_30002().method_8320(new class_2338(x, y, z));
    }

    /**
     * Sums stack sizes over every slot holding the item, so split stacks add up; stacks of 40 and
     * 24 bread give 64.
     */
    private static int playerHolds(ServerHost host, class_1792 item) {
        class_1661 inventory = host.player().method_31548();
        int n = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            if (inventory.method_5438(slot).method_7909() == item) n += inventory.method_5438(slot).method_7947();
        }
        return n;
    }

    @Test
    void everyDevCommandAnswersWithItsReport(@TempDir Path gameDir) {
        ServerHost host = null;
        try {
            host = start(gameDir);
            // Every forcing command below must report this count, so each acts on all living
            // villagers.
            int villagers = brains().size();
            String forced = "villager(s)";
            assertPrinted(host.runCommand("/sapience devhelp"), "[Player] §6§l=== Sapience developer tools ===");
            List<String> debug = host.runCommand("/sapience debug");
            assertEquals("[Player] §6§l=== Sapience debug ===", first(debug));
            assertAnyContains(debug, "§7brains §f" + villagers + " ");
            assertEquals("[Player] §aDebug overlay ON. §7Floating diagnostics above nearby villagers.",
                    first(host.runCommand("/sapience debug overlay")));
            String detstate = first(host.runCommand("/sapience detstate"));
            assertTrue(detstate.startsWith("[Player] DETSTATE|v="), detstate);
            // detstate prints one |v= segment per villager. Splitting on it gives the count plus
            // one pieces, so 3 villagers give 4.
            assertEquals(villagers, detstate.split("\\|v=").length - 1, detstate);
            String persisted = first(host.runCommand("/sapience persiststate"));
            assertTrue(persisted.startsWith("[Player] PERSISTSTATE|name="), persisted);
            // A fresh world loaded no identity, shown as ? for name and government and - for
            // ruler.
            assertTrue(persisted.endsWith("|loadedName=?|loadedGovernment=?|loadedRuler=-"), "a new world loaded no identity");
            String watching = first(host.runCommand("/sapience watch"));
            assertTrue(watching.startsWith("[Player] §aWatching §f"), watching);
            // The watched villager's name sits between the fixed prefix and the first §7.
            // sequence.
            String watched = watching.substring("[Player] §aWatching §f".length(), watching.indexOf("§7."));
            // Noting the output size first limits the search to lines printed during the next 10
            // ticks.
            int printed = host.output().size();
            host.tick(10);
            assertTrue(host.output().subList(printed, host.output().size()).stream()
                    .anyMatch(l -> l.startsWith("[Player] §e" + watched + " §7")), "the watched villager's state in the action bar");

            assertEquals("[Player] §aForced " + villagers + " " + forced + " to mine for ~60s.",
                    first(host.runCommand("/sapience mine")));
            assertEquals("[Player] §aForced " + villagers + " " + forced + " to chop wood for ~60s.",
                    first(host.runCommand("/sapience chop")));
            assertEquals("[Player] §aPinned nearest woodcutter to test target 3, -51, 3",
                    first(host.runCommand("/sapience choptarget 3 -51 3")));
            assertEquals("[Player] §aForced " + villagers + " " + forced + " to build/repair for ~60s.",
                    first(host.runCommand("/sapience build")));
            assertEquals("[Player] §aForced " + villagers + " " + forced + " to build FAMILY_COTTAGE for ~60s.",
                    first(host.runCommand("/sapience buildtype family_cottage")));
            assertEquals("[Player] §cUnknown blueprint type: castle", first(host.runCommand("/sapience buildtype castle")));
            // buildat acts on one villager and takes 0, -51, 0 as its origin. The other forcing
            // commands report the full count.
            assertEquals("[Player] §aForced 1 " + forced + " to build COTTAGE at 0, -51, 0 for ~60s.",
                    first(host.runCommand("/sapience buildat cottage")));
            assertEquals("[Player] §aGave " + villagers + " " + forced + " a stock of building blocks.",
                    first(host.runCommand("/sapience givebuild")));
            assertEquals("[Player] §aGave " + villagers + " " + forced + " wheat seeds.",
                    first(host.runCommand("/sapience giveseeds")));
            assertEquals("[Player] §aDrained REST on " + villagers + " " + forced + ".",
                    first(host.runCommand("/sapience drainrest")));
            assertEquals("[Player] §aForced real sleep routing on " + villagers + " " + forced + " for ~60s.",
                    first(host.runCommand("/sapience forcesleep")));
            assertEquals("[Player] §aDrained HUNGER + gave bread on " + villagers + " " + forced + ".",
                    first(host.runCommand("/sapience drainhunger")));

            // Combat: a zombie beside the villagers, one villager tagged to hold the probe hit.
            assertEquals("[Player] No living combathold villager within 32 blocks.",
                    first(host.runCommand("/sapience combathittest")));
            // The first combathittest ran before any zombie or tag and reported no tagged
            // villager. After the tag it reports no engagement until shieldtest arms and engages
            // the villagers; only then does the probe hit apply. The calls must stay in this
            // order.
            host.runCommand("summon zombie 2 -51 2");
            host.runCommand("tag @n[type=villager] add combathold");
            assertEquals("[Player] The combathold villager does not own a live hostile engagement.",
                    first(host.runCommand("/sapience combathittest")));
            assertEquals("[Player] §aArmed + engaged " + villagers + " " + forced + " for shield verification.",
                    first(host.runCommand("/sapience shieldtest")));
            assertEquals("[Player] §aApplied one live committed-combat hit.",
                    first(host.runCommand("/sapience combathittest")));

            // Each placement first teleports the player to empty ground. The reported origins are
            // offset from that spot: -2 on x and z for the cottage, -3 on x and -2 on z for the
            // group house.
            host.runCommand("tp 0 -51 -20");
            assertEquals("[Player] §aPlaced a FAMILY_COTTAGE (54 blocks) at -2, -51, -22.",
                    first(host.runCommand("/sapience placecottage")));
            host.runCommand("tp 0 -51 30");
            assertEquals("[Player] §aPlaced a GROUP_HOUSE (86 blocks) at -3, -51, 28.",
                    first(host.runCommand("/sapience placegrouphouse")));
            host.runCommand("tp 30 -51 0");
            // Only placerepair's report ends with [registered].
            assertEquals("[Player] §aPlaced a FAMILY_COTTAGE (54 blocks) at 28, -51, -2 [registered].",
                    first(host.runCommand("/sapience placerepair")));
            host.runCommand("tp 0 -51 45");
            assertTrue(first(host.runCommand("/sapience testbed")).startsWith("[Player] §a§lTestbed ready! §r§7Spawned 6 villagers"));
            host.runCommand("tp 40 -51 -40");
            assertTrue(first(host.runCommand("/sapience showcase")).startsWith("[Player] §a§lShowcase staged! §r§77 villagers"));
            host.tick(20);
            // Stopping and starting again on the same directory exercises the saved identity. stop
            // restores the property before start sets it again.
            stop(host);

            // Reopened, the world's saved identity is the one persiststate reports as loaded.
            host = start(gameDir);
            String reloaded = first(host.runCommand("/sapience persiststate"));
            // The name is cut out between name= and |government=, and the reloaded report must
            // show that same value as loadedName.
            String name = reloaded.substring(reloaded.indexOf("name=") + 5, reloaded.indexOf("|government="));
            assertTrue(reloaded.contains("|loadedName=" + name + "|"), reloaded);
        } finally {
            // If start threw, host is still null here and stop only restores the saved values.
            stop(host);
        }
    }

    /** The testbed and the showcase stage the props, villagers and moods their reports name. */
    @Test
    void testbedAndShowcaseStageTheirScenes(@TempDir Path gameDir) {
        ServerHost host = null;
        try {
            host = start(gameDir);
            class_3218 world = host.server().method_30002();
            // Records the UUIDs present before the testbed, so the villagers it spawns are found
            // by difference.
            Set<UUID> before = brains().stream().map(b -> b.getVillager().method_5667()).collect(Collectors.toSet());
            // The fixed block positions checked below assume the player stands at 0, -51, 40 when
            // /sapience testbed runs.
            host.runCommand("tp 0 -51 40");
            host.runCommand("/sapience testbed");
            // method_8532 modulo a 24000-tick day must be 1000 after the testbed.
            assertEquals(1000L, world.method_8532() % 24000L, "the testbed sets the morning");
            List<VillagerBrain> staged = brains().stream()
                    .filter(b -> !before.contains(b.getVillager().method_5667())).toList();
            assertEquals(6, staged.size());
            Function<VillagerBrain, VillageManager.VillageRole> role =
                    b -> VillageManager.getInstance().getRole(b.getVillager().method_5667());
            // The six staged villagers must match these six roles exactly. Since the set has six
            // members and six villagers were staged, each role appears once.
            assertEquals(EnumSet.of(VillageManager.VillageRole.WARRIOR, VillageManager.VillageRole.MINER,
                    VillageManager.VillageRole.WOODCUTTER, VillageManager.VillageRole.FARMER,
                    VillageManager.VillageRole.BUILDER, VillageManager.VillageRole.TRADER),
                    staged.stream().map(role).collect(Collectors.toCollection(() -> EnumSet.noneOf(VillageManager.VillageRole.class))));
            class_1646 warrior = staged.stream().filter(b -> role.apply(b) == VillageManager.VillageRole.WARRIOR)
                    .findFirst().orElseThrow().getVillager();
            assertEquals(class_1802.field_8743, warrior.method_6118(class_1304.field_6169).method_7909(), "the first wears iron");
            assertEquals(1, playerHolds(host, class_1802.field_8371), "a sword for the player");
            assertEquals(64, playerHolds(host, class_1802.field_8229), "and bread");
            // The field east of the player: ripe wheat round a water source; the stocked chest; two beds.
            assertEquals(class_2246.field_10382, block(host, 6, -52, 40).method_26204());
            class_2680 wheat = block(host, 8, -51, 42);
            // The crop's class_2302.field_10835 value must be 7, the state the comment above calls
            // ripe.
            assertTrue(wheat.method_27852(class_2246.field_10293) && wheat.method_11654(class_2302.field_10835) == 7, wheat::toString);
            // The cast to class_2595 fails the test if no such block entity is at that position.
            // Slot 13 must hold a full stack of 64.
            class_2595 chest = (class_2595) world.method_8321(new class_2338(-5, -51, 34));
            assertEquals(64, chest.method_5438(13).method_7947());
            assertEquals(class_1802.field_20412, chest.method_5438(13).method_7909());
            assertTrue(block(host, -9, -51, 33).method_27852(class_2246.field_10069));
            assertTrue(block(host, -8, -51, 31).method_27852(class_2246.field_10069));
            // 200 ticks pass before the pose check; only one staged villager needs to be in pose
            // field_18078.
            host.tick(200);
            assertTrue(staged.stream().anyMatch(b -> b.getVillager().method_18376() == class_4050.field_18078),
                    "one villager is staged asleep on the ground");

            host.runCommand("tp 40 -51 -40");
            Set<UUID> beforeShowcase = brains().stream().map(b -> b.getVillager().method_5667()).collect(Collectors.toSet());
            host.runCommand("/sapience showcase");
            List<VillagerBrain> cast = brains().stream()
                    .filter(b -> !beforeShowcase.contains(b.getVillager().method_5667())).toList();
            assertEquals(7, cast.size());
            // The grave lies four blocks toward negative x and three toward negative z from the
            // showcase teleport point at 40, -51, -40.
            class_2338 grave = new class_2338(36, -51, -43);
            assertTrue(block(host, 36, -51, -43).method_27852(class_2246.field_10252), "the grave marker");
            assertTrue(block(host, 37, -51, -43).method_27852(class_2246.field_10449), "its flower");
            UUID someone = cast.get(0).getVillager().method_5667();
            assertTrue(VillageManager.getInstance().isProtectedVillageBlock(someone, grave), "the grave is a burial site");
            List<VillagerBrain> mourners = cast.stream().filter(b -> b.getPsychologySystem().isGrieving()).toList();
            assertEquals(1, mourners.size(), "one mourner");
            // The single mourner must stand one block from the grave marker along z.
            assertEquals(new class_2338(36, -51, -42), mourners.get(0).getVillager().method_24515());
            assertEquals(4, cast.stream().filter(b -> b.getEmotionState().getDominantEmotion() == Emotion.JOY).count(),
                    "four staged joyful");
        } finally {
            stop(host);
        }
    }

    /** choptarget, chop and mine each make the villagers cut what the command names. */
    @Test
    void forcedGatheringCutsWoodAndStone(@TempDir Path gameDir) {
        ServerHost host = null;
        try {
            host = start(gameDir);
            // A small tree north of the village, pinned as the nearest villager's target.
            for (int y = -51; y <= -49; y++) host.runCommand("setblock 6 " + y + " -12 oak_log");
            host.runCommand("setblock 6 -48 -12 oak_leaves");
            // choptarget pins the nearest villager to the base log. After 300 ticks, method_26215
            // must hold for that block.
            host.runCommand("/sapience choptarget 6 -51 -12");
            host.tick(300);
            assertTrue(block(host, 6, -51, -12).method_26215(), "the pinned log is cut");

            List<VillagerBrain> villagers = brains();
            long logs = count(host, class_2246.field_10431);
            // Logs in the world and logs in villager inventories are both counted before chop.
            // After 600 ticks the world must hold fewer and the inventories more.
            int held = villagers.stream().mapToInt(b -> b.getInventory().countLogs()).sum();
            host.runCommand("/sapience chop");
            for (VillagerBrain b : villagers) {
                assertEquals(GatheringSystem.Task.WOODCUTTING, b.getGatheringSystem().getCurrentTask(), b.getVillagerName());
            }
            host.tick(600);
            assertTrue(count(host, class_2246.field_10431) < logs, "logs left the trees");
            assertTrue(villagers.stream().mapToInt(b -> b.getInventory().countLogs()).sum() > held, "and went to the choppers");

            // Mining outranks the chopping window still open.
            long stone = count(host, class_2246.field_10340);
            // mine is issued while the chop window is still open. Every villager's task must
            // switch to MINING at once, checked before any tick runs.
            host.runCommand("/sapience mine");
            for (VillagerBrain b : villagers) {
                assertEquals(GatheringSystem.Task.MINING, b.getGatheringSystem().getCurrentTask(), b.getVillagerName());
            }
            host.tick(600);
            assertTrue(villagers.stream().mapToInt(b -> b.getInventory().countStone()).sum() > 0, "the miners hold stone");
            assertTrue(count(host, class_2246.field_10340) < stone, "stone left the ground");
        } finally {
            stop(host);
        }
    }

    /** With building blocks in hand, build raises a house on a surveyed lot; buildat raises one at the given origin. */
    @Test
    void forcedBuildingPlacesHouses(@TempDir Path gameDir) {
        ServerHost host = null;
        try {
            // Each scenario gets its own subdirectory, so the second server starts without the
            // first one's house.
            host = start(gameDir.resolve("build"));
            host.runCommand("/sapience givebuild");
            // The player stands off the lots the builders survey (a person on a lot holds its stakeout).
            host.runCommand("tp 0 -51 16");
            host.runCommand("/sapience build");
            host.tick(1200);
            // More than 20 blocks of field_10445 and field_10161 together anywhere in the world
            // after 1200 ticks counts as a house going up.
            assertTrue(count(host, class_2246.field_10445) + count(host, class_2246.field_10161) > 20, "a house is going up");
            assertFalse(VillageManager.getInstance().getStructuresRaw().isEmpty(), "on a registered lot");
            stop(host);

            host = start(gameDir.resolve("buildat"));
            host.runCommand("/sapience givebuild");
            host.runCommand("tp -3 -51 -26");
            host.runCommand("/sapience buildat family_cottage");
            host.tick(600);
            // Structures are keyed by the packed long of their origin, and the expected origin is
            // the position the player was teleported to.
            assertTrue(VillageManager.getInstance().getStructuresRaw().contains(new class_2338(-3, -51, -26).method_10063()));
            long footprint = 0;
            // Counts filled positions in a 7 by 7 by 5 box from the origin: x -3 to 3, z -26 to
            // -20, y -51 to -47. More than 10 must be filled.
            for (int x = -3; x < 4; x++) {
                for (int z = -26; z < -19; z++) {
                    for (int y = -51; y <= -47; y++) if (!block(host, x, y, z).method_26215()) footprint++;
                }
            }
            assertTrue(footprint > 10, "blocks at the buildat origin: " + footprint);
        } finally {
            stop(host);
        }
    }

    /** placecottage only places blocks; placerepair also registers the house with the village. */
    @Test
    void onlyPlacerepairRegistersItsHouse(@TempDir Path gameDir) {
        ServerHost host = null;
        try {
            host = start(gameDir);
            host.runCommand("tp 0 -51 -20");
            host.runCommand("/sapience placecottage");
            assertTrue(VillageManager.getInstance().getStructuresRaw().isEmpty());
            // Two beds of two halves each give 4. placecottage registers nothing, so the structure
            // list stays empty.
            assertEquals(4, count(host, class_2246.field_10069), "two beds, both halves of each");
            host.runCommand("tp -30 -51 0");
            host.runCommand("/sapience placerepair");
            // placerepair at -30, -51, 0 registers exactly one house, with its origin at -32, -51,
            // -2, the same -2 offset seen in the placement reports.
            assertEquals(List.of(new class_2338(-32, -51, -2).method_10063()), VillageManager.getInstance().getStructuresRaw());
            assertAnyContains(host.runCommand("/sapience detstate"), "repairable/[FAMILY_COTTAGE:");
        } finally {
            stop(host);
        }
    }

    /** drainhunger makes the villagers eat the bread it gives; forcesleep at night lays them down. */
    @Test
    void needCommandsLeadToEatingAndSleep(@TempDir Path gameDir) {
        ServerHost host = null;
        try {
            host = start(gameDir);
            List<VillagerBrain> villagers = brains();
            host.runCommand("/sapience drainhunger");
            for (VillagerBrain b : villagers) {
                // drainhunger sets HUNGER to about 0.35 on each villager. After 200 ticks each
                // must be above 0.6, which needs eating the bread the command gave.
                assertEquals(0.35f, b.getNeedSystem().getSatisfaction(NeedType.HUNGER), 0.01f);
            }
            host.tick(200);
            for (VillagerBrain b : villagers) {
                assertTrue(b.getNeedSystem().getSatisfaction(NeedType.HUNGER) > 0.6f, b.getVillagerName() + " ate");
            }

            // Adding 13000 ticks moves the clock into night before forcesleep drops REST to zero.
            // After 400 ticks at least one villager must be in pose field_18078, and each must
            // have regained some rest.
            host.runCommand("time add 13000");
            host.runCommand("/sapience forcesleep");
            for (VillagerBrain b : villagers) {
                assertEquals(0.0f, b.getNeedSystem().getSatisfaction(NeedType.REST), 0.01f);
            }
            host.tick(400);
            long asleep = villagers.stream().filter(b -> b.getVillager().method_18376() == class_4050.field_18078).count();
            assertNotEquals(0L, asleep, "villagers lie down for the night");
            for (VillagerBrain b : villagers) {
                assertTrue(b.getNeedSystem().getSatisfaction(NeedType.REST) > 0.05f, b.getVillagerName() + " rested");
            }
        } finally {
            stop(host);
        }
    }
}
