/*
 * Starts a server, counts the villagers within 32 blocks of the player, and checks that the brain
 * manager holds exactly one brain per villager. It then checks that a brain's hunger value changes
 * over 400 ticks. Finally, /villager must head its output with the nearest villager's name, and
 * /sapience stats must report the same population.
 */
package com.allerel.sapience.server;

import static com.allerel.sapience.server.HostedServer.assertAnyContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1646;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2: the world's villagers get a brain each that ticks; /villager and /sapience stats read them. */
class LivingVillagersJobTest {

    @Test
    void everyVillagerHasATickingBrain(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            // Villagers are gathered before any tick, so the counts are compared against the world
            // as loaded; a brain for a villager outside the 32-block box would make the counts
            // differ.
            List<class_1646> villagers = host.server().method_30002().method_8390(class_1646.class,
                    host.player().method_5829().method_1014(32.0), v -> true);
            host.tick(20);
            SmartVillagerManager manager = SmartVillagerManager.getInstance();
            assertEquals(villagers.size(), manager.getActiveBrainCount());
            for (class_1646 v : villagers) assertNotNull(manager.getBrain(v), v + " has no brain");

            VillagerBrain some = manager.getAllBrains().iterator().next();
            float hunger = some.debugHungerSatisfaction();
            host.tick(400);
            assertNotEquals(hunger, some.debugHungerSatisfaction(), "needs move as the brain ticks");

            // The nearest villager is found by squared distance to the player, the one /villager
            // is expected to inspect.
            class_1646 nearest = villagers.stream()
                    .min(Comparator.comparingDouble(v -> v.method_5858(host.player()))).orElseThrow();
            List<String> inspected = host.runCommand("/villager");
            assertEquals("[Player] §6§l=== " + manager.getBrain(nearest).getVillagerName() + " ===", inspected.get(0));
            assertAnyContains(inspected, "Personality:");
            assertAnyContains(host.runCommand("/sapience stats"), "Population: §f" + villagers.size());
        } finally {
            host.stop();
        }
    }
}
