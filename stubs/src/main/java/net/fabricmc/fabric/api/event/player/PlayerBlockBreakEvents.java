// Stand-in for Fabric API's PlayerBlockBreakEvents: the event after a player broke a block, only the one the mod uses.
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;

/** Block-breaking events of players. */
public final class PlayerBlockBreakEvents {
    /** After a player broke a block on the server; {@code blockEntity} is null for plain blocks. */
    public static final Event<After> AFTER = EventFactory.createArrayBacked(After.class,
            callbacks -> (world, player, pos, state, blockEntity) -> {
                for (After callback : callbacks) {
                    callback.afterBlockBreak(world, player, pos, state, blockEntity);
                }
            });

    private PlayerBlockBreakEvents() {
    }

    @FunctionalInterface
    public interface After {
        void afterBlockBreak(class_1937 world, class_1657 player, class_2338 pos, class_2680 state,
                             class_2586 blockEntity);
    }
}
