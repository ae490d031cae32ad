/*
 * Checks that the village name, the government and the chronicle survive a server restart through
 * sapience_civilization.json in the world directory. The first server ticks past its start, and
 * the file must not exist yet. It then ticks up to the next multiple of 6000 world ticks, where
 * the file must appear. The test captures the session's chronicle and stops the server. A second
 * server on the same directory must report the same identity as CivilizationState's last loaded
 * identity. It must also hold the same chronicle and print a /sapience history header naming the
 * village.
 */
package com.allerel.sapience.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.society.SocietySystem;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.CivilizationState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.ServerHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: the civilization is saved when the server stops and every 6000 ticks, and loaded when it starts. */
class CivilizationStateJobTest {

    @Test
    void civilizationComesBackAfterARestart(@TempDir Path gameDir) throws Exception {
        Path saved = gameDir.resolve("world").resolve("sapience_civilization.json");
        ServerHost first = HostedServer.start(gameDir);
        String name;
        SocietySystem.GovernmentType government;
        List<String> chronicle;
        try {
            first.tick(200);
            assertFalse(Files.exists(saved), "nothing saved before the autosave tick");
            // This steps exactly to the next multiple of 6000. At world time 200 that is 6000 -
            // 200 = 5800 ticks. If now were already a multiple, the step would be a full 6000
            // rather than zero.
            long now = first.server().method_30002().method_8510();
            first.tick((int) (6000 - now % 6000));
            assertTrue(Files.exists(saved), "the autosave at world time 6000");
            SocietySystem society = SocietySystem.getInstance();
            name = society.getVillageName();
            government = society.getGovernment();
            chronicle = Chronicle.all();
            assertFalse(chronicle.isEmpty(), "the first leader's election is in the chronicle");
        } finally {
            first.stop();
        }
        // The chronicle is emptied when the server stops, so the list compared after the restart
        // cannot be left over from the first session.
        assertTrue(Chronicle.all().isEmpty(), "stopping clears the session");

        ServerHost second = HostedServer.start(gameDir);
        try {
            CivilizationState.LoadedIdentity loaded = CivilizationState.getLastLoadedIdentity();
            assertNotNull(loaded);
            assertEquals(name, loaded.villageName());
            // The loaded identity is compared against the government enum's name rather than the
            // enum itself.
            assertEquals(government.name(), loaded.government());
            assertEquals(chronicle, Chronicle.all());
            List<String> history = second.runCommand("/sapience history");
            assertTrue(history.get(0).contains("Chronicle of " + name), history.get(0));
        } finally {
            second.stop();
        }
    }
}
