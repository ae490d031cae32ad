package com.allerel.sapience.mixin;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.brain.ISmartVillager;
import com.allerel.sapience.villager.brain.VillagerBrain;
import com.allerel.sapience.villager.social.RememberingZombieVillager;

import java.util.UUID;

import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1641;
import net.minecraft.class_1642;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Handle Sapience's two zombie conversion policies:
 * <ul>
 *   <li><b>Prevent conversion:</b> end the kill handling for a villager before
 *       vanilla converts it.</li>
 *   <li><b>Enabled:</b> leave vanilla conversion in control, but hand the
 *       resulting zombie villager this villager's original UUID and a copy of
 *       its final brain.</li>
 * </ul>
 */
@Mixin(class_1642.class)
public abstract class ZombieConversionMixin {
    /**
     * Fires before onKilledOther does anything. For a class_1646 victim, with the merge enabled
     * and conversion prevented, it ends the method with true, so the redirect below does not run.
     */
    @Inject(method = "onKilledOther", at = @At("HEAD"), cancellable = true)
    private void sapience_noVillagerConversion(class_3218 world, class_1309 other,
                                               CallbackInfoReturnable<Boolean> cir) {
        if (other instanceof class_1646 && SapienceConfig.get().enabled
                && SapienceConfig.get().preventZombieConversion) {
            // Prevent conversion only; the villager's own death handling still runs.
            cir.setReturnValue(true);
        }
    }

    @Redirect(method = "onKilledOther",
              at = @At(value = "INVOKE",
                       target = "Lnet/minecraft/entity/passive/VillagerEntity;convertTo(Lnet/minecraft/entity/EntityType;Z)Lnet/minecraft/entity/mob/MobEntity;"),
              require = 1)
    private class_1308 sapience_carryIdentityIntoZombie(class_1646 villager,
                                                        class_1299<? extends class_1308> targetType,
                                                        boolean keepEquipment) {
        // preserve mirrors the HEAD check, so identity is carried only when conversion goes ahead
        // under the merge.
        boolean preserve = SapienceConfig.get().enabled
                && !SapienceConfig.get().preventZombieConversion;
        VillagerBrain smartBrain = preserve ? ((ISmartVillager) villager).getSmartBrain() : null;
        if (smartBrain != null) {
            // Retire the builder's runtime work before vanilla converts the villager.
            smartBrain.getBuildingSystem().onBuilderTransformation();
        }
        // The brain is snapshotted and the UUID captured before method_29243 runs.
        class_2487 brain = smartBrain != null ? smartBrain.toNbt().method_10553() : null;
        UUID originalId = preserve ? villager.method_5667() : null;

        // Conversion runs in every case. The identity is attached only to a class_1641 result, and
        // only when both a UUID and a snapshot exist.
        class_1308 converted = villager.method_29243(targetType, keepEquipment);
        if (converted instanceof class_1641 zombie && originalId != null && brain != null) {
            ((RememberingZombieVillager) zombie).sapience$inheritVillager(originalId, brain);
        }
        return converted;
    }
}
