package com.allerel.sapience.mixin.client;

import com.allerel.sapience.client.VillagerNameplateVisibility;

import net.minecraft.class_1308;
import net.minecraft.class_1646;
import net.minecraft.class_927;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Declutters villager nameplates.
 *
 * <p>Intercepts the renderer's {@code hasLabel} decision: for villagers whose custom
 * name is visible, whether the label renders is decided by
 * {@link VillagerNameplateVisibility}. Every other mob's labels are left untouched.
 */
@Mixin(class_927.class)
public abstract class VillagerNameplateRendererMixin {

    /**
     * Injected at HEAD so that, for villagers passing the check below, vanilla's own label logic
     * never runs.
     */
    @Inject(
            method = "hasLabel",
            at = @At("HEAD"),
            cancellable = true
    )
    private void sapiencelv$declutterVillagerLabels(class_1308 entity,  CallbackInfoReturnable<Boolean> cir){
        // Villagers failing this check, and all other mobs, fall through to vanilla's decision
        // unchanged.
        if (entity instanceof class_1646 villager && villager.method_5733()){

            // Setting the return value cancels the rest of hasLabel, so shouldRender alone decides
            // for these villagers.
            cir.setReturnValue(VillagerNameplateVisibility.shouldRender(villager));
        }
    }
}
