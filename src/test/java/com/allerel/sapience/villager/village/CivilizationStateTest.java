/*
 * Tests that CivilizationState.save and load carry the shared state of VillageManager,
 * SocietySystem, ReligionSystem and Chronicle through a file and back. A damaged or absent file
 * must leave those singletons at their defaults. All four are process-wide singletons, so reset
 * clears each one after every test. It is also called mid-test, so the values asserted afterwards
 * can only come from the file. getLastLoadedIdentity reports the name, government and ruler of the
 * latest successful load, and null after a failed or absent one.
 */
package com.allerel.sapience.villager.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.religion.ReligionSystem;
import com.allerel.sapience.villager.society.SocietySystem;
import com.allerel.sapience.villager.village.VillageManager.KillerThreat;
import com.allerel.sapience.villager.village.VillageManager.VillageRole;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_2338;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CivilizationStateTest {

    /**
     * JUnit injects a fresh temporary directory for each test, so saved files never carry over
     * between tests.
     */
    @TempDir
    Path dir;

    /**
     * Fixed UUIDs stay the same across the save, the reset and the load, so lookups keyed by them
     * can be compared directly.
     */
    private final UUID ann = new UUID(0, 1);
    private final UUID bo = new UUID(0, 2);
    private final UUID ruler = new UUID(0, 9);
    private final UUID player = new UUID(7, 7);

    @AfterEach
    void reset() {
        VillageManager.getInstance().clear();
        SocietySystem.getInstance().clear();
        ReligionSystem.getInstance().clear();
        Chronicle.clear();
    }

    @Test
    void aSavedCivilizationComesBackWhole() {
        VillageManager villages = VillageManager.getInstance();
        // Ann and Bo are seen three blocks apart at tick 500; the later sameVillage check relies
        // on this sighting grouping them into one village.
        villages.assignResidents(Map.of(
                ann, new VillageManager.Sighting(new class_2338(0, 64, 0), true),
                bo, new VillageManager.Sighting(new class_2338(3, 64, 0), true)), 500L);
        class_2338 cottage = new class_2338(8, 64, 8);
        villages.registerStructure(Blueprint.Type.FAMILY_COTTAGE, cottage, true);
        // The storage hut is registered as unfinished, so the saved structures cover both a
        // completed and an incomplete building.
        villages.registerStructure(Blueprint.Type.STORAGE_HUT, new class_2338(-12, 64, 0), false);
        villages.assignRole(ann, VillageRole.BUILDER);
        villages.claimHousehold(bo, cottage);
        // The killing at tick 400 is checked at tick 500 after the load, well inside its memory
        // window, so a single mark reads as WANTED.
        villages.markKiller(player, 400L);
        villages.recordBurial(new UUID(0, 5), "Old Tam", new class_2338(1, 64, 1), new class_2338(20, 64, 2));
        SocietySystem society = SocietySystem.getInstance();
        society.setVillageName("Greenvale");
        society.setGovernment(SocietySystem.GovernmentType.COUNCIL);
        society.setRulerId(ruler);
        society.setCouncilMembers(List.of(ruler, ann));
        society.setElectionCooldown(1234);
        ReligionSystem.getInstance().restoreHarvestState(17, 450L, new class_2338(0, 64, 0));
        ReligionSystem.getInstance().setLastFuneralTick(300L);
        Chronicle.load(List.of(Chronicle.encode(new Chronicle.ChronicleEntry(
                0, Chronicle.Category.FOUNDING, "", "", 1, "The village of Greenvale was founded."))));
        // These snapshots are taken before saving, so the reloaded lists can be compared by
        // equality without knowing their encoding.
        List<Long> structures = villages.getStructuresRaw();
        List<String> records = villages.getRepairableEncoded();

        Path file = dir.resolve(CivilizationState.FILE_NAME);
        assertTrue(CivilizationState.save(file));
        reset();
        // The default village name confirms that reset wiped the society before the load.
        assertEquals("The Village", SocietySystem.getInstance().getVillageName());

        CivilizationState.load(file);
        assertEquals(VillageRole.BUILDER, villages.getRole(ann));
        assertTrue(villages.sameVillage(ann, bo));
        assertEquals(cottage, villages.householdOf(bo));
        assertEquals(Blueprint.Type.FAMILY_COTTAGE, villages.completedHomeType(bo, cottage));
        assertEquals(structures, villages.getStructuresRaw());
        assertEquals(records, villages.getRepairableEncoded());
        assertEquals(KillerThreat.WANTED, villages.killerThreat(player, 500L));
        assertEquals(new class_2338(20, 64, 2), villages.getBurial(new UUID(0, 5)).gravePos());
        assertEquals("Greenvale", society.getVillageName());
        assertEquals(ruler, society.getRulerId());
        assertEquals(List.of(ruler, ann), society.getCouncilMembers());
        assertEquals(1234, society.getElectionCooldown());
        assertEquals(17, ReligionSystem.getInstance().getHarvestsSinceFestival());
        assertEquals(300L, ReligionSystem.getInstance().getLastFuneralTick());
        assertEquals(1, Chronicle.size());
        CivilizationState.LoadedIdentity loaded = CivilizationState.getLastLoadedIdentity();
        assertNotNull(loaded);
        // The identity must match the saved name, the government as its enum name, and the ruler;
        // LoadedIdentity is compared with equals.
        assertEquals(new CivilizationState.LoadedIdentity("Greenvale", "COUNCIL", ruler), loaded);
    }

    @Test
    void aDamagedFileIsKeptAsideAndTheCivilizationStartsFresh() throws Exception {
        Path file = dir.resolve(CivilizationState.FILE_NAME);
        // The JSON is cut off in the middle of an object, so parsing it fails.
        Files.writeString(file, "{\"villages\": {\"civFoundedTick\": ", StandardCharsets.UTF_8);
        // A name set before the failed load must give way to the default, so a failed load still
        // resets state instead of keeping what was there.
        SocietySystem.getInstance().setVillageName("Leftover");
        CivilizationState.load(file);
        assertEquals("The Village", SocietySystem.getInstance().getVillageName());
        assertNull(CivilizationState.getLastLoadedIdentity());
        // The unreadable file is kept under its own name with .damaged appended.
        assertTrue(Files.exists(dir.resolve(CivilizationState.FILE_NAME + ".damaged")));
        // No file at all is a quiet fresh start.
        CivilizationState.load(dir.resolve("absent.json"));
        assertNull(CivilizationState.getLastLoadedIdentity());
    }
}
