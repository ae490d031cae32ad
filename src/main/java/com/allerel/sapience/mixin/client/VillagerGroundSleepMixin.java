package com.allerel.sapience.mixin.client;

import net.minecraft.class_1309;
import net.minecraft.class_1646;
import net.minecraft.class_2350;
import net.minecraft.class_4050;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Vanilla returns no sleeping direction for a sleeper that has no bed position,
 * so a villager sleeping on the ground keeps its walking orientation.
 *
 * <p>For a sleeping villager without a bed, substitute a horizontal direction
 * derived from its yaw so it lies flat facing a fixed way.
 */
@Mixin(class_1309.class)
public abstract class VillagerGroundSleepMixin {
    /**
     * Runs at RETURN so vanilla's answer is seen first; any non-null direction is left as it is.
     */
    @Inject(method = "getSleepingDirection()Lnet/minecraft/util/math/Direction;",
            at = @At("RETURN"), cancellable = true)
    private void sapience$layBedlessSleeperFlat(CallbackInfoReturnable<class_2350> cir) {
        class_1309 self = (class_1309) (Object) this;
        // Only a null result for a class_1646 that also passes both further checks is replaced;
        // every other entity keeps vanilla's value.
        if (cir.getReturnValue() == null && self instanceof class_1646 villager
                && villager.method_41328(class_4050.field_18078) && villager.method_18398().isEmpty()) {
            cir.setReturnValue(class_2350.method_10150(villager.method_43078()));
        }
    }
}
