// Stand-in for Minecraft 1.21.1 server/network/ServerPlayerInteractionManager (intermediary class_3225): only the members the mod uses.
package net.minecraft;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;

/**
 * What a player does to blocks: breaking them and using items on them. Breaking fires Fabric API's
 * PlayerBlockBreakEvents.AFTER, as Fabric API's own hook in this class does.
 */
public class class_3225 {
    /** player */
    protected final class_3222 field_14008;

    public class_3225(class_3222 player) {
        this.field_14008 = player;
    }

    /**
     * tryBreakBlock: breaks the block (with its drops unless in creative mode) and reports the break;
     * false for air.
     */
    public boolean method_14266(class_2338 pos) {
        class_1937 world = field_14008.method_37908();
        class_2680 state = world.method_8320(pos);
        if (state.method_26215()) return false;
        class_2586 blockEntity = world.method_8321(pos);
        boolean removed = world.method_8651(pos, !field_14008.method_7337(), field_14008);
        if (removed) PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, field_14008, pos, state, blockEntity);
        return removed;
    }

    /**
     * interactBlock: using the hand on a block. A door that opens by hand toggles (unless the player
     * sneaks with an item); otherwise the held item is used on the block (a block item places its block).
     */
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hit) {
        class_2338 pos = hit.method_17777();
        class_2680 state = world.method_8320(pos);
        boolean bypass = player.method_5715() && !stack.method_7960();
        if (!bypass && state.method_26204() instanceof class_2323 door && door.canOpenByHand()) {
            door.method_10033(player, world, state, pos, !state.method_11654(class_2323.field_10945));
            return class_1269.field_5812;
        }
        if (stack.method_7960()) return class_1269.field_5811;
        return stack.method_7909().method_7884(new class_1838(player, hand, hit));
    }
}
