package com.allerel.sapience.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1646;
import net.minecraft.class_2244;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2756;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Navigation: the villagers' way to a bed inside a house leads round its walls to the door, as the game's path
 * finder finds it; the mod's sleep approach (startReachableSleepPath) takes only a safe path that reaches the
 * cell beside the bed exactly, so without such a path no villager lies down inside.
 */
class NavigationJobTest {

    @Test
    void villagersWalkInThroughTheCottageDoorAndSleepInItsBeds(@TempDir Path gameDir) {
        String devCommandsBefore = System.setProperty("sapience.devcommands", "true");
        ServerHost host = null;
        try {
            host = HostedServer.start(gameDir);
            host.tick(20);
            class_3218 world = host.server().method_30002();
            // A registered cottage with two beds, its door on the north side.
            host.runCommand("tp 0 -51 -14");
            assertTrue(host.runCommand("/sapience placerepair").get(0).contains("registered"));
            class_2338 door = null;
            Set<class_2338> beds = new HashSet<>();
            for (int x = -4; x <= 4; x++) {
                for (int z = -20; z <= -10; z++) {
                    for (int y = -51; y <= -48; y++) {
                        class_2338 pos = new class_2338(x, y, z);
                        class_2680 state = world.method_8320(pos);
                        if (state.method_26204() instanceof class_2323
                                && state.method_11654(class_2741.field_12533) == class_2756.field_12607) door = pos;
                        if (state.method_26204() instanceof class_2244) beds.add(pos);
                    }
                }
            }
            assertTrue(door != null && beds.size() == 4, "a door and two beds: " + door + " " + beds);

            // The villagers stand south-west of the cottage: to reach its door they walk round its west wall.
            List<class_1646> villagers = new ArrayList<>();
            for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                b.getVillager().method_5808(-4.5 - villagers.size(), -51.0, -9.5, 0.0F, 0.0F);
                villagers.add(b.getVillager());
            }
            host.runCommand("time add 13000");
            host.runCommand("/sapience forcesleep");
            Set<UUID> atDoor = new HashSet<>();
            boolean doorOpened = false;
            for (int t = 0; t < 600; t++) {
                host.tick(1);
                doorOpened |= world.method_8320(door).method_11654(class_2323.field_10945);
                for (class_1646 v : villagers) {
                    class_2338 feet = v.method_24515();
                    if (feet.method_10260() < door.method_10260()) atDoor.add(v.method_5667());
                }
            }

            List<class_1646> inBed = villagers.stream().filter(class_1646::method_6113).toList();
            assertFalse(inBed.isEmpty(), "a villager lies down in the cottage");
            for (class_1646 v : inBed) {
                assertTrue(beds.contains(v.method_18398().orElseThrow()), "sleeps in a cottage bed");
                assertTrue(atDoor.contains(v.method_5667()), "came round the house to its door");
            }
            assertTrue(doorOpened, "the door was opened for them");
        } finally {
            try {
                if (host != null) host.stop();
            } finally {
                if (devCommandsBefore == null) System.clearProperty("sapience.devcommands");
                else System.setProperty("sapience.devcommands", devCommandsBefore);
            }
        }
    }
}
