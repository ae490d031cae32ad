/*
 * Runs each public command against a hosted server and checks that each printed something, with
 * neither the parser's unknown-command text nor an unexpected-error line, then checks the version
 * line. A second test ticks in 100-tick steps until some brain's inventory holds a given item. It
 * then moves the player onto that villager and expects its directions answer to cite what it saw
 * itself.
 */
package com.allerel.sapience.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1802;
import net.minecraft.class_243;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: each public command answers the operator player. */
class PublicCommandsJobTest {

    @Test
    void eachPublicCommandAnswers(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            // 100 ticks first, so the villagers have brains before the commands read them.
            host.tick(100);
            for (String command : List.of("/villager", "/villager directions", "/villager directions home",
                    "/sapience", "/sapience stats", "/sapience recap", "/sapience version", "/sapience reload",
                    "/sapience villages", "/sapience history", "/sapience legend", "/sapience help")) {
                List<String> lines = host.runCommand(command);
                assertFalse(lines.isEmpty(), command + " printed nothing");
                assertTrue(lines.stream().noneMatch(l -> l.contains("Unknown or incomplete command")
                        || l.contains("unexpected error")), command + ": " + lines);
            }
            assertTrue(host.runCommand("/sapience version").contains("[Player] Sapience version 1.0.0"));
        } finally {
            host.stop();
        }
    }

    /** A villager who has chopped a tree can say where the wood is, from what it saw itself. */
    @Test
    void aWoodcutterGivesDirectionsToTheWood(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            VillagerBrain woodcutter = null;
            // Stops at the first check that finds such a brain: at most 40 checks, 4000 ticks.
            for (int t = 0; t < 4000 && woodcutter == null; t += 100) {
                host.tick(100);
                woodcutter = SmartVillagerManager.getInstance().getAllBrains().stream()
                        .filter(b -> b.getInventory().countItem(class_1802.field_8583) > 0).findFirst().orElse(null);
            }
            assertTrue(woodcutter != null, "no villager chopped a tree");
            class_243 at = woodcutter.getVillager().method_19538();
            // Locale.ROOT keeps a dot as the decimal separator, so the tp command parses whatever
            // the JVM's default locale is.
            host.runCommand(String.format(Locale.ROOT, "/tp %.3f %.3f %.3f", at.field_1352, at.field_1351, at.field_1350));
            String name = woodcutter.getVillagerName();
            List<String> lines = host.runCommand("/villager directions wood");
            assertTrue(lines.stream().anyMatch(l -> l.contains(name) && l.contains("I saw it myself")), lines::toString);
        } finally {
            host.stop();
        }
    }
}
