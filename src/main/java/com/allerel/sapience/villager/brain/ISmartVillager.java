package com.allerel.sapience.villager.brain;

import net.minecraft.class_2487;

/**
 * Duck-type interface for villagers who have a {@link VillagerBrain}
 * attached.
 *
 * <p>Cast pattern:
 * <pre>{@code
 * if (villager instanceof ISmartVillager smart && smart.hasSmartBrain()) {
 *     VillagerBrain brain = smart.getSmartBrain();
 *     ...
 * }
 * }</pre>
 */
public interface ISmartVillager {

    /**
     * Returns this villager's per-entity brain, or {@code null} if no brain
     * is attached.
     */
    VillagerBrain getSmartBrain();

    /**
     * Returns {@code true} if a brain is currently attached.
     */
    boolean hasSmartBrain();

    /**
     * Replace (or install) the brain from a persisted NBT tag.
     */
    void restoreSmartBrain(class_2487 nbt);
}
