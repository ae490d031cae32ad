/*
 * Adds two hooks to class_1309, and both do nothing while the config's enabled flag is off. After
 * onDeath, a class_1641 or class_1640 holding an original villager id hands that id, itself, the
 * damage source and its brain snapshot to TransformedVillagerLifecycle. A class_1588 killed by a
 * class_1657 is then offered to each same-world VillagerBrain as a rescue. Before setAttacker, a
 * remembering witch drops trust in whoever hits it. A village-accepted witch that hits a
 * class_1646, class_1439 or remembered player loses its acceptance.
 */
package com.allerel.sapience.mixin;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.SmartVillagerManager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.social.RememberingWitch;
import com.allerel.sapience.villager.social.RememberingZombieVillager;
import com.allerel.sapience.villager.social.TransformedVillagerLifecycle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1282;
import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1588;
import net.minecraft.class_1640;
import net.minecraft.class_1641;
import net.minecraft.class_1646;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Handles the final death of transformed villagers, player rescues from hostile mobs,
 * and betrayal between transformed witches and the village community.
 */
@Mixin(class_1309.class)
public abstract class LivingEntityMixin {

    /**
     * The hook is injected at TAIL, so it runs after the rest of onDeath has finished.
     */
    @Inject(method = "onDeath", at = @At("TAIL"), require = 1)
    private void sapience_finalizeTransformedVillagerDeath(
            final class_1282 source,
            final CallbackInfo callback
    ) {
        if (!SapienceConfig.get().enabled) return;
        final class_1309 entity = (class_1309) (Object) this;
        // Both branches check the id, because an entity can carry the memory interface without
        // having inherited any origin.
        if (entity instanceof class_1641
                && entity instanceof RememberingZombieVillager memory
                && memory.sapience$originalVillagerId() != null) {
            TransformedVillagerLifecycle.onFinalDeath(
                    memory.sapience$originalVillagerId(), entity, source,
                    memory.sapience$brainSnapshot());
        } else if (entity instanceof class_1640
                && entity instanceof RememberingWitch memory
                && memory.sapience$originalVillagerId() != null) {
            TransformedVillagerLifecycle.onFinalDeath(
                    memory.sapience$originalVillagerId(), entity, source,
                    memory.sapience$brainSnapshot());
        }

        /*
         * Witnesses are visited nearest first; only the first one that recognizes
         * the rescue may voice it.
         */
        if (entity instanceof class_1588
                && source != null && source.method_5529() instanceof class_1657 rescuer) {
            // Copies the manager's brains into a new list so that sorting leaves the manager's
            // collection untouched. The sort is by method_5858 to the dead mob, and ties break on
            // method_5667 so equal distances keep a fixed order.
            final List<VillagerBrain> rescueWitnesses =
                    new ArrayList<>(SmartVillagerManager.getInstance().getAllBrains());
            rescueWitnesses.sort(Comparator
                    .comparingDouble((final VillagerBrain brain) ->
                            brain.getVillager().method_5858(entity))
                    .thenComparing(brain ->
                            brain.getVillager().method_5667()));
            boolean presentedTransient = true;
            for (final VillagerBrain brain : rescueWitnesses) {
                // The flag flips only when recognizePlayerRescue returns true. For example, if the
                // nearest witness A declines and the next, B, accepts, both A and B are asked with
                // true and any later witness C with false.
                if (brain.getVillager().method_37908() != entity.method_37908()
                        || !brain.recognizePlayerRescue(
                        rescuer, entity, presentedTransient)) continue;
                presentedTransient = false;
            }
        }
    }

    /**
     * Runs at HEAD, before the attacker is stored, and never cancels the call.
     */
    @Inject(method = "setAttacker", at = @At("HEAD"), require = 1)
    private void sapience_transformedFriendCanBeBetrayed(
            final class_1309 attacker,
            final CallbackInfo callback
    ) {
        if (!SapienceConfig.get().enabled) return;
        final class_1309 self = (class_1309) (Object) this;
        if (self instanceof class_1640 && self instanceof RememberingWitch memory
                && attacker != null) {
            // This only records a diagnostic event; the hit itself goes ahead.
            if (memory.sapience$isVillageAccepted()
                    && (attacker instanceof class_1646
                    || attacker instanceof class_1439)) {
                Diagnostics.get().event(
                        "TRANSFORMED_WITCH_COMMUNITY_HIT",
                        "witchId=" + self.method_5667()
                                + " attacker=" + attacker.method_5864()
                                + " attackerId=" + attacker.method_5667());
            }
            // Any remembered attacker id is removed from trust, whatever kind of entity the
            // attacker is.
            if (memory.sapience$remembers(attacker.method_5667())) {
                memory.sapience$forget(attacker.method_5667());
            }
        }

        // From here, this entity is treated as the victim and the attacker must be a
        // village-accepted transformed witch.
        if (!(attacker instanceof class_1640 attackerWitch)
                || !(attackerWitch instanceof RememberingWitch attackerMemory)
                || !attackerMemory.sapience$isVillageAccepted()) return;
        final boolean protectedCommunity = self instanceof class_1646
                || self instanceof class_1439;
        final boolean rememberedBond = self instanceof class_1657 player
                && attackerMemory.sapience$remembers(player.method_5667());
        // Either case revokes acceptance and forgets the victim's id. For example, a witch hitting
        // a class_1646 loses acceptance even though that id was never trusted, so the forget call
        // changes nothing.
        if (protectedCommunity || rememberedBond) {
            attackerMemory.sapience$revokeVillageAcceptance();
            attackerMemory.sapience$forget(self.method_5667());
        }
    }
}
