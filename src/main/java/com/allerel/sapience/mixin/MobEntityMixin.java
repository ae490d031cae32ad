package com.allerel.sapience.mixin;

import com.allerel.sapience.villager.social.RememberingZombieVillager;

import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1646;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Gives a cured villager its original identity before the world adds it. */
@Mixin(class_1308.class)
public abstract class MobEntityMixin {
    /**
     * A zombie villager's convertTo hands the new villager to the world here. The UUID is set now,
     * because the world indexes the entity under the UUID it has when added.
     */
    @ModifyArg(method = "convertTo",
               at = @At(value = "INVOKE",
                        target = "Lnet/minecraft/world/World;spawnEntity(Lnet/minecraft/entity/Entity;)Z"),
               require = 1)
    private class_1297 sapience_prepareCure(class_1297 converted) {
        if ((Object) this instanceof RememberingZombieVillager zombie && converted instanceof class_1646 cured
                && ((class_1308) (Object) this).method_37908() instanceof class_3218 world) {
            zombie.sapience$prepareCuredIdentity(world, cured);
        }
        return converted;
    }
}
