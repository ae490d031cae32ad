/*
 * Runs whole-server scenarios for a villager who dies or changes form. One test has the player
 * punch a villager to death beside a witness. It checks the chronicle, the grave, the removed
 * brain, the witness's memory and the player's killer status. Another turns a villager into a
 * witch by lightning and follows the witch through a restart, its standing with the village and
 * its own death. The third has a zombie deal the killing blow, first with conversion prevented by
 * config and then with it allowed, and cures the zombie villager back. The static block sets
 * sapience.devcommands before any server starts so /sapience placerepair is available.
 */
package com.allerel.sapience.server;

import static com.allerel.sapience.server.VillagerJobs.brain;
import static com.allerel.sapience.server.VillagerJobs.remembers;
import static com.allerel.sapience.server.VillagerJobs.stepTo;
import static com.allerel.sapience.server.VillagerJobs.villagers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.memory.Memory;
import com.allerel.sapience.villager.social.RememberingWitch;
import com.allerel.sapience.villager.social.RememberingZombieVillager;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.VillageManager;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1267;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1640;
import net.minecraft.class_1641;
import net.minecraft.class_1642;
import net.minecraft.class_1646;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 13 (a villager's death: chronicle, grave, grief, the killer marked) and 14 (lightning,
 * zombie conversion and cure, the witch who remembers), from the start of the server.
 */
class DeathsTransformationsJobTest {
    static {
        // /sapience placerepair, a development command, gives the village its first finished house.
        System.setProperty("sapience.devcommands", "true");
    }

    // --- job 13 ---------------------------------------------------------------------------------

    @Test
    void aVillagerSlainByThePlayerIsChronicledBuriedAndGrieved(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(40);
            class_3218 world = host.server().method_30002();
            // The house placerepair registers is what the next assertion relies on to treat the
            // first villager's village as established.
            assertTrue(host.runCommand("/sapience placerepair").get(0).contains("registered"));
            List<class_1646> villagers = villagers(host);
            assertTrue(VillageManager.getInstance().isEstablishedVillage(villagers.get(0).method_5667()));
            class_1646 victim = villagers.get(0);
            class_1646 witness = villagers.get(1);
            UUID id = victim.method_5667();
            String name = brain(victim).getVillagerName();
            UUID player = host.player().method_5667();
            // Runs at most 40 rounds of 10 ticks and ends early once the victim no longer passes
            // method_5805. Each round moves the witness two blocks along x from the victim so it
            // stays at hand, then steps the player to the victim and attacks.
            for (int i = 0; i < 40 && victim.method_5805(); i++) {
                witness.method_5808(victim.method_23317() + 2.0, victim.method_23318(), victim.method_23321(), 0.0F, 0.0F);
                stepTo(host, victim);
                host.runCommand("attack " + id);
                host.tick(10);
            }
            assertFalse(victim.method_5805(), "twenty punches kill a villager");

            // Only the ten most recent chronicle lines are searched for one naming both the victim
            // and the player. The message supplier builds its listing only if the assertion fails.
            assertTrue(Chronicle.recent(10).stream().anyMatch(l -> l.contains(name) && l.contains("Player")),
                    () -> "the chronicle names the killer: " + Chronicle.recent(10));
            VillageManager.BurialRecord burial = VillageManager.getInstance().getBurial(id);
            assertNotNull(burial, "the dead is buried");
            assertNotNull(burial.gravePos(), "the village raised a grave");
            // The recorded grave position must also hold a block in the live world, one for which
            // method_26215 is false.
            assertFalse(world.method_8320(burial.gravePos()).method_26215());
            assertNull(SmartVillagerManager.getInstance().getBrain(id), "the brain is gone with its villager");
            assertTrue(remembers(witness, Memory.EventKind.WITNESSED_DEATH, id), "the witness saw the death");
            // killerThreat is evaluated at the current world time, right after the death.
            assertEquals(VillageManager.KillerThreat.WANTED,
                    VillageManager.getInstance().killerThreat(player, world.method_8510()), "the player is a known killer");

            // A death with no killer (kill) marks no one.
            class_1646 other = villagers(host).get(0);
            // A kill command gives the death no attacker. The villager is still buried, and the
            // threat lookup, made here for the witness's UUID, stays NONE.
            host.runCommand("kill " + other.method_5667());
            assertNotNull(VillageManager.getInstance().getBurial(other.method_5667()));
            assertEquals(VillageManager.KillerThreat.NONE,
                    VillageManager.getInstance().killerThreat(witness.method_5667(), world.method_8510()));
        } finally {
            host.stop();
        }
    }

    // --- job 14 ---------------------------------------------------------------------------------

    @Test
    void lightningMakesAWitchWhoRemembersAndHoldsFireOnTheVillage(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        UUID original;
        String name;
        try {
            host.tick(40);
            class_1646 villager = villagers(host).get(0);
            // Alone, so the bolt (which strikes everything within 3 blocks) turns only this villager.
            villager.method_5808(30.5, villager.method_23318(), -30.5, 0.0F, 0.0F);
            original = villager.method_5667();
            name = brain(villager).getVillagerName();
            // The bolt is aimed by the villager's UUID. Two ticks pass before the world is
            // searched for the remembering witch.
            host.runCommand("lightning " + original);
            host.tick(2);
            class_1640 witch = witch(host.server().method_30002());
            // The witch must also be a RememberingWitch. Through it, it must carry the original
            // villager's UUID, still be accepted by the village, and hold a brain snapshot whose
            // name entry matches.
            RememberingWitch memory = (RememberingWitch) witch;
            assertEquals(original, memory.sapience$originalVillagerId());
            assertTrue(memory.sapience$isVillageAccepted(), "the witch still belongs to its village");
            assertEquals(name, memory.sapience$brainSnapshot().method_10558("name"));

            class_1646 neighbour = villagers(host).get(0);
            float health = neighbour.method_6032();
            // An accepted witch's method_7105 aimed at a neighbour must leave the neighbour's
            // health unchanged.
            witch.method_7105(neighbour, 1.0F);
            assertEquals(health, neighbour.method_6032(), "no potion thrown at a neighbour");

            // A freshly made witch with no original villager is the control. Placed two blocks
            // away along z, its method_7105 must lower the same neighbour's health. This shows the
            // earlier unchanged health came from the remembered past.
            class_1640 stranger = class_1299.field_6145.method_5883(host.server().method_30002());
            stranger.method_5808(neighbour.method_23317(), neighbour.method_23318(), neighbour.method_23321() + 2, 0.0F, 0.0F);
            host.server().method_30002().method_8649(stranger);
            stranger.method_7105(neighbour, 1.0F);
            assertTrue(neighbour.method_6032() < health, "a witch with no past throws");
        } finally {
            host.stop();
        }
        // The same game directory is reused, so the witch found now comes from the saved world,
        // along with its remembered villager and acceptance.
        host = HostedServer.start(gameDir);
        try {
            RememberingWitch memory = (RememberingWitch) witch(host.server().method_30002());
            assertEquals(original, memory.sapience$originalVillagerId(), "the witch remembers after a restart");
            assertTrue(memory.sapience$isVillageAccepted());

            class_1640 witch = (class_1640) memory;
            class_1646 neighbour = villagers(host).get(0);
            // Order matters. First the witch takes damage from a source built from the neighbour
            // and stays accepted. Then the neighbour takes damage from the witch's source, which
            // alone revokes acceptance; after that the witch's method_7105 lowers health again.
            witch.method_5643(neighbour.method_48923().method_48812(neighbour), 1.0F);
            assertTrue(memory.sapience$isVillageAccepted(), "struck by a villager, the witch still belongs");
            neighbour.method_5643(witch.method_48923().method_48812(witch), 1.0F);
            assertFalse(memory.sapience$isVillageAccepted(), "striking a villager casts the witch out");
            float health = neighbour.method_6032();
            witch.method_7105(neighbour, 1.0F);
            assertTrue(neighbour.method_6032() < health, "and it no longer holds fire");

            // The witch's own death is the villager's last: the chronicle records it under the villager's name.
            host.runCommand("kill " + witch.method_5667());
            // Chronicle.forVillager is keyed by the original villager's UUID. The witch's death
            // must appear there as a DEATH entry whose text holds the villager's name.
            assertTrue(Chronicle.forVillager(original, 10).stream().anyMatch(e -> e.category() == Chronicle.Category.DEATH && e.text().contains(name)),
                    () -> "the chronicle has the death of " + name + ": " + Chronicle.recent(5));
        } finally {
            host.stop();
        }
    }

    /**
     * Scans every entity and returns the first witch that carries an original villager id. If the
     * world has none, it fails the test with an AssertionError instead of returning null.
     */
    private static class_1640 witch(class_3218 world) {
        for (class_1297 e : world.method_27909()) {
            if (e instanceof class_1640 w && ((RememberingWitch) w).sapience$originalVillagerId() != null) return w;
        }
        throw new AssertionError("no remembering witch");
    }

    @Test
    void aZombiesKillConvertsOnlyWhenAllowedAndTheCureBringsTheVillagerBack(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        // The live config flag is saved before the test changes it and written back in finally,
        // because the config outlives this server.
        boolean prevent = SapienceConfig.get().preventZombieConversion;
        try {
            host.tick(40);
            class_3218 world = host.server().method_30002();
            // Difficulty field_5807 is set so that, once conversion is allowed, a zombie kill must
            // leave exactly one zombie villager.
            world.setDifficulty(class_1267.field_5807);

            class_1646 first = villagers(host).get(0);
            zombieKills(host, first);
            assertFalse(first.method_5805());
            // With preventZombieConversion at its starting value, the kill must leave no zombie
            // villager and a burial record instead.
            assertTrue(zombieVillagers(world).isEmpty(), "conversion prevented: the villager simply dies");
            assertNotNull(VillageManager.getInstance().getBurial(first.method_5667()));

            SapienceConfig.get().preventZombieConversion = false;
            class_1646 villager = villagers(host).get(0);
            UUID id = villager.method_5667();
            UUID player = host.player().method_5667();
            stepTo(host, villager);
            host.runCommand("attack " + id);
            // The player's attack must be stored as an ATTACKED memory naming the player. It is
            // checked again after the cure to show the memories came back.
            assertTrue(remembers(villager, Memory.EventKind.ATTACKED, player));
            String name = brain(villager).getVillagerName();
            zombieKills(host, villager);
            List<class_1641> risen = zombieVillagers(world);
            assertEquals(1, risen.size(), "on hard a killed villager always rises");
            class_1641 zombieVillager = risen.get(0);
            assertEquals(id, ((RememberingZombieVillager) zombieVillager).sapience$originalVillagerId());
            // A converted villager gets no burial record, unlike the first villager, who died
            // outright.
            assertNull(VillageManager.getInstance().getBurial(id), "a converted villager is not buried");

            stepTo(host, zombieVillager);
            host.runCommand("give golden_apple");
            List<String> printed = host.runCommand("cure nearest");
            assertTrue(printed.get(0).contains("the cure has begun"), printed::toString);
            // Ticks in steps of 100, at most 61 times (6100 ticks), and stops as soon as the
            // zombie villager passes method_31481.
            for (int i = 0; i < 61 && !zombieVillager.method_31481(); i++) host.tick(100);
            assertTrue(zombieVillager.method_31481(), "the cure ends within 6000 ticks");

            // The cured entity is looked up by the original UUID, so the cure must bring the
            // villager back under that same id for the cast and the brain lookup to succeed.
            class_1297 cured = world.method_14190(id);
            assertTrue(cured instanceof class_1646, "the villager is back under its own UUID");
            VillagerBrain after = brain((class_1646) cured);
            assertNotNull(after);
            assertEquals(name, after.getVillagerName());
            assertTrue(remembers((class_1646) cured, Memory.EventKind.ATTACKED, player), "its memories came back");
        } finally {
            SapienceConfig.get().preventZombieConversion = prevent;
            host.stop();
        }
    }

    /** A zombie appears next to the villager and deals the last blow to it (a villager already at one heart). */
    private static void zombieKills(ServerHost host, class_1646 villager) {
        class_3218 world = host.server().method_30002();
        class_1642 zombie = class_1299.field_6051.method_5883(world);
        zombie.method_5808(villager.method_23317(), villager.method_23318(), villager.method_23321() + 1.0, 0.0F, 0.0F);
        world.method_8649(zombie);
        // Setting health to 1.0 first makes a single zombie blow lethal, and the assertion on
        // method_6121 requires that blow to land.
        villager.method_6033(1.0F);
        assertTrue(zombie.method_6121(villager), "the zombie's blow lands");
        zombie.method_31472();
    }

    /**
     * Collects zombie villagers inside a fixed box, -200 to 200 on x and z and -64 to 64 on y,
     * with a filter that accepts all. A zombie villager outside the box is not counted.
     */
    private static List<class_1641> zombieVillagers(class_3218 world) {
        return world.method_8390(class_1641.class, new net.minecraft.class_238(-200, -64, -200, 200, 64, 200), z -> true);
    }
}
