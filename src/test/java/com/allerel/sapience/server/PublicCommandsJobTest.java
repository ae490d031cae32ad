package com.allerel.sapience.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.ServerHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: each public command answers the operator player. */
class PublicCommandsJobTest {

    @Test
    void eachPublicCommandAnswers(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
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
}
