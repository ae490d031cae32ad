/*
 * Intercepts class_2344's onLandedUpon at its head. When FieldProtection.shouldPreserveFarmland
 * agrees, given the config's enabled flag and whether the entity is a class_1646, it applies fall
 * damage itself and cancels the rest of the method.
 */
package com.allerel.sapience.mixin;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.gathering.FieldProtection;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2344;
import net.minecraft.class_2680;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps farmland from being trampled when FieldProtection decides it should be preserved.
 */
@Mixin(class_2344.class)
public abstract class FarmlandBlockMixin {

    @Inject(method = "onLandedUpon", at = @At("HEAD"), cancellable = true, require = 1)
    private void sapience_preserveWorkedField(
            final class_1937 world,
            final class_2680 state,
            final class_2338 pos,
            final class_1297 entity,
            final float fallDistance,
            final CallbackInfo callback
    ) {
        // Returning without cancelling leaves the original method, and whatever it does to the
        // block, fully in effect.
        if (!FieldProtection.shouldPreserveFarmland(SapienceConfig.get().enabled,
                entity instanceof class_1646)) return;
        // Still apply the normal fall damage, but skip the vanilla trampling logic.
        entity.method_5747(fallDistance, 1.0F, entity.method_48923().method_48827());
        // The cancel must follow the damage call: once cancelled, none of the original body runs.
        callback.cancel();
    }
}
