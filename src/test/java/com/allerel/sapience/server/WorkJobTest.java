package com.allerel.sapience.server;

import static com.allerel.sapience.server.HostedServer.assertAnyContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.building.BuildingSystem;
import com.allerel.sapience.villager.gathering.AnimalChorePolicy;
import com.allerel.sapience.villager.gathering.GatheringSystem;
import com.allerel.sapience.villager.needs.NeedType;
import com.allerel.sapience.villager.village.VillageManager;

import java.nio.file.Path;
import java.util.Set;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6, work: the villagers of the generated world (trees, a pond, grass) chop, mine, fish and farm on their own,
 * and what they gather lands in their inventories; with blocks in hand they build a home and repair it. Herding
 * needs livestock tagged as the village's ({@link AnimalChorePolicy}); the host has no animals, so only that rule
 * is tested.
 */
class WorkJobTest {

    private static int carried(class_1792 item) {
        int n = 0;
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) n += b.getInventory().countItem(item);
        return n;
    }

    @Test
    void villagersChopAndMineTheGeneratedWorld(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            for (int t = 0; t < 4000; t += 250) {
                host.tick(250);
                if (carried(class_1802.field_8583) > 0 && carried(class_1802.field_20412) > 0) break;
            }
            assertTrue(carried(class_1802.field_8583) > 0, "logs chopped from the trees");
            assertTrue(carried(class_1802.field_20412) > 0, "cobblestone mined from the stone below");
        } finally {
            host.stop();
        }
    }

    /**
     * Miners who decide to prospect at about the same time are offered the same staircase sites at the edge of
     * the village; each must take its own, or they dig out each other's treads and end up packed in one cell at
     * the bottom, too crowded to dig themselves out.
     */
    @Test
    void minersCutSeparateStaircasesAndDoNotEndUpPackedTogether(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(1250);
            for (int t = 1250; t < 3000; t += 250) {
                host.tick(250);
                Set<class_2338> underground = new java.util.HashSet<>();
                for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                    class_2338 feet = b.getVillager().method_24515();
                    if (feet.method_10264() >= -51) continue;
                    assertTrue(underground.add(feet), () -> "two villagers packed at " + feet);
                }
            }
        } finally {
            host.stop();
        }
    }

    /** Villagers who have eaten their bread and gone without food (as the days would leave them) fish in the pond. */
    @Test
    void aHungryVillagerWithoutFoodFishesInThePond(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                b.getInventory().removeItem(class_1802.field_8229, 64);
                var needs = b.getNeedSystem();
                needs.satisfy(NeedType.HUNGER, 0.1f - needs.getSatisfaction(NeedType.HUNGER));
            }
            // Checked often: a starving villager eats its catch soon after.
            for (int t = 0; t < 4000 && carried(class_1802.field_8429) == 0; t += 5) host.tick(5);
            assertTrue(carried(class_1802.field_8429) > 0, "cod caught in the pond");
        } finally {
            host.stop();
        }
    }

    @Test
    void ripeWheatOnFarmlandIsHarvestedIntoAnInventory(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            for (int x = 1; x <= 3; x++) {
                for (int z = 1; z <= 3; z++) {
                    host.runCommand("setblock " + x + " -52 " + z + " farmland");
                    assertAnyContains(host.runCommand("setblock " + x + " -51 " + z + " wheat[age=7]"), "Changed the block");
                }
            }
            for (int t = 0; t < 3000 && carried(class_1802.field_8861) == 0; t += 100) host.tick(100);
            assertTrue(carried(class_1802.field_8861) > 0, "a villager harvested the ripe wheat");
            var world = host.server().method_30002();
            int ripe = 0;
            int replanted = 0;
            for (int x = 1; x <= 3; x++) {
                for (int z = 1; z <= 3; z++) {
                    var state = world.method_8320(new class_2338(x, -51, z));
                    if (!state.method_27852(class_2246.field_10293)) continue;
                    if (((net.minecraft.class_2302) state.method_26204()).method_9825(state)) ripe++;
                    else replanted++;
                }
            }
            assertTrue(ripe < 9, "harvested cells no longer hold ripe wheat");
            assertTrue(replanted > 0, "harvested cells were replanted from the seeds the harvest dropped");
        } finally {
            host.stop();
        }
    }

    /**
     * Miners dig staircases down to the stone, mine at the bottom and fill the trench on the way back. The way up
     * must survive that: after a morning of work, every villager comes back to the surface during the next half day.
     */
    @Test
    void minersWhoDugDownComeBackToTheSurface(@TempDir Path gameDir) throws java.io.IOException {
        ServerHost host = HostedServer.start(gameDir);
        try {
            HostedServer.useConfig(host, "{\"activeSimulationDistance\": 160}");
            host.runCommand("tp 0 -51 40");
            host.tick(12000);
            Set<String> surfaced = new java.util.HashSet<>();
            for (int t = 0; t < 12000; t += 20) {
                host.tick(20);
                for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                    if (b.getVillager().method_24515().method_10264() >= -51) surfaced.add(b.getVillagerName());
                }
            }
            for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                assertTrue(surfaced.contains(b.getVillagerName()),
                        () -> b.getVillagerName() + " stayed below the surface at " + b.getVillager().method_24515());
            }
        } finally {
            HostedServer.stopWithDefaultConfig(host);
        }
    }

    @Test
    void withoutTerrainModificationNobodyChopsOrMines(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        SapienceConfig config = SapienceConfig.get();
        boolean before = config.allowTerrainModification;
        try {
            config.allowTerrainModification = false;
            for (int t = 0; t < 2000; t += 100) {
                host.tick(100);
                for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                    GatheringSystem.Task task = b.getGatheringSystem().getCurrentTask();
                    assertFalse(task == GatheringSystem.Task.WOODCUTTING || task == GatheringSystem.Task.MINING
                            || task == GatheringSystem.Task.FARMING, () -> b.getVillagerName() + " started " + task);
                }
            }
            assertEquals(0, carried(class_1802.field_8583), "no logs without terrain modification");
            assertEquals(0, carried(class_1802.field_20412), "no cobblestone without terrain modification");
        } finally {
            host.stop();
            config.allowTerrainModification = before;
        }
    }

    /**
     * Villagers carrying a stock of building blocks (what a day of mining leaves them) choose a site for the first
     * home and place its blocks; a wall block the player breaks is put back by a repair.
     */
    @Test
    void aHomeIsBuiltFromCarriedBlocksAndABrokenWallIsRepaired(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.runCommand("tp 0 -51 24");
            host.tick(20);
            for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                for (int stacks = 0; stacks < 3; stacks++) b.getInventory().addItem(new net.minecraft.class_1799(class_1802.field_20412, 64));
                // Food in hand, so no one goes fishing for food: a villager whose best skill becomes fishing
                // keeps to fishing, and a builder who does never gets to the repair.
                b.getInventory().addItem(new net.minecraft.class_1799(class_1802.field_8229, 32));
            }
            VillageManager villages = VillageManager.getInstance();
            VillageManager.StructureRecord home = null;
            // The first home is usually done after 2000-2800 ticks; when the roles change on the way (the
            // builder elected leader, another villager finishing the home) it has taken 3600 ticks and more.
            for (int t = 0; t < 6000 && home == null; t += 100) {
                host.tick(100);
                home = villages.getRepairableNear(new class_2338(0, -51, 0), 64 * 64).stream()
                        .filter(r -> r.completed() && r.type().isHome()).findFirst().orElse(null);
            }
            assertTrue(home != null, "a home was built");
            var world = host.server().method_30002();
            class_2338 wall = null;
            for (int dx = 0; dx < home.type().sizeX && wall == null; dx++) {
                class_2338 p = home.origin().method_10069(dx, 1, 0);
                if (!world.method_8320(p).method_26215()) wall = p;
            }
            assertTrue(wall != null, "the home has a front wall");
            var placed = world.method_8320(wall);
            host.runCommand("tp " + wall.method_10263() + " -51 " + (wall.method_10260() - 2));
            host.runCommand("break " + wall.method_10263() + " " + wall.method_10264() + " " + wall.method_10260());
            assertTrue(world.method_8320(wall).method_26215(), "the player broke the wall block");
            host.runCommand("tp 0 -51 24");
            for (int t = 0; t < 8000 && world.method_8320(wall).method_26215(); t += 100) host.tick(100);
            assertEquals(placed.method_26204(), world.method_8320(wall).method_26204(), "the wall was repaired");
        } finally {
            host.stop();
        }
    }

    @Test
    void onlyTaggedLivestockIsHerdedAndMilkTagsLastOneDay() {
        assertFalse(AnimalChorePolicy.explicitlyPermitted(null));
        assertFalse(AnimalChorePolicy.explicitlyPermitted(Set.of("pet")));
        assertTrue(AnimalChorePolicy.explicitlyPermitted(Set.of("pet", AnimalChorePolicy.OWNERSHIP_TAG)));
        assertEquals(AnimalChorePolicy.milkDayTag(48_000L), AnimalChorePolicy.milkDayTag(71_999L));
        assertFalse(AnimalChorePolicy.milkTagIsCurrent(Set.of(AnimalChorePolicy.milkDayTag(71_999L)), 72_000L));
        assertTrue(AnimalChorePolicy.milkTagIsCurrent(Set.of(AnimalChorePolicy.milkDayTag(-5L)), 0L));
    }

    @Test
    void aHomeIsFundedFromTheSharedPoolOnceHalfItsCoverIsThere() {
        int cover = Blueprint.getConsumableBlockCount(Blueprint.Type.FAMILY_COTTAGE);
        assertTrue(cover > 0, "the cottage blueprint consumes blocks");
        int half = (cover + 1) / 2;
        assertTrue(BuildingSystem.poolCanReserveHomeProject(Blueprint.Type.FAMILY_COTTAGE, 1, half, cover));
        assertFalse(BuildingSystem.poolCanReserveHomeProject(Blueprint.Type.FAMILY_COTTAGE, 1, half - 1, cover));
        assertFalse(BuildingSystem.poolCanReserveHomeProject(Blueprint.Type.FAMILY_COTTAGE, 0, cover, cover), "no home needed");
        assertFalse(BuildingSystem.poolCanReserveHomeProject(Blueprint.Type.WELL, 1, cover, cover), "not a home");
        assertEquals(Blueprint.Type.FAMILY_COTTAGE, BuildingSystem.firstShelterType(3, 10_000, 100), "three villagers share no group house");
    }
}
