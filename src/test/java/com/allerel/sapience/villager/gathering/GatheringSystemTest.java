/*
 * Unit tests for GatheringSystem's static placement and block-classification helpers, and for the
 * task, lifetime and backfill-debt state that readNbt restores and writeNbt emits. Stateful tests
 * build each system through restored. That helper feeds a hand-made compound into readNbt instead
 * of running any gathering, so these tests check only what the saved fields imply. Neighbour
 * checks run against an anonymous class_1937 that overrides two methods to return null and an
 * empty list. Farm geometry is checked against StructureRecord values built directly.
 */
package com.allerel.sapience.villager.gathering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.building.Blueprint;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class GatheringSystemTest {

    /** A bare world: only the block map is used. */
    private static class_1937 world() {
        // The anonymous subclass overrides only method_8503 and method_18456, returning null and
        // an empty list, so the tests can set and read blocks with no server behind the world.
        return new class_1937(class_1937.field_25179, false, 0L) {
            @Override
            public MinecraftServer method_8503() { return null; }

            @Override
            public List<? extends class_1657> method_18456() { return List.of(); }
        };
    }

    /**
     * Builds a system whose state comes wholly from one compound: the given task name, a fixed
     * lifetime of 42 that the round-trip test checks for, and the two debt arrays. All four
     * constructor arguments are null, so only methods that never touch those collaborators can be
     * called on the result.
     */
    private static GatheringSystem restored(String task, long[] cells, long[] stands) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("task", task);
        nbt.method_10544("lifetime", 42L);
        nbt.method_10564("debtCells", cells);
        nbt.method_10564("debtStands", stands);
        GatheringSystem gs = new GatheringSystem(null, null, null, null);
        gs.readNbt(nbt);
        return gs;
    }

    @Test
    void onlyBuiltNeighboursCountAsConstructed() {
        class_1937 world = world();
        class_2338 pos = new class_2338(0, 64, 0);
        world.method_8501(pos, class_2246.field_10340.method_9564());
        world.method_8501(pos.method_10074(), class_2246.field_10566.method_9564());
        world.method_8501(pos.method_10095(), class_2246.field_10431.method_9564());
        // None of the blocks placed so far around pos counts as constructed, so the check must be
        // false.
        assertFalse(GatheringSystem.touchesConstructed(world, pos));
        // A block on the method_10078 side is enough on its own to turn the check true.
        world.method_8501(pos.method_10078(), class_2246.field_10161.method_9564());
        assertTrue(GatheringSystem.touchesConstructed(world, pos));
        // Overwriting that side with field_10124 removes it, so the true result that follows can
        // only come from the block placed on the method_10084 side.
        world.method_8501(pos.method_10078(), class_2246.field_10124.method_9564());
        world.method_8501(pos.method_10084(), class_2246.field_10336.method_9564());
        assertTrue(GatheringSystem.touchesConstructed(world, pos));
    }

    @Test
    void naturalGrowthIsLeavesAndWildPlantsButNotFood() {
        // The first two constants must count as natural growth and the last three must not.
        assertTrue(GatheringSystem.isNaturalGrowth(class_2246.field_10503));
        assertTrue(GatheringSystem.isNaturalGrowth(class_2246.field_10449));
        assertFalse(GatheringSystem.isNaturalGrowth(class_2246.field_10293));
        assertFalse(GatheringSystem.isNaturalGrowth(class_2246.field_16999));
        assertFalse(GatheringSystem.isNaturalGrowth(class_2246.field_10219));
    }

    @Test
    void farmPlotTorchesSitOneUpOnTheFourCorners() {
        class_2338 origin = new class_2338(10, 64, 20);
        List<class_2338> torches = GatheringSystem.farmTorchPositions(
                new VillageManager.StructureRecord(Blueprint.Type.FARM_PLOT, origin, true));
        // The expected torches are the origin shifted by 0 or 6 on each horizontal axis and raised
        // by 1. From (10, 64, 20) this gives x of 10 or 16, z of 20 or 26, and y of 65. List
        // equality also fixes the order of the four corners.
        assertEquals(List.of(new class_2338(10, 65, 20), new class_2338(16, 65, 20),
                new class_2338(10, 65, 26), new class_2338(16, 65, 26)), torches);
        // A FARM_PATCH at the same origin gets no torches, so the helper depends on the blueprint
        // type and not only on position.
        assertTrue(GatheringSystem.farmTorchPositions(
                new VillageManager.StructureRecord(Blueprint.Type.FARM_PATCH, origin, true)).isEmpty());
    }

    @Test
    void farmPlotComposterSitsMidNorthBorder() {
        class_2338 origin = new class_2338(10, 64, 20);
        // The composter sits at the origin plus (3, 1, 0): x 10 becomes 13, y 64 becomes 65, and z
        // stays 20.
        assertEquals(new class_2338(13, 65, 20), GatheringSystem.farmComposterPosition(
                new VillageManager.StructureRecord(Blueprint.Type.FARM_PLOT, origin, true)));
        // A non-farm type such as WELL yields null rather than a position.
        assertNull(GatheringSystem.farmComposterPosition(
                new VillageManager.StructureRecord(Blueprint.Type.WELL, origin, true)));
    }

    @Test
    void onlyBlockChangingTasksModifyTerrain() {
        // Loops over every Task constant, so a newly added constant is checked too; only
        // WOODCUTTING, MINING and FARMING may report terrain modification, and the task name is
        // the failure message.
        for (GatheringSystem.Task task : GatheringSystem.Task.values()) {
            GatheringSystem gs = restored(task.name(), new long[0], new long[0]);
            boolean terrain = task == GatheringSystem.Task.WOODCUTTING || task == GatheringSystem.Task.MINING
                    || task == GatheringSystem.Task.FARMING;
            assertEquals(terrain, gs.isTerrainModifyingTask(), task.name());
        }
    }

    @Test
    void stoppingTheTaskKeepsTheBackfillDebt() {
        // A MINING task with two debt cells and two stands counts as working before the stop.
        GatheringSystem gs = restored("MINING", new long[]{1L, 2L}, new long[]{3L, 4L});
        assertTrue(gs.isWorking());
        // Stopping resets the task to NONE and clears both working and backfilling, yet the owed
        // debt must survive it.
        gs.stopTask();
        assertFalse(gs.isWorking());
        assertEquals(GatheringSystem.Task.NONE, gs.getCurrentTask());
        assertTrue(gs.hasBackfillDebt());
        assertFalse(gs.isBackfilling());
    }

    @Test
    void nbtRoundTripKeepsTaskLifetimeAndDebt() {
        GatheringSystem gs = restored("FISHING", new long[]{5L, 6L}, new long[]{7L, 8L});
        class_2487 saved = gs.writeNbt();
        GatheringSystem back = new GatheringSystem(null, null, null, null);
        back.readNbt(saved);
        assertEquals(GatheringSystem.Task.FISHING, back.getCurrentTask());
        assertEquals(42L, back.getLifetimeGatherTicks());
        // The debt arrays are checked through a second writeNbt, since no getter exposes them; the
        // cells keep their length of 2 and the first stand stays 7.
        assertEquals(2, back.writeNbt().method_10565("debtCells").length);
        assertEquals(7L, back.writeNbt().method_10565("debtStands")[0]);
    }

    @Test
    void debtCellsWithoutATreadAreDropped() {
        GatheringSystem gs = restored("NONE", new long[]{1L, 2L, 3L}, new long[]{9L});
        // With three cells but only one stand, writeNbt emits a single cell, so cells without a
        // matching stand are not kept.
        assertEquals(1, gs.writeNbt().method_10565("debtCells").length);
    }

    @Test
    void readoutIsEmptyWhenIdleAndNamesOwedBackfill() {
        // An idle system with no debt gives a null readout, not an empty one.
        assertNull(restored("NONE", new long[0], new long[0]).groundedIntentReadout());
        String readout = restored("NONE", new long[]{1L, 2L}, new long[]{3L, 4L}).groundedIntentReadout();
        // With two cells owed, the readout must contain the phrase with the count 2; the readout
        // itself is the failure message.
        assertTrue(readout.contains("owes 2 blocks of backfill"), readout);
    }

    @Test
    void unknownSavedTaskFallsBackToIdle() {
        // A saved task name that matches no Task constant still loads without throwing and leaves
        // the system idle.
        assertFalse(restored("JUGGLING", new long[0], new long[0]).isWorking());
    }
}
