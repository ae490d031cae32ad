package com.allerel.sapience.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.inventory.VillagerInventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.impl.launch.ClientHost;
import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4050;

/**
 * The villagers the client tests look at, set up on the client's integrated server: the world's four villagers and
 * two summoned ones, named by the mod's brains on their first ticks, teleported around the player (who stands at the
 * spawn looking south) as {@code /tp} does, and given what each shows the way the game or the brain gives it.
 * Nothing ticks after the set-up, so the brains change none of it before the frame.
 */
final class ClientScene {
    /** Ticks for every brain to initialise (naming its villager) and settle its first nameplate. */
    private static final int NAMING_TICKS = 21;

    /** Right in front of the player, within reach: the crosshair is on it. Full iron armour and a sword, sprinting. */
    final class_1646 guard;
    /** Holding a hoe. */
    final class_1646 farmer;
    /** Eating bread, in a diamond helmet. */
    final class_1646 eater;
    /** Asleep on the ground, with no bed, yaw 90. */
    final class_1646 sleeper;
    /** Behind the player. */
    final class_1646 behind;
    /** 30 blocks ahead: beyond the mod's nameplate radius, within vanilla's 64 blocks. */
    final class_1646 far;

    private ClientScene(List<class_1646> villagers) {
        // The brains arm their warriors on the first ticks: the villager behind the player is one with nothing
        // in its hands.
        behind = villagers.stream().filter(v -> v.method_6047().method_7960() && v.method_6079().method_7960())
                .findFirst().orElseThrow(() -> new AssertionError("every villager holds something: " + villagers));
        List<class_1646> rest = new ArrayList<>(villagers);
        rest.remove(behind);
        guard = rest.get(0);
        farmer = rest.get(1);
        eater = rest.get(2);
        sleeper = rest.get(3);
        far = rest.get(4);
    }

    static ClientScene setUp(ClientHost host) {
        ServerHost server = host.server();
        class_3218 world = server.server().method_30002();
        server.runCommand("summon villager 20.5 -51 20.5");
        server.runCommand("summon villager 22.5 -51 20.5");
        server.tick(NAMING_TICKS);
        List<class_1646> villagers = villagers(world);
        assertEquals(6, villagers.size(), villagers::toString);
        ClientScene scene = new ClientScene(villagers);

        class_3222 player = server.player();
        double x = player.method_23317();
        double y = player.method_23318();
        double z = player.method_23321();
        teleport(world, scene.guard, x, y, z + 2.5, 180.0F);
        teleport(world, scene.farmer, x - 3.0, y, z + 6.0, 90.0F);
        teleport(world, scene.eater, x + 3.0, y, z + 7.0, 200.0F);
        teleport(world, scene.sleeper, x, y, z + 9.0, 90.0F);
        teleport(world, scene.behind, x + 2.0, y, z - 6.0, 0.0F);
        teleport(world, scene.far, x + 4.0, y, z + 30.0, 180.0F);

        // The guard: armour and sword from its inventory, as the brain's combat and military equip them
        // (VillagerInventory.equipBestArmor / equipBestWeapon), sprinting as combat closes on a threat.
        VillagerInventory guardInventory = brain(scene.guard).getInventory();
        for (var item : List.of(class_1802.field_8743, class_1802.field_8523, class_1802.field_8396,
                class_1802.field_8660, class_1802.field_8371)) {
            guardInventory.addItem(new class_1799(item));
        }
        guardInventory.equipBestArmor();
        guardInventory.equipBestWeapon();
        scene.guard.method_5728(true);
        assertEquals(class_1802.field_8371, scene.guard.method_6047().method_7909());
        assertEquals(class_1802.field_8523, scene.guard.method_6118(class_1304.field_6174).method_7909());

        // The farmer: the hoe it works with, held as the brain's working-tool visual holds it.
        brain(scene.farmer).getInventory().addItem(new class_1799(class_1802.field_8609));
        scene.farmer.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8609));

        // The eater: a helmet from its inventory; for the meal it stands still with the bread in its main hand
        // (as the brain's meal holds it) and eats it, using the item in that hand.
        brain(scene.eater).getInventory().addItem(new class_1799(class_1802.field_8805));
        brain(scene.eater).getInventory().equipBestArmor();
        scene.eater.method_5942().method_6340();
        scene.eater.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8229));
        scene.eater.method_6019(class_1268.field_5808);

        // The sleeper: the brain's ground sleep takes the sleeping pose with no bed.
        scene.sleeper.method_18380(class_4050.field_18078);
        return scene;
    }

    /** The server world's villagers, in the order they joined it. */
    private static List<class_1646> villagers(class_3218 world) {
        List<class_1646> villagers = new ArrayList<>();
        for (class_1297 entity : world.method_27909()) {
            if (entity instanceof class_1646 villager && villager.method_5805()) villagers.add(villager);
        }
        return villagers;
    }

    private static VillagerBrain brain(class_1646 villager) {
        VillagerBrain brain = SmartVillagerManager.getInstance().getBrain(villager);
        assertNotNull(brain, () -> "no brain for " + villager);
        return brain;
    }

    /** As TeleportCommand does for a mob: Entity.teleport, then its path is dropped and it stands. */
    private static void teleport(class_3218 world, class_1646 villager, double x, double y, double z, float yaw) {
        villager.method_48105(world, x, y, z, Set.of(), yaw, 0.0F);
        villager.method_5942().method_6340();
        villager.method_18799(villager.method_18798().method_18805(1.0, 0.0, 1.0));
        villager.method_24830(true);
    }

    /** The villager's name as the brain gave it (the frame prints it, with a mood's trend glyph if any). */
    static String name(class_1646 villager) {
        return brain(villager).getVillagerName();
    }
}
