/*
 * Handles the permanent death of a transformed villager body. It records a chronicle entry and a
 * diagnostic event and stops the original brain's building and gathering. It then drops the
 * inventory held in the brain snapshot at the body, removes the brain and releases its household
 * and task claims, and notifies the society system. Finally one pass over all other living brains
 * fires the partner and child death callbacks. Those within 24 of the body are sorted nearest
 * first and told of the death, and only the first three may voice it.
 */
package com.allerel.sapience.villager.social;

import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.coordination.TaskClaimRegistry;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.family.FamilySystem;
import com.allerel.sapience.villager.inventory.VillagerInventory;
import com.allerel.sapience.villager.society.SocietySystem;
import com.allerel.sapience.villager.village.Chronicle;
import com.allerel.sapience.villager.village.Graves;
import com.allerel.sapience.villager.village.VillageManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

/**
 * The final death of a transformed villager body.
 *
 * <p>Records the death in the village chronicle ({@link com.allerel.sapience.villager.village.Graves}
 * supplies the sentence), tears down the original brain and its claims, lets partner and parents
 * react, and notifies witnesses within range; only the three closest get a voice.</p>
 */
public final class TransformedVillagerLifecycle {

    /**
     * Witnesses beyond this many in distance order still get the callback, but with the voice flag
     * false.
     */
    private static final int MAX_DEATH_VOICES = 3;

    private TransformedVillagerLifecycle() { }

    public static void onFinalDeath(UUID originalId,
                                    class_1309 body,
                                    class_1282 source,
                                    class_2487 brainSnapshot) {
        // A null id or body, or a true method_8608 check on the body's world, ends the call before
        // any side effect.
        if (originalId == null || body == null || body.method_37908().method_8608()) return;
        // captured as strings before the brain's teardown below
        String who = body.method_5797() != null ? body.method_5797().getString() : "A villager";
        String cause = source != null ? source.method_5525() : null;
        String killer = source != null && source.method_5529() != null
            ? source.method_5529().method_5477().getString() : null;
        // The chronicle entry is written first from the captured strings; a null cause or killer
        // is passed on to Graves unchanged.
        com.allerel.sapience.villager.village.Chronicle.record(
            com.allerel.sapience.villager.village.Chronicle.Category.DEATH, originalId,
            null, -1,
            com.allerel.sapience.villager.village.Graves.deathSentence(who, cause, killer));
        Diagnostics.get().event("TRANSFORMED_DEATH",
            "origin=" + originalId + " body=" + body.method_5864());
        VillagerBrain originalBrain = SmartVillagerManager.getInstance().getBrain(originalId);
        // Only a brain still registered gets its building and gathering stopped; without one the
        // cleanup below still runs.
        if (originalBrain != null) {
            originalBrain.getBuildingSystem().cancelBuilding();
            originalBrain.getGatheringSystem().stopTask();
        }
        // drop the inventory saved in the brain snapshot at the body
        if (brainSnapshot != null
                && body.method_37908() instanceof class_3218 sworld
                && brainSnapshot.method_10545("inventory")) {
            com.allerel.sapience.villager.inventory.VillagerInventory.dropSavedInventory(
                sworld, body, brainSnapshot.method_10562("inventory"));
        }
        // The witness loop below also skips the dead villager by UUID.
        SmartVillagerManager.getInstance().removeBrain(originalId);
        VillageManager.getInstance().releaseHousehold(originalId);
        // release every task claim held by the dead villager
        TaskClaimRegistry.get().releaseAll(originalId);
        SocietySystem.getInstance().onVillagerDeath(originalId);

        List<VillagerBrain> witnesses = new ArrayList<>();
        for (VillagerBrain witnessBrain : SmartVillagerManager.getInstance().getAllBrains()) {
            class_1646 witness = witnessBrain.getVillager();
            if (witness == null || !witness.method_5805() || witness.method_5667().equals(originalId)) continue;
            FamilySystem family = witnessBrain.getFamilySystem();
            // The family callbacks run for every living brain whatever its distance, so a distant
            // partner or parent is still informed.
            if (originalId.equals(family.getPartnerId())) family.onPartnerDeath();
            if (family.getChildren().contains(originalId)) family.onChildDeath(originalId);
            // Only brains passing the 24.0 check on method_5739 become witnesses.
            if (witness.method_5739(body) < 24.0F) witnesses.add(witnessBrain);
        }
        // Ordering uses method_5858 to the body, then UUID, so equal distances always resolve the
        // same way.
        witnesses.sort(Comparator
            .comparingDouble((VillagerBrain brain) -> brain.getVillager().method_5858(body))
            .thenComparing(brain -> brain.getVillager().method_5667()));
        // Example: with five witnesses the voice flags are true, true, true, false, false.
        for (int i = 0; i < witnesses.size(); i++) {
            witnesses.get(i).onTransformedVillagerDeath(originalId, body.method_24515(), who,
                i < MAX_DEATH_VOICES);
        }
    }
}
