/*
 * Hooks the return of the place method so that a placement by a non-null placing entity in a
 * class_3218 world, whose result passes method_23665, is passed to
 * SapienceMod.notifyNearbyOfBlockChange with the flag true.
 */
package com.allerel.sapience.mixin;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.config.SapienceConfig;

import net.minecraft.class_1269;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports a block change to nearby villagers after a player's BlockItem placement has been accepted.
 */
@Mixin(class_1747.class)
public abstract class BlockItemMixin {

    /**
     * The hook runs at RETURN so the outcome is already known, and require = 1 makes mixin
     * application fail outright if the target method cannot be found.
     */
    @Inject(method = "place(Lnet/minecraft/item/ItemPlacementContext;)Lnet/minecraft/util/ActionResult;", at = @At(value = "RETURN"), require = 1)
    private void sapience_noticeConfirmedPlacement(
            final class_1750 context,
            final CallbackInfoReturnable<class_1269> callback
    ) {
        final class_1269 result = callback.getReturnValue();
        if (!SapienceConfig.get().enabled || context == null
                || context.method_8036() == null || result == null
                || !result.method_23665()
                || !(context.method_8045() instanceof class_3218 world)) return;

        final class_2338 placedAt = context.method_8037();
        // Re-reads the block state, so nothing is reported when the position still counts as empty
        // under method_26215 even though the result passed.
        if (world.method_8320(placedAt).method_26215()) return;
        SapienceMod.notifyNearbyOfBlockChange(world, placedAt, true);
    }
}
