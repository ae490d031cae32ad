/*
 * Tests VillageManager, a singleton cleared before each test, across role choice, production
 * vacancies, household beds and home demand, killer memory and the shared storage chests. Most
 * tests start from settleFour, which places four residents at the corners of a 4 by 4 square so
 * they form one village. Storage runs against a class_3218 built with a null first argument, with
 * chest blocks set at the positions the manager returns. Items move between those chests and
 * VillagerInventory instances built with null.
 */
package com.allerel.sapience.villager.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.village.VillageManager.KillerThreat;
import com.allerel.sapience.villager.village.VillageManager.VillageRole;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class VillageManagerTest {

    /**
     * Every test shares the same singleton instance, so reset must clear it before each one.
     */
    private final VillageManager villages = VillageManager.getInstance();
    private final UUID ann = new UUID(0, 1);
    private final UUID bo = new UUID(0, 2);
    private final UUID cy = new UUID(0, 3);
    private final UUID dee = new UUID(0, 4);

    @BeforeEach
    void reset() {
        villages.clear();
    }

    /** Four adults standing together near the origin, seen at tick 100. */
    private void settleFour() {
        Map<UUID, VillageManager.Sighting> seen = new LinkedHashMap<>();
        seen.put(ann, new VillageManager.Sighting(new class_2338(0, 64, 0), true));
        seen.put(bo, new VillageManager.Sighting(new class_2338(4, 64, 0), true));
        seen.put(cy, new VillageManager.Sighting(new class_2338(0, 64, 4), true));
        seen.put(dee, new VillageManager.Sighting(new class_2338(4, 64, 4), true));
        villages.assignResidents(seen, 100L);
    }

    @Test
    void vacantRolesAreFilledBeforeAptitudeIsConsulted() {
        Map<VillageRole, Float> aptitude = new EnumMap<>(VillageRole.class);
        aptitude.put(VillageRole.WARRIOR, 0.95f);
        aptitude.put(VillageRole.FARMER, 0.10f);
        Map<VillageRole, Integer> staffed = new EnumMap<>(VillageRole.class);
        for (VillageRole role : List.of(VillageRole.WOODCUTTER, VillageRole.BUILDER,
                VillageRole.MINER, VillageRole.WARRIOR)) {
            // Each listed role gets one member, which leaves FARMER as the only unstaffed place
            // despite its low aptitude.
            staffed.put(role, 1);
        }
        // A village of four adults has a farmer's place open: the born warrior farms.
        assertEquals(VillageRole.FARMER, VillageManager.chooseRole(aptitude, staffed, 4, true));
        // With every place filled, aptitude decides.
        staffed.put(VillageRole.FARMER, 1);
        assertEquals(VillageRole.WARRIOR, VillageManager.chooseRole(aptitude, staffed, 4, true));
    }

    @Test
    void aProductionRoleClosesOnceTheVillageHasStaffedIt() {
        settleFour();
        assertTrue(villages.sameVillage(ann, dee));
        // FARMER stays open until Bo takes it, while WOODCUTTER remains open because nobody holds
        // it, so vacancy is tracked per role.
        assertTrue(villages.hasOpenProductionRole(ann, VillageRole.FARMER));
        villages.assignRole(bo, VillageRole.FARMER);
        assertEquals(VillageRole.FARMER, villages.getRole(bo));
        assertFalse(villages.hasOpenProductionRole(ann, VillageRole.FARMER));
        assertTrue(villages.hasOpenProductionRole(ann, VillageRole.WOODCUTTER));
        // Offers of civic roles are never a production vacancy.
        assertFalse(villages.hasOpenProductionRole(ann, VillageRole.LEADER));
    }

    @Test
    void householdsFillCompletedHomesAndHomeDemandCountsTheRest() {
        settleFour();
        // With no homes built, each of the four residents needs one, giving 4.
        assertEquals(4, villages.homesNeeded(ann));
        class_2338 cottage = new class_2338(10, 64, 10);
        // A started shell houses nobody.
        villages.registerStructure(Blueprint.Type.FAMILY_COTTAGE, cottage, false);
        assertFalse(villages.claimHousehold(ann, cottage));
        villages.registerStructure(Blueprint.Type.FAMILY_COTTAGE, cottage, true);
        // The completed cottage takes two off the count, leaving 2 of 4 needed and a demand of 2 /
        // 4 = 0.5.
        assertEquals(2, villages.homesNeeded(ann));
        assertEquals(0.5f, villages.homeDemand01(ann), 1e-6f);
        // The claim succeeds only now that the same position is registered as complete.
        assertTrue(villages.claimHousehold(ann, cottage));
        assertTrue(villages.claimHousehold(bo, cottage));
        assertFalse(villages.claimHousehold(cy, cottage), "a family cottage sleeps two");
        assertFalse(villages.householdHasSpaceFor(cy, cottage));
        assertTrue(villages.householdHasSpaceFor(ann, cottage), "a member always has its place");
        assertEquals(cottage, villages.householdOf(bo));
        // A death frees the bed.
        villages.releaseHousehold(bo);
        assertNull(villages.householdOf(bo));
        assertTrue(villages.claimHousehold(cy, cottage));
        // With Ann and Cy in its two beds the cottage has no spare room, so the village's spare
        // capacity is 0.
        assertEquals(0, villages.spareHomeCapacity(ann));
    }

    @Test
    void oneKillingMakesAPlayerWantedAndASecondMurderousUntilForgotten() {
        UUID player = new UUID(7, 7);
        // A player who has never been marked has no threat level.
        assertEquals(KillerThreat.NONE, villages.killerThreat(player, 1000L));
        villages.markKiller(player, 1000L);
        assertEquals(KillerThreat.WANTED, villages.killerThreat(player, 1000L));
        villages.markKiller(player, 2000L);
        assertEquals(KillerThreat.MURDEROUS, villages.killerThreat(player, 2000L));
        // Five days later the first killing is forgotten, then the second.
        assertEquals(KillerThreat.WANTED, villages.killerThreat(player, 1000L + 120_001L));
        // Two marks give MURDEROUS. Just over 120,000 ticks after the first mark only the one at
        // 2000 still counts, which reads as WANTED. Just over 120,000 ticks after the second mark,
        // neither counts and the player is no longer a known killer.
        assertFalse(villages.isKnownKiller(player, 2000L + 120_001L));
    }

    @Test
    void theStoreTakesSurplusAndGivesBackOnlyWhatAVillagerCanCarry() {
        settleFour();
        class_3218 world = new class_3218(null, class_1937.field_25179, 0L);
        villages.registerStructure(Blueprint.Type.STORAGE_HUT, new class_2338(12, 64, 0), true);
        // The hut's layout holds two chests; both are the village's store.
        List<class_2338> chests = villages.getStorageChests(ann);
        assertEquals(2, chests.size());
        // Chest blocks must exist at the returned positions before any deposit, because the store
        // reads its chests from this world.
        for (class_2338 c : chests) world.method_8501(c, class_2246.field_10034.method_9564());
        class_2338 chest = villages.getStorageChest(ann);

        VillagerInventory builder = new VillagerInventory(null);
        builder.addItem(new class_1799(class_1802.field_20412, 64));
        builder.addItem(new class_1799(class_1802.field_20412, 64));
        builder.addItem(new class_1799(class_1802.field_8229, 12));
        // Depositing 100 of the builder's 128 building blocks leaves 28, so a deposit moves
        // exactly the amount asked when the carrier holds that much.
        assertEquals(100, villages.depositBuildingBlocks(world, chest, builder, 100));
        assertEquals(28, builder.countBuildingBlocks());
        assertEquals(4, villages.depositFood(world, chest, builder, 4));
        // Four of the 12 food items go in and 8 stay with the builder.
        assertEquals(8, builder.countFood());
        assertEquals(100, villages.buildingBlocksInChest(world, ann));
        assertEquals(chest, villages.firstChestWithFood(world, ann));
        // Holding 100 building blocks and 4 food, the store's chest is not yet full.
        assertFalse(villages.isDoubleChestFull(world, chest));

        // A courier with one free slot carries one stack, and the rest stays stored.
        VillagerInventory courier = new VillagerInventory(null);
        for (int i = 0; i < 26; i++) courier.addItem(new class_1799(class_1802.field_8229, 64));
        // Asking for 100 yields only 64, one full stack for the single free slot, leaving 36 of
        // the stored 100 behind.
        assertEquals(64, villages.withdrawBuildingBlocks(world, chest, courier, 100));
        assertEquals(64, courier.countBuildingBlocks());
        assertEquals(36, villages.buildingBlocksInChest(world, ann));
        assertEquals(0, villages.withdrawFood(world, chest, courier, 4), "a full pack takes no food");
    }
}
