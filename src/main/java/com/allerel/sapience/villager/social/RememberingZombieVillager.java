package com.allerel.sapience.villager.social;

import java.util.UUID;

import net.minecraft.class_1646;
import net.minecraft.class_2487;
import net.minecraft.class_3218;

/**
 * Duck interface linking a zombie villager to the villager it was.
 */
public interface RememberingZombieVillager {

    /**
     * This links the zombie to the original villager's id and brain snapshot, which the two
     * getters below return.
     */
    void sapience$inheritVillager(UUID originalId, class_2487 brainSnapshot);

    /** UUID of the villager this was turned from. */
    UUID sapience$originalVillagerId();

    /** Brain snapshot of the original villager. */
    class_2487 sapience$brainSnapshot();

    /** Prepares this entity to take on the cured villager's identity; reports whether it did. */
    boolean sapience$prepareCuredIdentity(class_3218 world, class_1646 cured);
}
