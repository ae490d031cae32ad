/*
 * Drives villager-brain reactions on a hosted server. Speech bubbles are display entities carrying
 * the sapience_bubble tag and are found by scanning the world's entities for that tag; the debug
 * overlay relabels them with needs, and the diagnostics log records deaths. Other tests cover an
 * attack remembered by its victim, a villager's lethal blow on another villager being cancelled,
 * witnesses of broken village blocks, brains glancing at nearby block changes, and farmland that
 * villagers do not trample. Several tests flip switches on the object SapienceConfig.get() returns
 * mid-run and restore them in finally blocks, because that object outlives the test.
 */
package com.allerel.sapience.server;

import static com.allerel.sapience.server.VillagerJobs.brain;
import static com.allerel.sapience.server.VillagerJobs.remembers;
import static com.allerel.sapience.server.VillagerJobs.stepTo;
import static com.allerel.sapience.server.VillagerJobs.villagers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.communication.SpeechBubbles;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.village.VillageManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_3218;
import net.minecraft.class_8113;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 8 (speech bubbles, debug overlay, diagnostics log), 9 (damage), 10 (block events) and 15 (farmland),
 * each from the start of the server as the console drives it.
 */
class ReactionsJobTest {
    static {
        // The debug overlay is a development command; commands register once per JVM.
        System.setProperty("sapience.devcommands", "true");
    }

    /**
     * bubbles() selects displays by this tag, and spawnDisplay sets it to stand in for a bubble
     * left by an earlier session.
     */
    private static final String BUBBLE_TAG = "sapience_bubble";

    // --- job 8 ----------------------------------------------------------------------------------

    @Test
    void villagersSpeakInBubblesTheOverlayShowsAndTheDiagnosticsLogRecords(@TempDir Path gameDir) throws IOException {
        ServerHost host = HostedServer.start(gameDir);
        // The current value is saved and the flag forced on after start, so a diagnostics session
        // opens during this test; the finally puts the old value back.
        boolean diagnostics = SapienceConfig.get().enableDiagnostics;
        SapienceConfig.get().enableDiagnostics = true;
        try {
            // Up to 60 rounds of 40 ticks, 2400 in all, stopping as soon as any bubble exists.
            for (int i = 0; i < 60 && SpeechBubbles.count() == 0; i++) host.tick(40);
            assertTrue(SpeechBubbles.count() > 0, "no villager spoke in 2400 ticks");
            class_8113.class_8123 bubble = bubbles(host.server().method_30002()).get(0);
            // The speaker is inferred as the villager nearest the bubble.
            class_1646 speaker = nearestVillager(host, bubble);
            assertTrue(bubble.method_23318() > speaker.method_23318() + speaker.method_17682(), "the bubble floats above the head");
            assertTrue(Math.abs(bubble.method_23317() - speaker.method_23317()) < 1.0
                    && Math.abs(bubble.method_23321() - speaker.method_23321()) < 1.0, "the bubble follows its speaker");
            assertFalse(text(bubble).isBlank());

            // The overlay command toggles: the first call turns it on, and the second, after 20
            // ticks of labels, turns it off again.
            assertTrue(host.runCommand("/sapience debug overlay").get(0).contains("Debug overlay ON"));
            host.tick(20);
            int labels = 0;
            for (class_8113.class_8123 b : bubbles(host.server().method_30002())) {
                // Overlay labels are told apart from speech by containing both "rest" and "soc".
                if (text(b).contains("rest") && text(b).contains("soc")) labels++;
            }
            assertTrue(labels > 0, "the overlay labels villagers with their needs");
            assertTrue(host.runCommand("/sapience debug overlay").get(0).contains("Debug overlay OFF"));

            Path log = Diagnostics.get().getFile();
            assertNotNull(log, "the diagnostics session opened");
            // The log must sit in sapience-diag under the game folder the loader reports; both
            // sides are made absolute so relative and absolute forms compare equal.
            assertEquals(FabricLoader.getInstance().getGameDir().toAbsolutePath().resolve("sapience-diag"),
                    log.getParent().toAbsolutePath());
            // The speaker of a bubble dies: its bubble goes with it, and the log has the death.
            class_8113.class_8123 last = bubbles(host.server().method_30002()).get(0);
            // The villager nearest the first remaining bubble is killed, and that same bubble is
            // then checked.
            class_1646 victim = nearestVillager(host, last);
            host.runCommand("kill " + victim.method_5667());
            host.tick(1);
            assertTrue(last.method_31481(), "a dead speaker's bubble is removed");
            // The session is closed before reading, so the text read is all that was written; the
            // file is deleted afterwards so it does not remain after the test.
            Diagnostics.get().close();
            String written = Files.readString(log);
            Files.deleteIfExists(log);
            assertTrue(written.contains("=== SAPIENCE DIAGNOSTICS ==="), written);
            assertTrue(written.contains("DEATH"), "the death is in the log");
        } finally {
            SapienceConfig.get().enableDiagnostics = diagnostics;
            host.stop();
        }
    }

    @Test
    void bubblesLeftByAnEarlierSessionAreSweptAtStart(@TempDir Path gameDir) {
        // The first session spawns one tagged and one untagged display, then stops; the second
        // session reopens the same folder, where the untagged one must still exist and the tagged
        // one must be gone.
        ServerHost host = HostedServer.start(gameDir);
        // Both are assigned inside the try and read after it; if spawning throws, the exception
        // leaves the method first, so Java accepts them without initial values.
        UUID orphan;
        UUID plain;
        try {
            class_3218 world = host.server().method_30002();
            orphan = spawnDisplay(world, true);
            plain = spawnDisplay(world, false);
        } finally {
            host.stop();
        }
        host = HostedServer.start(gameDir);
        try {
            class_3218 world = host.server().method_30002();
            assertNull(world.method_14190(orphan), "the tagged display of the last session is gone");
            assertNotNull(world.method_14190(plain), "a display the mod did not make is kept");
        } finally {
            host.stop();
        }
    }

    private static UUID spawnDisplay(class_3218 world, boolean tagged) {
        class_8113.class_8123 display = new class_8113.class_8123(net.minecraft.class_1299.field_42457, world);
        display.method_5808(3.5, -49.0, 3.5, 0.0F, 0.0F);
        if (tagged) display.method_5780(BUBBLE_TAG);
        // The spawn result is asserted, so a refused spawn fails here rather than as a missing
        // entity in the second session.
        assertTrue(world.method_8649(display));
        return display.method_5667();
    }

    private static List<class_8113.class_8123> bubbles(class_3218 world) {
        List<class_8113.class_8123> out = new ArrayList<>();
        // Every entity in the world is scanned; removed displays are skipped, so a bubble taken
        // away this tick is not counted.
        for (class_1297 e : world.method_27909()) {
            if (e instanceof class_8113.class_8123 d && !d.method_31481() && d.method_5752().contains(BUBBLE_TAG)) out.add(d);
        }
        return out;
    }

    private static class_1646 nearestVillager(ServerHost host, class_1297 e) {
        // Squared distances order the same as true distances; orElseThrow fails if there are no
        // villagers.
        return villagers(host).stream().min(java.util.Comparator.comparingDouble(v -> v.method_5858(e))).orElseThrow();
    }

    private static String text(class_8113.class_8123 display) {
        // The label is read from the display's saved data under the key "text".
        return display.method_5647(new class_2487()).method_10558("text");
    }

    // --- job 9 ----------------------------------------------------------------------------------

    @Test
    void aHurtVillagerRemembersItsAttacker(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            class_1646 villager = villagers(host).get(0);
            stepTo(host, villager);
            List<String> printed = host.runCommand("attack " + villager.method_5667());
            // From 20.0 to 19.0: one point of damage landed on the villager.
            assertTrue(printed.stream().anyMatch(l -> l.contains("health 20.0 -> 19.0")), printed::toString);
            VillagerBrain brain = brain(villager);
            UUID player = host.player().method_5667();
            assertTrue(remembers(villager, Memory.EventKind.ATTACKED, player));
            assertTrue(brain.getSocialNetwork().get(player).getOverallDisposition() < 0.0F, "the attacker is disliked");
        } finally {
            host.stop();
        }
    }

    @Test
    void aVillagersLethalBlowOnAVillagerIsCancelledUnlessFeudsAreLethal(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        // Saved before the try and restored in the finally, because the test turns lethal feuds on
        // and then off.
        boolean feuds = SapienceConfig.get().enableLethalVillagerFeuds;
        try {
            host.tick(20);
            List<class_1646> villagers = villagers(host);
            class_1646 attacker = villagers.get(0);
            class_1646 victim = villagers.get(1);
            // With health at 4, a 3-point blow leaves 1.0, after which a 5-point blow would be
            // lethal.
            victim.method_6033(4.0F);
            assertTrue(hit(attacker, victim, 3.0F), "a blow short of lethal lands");
            assertEquals(1.0F, victim.method_6032());
            // Resetting the timer means the false returned by the next hit comes from the mod's
            // cancelling.
            victim.field_6008 = 0; // the hurt time of the first blow is over
            assertFalse(hit(attacker, victim, 5.0F), "the lethal blow is cancelled");
            assertTrue(victim.method_5805());
            // Still 1.0: the cancelled blow did no partial damage either.
            assertEquals(1.0F, victim.method_6032());

            SapienceConfig.get().enableLethalVillagerFeuds = true;
            assertTrue(hit(attacker, victim, 5.0F), "with lethal feuds the blow lands");
            assertFalse(victim.method_5805());

            SapienceConfig.get().enableLethalVillagerFeuds = false;
            class_1646 another = villagers.get(2);
            // The third villager at 1 health with feuds off again, so a 5-point blow is lethal and
            // only the mod's master switch differs from the cancelled case.
            another.method_6033(1.0F);
            // The inner finally turns the mod back on even if the hit throws, before the outer
            // finally restores the feud flag.
            SapienceConfig.get().enabled = false;
            try {
                assertTrue(hit(attacker, another, 5.0F), "with the mod off the game decides alone");
            } finally {
                SapienceConfig.get().enabled = true;
            }
            assertFalse(another.method_5805());
        } finally {
            SapienceConfig.get().enableLethalVillagerFeuds = feuds;
            host.stop();
        }
    }

    /** A melee blow of the villager, as its combat deals it: damage with the villager's mob-attack source. */
    private static boolean hit(class_1646 attacker, class_1646 victim, float amount) {
        // The result of the damage call is what the assertions above read: true when the blow
        // landed, false when it was refused.
        return victim.method_5643(attacker.method_48923().method_48812(attacker), amount);
    }

    // --- job 10 ---------------------------------------------------------------------------------

    @Test
    void witnessesOfABrokenVillageBlockHoldItAgainstThePlayer(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            class_3218 world = host.server().method_30002();
            host.runCommand("tp 30 -51 30");
            // The cottage is registered near 30, 30, and westWall then searches within 8 blocks of
            // the player's position there.
            assertTrue(host.runCommand("/sapience placerepair").get(0).contains("registered"));
            List<class_1646> villagers = villagers(host);
            class_1646 witness = villagers.get(0);
            class_1646 away = villagers.get(villagers.size() - 1);
            class_2338 wall = westWall(world, witness.method_5667(), host.player().method_24515());
            // The player stands two blocks west of the wall; the witness is placed at wall x minus
            // 3.5 and z plus 1.5, at yaw 90.
            host.runCommand(String.format(Locale.ROOT, "tp %d.5 -51 %d.5", wall.method_10263() - 2, wall.method_10260()));
            witness.method_5808(wall.method_10263() - 3.5, -51.0, wall.method_10260() + 1.5, 90.0F, 0.0F);
            // The control villager goes to 0.5, -30.5, far from the cottage near 30, 30.
            away.method_5808(0.5, -51.0, -30.5, 0.0F, 0.0F);
            host.tick(1);

            host.runCommand(String.format(Locale.ROOT, "break %d %d %d", wall.method_10263(), wall.method_10264(), wall.method_10260()));
            UUID player = host.player().method_5667();
            assertTrue(remembers(witness, Memory.EventKind.WITNESSED_SABOTAGE, player), "the witness saw the sabotage");
            assertTrue(brain(witness).getPsychologySystem().getGrudge(player) > 0.0F);
            assertFalse(remembers(away, Memory.EventKind.WITNESSED_SABOTAGE, player), "a villager far away saw nothing");

            // A block that is no village's: the witness notices the change but takes no offence.
            host.runCommand("tp 40 -51 40");
            witness.method_5808(41.5, -51.0, 42.5, 0.0F, 0.0F);
            host.tick(1);
            // The count before the second break must not rise, since the block at 40, -52, 41
            // belongs to no village even though the witness stands beside it.
            int sabotage = count(witness, Memory.EventKind.WITNESSED_SABOTAGE, player);
            host.runCommand("break 40 -52 41");
            assertEquals(sabotage, count(witness, Memory.EventKind.WITNESSED_SABOTAGE, player));
        } finally {
            host.stop();
        }
    }

    /** The westmost protected block of the village cottage at ground level, near the given position. */
    private static class_2338 westWall(class_3218 world, UUID villager, class_2338 near) {
        // A 17 by 17 square at height -50 is scanned with x in the outer loop, so the first block
        // passing both checks has the lowest x, the westmost.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                class_2338 q = new class_2338(near.method_10263() + dx, -50, near.method_10260() + dz);
                if (!world.method_8320(q).method_26215()
                        && VillageManager.getInstance().isProtectedVillageBlock(villager, q)) return q;
            }
        }
        // An AssertionError fails the test and names the position that was searched around.
        throw new AssertionError("no protected block near " + near);
    }

    private static int count(class_1646 villager, Memory.EventKind kind, UUID about) {
        // Counts the memories about the entity whose kind matches; the test compares this count
        // before and after a break.
        return (int) brain(villager).getMemoryBank().recallAboutEntity(about).stream()
                .filter(m -> m.getEventKind() == kind).count();
    }

    @Test
    void nearbyBrainsNoticeBrokenAndPlacedBlocks(@TempDir Path gameDir) throws ReflectiveOperationException {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            List<class_1646> villagers = villagers(host);
            class_1646 near = villagers.get(0);
            class_1646 far = villagers.get(1);
            // The placed block at 34, 31 is about 4 blocks from the near villager at 30.5, 30.5
            // and about 15.5 from the far one at 30.5, 46.5.
            host.runCommand("tp 33.5 -51 30.5");
            host.runCommand("give cobblestone");
            near.method_5808(30.5, -51.0, 30.5, 0.0F, 0.0F);
            far.method_5808(30.5, -51.0, 46.5, 0.0F, 0.0F);
            host.runCommand("place 34 -51 31 cobblestone");
            // The expected gaze point is derived from the placed block's position and compared for
            // exact equality.
            class_243 placed = class_243.method_24953(new class_2338(34, -51, 31));
            assertEquals(placed, gaze(near), "the placed block caught the eye");
            assertNull(gaze(far), "15 blocks away nothing was noticed");

            endGlance(near);
            host.runCommand("break 34 -51 31");
            assertEquals(placed, gaze(near), "so did its removal");

            endGlance(near);
            SapienceConfig.get().enabled = false;
            try {
                host.runCommand("place 33 -51 32 cobblestone");
            } finally {
                SapienceConfig.get().enabled = true;
            }
            // The glance had already been ended, so null here means the disabled mod told no brain
            // about the placement.
            assertNull(gaze(near), "a disabled mod tells no brain");
        } finally {
            host.stop();
        }
    }

    /**
     * Ends the villager's glance, as its look would once the glance ran out (it only counts down while the
     * villager is idle), so that the next notice shows.
     */
    private static void endGlance(class_1646 villager) throws ReflectiveOperationException {
        // The private field is reached by reflection; zero is the value gaze() reads as not
        // glancing.
        Field ticks = VillagerBrain.class.getDeclaredField("transientGazeTicks");
        ticks.setAccessible(true);
        ticks.setInt(brain(villager), 0);
    }

    /** Where the villager's brain is glancing after a noticed block change, or null when it is not. */
    private static class_243 gaze(class_1646 villager) throws ReflectiveOperationException {
        VillagerBrain brain = brain(villager);
        Field ticks = VillagerBrain.class.getDeclaredField("transientGazeTicks");
        Field point = VillagerBrain.class.getDeclaredField("transientGazePoint");
        ticks.setAccessible(true);
        point.setAccessible(true);
        // The point is read only while the ticks are above zero, so once they reach zero its value
        // never matters.
        return ticks.getInt(brain) > 0 ? (class_243) point.get(brain) : null;
    }

    // --- job 15 ---------------------------------------------------------------------------------

    @Test
    void villagersDoNotTrampleFarmlandButOtherMobsDo(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            class_3218 world = host.server().method_30002();
            // Two 9 by 9 fields at height -52, one at x 30 for the villager and one at x 50 for
            // the zombie, 20 blocks apart.
            field(world, 30);
            field(world, 50);
            class_1646 villager = villagers(host).get(0);
            // Placed at -48, above the farmland at -52, so the villager drops onto the field.
            villager.method_5808(30.5, -48.0, 30.5, 0.0F, 0.0F);
            host.runCommand("summon zombie 50 -48 30");
            host.tick(30);
            assertTrue(villager.method_24828());
            assertEquals(0, trampled(world, 30), "the villager kept the field");
            // Exactly one cell changed, the one where the zombie landed.
            assertEquals(1, trampled(world, 50), "the zombie trampled its field where it landed");

            SapienceConfig.get().enabled = false;
            try {
                // Moved back to the same height so the villager falls again, and the fall must
                // happen while the mod is off, hence inside the try.
                villager.method_5808(30.5, -48.0, 30.5, 0.0F, 0.0F);
                host.tick(30);
            } finally {
                SapienceConfig.get().enabled = true;
            }
            assertEquals(1, trampled(world, 30), "with the mod off vanilla tramples");
        } finally {
            host.stop();
        }
    }

    /** A 9x9 patch of farmland centred on (x, 30). */
    private static void field(class_3218 world, int x) {
        // x runs from x-4 to x+4 and z from 26 to 34 at height -52, which is 81 cells.
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                world.method_8501(new class_2338(x + dx, -52, 30 + dz), class_2246.field_10362.method_9564());
            }
        }
    }

    /** How many cells of the patch centred on (x, 30) are no longer farmland but dirt. */
    private static int trampled(class_3218 world, int x) {
        int n = 0;
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                if (world.method_8320(new class_2338(x + dx, -52, 30 + dz)).method_27852(class_2246.field_10566)) n++;
            }
        }
        return n;
    }
}
