/*
 * Intercepts the witch's shootAt before vanilla runs and, when the mod is enabled, asks
 * WitchCommunity whether this witch's memory protects the target. A protected target cancels the
 * shot and clears the witch's target; any other target falls through to vanilla.
 */
package com.allerel.sapience.mixin;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.diagnostics.Diagnostics;
import com.allerel.sapience.villager.social.RememberingWitch;
import com.allerel.sapience.villager.social.WitchCommunity;

import net.minecraft.class_1309;
import net.minecraft.class_1640;
import net.minecraft.class_2338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Enforce the protected-target rule at attack initiation: refuse a locally
 *  community-accepted target before vanilla launches a potion. */
@Mixin(class_1640.class)
public abstract class WitchEntityMixin {
    @Inject(method = "shootAt", at = @At("HEAD"), cancellable = true,
            require = 1)
    private void sapience_holdFireOnAcceptedCommunity(class_1309 target, float pullProgress,
                                                      CallbackInfo ci) {
        if (!SapienceConfig.get().enabled) return;
        RememberingWitch memory = (RememberingWitch) this;
        boolean protectedCommunity = WitchCommunity.protects(memory, target);
        // Unprotected targets are shot as usual. For a village-accepted witch the shot is still
        // logged with the target, both positions and the origin, or "-" when there is none.
        if (!protectedCommunity) {
            if (memory.sapience$isVillageAccepted()) {
                class_1640 witch = (class_1640) (Object) this;
                class_2338 origin = memory.sapience$originVillageCenter();
                Diagnostics.get().event("TRANSFORMED_WITCH_SHOT_ALLOWED",
                        "target=" + target.method_5864().toString()
                        + " targetPos=" + target.method_24515().method_23854()
                        + " witchPos=" + witch.method_24515().method_23854() + " origin="
                        + (origin == null ? "-" : origin.method_23854()));
            }
            return;
        }
        ((class_1640) (Object) this).method_5980(null);
        // The target is cleared before cancelling, so the witch is no longer aimed at the
        // protected entity once shootAt stops at its head.
        Diagnostics.get().event("TRANSFORMED_WITCH_HOLD_FIRE",
                "accepted former villager refused to attack local community target "
                + target.method_5667());
        ci.cancel();
    }
}
