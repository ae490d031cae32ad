package com.allerel.sapience.server;

import static com.allerel.sapience.server.HostedServer.assertAnyContains;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.village.VillageManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1646;
import net.minecraft.class_2338;
import net.minecraft.class_2508;
import net.minecraft.class_2595;
import net.minecraft.class_3218;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 5: the world's villagers found a village and take roles; a registered cottage gives it beds, which
 * villagers claim as their household at night; a zombie puts it on alert until the danger passes; a dead
 * villager of the established village gets a grave; a builder's finished storage hut is its store; a villager
 * far from the village founds a second settlement.
 */
class VillagesJobTest {
    static {
        // The placing and building development commands (/sapience placerepair, givebuild, buildat).
        System.setProperty("sapience.devcommands", "true");
    }

    @Test
    void aVillageFoundsStaffsHousesDefendsAndBuries(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            class_3218 world = host.server().method_30002();
            VillageManager villages = VillageManager.getInstance();
            host.tick(200);
            List<String> listed = host.runCommand("/sapience villages");
            assertEquals("[Player] §6§l=== Villages (1) ===", listed.get(0));
            assertAnyContains(listed, "§7pop §f4 ");

            // Four adults staff four different roles; /villager shows the nearest one's.
            List<VillagerBrain> brains = new ArrayList<>(SmartVillagerManager.getInstance().getAllBrains());
            assertEquals(4, brains.stream().map(b -> villages.getRole(b.getVillager().method_5667())).distinct()
                    .filter(r -> r != VillageManager.VillageRole.CITIZEN).count(), "roles assigned");
            class_1646 nearest = brains.stream().map(VillagerBrain::getVillager)
                    .min(Comparator.comparingDouble(v -> v.method_5858(host.player()))).orElseThrow();
            String role = villages.getRole(nearest.method_5667()).name();
            assertAnyContains(host.runCommand("/villager"),
                    "Role: §f" + role.charAt(0) + role.substring(1).toLowerCase());

            // A registered cottage makes the village established, with two beds.
            List<String> placed = host.runCommand("/sapience placerepair");
            assertAnyContains(placed, "[registered]");
            String at = placed.get(0).replaceAll(".* at (-?\\d+), (-?\\d+), (-?\\d+) .*", "$1 $2 $3");
            String[] xyz = at.split(" ");
            class_2338 cottage = new class_2338(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
            assertAnyContains(host.runCommand("/sapience villages"), "§7beds §f2 §7structures §f1 ");
            assertTrue(villages.isEstablishedVillage(nearest.method_5667()));

            // Defence: a zombie in the village raises the alarm; once it is gone, the alarm lapses.
            host.runCommand("tp 8 -51 8");
            host.runCommand("summon zombie 0 -51 6");
            for (int waited = 0; waited < 1200 && !villages.isUnderAttack(nearest.method_5667()); waited += 20) {
                host.tick(20);
            }
            assertTrue(villages.isUnderAttack(nearest.method_5667()), "the zombie raised the alarm");
            assertAnyContains(host.runCommand("/sapience villages"), "under attack");
            host.runCommand("kill nearest zombie");
            host.tick(700);
            assertFalse(villages.isUnderAttack());
            assertAnyContains(host.runCommand("/sapience stats"), "Threats survived: §f1");
            assertAnyContains(host.runCommand("/sapience history"), "stood together and the danger passed.");

            // Households: at night a villager who sleeps in one of the cottage's beds makes it its household;
            // the cottage takes no more than its two beds.
            long dayTime = world.method_8532() % 24_000L;
            host.runCommand("time add " + (12_800L - dayTime + 24_000L) % 24_000L);
            List<class_2338> housed = new ArrayList<>();
            for (int waited = 0; waited < 3000 && housed.isEmpty(); waited += 100) {
                host.tick(100);
                housed = households(brains);
            }
            assertFalse(housed.isEmpty(), "a villager made the cottage its household");
            host.tick(1000);
            housed = households(brains);
            assertTrue(housed.size() <= 2 && housed.stream().allMatch(h -> h.equals(cottage)), "housed in " + housed);

            // Burial: a villager of the established village dies; a grave sign marks its plot.
            UUID dead = brains.get(0).getVillager().method_5667();
            List<String> killed = host.runCommand("kill " + dead);
            assertAnyContains(killed, "has died.");
            host.tick(20);
            VillageManager.BurialRecord burial = villages.getBurial(dead);
            assertNotNull(burial, "the burial is recorded");
            assertNotNull(burial.gravePos(), "a grave was raised");
            assertTrue(world.method_8320(burial.gravePos()).method_26204() instanceof class_2508, "a sign marks the grave");
            assertTrue(villages.isProtectedVillageBlock(brains.get(1).getVillager().method_5667(), burial.gravePos()));
            assertAnyContains(host.runCommand("/sapience villages"), "§7pop §f3 ");
            assertAnyContains(host.runCommand("/sapience villages"), "§7deaths §f1");
        } finally {
            host.stop();
        }
    }

    @Test
    void aFinishedStorageHutIsTheVillageStoreUntilItsChestIsGone(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            class_3218 world = host.server().method_30002();
            VillageManager villages = VillageManager.getInstance();
            host.tick(200);
            assertTrue(storeOfAnyVillager().isEmpty());
            // The builder is set to build a storage hut where the player stands (clear ground, away from the
            // trees and the pond), for a minute at a time, as often as it leaves the site; the hut takes some
            // three thousand ticks. A
            // villager whose trips to its chests fail backs off from the store for a while, so the store is
            // read from any villager that sees it.
            host.runCommand("/sapience givebuild");
            List<class_2338> chests = List.of();
            for (int waited = 0; waited < 9000 && chests.isEmpty(); waited += 100) {
                if (waited % 1500 == 0) {
                    host.runCommand("tp 18 -51 22");
                    host.runCommand("/sapience buildat storage_hut");
                    host.runCommand("tp 0 -51 8");
                }
                host.tick(100);
                chests = storeOfAnyVillager();
            }
            assertFalse(chests.isEmpty(), "the builder finished the storage hut: " + villages.getRepairableEncoded());
            class_2338 chest = chests.get(0);
            assertTrue(world.method_8321(chest) instanceof class_2595);

            // A broken chest is no longer part of the store from the next store check on (unless a builder
            // has put it back by then).
            host.runCommand("tp " + chest.method_10263() + " " + (chest.method_10264() + 1) + " " + (chest.method_10260() + 2));
            host.runCommand("break " + chest.method_10263() + " " + chest.method_10264() + " " + chest.method_10260());
            assertFalse(world.method_8321(chest) instanceof class_2595, "the chest is broken");
            host.tick((int) (100 - world.method_8510() % 100));
            assertTrue(!storeOfAnyVillager().contains(chest) || world.method_8321(chest) instanceof class_2595,
                    "a missing chest is dropped from the store");
        } finally {
            host.stop();
        }
    }

    /** The households of the living villagers among {@code brains}, one entry per member. */
    private static List<class_2338> households(List<VillagerBrain> brains) {
        List<class_2338> homes = new ArrayList<>();
        for (VillagerBrain b : brains) {
            class_2338 home = VillageManager.getInstance().householdOf(b.getVillager().method_5667());
            if (home != null) homes.add(home);
        }
        return homes;
    }

    /**
     * The village store as the first villager not backing off from it sees it (one whose trips to the chest
     * kept failing sees no store for a minute).
     */
    private static List<class_2338> storeOfAnyVillager() {
        for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
            List<class_2338> chests = VillageManager.getInstance().getStorageChests(b.getVillager().method_5667());
            if (!chests.isEmpty()) return chests;
        }
        return List.of();
    }

    @Test
    void aVillagerFarFromTheVillageFoundsASecondSettlement(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(200);
            assertEquals(1, VillageManager.getInstance().getVillageCount());
            host.runCommand("summon villager 60 -51 60");
            host.tick(40);
            List<String> listed = host.runCommand("/sapience villages");
            assertEquals("[Player] §6§l=== Villages (2) ===", listed.get(0));
            assertAnyContains(listed, "Settlement 2 §7centre §f60, -51, 60 §7pop §f1 ");
            assertAnyContains(host.runCommand("/sapience history"), "A new settlement took root at 60, 60.");
        } finally {
            host.stop();
        }
    }
}
