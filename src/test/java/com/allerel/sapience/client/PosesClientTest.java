package com.allerel.sapience.client;

import static com.allerel.sapience.client.ClientFrames.assertDrew;
import static com.allerel.sapience.client.ClientFrames.villager;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.fabricmc.loader.impl.launch.ClientHost;
import net.minecraft.class_2350;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: the arms and body pose from VillagerPhysicalPose, and a bedless sleeper lying toward its yaw. */
class PosesClientTest {

    @Test
    void physicalPoseAndGroundSleep(@TempDir Path gameDir) {
        ClientHost host = ClientHost.start(gameDir);
        try {
            ClientScene scene = ClientScene.setUp(host);
            List<String> frame = host.frame();

            // Eating: arms lifted and pulled in, body leaning, as VillagerPhysicalPose resolves it.
            VillagerPhysicalPose.Transform eating = VillagerPhysicalPose.resolve(VillagerEquipmentPose.Kind.GENERIC,
                    0.0F, 0.0F, 0.0F, true, false, false);
            List<String> eater = villager(frame, scene.eater);
            assertDrew(eater, String.format(Locale.ROOT, "part arms [3 cuboids] pivot 0.00/%.2f/%.2f rot %.2f/%.2f/%.2f",
                    eating.sleevePivotY(), eating.sleevePivotZ(), eating.sleevePitch(), eating.sleeveYaw(),
                    eating.sleeveRoll()));
            assertDrew(eater, String.format(Locale.ROOT, "part body [1 cuboid] pivot 0.00/0.00/0.00 rot %.2f/",
                    eating.bodyPitch()));

            // Sprinting with a blade: the sprint lean (independent of the stride).
            VillagerPhysicalPose.Transform sprint = VillagerPhysicalPose.resolve(VillagerEquipmentPose.Kind.BLADE,
                    0.0F, 0.0F, 0.0F, false, true, false);
            List<String> guard = villager(frame, scene.guard);
            assertDrew(guard, String.format(Locale.ROOT, "part arms [3 cuboids] pivot 0.00/%.2f/%.2f rot ",
                    sprint.sleevePivotY(), sprint.sleevePivotZ()));
            assertDrew(guard, String.format(Locale.ROOT,
                    "[entity_cutout_no_cull(minecraft:textures/entity/villager/villager.png)]"
                    + " part body [1 cuboid] pivot 0.00/0.00/0.00 rot %.2f/", sprint.bodyPitch()));

            // Asleep on the ground with yaw 90 and no bed: lying toward the yaw's direction, arms as the model
            // defines them (not the pose of the villager drawn before it).
            List<String> sleeper = villager(frame, scene.sleeper);
            assertDrew(sleeper, "] pose sleeping, lying toward " + class_2350.method_10150(90.0).method_10151());
            assertDrew(sleeper, "part arms [3 cuboids] pivot 0.00/3.00/-1.00 rot -0.75/0.00/0.00");
            assertDrew(sleeper, "part body [1 cuboid] pivot 0.00/0.00/0.00 rot 0.00/0.00/0.00");

            // On the server the eater stops using its bread and the sleeper rises (the brain's riseFromGroundSleep
            // stands it up): the next frame draws both as the server now has them.
            scene.eater.method_6021();
            scene.sleeper.method_18380(net.minecraft.class_4050.field_18076);
            frame = host.frame();
            VillagerPhysicalPose.Transform holding = VillagerPhysicalPose.resolve(VillagerEquipmentPose.Kind.GENERIC,
                    0.0F, 0.0F, 0.0F, false, false, false);
            assertDrew(villager(frame, scene.eater), String.format(Locale.ROOT,
                    "part arms [3 cuboids] pivot 0.00/%.2f/%.2f rot %.2f/", holding.sleevePivotY(),
                    holding.sleevePivotZ(), holding.sleevePitch()));
            assertDrew(villager(frame, scene.sleeper), "] pose upright, body yaw 90.0");
        } finally {
            host.disconnect();
        }
    }
}
