/*
 * Tests family rules in two ways: on a hosted server, and through direct calls to the static birth
 * rule. In the server test, two brains are wed by calling acceptMarriage on each side with the
 * other's id, then the world runs for 2000 ticks. The test then checks that each partner still
 * names the other and that the count of active brains is unchanged. The second test flips each
 * flag of birthCapacityAllowed in turn and tries the food amount at its edge.
 */
package com.allerel.sapience.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.family.FamilySystem;

import java.nio.file.Path;
import java.util.Iterator;

import net.fabricmc.loader.impl.launch.ServerHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 6, family. Courtship takes far longer than a test (affection must grow first, and a child is wanted only
 * after three days of marriage), so the wedding is given as the wedding step gives it, and the birth rule is
 * tested on its own.
 */
class FamilyJobTest {

    @Test
    void aWeddedPairStaysMarriedAndWithoutAHomeHasNoChild(@TempDir Path gameDir) {
        ServerHost host = HostedServer.start(gameDir);
        try {
            host.tick(20);
            Iterator<VillagerBrain> brains = SmartVillagerManager.getInstance().getAllBrains().iterator();
            VillagerBrain a = brains.next();
            VillagerBrain b = brains.next();
            // Marriage is accepted on both sides, so each partner-id assertion below has a
            // counterpart.
            a.getFamilySystem().acceptMarriage(b.getVillager().method_5667());
            b.getFamilySystem().acceptMarriage(a.getVillager().method_5667());
            // The brain count taken before the ticks is the baseline for "no child born".
            int before = SmartVillagerManager.getInstance().getActiveBrainCount();
            host.tick(2000);
            assertTrue(a.getFamilySystem().isMarried() && b.getFamilySystem().isMarried());
            assertEquals(b.getVillager().method_5667(), a.getFamilySystem().getPartnerId());
            assertEquals(a.getVillager().method_5667(), b.getFamilySystem().getPartnerId());
            assertTrue(a.getFamilySystem().shouldBeNearPartner());
            assertFalse(a.getFamilySystem().tryHaveChild(), "no child is wanted on the wedding day");
            assertEquals(before, SmartVillagerManager.getInstance().getActiveBrainCount(), "no child born");
        } finally {
            host.stop();
        }
    }

    @Test
    void aBirthNeedsHousedFedSafeParentsASpareBedAndFourFood() {
        // With all four flags true, 4 food passes and 3 fails, so 4 is the least amount allowed.
        // With any single flag false, even 10 food fails.
        assertTrue(FamilySystem.birthCapacityAllowed(true, true, true, true, 4));
        assertFalse(FamilySystem.birthCapacityAllowed(true, true, true, true, 3));
        assertFalse(FamilySystem.birthCapacityAllowed(false, true, true, true, 10));
        assertFalse(FamilySystem.birthCapacityAllowed(true, false, true, true, 10));
        assertFalse(FamilySystem.birthCapacityAllowed(true, true, false, true, 10));
        assertFalse(FamilySystem.birthCapacityAllowed(true, true, true, false, 10));
    }
}
