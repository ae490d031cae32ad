package com.allerel.sapience.client;

import static com.allerel.sapience.client.ClientFrames.assertDrew;
import static com.allerel.sapience.client.ClientFrames.assertNotDrew;
import static com.allerel.sapience.client.ClientFrames.villager;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.brain.SmartVillagerManager;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.impl.launch.ClientHost;
import net.minecraft.class_1304;
import net.minecraft.class_1799;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 19: the armour and held-item layers the mod registers on the villager renderer draw each villager's gear. */
class FeatureLayersClientTest {

    @Test
    void armourAndHeldItemsDrawn(@TempDir Path gameDir) {
        ClientHost host = ClientHost.start(gameDir);
        try {
            ClientScene scene = ClientScene.setUp(host);
            List<String> frame = host.frame();

            // Full iron armour: fitted helmet, chest plates and sleeves; leggings and boots on the biped armour
            // models.
            List<String> guard = villager(frame, scene.guard);
            String outer = "[armor_cutout_no_cull(minecraft:textures/models/armor/iron_layer_1.png)] part ";
            String inner = "[armor_cutout_no_cull(minecraft:textures/models/armor/iron_layer_2.png)] part ";
            assertDrew(guard, outer + "helmet [7 cuboids]");
            assertDrew(guard, outer + "chest [5 cuboids]");
            assertDrew(guard, outer + "sleeves [3 cuboids]");
            assertDrew(guard, inner + "body [1 cuboid]");
            assertDrew(guard, inner + "right_leg");
            assertDrew(guard, outer + "left_leg");
            assertDrew(guard, "] item iron_sword x1");

            List<String> eater = villager(frame, scene.eater);
            assertDrew(eater, "[armor_cutout_no_cull(minecraft:textures/models/armor/diamond_layer_1.png)] part helmet");
            assertNotDrew(eater, "part chest");
            assertDrew(eater, "] item bread x1");

            List<String> farmer = villager(frame, scene.farmer);
            assertNotDrew(farmer, "armor_cutout_no_cull");
            assertDrew(farmer, "] item iron_hoe x1");

            List<String> behind = villager(frame, scene.behind);
            assertNotDrew(behind, "armor_cutout_no_cull");
            assertNotDrew(behind, "] item ");

            // On the server the guard puts its helmet away (into its inventory, as the military system stows
            // armour): the next frame draws the guard without it.
            class_1799 helmet = scene.guard.method_6118(class_1304.field_6169);
            assertTrue(SmartVillagerManager.getInstance().getBrain(scene.guard).getInventory().addItem(helmet.method_7972()));
            scene.guard.method_5673(class_1304.field_6169, class_1799.field_8037);
            List<String> after = villager(host.frame(), scene.guard);
            assertNotDrew(after, outer + "helmet");
            assertDrew(after, outer + "chest [5 cuboids]");
        } finally {
            host.disconnect();
        }
    }
}
