/*
 * Keeps the original villager's UUID and a brain snapshot on a zombie villager and carries them
 * through save and load until a cure. sapience$inheritVillager sets them at conversion, and
 * sapience$prepareCuredIdentity gives the cured villager the old UUID and arms a one-shot flag.
 * The finishConversion hook then finds that villager by UUID and calls restoreSmartBrain with a
 * copy of the snapshot. The flag is never saved, so a restore can only follow a prepare call made
 * in the same session.
 */
package com.allerel.sapience.mixin;

import com.allerel.sapience.SapienceMod;
import com.allerel.sapience.villager.brain.ISmartVillager;
import com.allerel.sapience.villager.social.RememberingZombieVillager;

import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1641;
import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1641.class)
public abstract class ZombieVillagerEntityMixin implements RememberingZombieVillager {
    @Unique private static final String SAPIENCE_ORIGIN = "SapienceOriginalVillager";
    @Unique private static final String SAPIENCE_BRAIN = "SapienceVillagerBrain";
    @Unique private UUID sapience_originalVillager;
    @Unique private class_2487 sapience_brainSnapshot;
    /**
     * Cleared by every inherit, read and prepare call. It is set only by a successful prepare and
     * consumed by the finishConversion hook.
     */
    @Unique private boolean sapience_restorePrepared;

    @Override
    public void sapience$inheritVillager(UUID originalVillagerId, class_2487 brainNbt) {
        sapience_originalVillager = originalVillagerId;
        sapience_brainSnapshot = brainNbt == null ? null : brainNbt.method_10553();
        sapience_restorePrepared = false;
        // Both values are needed. A zombie given only one keeps it but is not made persistent, and
        // it saves neither, because the write hook also requires both.
        if (sapience_originalVillager != null && sapience_brainSnapshot != null) {
            // A zombie carrying a villager's mind must not despawn.
            ((class_1641) (Object) this).method_5971();
        }
    }

    @Override
    public UUID sapience$originalVillagerId() {
        return sapience_originalVillager;
    }

    @Override
    public class_2487 sapience$brainSnapshot() {
        // Callers get a copy, so changes to the returned compound never reach the stored snapshot.
        return sapience_brainSnapshot == null ? null : sapience_brainSnapshot.method_10553();
    }

    /**
     * Returns false when anything is missing or another entity in world already holds the original
     * UUID. Otherwise it gives curedVillager that UUID and arms the restore that finishConversion
     * consumes. MobEntityMixin calls it as convertTo adds curedVillager to the world.
     */
    @Override
    public boolean sapience$prepareCuredIdentity(class_3218 world, class_1646 curedVillager) {
        // Reset first, so any failed attempt below leaves no armed restore from an earlier call.
        sapience_restorePrepared = false;
        if (world == null || curedVillager == null || sapience_originalVillager == null
                || sapience_brainSnapshot == null) {
            return false;
        }
        // Example: if the original UUID still belongs to an entity in this world, the cured
        // villager keeps its own UUID and no brain is restored.
        class_1297 existing = world.method_14190(sapience_originalVillager);
        if (existing != null) {
            SapienceMod.LOGGER.warn(
                    "Sapience: could not restore cured villager identity {}; UUID is already in use by {}",
                    sapience_originalVillager, existing.method_5864());
            return false;
        }
        curedVillager.method_5826(sapience_originalVillager);
        sapience_restorePrepared = true;
        return true;
    }

    @Inject(method = "writeCustomDataToNbt", at = @At("RETURN"),
                    require = 1)
    private void sapience_writeVillagerIdentity(class_2487 nbt, CallbackInfo ci) {
        if (sapience_originalVillager != null && sapience_brainSnapshot != null) {
            nbt.method_25927(SAPIENCE_ORIGIN, sapience_originalVillager);
            nbt.method_10566(SAPIENCE_BRAIN, sapience_brainSnapshot.method_10553());
        }
    }

    @Inject(method = "readCustomDataFromNbt", at = @At("RETURN"),
                    require = 1)
    private void sapience_readVillagerIdentity(class_2487 nbt, CallbackInfo ci) {
        // All state is cleared first, so a save lacking either key leaves this zombie with no
        // remembered villager.
        sapience_originalVillager = null;
        sapience_brainSnapshot = null;
        sapience_restorePrepared = false;
        // 10 is the compound tag type.
        if (nbt.method_25928(SAPIENCE_ORIGIN)
                && nbt.method_10573(SAPIENCE_BRAIN, 10)) {
            sapience_originalVillager = nbt.method_25926(SAPIENCE_ORIGIN);
            sapience_brainSnapshot = nbt.method_10562(SAPIENCE_BRAIN).method_10553();
            ((class_1641) (Object) this).method_5971();
        }
    }

    @Inject(method = "finishConversion", at = @At("TAIL"),
                    require = 1)
    private void sapience_restoreMindAfterCure(class_3218 world, CallbackInfo ci) {
        if (!sapience_restorePrepared || sapience_originalVillager == null
                || sapience_brainSnapshot == null) {
            return;
        }
        // Consume the preparation before restoring.
        sapience_restorePrepared = false;
        class_1297 restored = world.method_14190(sapience_originalVillager);
        // If the UUID no longer resolves to an entity implementing ISmartVillager, only a warning
        // is logged and no brain is restored.
        if (restored instanceof class_1646 cured && restored instanceof ISmartVillager smart) {
            smart.restoreSmartBrain(sapience_brainSnapshot.method_10553());
        } else {
            SapienceMod.LOGGER.warn("Sapience: cured villager {} spawned without a restorable entity",
                    sapience_originalVillager);
        }
    }
}
