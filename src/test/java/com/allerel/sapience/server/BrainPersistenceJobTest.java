/*
 * Runs a hosted server in a temporary game directory and lets it tick. It then records each
 * brain's identity and the first line of /villager, and stops the server. A second server then
 * starts on the same directory and must show the same identities and the same first line. The two
 * servers share only that directory. The active brain count checked between them shows that
 * stopping emptied the session, so any match after the restart comes from what was saved.
 */
package com.allerel.sapience.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.ServerHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: a villager's brain is saved with the villager and read back when the world is opened again. */
class BrainPersistenceJobTest {

    @Test
    void brainsComeBackAfterARestart(@TempDir Path gameDir) {
        ServerHost first = HostedServer.start(gameDir);
        Map<UUID, String> before;
        List<String> inspectedBefore;
        try {
            // The world's villagers get brains on their first ticks, so a hundred ticks come
            // before anything is read.
            first.tick(100);
            before = identities();
            inspectedBefore = first.runCommand("/villager");
        } finally {
            first.stop();
        }
        assertFalse(before.isEmpty());
        assertEquals(0, SmartVillagerManager.getInstance().getActiveBrainCount(), "stopping clears the session");

        ServerHost second = HostedServer.start(gameDir);
        try {
            assertEquals(before, identities(), "the same villagers, each with its name and genes");
            assertEquals(inspectedBefore.get(0), second.runCommand("/villager").get(0));
        } finally {
            second.stop();
        }
    }

    /**
     * Keys each entry by the villager's UUID in a TreeMap, so two maps compare equal whatever
     * order getAllBrains yields. A second brain with the same UUID would overwrite the first.
     */
    private static Map<UUID, String> identities() {
        Map<UUID, String> out = new TreeMap<>();
        for (VillagerBrain brain : SmartVillagerManager.getInstance().getAllBrains()) {
            out.put(brain.getVillager().method_5667(), brain.getVillagerName() + " / "
                    + brain.getGenome().hueName() + " " + brain.getGenome().vigorName());
        }
        return out;
    }
}
