package com.allerel.sapience.villager.social;

import com.allerel.sapience.config.SapienceConfig;
import com.allerel.sapience.villager.village.VillageManager;

import net.minecraft.class_1309;
import net.minecraft.class_1439;
import net.minecraft.class_1646;
import net.minecraft.class_2338;

/**
 * Society system: the witch community.
 *
 * <p>A {@link RememberingWitch} that has been accepted by a village and remembers its origin
 * village center protects villagers belonging to a village near that center, and iron golems
 * standing near it.</p>
 */
public final class WitchCommunity {

    private WitchCommunity() { }

    /** Whether the witch protects the given target. */
    public static boolean protects(RememberingWitch memory, class_1309 target) {
        if (memory == null || target == null || !memory.sapience$isVillageAccepted()) return false;
        // no origin village, nothing to protect
        class_2338 origin = memory.sapience$originVillageCenter();
        if (origin == null) return false;
        // Radius is at least 16 even when the configured value is smaller.
        double clusterRadius = Math.max(16.0,
            com.allerel.sapience.config.SapienceConfig.get().villageClusterRadius);
        if (target instanceof class_1646 villager) {
            VillageManager villages = VillageManager.getInstance();
            // Villagers outside any village are never protected.
            if (!villages.hasVillage(villager.method_5667())) return false;
            class_2338 targetCenter = villages.getVillageCenter(villager.method_5667());
            // Compares the villager's village center with the origin, not the villager's own
            // position.
            return targetCenter != null && targetCenter.method_19771(origin, clusterRadius);
        }
        // Golems are checked by their own position, e.g. radius 16 reaches out to 32.
        if (target instanceof class_1439) {
            // iron golems are protected a little beyond the village cluster radius
            return target.method_24515().method_19771(origin, clusterRadius + 16.0);
        }
        return false;
    }
}
