/*
 * Exercises the combat rules in two ways: a hosted server with a zombie summoned at the village,
 * and direct calls to the static decision methods on VillagerBrain and CombatSystem. The live test
 * samples every brain's current goal every 10 ticks for 200 ticks. It passes if any sample shows
 * FLEE_DANGER, and every brain's villager must then pass method_5805. The other two tests pin
 * which pairs of village role and combat role take defence duty, and the health limits for
 * rejoining and for leaving a fight.
 */
package com.allerel.sapience.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.combat.CombatSystem;
import com.allerel.sapience.villager.goals.Goal;
import com.allerel.sapience.villager.village.VillageManager;

import java.nio.file.Path;

import net.fabricmc.loader.impl.launch.ServerHost;
import net.minecraft.class_1646;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6, combat and military: a hostile in the village and the rules that decide who stands and fights. */
class CombatJobTest {

    @Test
    void aZombieInTheVillageSendsTheVillagersAwayUnhurt(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            HostedServer.assertAnyContains(host.runCommand("summon zombie 0 -51 0"), "Summoned new Zombie");
            boolean fled = false;
            // Sampling only every 10 ticks could miss a flee goal that starts and ends between
            // samples. Once fled is set, it stays true.
            for (int t = 0; t < 200; t += 10) {
                host.tick(10);
                for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                    Goal goal = b.getCurrentGoal();
                    if (goal != null && goal.getType() == Goal.Type.FLEE_DANGER) fled = true;
                }
            }
            assertTrue(fled, "villagers without defence duty flee the zombie");
            for (VillagerBrain b : SmartVillagerManager.getInstance().getAllBrains()) {
                class_1646 v = b.getVillager();
                assertTrue(v.method_5805(), () -> b.getVillagerName() + " survived");
            }
        } finally {
            host.stop();
        }
    }

    @Test
    void onlyVillageWarriorsWithAFightingTemperamentTakeDefenceDuty() {
        // Defence duty needs both roles: WARRIOR as the village role with DEFENDER or SCOUT as the
        // combat role. A CIVILIAN or null combat role, or a FARMER even with a WARRIOR combat
        // role, gets none.
        assertTrue(VillagerBrain.proactiveDefenseDuty(VillageManager.VillageRole.WARRIOR, CombatSystem.CombatRole.DEFENDER));
        assertTrue(VillagerBrain.proactiveDefenseDuty(VillageManager.VillageRole.WARRIOR, CombatSystem.CombatRole.SCOUT));
        assertFalse(VillagerBrain.proactiveDefenseDuty(VillageManager.VillageRole.WARRIOR, CombatSystem.CombatRole.CIVILIAN));
        assertFalse(VillagerBrain.proactiveDefenseDuty(VillageManager.VillageRole.WARRIOR, null));
        assertFalse(VillagerBrain.proactiveDefenseDuty(VillageManager.VillageRole.FARMER, CombatSystem.CombatRole.WARRIOR));
    }

    @Test
    void aWoundedDefenderReturnsToDutyOnlyAboveTheReengageFloor() {
        // The floor comes from the defender's courage. militaryDutyReady needs health strictly
        // above it, so it is false at the floor itself and true five points above it.
        float floor = CombatSystem.reengageHealthFloor(CombatSystem.CombatRole.DEFENDER.courage);
        assertTrue(floor <= 0.65f, "the re-engage floor is capped at 65% health");
        assertFalse(VillagerBrain.militaryDutyReady(floor, floor, 1.0f, 1.0f), "equal health does not re-engage");
        assertTrue(VillagerBrain.militaryDutyReady(floor + 0.05f, floor, 1.0f, 1.0f));
        // Retreat is inclusive and fails closed. A ratio equal to the floor retreats, 0.31 against
        // 0.3 does not, and NaN, which fails every comparison, still retreats.
        assertTrue(CombatSystem.reachedRetreatHealthFloor(Float.NaN, 0.3f), "a NaN health ratio retreats");
        assertTrue(CombatSystem.reachedRetreatHealthFloor(0.3f, 0.3f));
        assertFalse(CombatSystem.reachedRetreatHealthFloor(0.31f, 0.3f));
    }
}
