package com.allerel.sapience.server;

import static com.allerel.sapience.server.HostedServer.assertAnyContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.society.SocietySystem;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.VillageManager;

import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_2246;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 7: the villagers elect a council; a farmer's harvest earns the village its harvest supper in the
 * afternoon; the ruler's death brings a funeral and anarchy, and a new election once the cooldown has run;
 * with enablePolitics / enableReligion off, neither system ticks.
 */
class PoliticsReligionJobTest {
    static {
        // /sapience farm, the development command that sets a villager to farm.
        System.setProperty("sapience.devcommands", "true");
    }

    private static final String SUPPER = "The harvest supper begins after a good yield.";

    @Test
    void electionHarvestSupperFuneralAndReelection(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            class_3218 world = host.server().method_30002();
            SocietySystem society = SocietySystem.getInstance();
            ReligionSystem religion = ReligionSystem.getInstance();
            host.tick(200);
            UUID ruler = society.getRulerId();
            assertNotNull(ruler, "a leader was elected");
            assertEquals(SocietySystem.GovernmentType.COUNCIL, society.getGovernment());
            assertAnyContains(host.output(), "has been elected leader §8(council)");

            // A field of ripe wheat beside the farmer; the farmer brings it in.
            VillagerBrain farmer = SmartVillagerManager.getInstance().getAllBrains().stream()
                    .filter(b -> VillageManager.getInstance().getRole(b.getVillager().method_5667())
                            == VillageManager.VillageRole.FARMER)
                    .findFirst().orElseThrow();
            class_2338 at = farmer.getVillager().method_24515();
            for (int dx = 2; dx < 6; dx++) {
                for (int dz = -2; dz < 2; dz++) {
                    class_2338 cell = at.method_10069(dx, 0, dz);
                    world.method_8501(cell.method_10074(), class_2246.field_10362.method_9564());
                    world.method_8501(cell, class_2246.field_10293.method_9564().method_11657(class_2302.field_10835, 7));
                }
            }
            host.runCommand("tp " + at.method_10263() + " " + at.method_10264() + " " + at.method_10260());
            host.runCommand("/sapience farm");
            host.tick(600);
            assertTrue(religion.getHarvestsSinceFestival() >= ReligionSystem.harvestThreshold(4),
                    "harvested " + religion.getHarvestsSinceFestival());

            // The supper is held in the afternoon after the harvest, and ends.
            assertFalse(host.output().stream().anyMatch(l -> l.contains(SUPPER)), "no supper in the morning");
            host.runCommand("time add " + (9_400L - world.method_8532() % 24_000L + 24_000L) % 24_000L);
            host.tick(200);
            assertEquals(ReligionSystem.Ritual.HARVEST_FESTIVAL, religion.getActiveRitual());
            assertTrue(VillageManager.getInstance().isFestivalActive(farmer.getVillager().method_5667()));
            assertAnyContains(host.output(), SUPPER);
            assertEquals(0, religion.getHarvestsSinceFestival(), "the supper spent the harvest");
            host.tick(400);
            assertNull(religion.getActiveRitual(), "the supper is over");

            // A newcomer arrives beside the ruler, who then dies: the newcomer sees it and a funeral is held;
            // the village is without a ruler until the next election.
            class_2338 rulerAt = SmartVillagerManager.getInstance().getBrain(ruler).getVillager().method_24515();
            host.runCommand("summon villager " + (rulerAt.method_10263() + 1) + " " + rulerAt.method_10264() + " "
                    + rulerAt.method_10260());
            host.tick(20);
            assertAnyContains(host.runCommand("kill " + ruler), "The village gathers to remember the dead.");
            assertEquals(ReligionSystem.Ritual.FUNERAL_RITES, religion.getActiveRitual());
            assertEquals(ruler, religion.getRitualSubject());
            assertEquals(SocietySystem.GovernmentType.ANARCHY, society.getGovernment());
            assertNull(society.getRulerId());

            // With four villagers again, the villagers elect anew once the cooldown has run.
            host.tick(2500);
            assertEquals(SocietySystem.GovernmentType.COUNCIL, society.getGovernment());
            assertNotNull(society.getRulerId());
            assertNotEquals(ruler, society.getRulerId());
            assertEquals(2, Chronicle.all().stream().filter(l -> l.contains("rose to power")).count());
        } finally {
            host.stop();
        }
    }

    @Test
    void politicsAndReligionTickOnlyWhileTheConfigSwitchesThemOn(@TempDir Path gameDir) throws Exception {
        ServerHost host = HostedServer.start(gameDir);
        try {
            HostedServer.useConfig(host, "{\"enablePolitics\": false, \"enableReligion\": false}");
            assertFalse(SapienceConfig.get().enablePolitics);
            class_3218 world = host.server().method_30002();
            host.tick(1300);
            SocietySystem society = SocietySystem.getInstance();
            assertNull(society.getRulerId(), "no election without politics");
            assertEquals(SocietySystem.GovernmentType.ANARCHY, society.getGovernment());
            assertFalse(society.isNamed(), "the society does not name the village");

            // A harvest worth a supper, in the afternoon: still none without religion.
            ReligionSystem religion = ReligionSystem.getInstance();
            religion.restoreHarvestState(20, world.method_8510(), VillageManager.getInstance().getVillageCenter());
            host.runCommand("time add " + (9_400L - world.method_8532() % 24_000L + 24_000L) % 24_000L);
            host.tick(200);
            assertNull(religion.getActiveRitual(), "no supper without religion");

            // A villager dies before a witness: no funeral is held (it would never end, untended).
            VillagerBrain dying = SmartVillagerManager.getInstance().getAllBrains().iterator().next();
            class_2338 diesAt = dying.getVillager().method_24515();
            host.runCommand("summon villager " + (diesAt.method_10263() + 1) + " " + diesAt.method_10264() + " "
                    + diesAt.method_10260());
            host.tick(20);
            host.runCommand("kill " + dying.getVillager().method_5667());
            assertNull(religion.getActiveRitual(), "no funeral without religion");

            // Switched back on, both tick again.
            HostedServer.useConfig(host, "{}");
            host.tick(200);
            assertEquals(ReligionSystem.Ritual.HARVEST_FESTIVAL, religion.getActiveRitual());
            assertNotNull(society.getRulerId());
            assertTrue(society.isNamed());
        } finally {
            HostedServer.stopWithDefaultConfig(host);
        }
    }
}
