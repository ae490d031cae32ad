/*
 * Checks that the /sapience development commands answer, on a hosted server, with the report text
 * each is expected to give, and that several of them have their effect in the world. The BeforeAll
 * and AfterAll pair sets the sapience.devcommands property for the whole class and then restores
 * its earlier value. Each test starts its own ServerHost in a fresh temporary game directory and
 * ticks it so the world can settle. It sends commands through runCommand and checks the returned
 * chat lines, then stops the host in a finally block. Helpers at the end pull numbers out of those
 * lines, count substrings in them, and pick entities or the closest pair of villagers from the
 * world.
 */
package com.allerel.sapience.server;

import static com.allerel.sapience.server.HostedServer.assertAnyContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.village.VillageManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3830;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 17, second half: the development commands from {@code forage} to {@code utilityminer}, with
 * {@code -Dsapience.devcommands=true} (the switch is read when a server's commands register).
 */
class DevCommandsSecondJobTest {
    /**
     * Holds the value sapience.devcommands had before this class set it, or null when it was
     * unset, so the AfterAll step can put back exactly what was there.
     */
    private static String devCommandsBefore;

    @BeforeAll
    static void enableDevelopmentCommands() {
        // setProperty returns the previous value. The property must be set before any test starts
        // a server, because the switch is read when the commands register.
        devCommandsBefore = System.setProperty("sapience.devcommands", "true");
    }

    @AfterAll
    static void restoreDevelopmentCommands() {
        // An absent key is cleared rather than set, because System.setProperty does not accept a
        // null value.
        if (devCommandsBefore == null) System.clearProperty("sapience.devcommands");
        else System.setProperty("sapience.devcommands", devCommandsBefore);
    }

    /**
     * The commands run in insertion order, so later commands see the state that earlier ones left:
     * setlod 50 comes before setlod -1, and bubbletest's bubble is looked for only after the whole
     * loop.
     */
    @Test
    void eachCommandAnswersWithItsReport(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            // Forty ticks let the world and its villagers come up before the first command is
            // sent.
            host.tick(40);
            // LinkedHashMap keeps the commands in the order they are put, which the loop relies
            // on. Each value is a fragment that must appear in at least one returned line.
            Map<String, String> reports = new LinkedHashMap<>();
            reports.put("/sapience lodgathertest", "LODGATHER=");
            reports.put("/sapience forage", "villager(s) to forage");
            reports.put("/sapience farm", "villager(s) to farm");
            reports.put("/sapience conversationtest", "Conversation test armed");
            reports.put("/sapience socialfreeze", "neighbour(s) who all refuse it");
            // The expected text counts 0 children and 4 adults, so this check depends on the
            // starting world holding exactly four adult villagers, as the lodstate counts in
            // another test also expect.
            reports.put("/sapience babyspeak", "Forced an adult line on 0 child(ren) + 4 adult(s)");
            reports.put("/sapience forceengage", "villager(s) to engage the nearest hostile");
            reports.put("/sapience grudge", "toward their neighbours");
            reports.put("/sapience grudge player", "toward you");
            reports.put("/sapience grudge one", "One villager now holds a grudge against its neighbour");
            reports.put("/sapience bond", "villager(s) to their neighbours");
            reports.put("/sapience report", "Diagnostics report written");
            reports.put("/sapience leakcheck", "Leakcheck written to diagnostics log");
            reports.put("/sapience perfreset", "Performance window reset");
            reports.put("/sapience mark", "Marked this moment in the diagnostics log");
            reports.put("/sapience mark the bridge fell", "Marked this moment: §fthe bridge fell");
            reports.put("/sapience bubbletest", "Bubble shown on villager");
            reports.put("/sapience selftest", "[Self-test] ");
            reports.put("/sapience kindtest", "KINDTEST_KNOWSKIND=");
            reports.put("/sapience coverstate", "COVERSTATE|count=");
            reports.put("/sapience lodstate", "LODSTATE|count=");
            reports.put("/sapience setlod 50", "SETLOD: forced LOD dist=50 on ");
            reports.put("/sapience setlod -1", "SETLOD: forced LOD dist=-1 on ");
            reports.put("/sapience lodresttest", "LODREST=");
            reports.put("/sapience lodmealtest", "LODMEAL=");
            reports.put("/sapience velocitytest", "VELTEST_HS=");
            reports.put("/sapience utilityminer", "UTILITYMINER=");
            for (Map.Entry<String, String> command : reports.entrySet()) {
                List<String> lines = host.runCommand(command.getKey());
                // Any of these three phrases fails the command even when its expected report also
                // appears. The failure message carries the command and all of its lines.
                assertTrue(lines.stream().noneMatch(l -> l.contains("Unknown or incomplete command")
                        || l.contains("unexpected error") || l.contains("Exception")), command.getKey() + ": " + lines);
                assertAnyContains(lines, command.getValue());
                // Five ticks between commands give each one's effects time to apply before the
                // next command runs.
                host.tick(5);
            }
            // The speech bubble of bubbletest is a text display riding above the villager.
            assertTrue(entities(host).stream().anyMatch(e -> e.method_5864() == class_1299.field_42457),
                    "no speech bubble entity in the world");
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails partway
            // through the loop.
            host.stop();
        }
    }

    @Test
    void selftestReportsEveryVerdictPassing(@TempDir Path gameDir) throws Exception {
        ServerHost host = HostedServer.start(gameDir);
        try {
            // RECRUIT_FOLLOW and DISMISS_FOLLOW exercise following, which the config keeps off by default.
            HostedServer.useConfig(host, "{\"enableFollowing\": true}");
            // Forty ticks after switching the config pass before selftest runs.
            host.tick(40);
            List<String> lines = host.runCommand("/sapience selftest");
            for (String check : List.of("GIFT_BUILDS_TRUST", "RECRUIT_FOLLOW", "DISMISS_FOLLOW", "HIT_MAKES_GRUDGE",
                    "TUTORIAL_GRACE_CAP", "APOLOGY_YIELDS_TO_DANGER", "APOLOGY_RESOLVES", "NAMED_GRIEF",
                    "CONSOLE_TARGETS_GRIEVER", "CONSOLE_EASES_GRIEF", "PRIVATE_LEAK_GROUNDED", "PRIVATE_LEAK_FLOODS",
                    "WEIGH_ARMS", "WEIGH_COMMITS", "KILLER_GATE_HOLDS", "KILLER_FIRST_WARNING", "KILLER_CONFRONTED",
                    "KILLER_REPEAT_ESCALATES")) {
                // The trailing space after each name keeps one verdict from matching another whose
                // name starts the same way.
                assertAnyContains(lines, "§a✔ " + check + " ");
            }
            // The list above names 18 checks, which matches the expected summary of 18 passed.
            assertAnyContains(lines, "[Self-test] 18 passed, 0 failed");
            // A ✘ on any line marks a failed verdict. The message supplier builds its text only if
            // the check fails.
            assertFalse(lines.stream().anyMatch(l -> l.contains("✘")), () -> "a failed verdict in " + lines);

            // With following off again, recruitment is refused and the verdicts say so (after the villager's
            // hurt cooldown, which would turn the next blow away).
            HostedServer.useConfig(host, "{}");
            host.tick(40);
            List<String> off = host.runCommand("/sapience selftest");
            // The two red verdicts show that recruitment was possible but following stayed off
            // under the default config.
            assertAnyContains(off, "§c✘ RECRUIT_FOLLOW §7eligible=true following=false");
            assertAnyContains(off, "§c✘ DISMISS_FOLLOW §7could not exercise dismissal");
        } finally {
            // Used here and in the other test that calls useConfig, instead of the plain stop.
            HostedServer.stopWithDefaultConfig(host);
        }
    }

    /** The LOD harness: the tier the override forces, and what each off-tier check measures. */
    @Test
    void lodHarnessReportsTheOffTierEffects(@TempDir Path gameDir) {
        // Only twenty ticks are run before the harness commands.
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            // Villagers start out gathering: forty background ticks still advance the work.
            assertTrue(number(host.runCommand("/sapience lodgathertest"), "LODGATHER=") > 0);

            // Each setlod is followed by one tick before lodstate is read. lodstate lists a tier
            // per villager, and a count of 4 means all four took the tier: distance 60 gives
            // BACKGROUND, 200 gives DORMANT, and 10 gives ACTIVE.
            host.runCommand("/sapience setlod 60");
            host.tick(1);
            assertEquals(4, count(host.runCommand("/sapience lodstate"), "=BACKGROUND"));
            host.runCommand("/sapience setlod 200");
            host.tick(1);
            assertEquals(4, count(host.runCommand("/sapience lodstate"), "=DORMANT"));
            host.runCommand("/sapience setlod 10");
            host.tick(1);
            assertEquals(4, count(host.runCommand("/sapience lodstate"), "=ACTIVE"));
            // The forced distance is set back to -1, the value the first test also ends on, before
            // the off-tier measurements are taken.
            host.runCommand("/sapience setlod -1");

            // The speed that velocitytest measures must not exceed 0.8.
            assertTrue(number(host.runCommand("/sapience velocitytest"), "VELTEST_HS=") <= 0.8);
            assertTrue(number(host.runCommand("/sapience lodmealtest"), "LODMEAL=") > 0);
            // By day REST only decays off-camera; at night it recovers.
            assertEquals(0, number(host.runCommand("/sapience lodresttest"), "LODREST="));
            // Adding 13000 ticks moves the 24000-tick vanilla day into night. Five ticks then pass
            // before the second REST reading.
            host.runCommand("/time add 13000");
            host.tick(5);
            assertTrue(number(host.runCommand("/sapience lodresttest"), "LODREST=") > 0);
        } finally {
            host.stop();
        }
    }

    /** kindtest and utilityminer act on the villagers an operator tagged, and refuse an ambiguous staging. */
    @Test
    void taggedFixturesNeedExactlyTheirVillagers(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            // The two closest living villagers act as the fixture's comforter and griever.
            // closestPair fails the test if they stand 15 or more blocks apart.
            List<class_1646> pair = closestPair(host);
            class_1646 comforter = pair.get(0);
            class_1646 griever = pair.get(1);
            // One villager with both tags is not a pair.
            host.runCommand("/tag " + comforter.method_5667() + " add kindcomforter");
            // With both tags on a single villager, kindtest is expected to report -1.
            host.runCommand("/tag " + comforter.method_5667() + " add kindgriever");
            // The command source is moved to the midpoint of the two villagers, so both are near
            // it when the tagged commands run.
            tpBetween(host, comforter, griever);
            assertAnyContains(host.runCommand("/sapience kindtest"), "KINDTEST_KNOWSKIND=-1");
            host.runCommand("/tag " + comforter.method_5667() + " remove kindgriever");
            // Once the griever tag moves to the second villager, there is one villager for each
            // role, and kindtest reports 1.
            host.runCommand("/tag " + griever.method_5667() + " add kindgriever");
            assertAnyContains(host.runCommand("/sapience kindtest"), "KINDTEST_KNOWSKIND=1");

            // Two tagged workers nearby: no role is given.
            host.runCommand("/tag " + comforter.method_5667() + " add utilityworker");
            // With two utilityworker tags nearby, the command assigns no role and reports 0.
            // Removing one tag leaves a single worker, which gets 1 and the MINER role.
            host.runCommand("/tag " + griever.method_5667() + " add utilityworker");
            assertAnyContains(host.runCommand("/sapience utilityminer"), "UTILITYMINER=0");
            host.runCommand("/tag " + comforter.method_5667() + " remove utilityworker");
            assertAnyContains(host.runCommand("/sapience utilityminer"), "UTILITYMINER=1");
            assertEquals(VillageManager.VillageRole.MINER, VillageManager.getInstance().getRole(griever.method_5667()));
        } finally {
            host.stop();
        }
    }

    /**
     * conversationtest seats two friends face to face: they hold one joint exchange from its opening to its
     * close without drifting out of speaking distance. The turns are read from the diagnostics log, after
     * the operator's mark.
     */
    @Test
    void forcedConversationRunsToItsClose(@TempDir Path gameDir) throws Exception {
        ServerHost host = HostedServer.start(gameDir);
        try {
            // Diagnostics are switched on so that the log file read below receives the
            // conversation entries.
            HostedServer.useConfig(host, "{\"enableDiagnostics\": true}");
            host.tick(20);
            // nanoTime makes the mark unique, so indexOf finds this run's mark and not an earlier
            // one in the same log.
            String mark = "conversation-" + System.nanoTime();
            host.runCommand("/sapience mark " + mark);
            assertAnyContains(host.runCommand("/sapience conversationtest"), "Conversation test armed");
            // Four hundred ticks give the conversation time to run from its opening to its close.
            host.tick(400);
            // The report command runs before the log file is read.
            host.runCommand("/sapience report");
            String log = Files.readString(com.allerel.sapience.villager.diagnostics.Diagnostics.get().getFile());
            // Only the text after the mark is checked. If the mark were absent, indexOf would
            // return -1 and substring would throw.
            String after = log.substring(log.indexOf(">>> PLAYER MARK: " + mark));
            assertTrue(after.contains("CONVERSATION_TEST_ARMED"), after);
            // The trailing space after OPEN and CLOSE keeps them from matching a longer act name.
            assertTrue(after.contains("act=OPEN "), after);
            assertTrue(after.contains("act=CLOSE "), after);
            assertFalse(after.contains("CONVERSATION_CANCEL"), after);
            assertFalse(after.contains("CONVERSATION_ABORT"), after);
        } finally {
            HostedServer.stopWithDefaultConfig(host);
        }
    }

    /** forage sends villagers after wild food: once their carried food is eaten, a ripe bush nearby is picked. */
    @Test
    void forcedForagePicksARipeBush(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            // method_30002 gives the class_3218 that the block checks below read from.
            class_3218 world = host.server().method_30002();
            // The forager is the first class_1646 found among the world's entities. orElseThrow
            // fails the test if there is none.
            class_1646 forager = entities(host).stream().filter(e -> e instanceof class_1646).map(e -> (class_1646) e)
                    .findFirst().orElseThrow();
            class_2338 at = forager.method_24515();
            // The bush goes two blocks along x from the forager, at the same height.
            class_2338 bush = at.method_10069(2, 0, 0);
            // The command source is moved onto the forager's block so the forage command acts near
            // it.
            host.runCommand("/tp " + at.method_10263() + " " + at.method_10264() + " " + at.method_10260());
            host.runCommand("/setblock " + bush.method_10263() + " " + bush.method_10264() + " " + bush.method_10260()
                    + " sweet_berry_bush[age=3]");
            assertAnyContains(host.runCommand("/sapience forage"), "to forage");
            // The bush is polled every 20 ticks up to 60 times, or 1200 ticks in all, and the loop
            // stops as soon as it no longer reads as ripe.
            for (int i = 0; i < 60 && ripe(world, bush); i++) host.tick(20);
            assertFalse(ripe(world, bush), () -> "the bush was not picked: " + world.method_8320(bush));
            // Picking must leave a class_3830 block in place, only with a different field_17000
            // value.
            assertTrue(world.method_8320(bush).method_26204() instanceof class_3830, "the bush itself stays");
        } finally {
            host.stop();
        }
    }

    /**
     * Returns true only while the block at pos is a class_3830 whose field_17000 property equals
     * 3. The forage test places its bush with age=3.
     */
    private static boolean ripe(class_3218 world, class_2338 pos) {
        return world.method_8320(pos).method_26204() instanceof class_3830
                && world.method_8320(pos).method_11654(class_3830.field_17000) == 3;
    }

    /** forceengage needs a hostile the villager can see: then the nearest villager goes to fight it. */
    @Test
    void forceengageTakesOnlyASeenHostile(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            class_1646 villager = entities(host).stream().filter(e -> e instanceof class_1646).map(e -> (class_1646) e)
                    .findFirst().orElseThrow();
            class_2338 at = villager.method_24515();
            host.runCommand("/tp " + at.method_10263() + " " + at.method_10264() + " " + at.method_10260());
            // Before any hostile exists, no villager is forced to engage.
            assertAnyContains(host.runCommand("/sapience forceengage"), "Forced 0 villager(s) to engage");
            // The zombie is summoned four blocks along x from the villager, at the same height.
            host.runCommand("/summon zombie " + (at.method_10263() + 4) + " " + at.method_10264() + " " + at.method_10260());
            assertAnyContains(host.runCommand("/sapience forceengage"), "Forced 1 villager(s) to engage");
            // The brain under test is the first one whose combat system reports combat.
            // orElseThrow fails the test if none does.
            VillagerBrain brain = SmartVillagerManager.getInstance().getAllBrains().stream()
                    .filter(b -> b.getCombatSystem().isInCombat()).findFirst().orElseThrow();
            // One tick passes so the brain's state can follow the combat before it is compared
            // with "fighting".
            host.tick(1);
            assertEquals("fighting", brain.getCurrentState());
        } finally {
            host.stop();
        }
    }

    /** farm plants the seeds it was given on the farmland nearby. */
    @Test
    void forcedFarmPlantsTheFarmland(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            class_3218 world = host.server().method_30002();
            class_1646 farmer = entities(host).stream().filter(e -> e instanceof class_1646).map(e -> (class_1646) e)
                    .findFirst().orElseThrow();
            class_2338 at = farmer.method_24515();
            // The farmland sits two blocks along x from the farmer and one block below its feet.
            // The crop is checked at the position method_10084 gives from that block.
            class_2338 soil = at.method_10069(2, -1, 0);
            host.runCommand("/tp " + at.method_10263() + " " + at.method_10264() + " " + at.method_10260());
            host.runCommand("/setblock " + soil.method_10263() + " " + soil.method_10264() + " " + soil.method_10260()
                    + " farmland");
            // Seeds are handed out before farm runs, because farm plants the seeds the villagers
            // were given.
            assertAnyContains(host.runCommand("/sapience giveseeds"), "wheat seeds");
            assertAnyContains(host.runCommand("/sapience farm"), "to farm");
            class_2338 crop = soil.method_10084();
            // The crop block is polled every 20 ticks up to 30 times, or 600 ticks in all, and the
            // loop stops once it matches class_2246.field_10293.
            for (int i = 0; i < 30 && !world.method_8320(crop).method_27852(class_2246.field_10293); i++) host.tick(20);
            assertTrue(world.method_8320(crop).method_27852(class_2246.field_10293),
                    () -> "no wheat planted at " + crop + ": " + world.method_8320(crop));
        } finally {
            host.stop();
        }
    }

    /**
     * Copies method_27909's iterable into a list so that callers can stream over the entities.
     */
    private static List<net.minecraft.class_1297> entities(ServerHost host) {
        List<net.minecraft.class_1297> all = new ArrayList<>();
        host.server().method_30002().method_27909().forEach(all::add);
        return all;
    }

    /** The two living villagers standing closest together. */
    private static List<class_1646> closestPair(ServerHost host) {
        // Villagers are gathered from the brains, skipping any brain whose villager is null or
        // fails method_5805.
        List<class_1646> villagers = new ArrayList<>();
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            if (b.getVillager() != null && b.getVillager().method_5805()) villagers.add(b.getVillager());
        }
        class_1646 a = null, b = null;
        // best is compared below with 15 * 15, so each d from method_5858 is treated as a squared
        // distance.
        double best = Double.MAX_VALUE;
        // Each unordered pair is visited once because j starts at i + 1. On a tie the earlier pair
        // is kept, since the comparison is strict.
        for (int i = 0; i < villagers.size(); i++) {
            for (int j = i + 1; j < villagers.size(); j++) {
                double d = villagers.get(i).method_5858(villagers.get(j));
                if (d < best) {
                    best = d;
                    a = villagers.get(i);
                    b = villagers.get(j);
                }
            }
        }
        // a is still null when fewer than two villagers were collected.
        assertNotNull(a);
        // A squared distance of 225 or more means no pair stands within 15 blocks.
        assertTrue(best < 15.0 * 15.0, "no two villagers close enough for the 8-block fixture");
        return List.of(a, b);
    }

    /**
     * Sends the command source to the midpoint of the two villagers in x and z, at a's height.
     * Locale.ROOT keeps '.' as the decimal mark whatever the default locale is.
     */
    private static void tpBetween(ServerHost host, class_1646 a, class_1646 b) {
        host.runCommand(String.format(java.util.Locale.ROOT, "/tp %.2f %.2f %.2f",
                (a.method_23317() + b.method_23317()) / 2, a.method_23318(), (a.method_23321() + b.method_23321()) / 2));
    }

    /**
     * Quoting the key matches it literally, then captures an optional minus sign followed by
     * digits and dots. The first line that matches wins, so "LODMEAL=12.5" gives 12.5. If no line
     * holds the key, an AssertionError is thrown.
     */
    private static double number(List<String> lines, String key) {
        Pattern p = Pattern.compile(Pattern.quote(key) + "(-?[0-9.]+)");
        for (String line : lines) {
            Matcher m = p.matcher(line);
            if (m.find()) return Double.parseDouble(m.group(1));
        }
        throw new AssertionError("no " + key + " in " + lines);
    }

    /**
     * The search restarts at i + 1, so overlapping occurrences are counted too. For example,
     * "=ACTIVE" appearing once for each of four villagers gives 4.
     */
    private static int count(List<String> lines, String part) {
        int n = 0;
        for (String line : lines) {
            for (int i = line.indexOf(part); i >= 0; i = line.indexOf(part, i + 1)) n++;
        }
        return n;
    }
}
