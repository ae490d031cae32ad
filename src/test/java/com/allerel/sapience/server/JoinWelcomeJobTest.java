/*
 * Starts the same game folder twice and compares the joining player's chat lines. The first start
 * prints four translated welcome lines, the names hint among them; the second prints the other
 * three, so whatever records that the hint was shown survives a stop and restart in that folder.
 */
package com.allerel.sapience.server;

import static com.allerel.sapience.server.HostedServer.said;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.ServerHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: the welcome on joining, translated; the names hint only on the first join; the operator's line. */
class JoinWelcomeJobTest {

    @Test
    void welcomeLinesAndTheNamesHintOnce(@TempDir Path gameDir) {
        ServerHost first = HostedServer.start(gameDir);
        List<String> firstJoin = first.output();
        first.stop();
        assertEquals(List.of(said("text.sapiencelv.welcome.active"), said("text.sapiencelv.welcome.controls"),
                said("text.sapiencelv.welcome.names"), said("text.sapiencelv.welcome.operator")), firstJoin);
        // Checks the actual English text, because said falls back to the key itself when a
        // translation is missing, which the list comparison alone would not catch.
        assertEquals("[Player] Sapience is active: the villagers here have names, needs, memories and lives of their own.",
                firstJoin.get(0));

        ServerHost second = HostedServer.start(gameDir);
        List<String> secondJoin = second.output();
        second.stop();
        assertEquals(List.of(said("text.sapiencelv.welcome.active"), said("text.sapiencelv.welcome.controls"),
                said("text.sapiencelv.welcome.operator")), secondJoin);
    }
}
