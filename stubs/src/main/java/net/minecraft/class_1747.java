// Stand-in for Minecraft 1.21.1 item/BlockItem (intermediary class_1747): only the members the mod uses.
package net.minecraft;

/** An item that places a block. */
public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
    }

    /** getBlock */
    public class_2248 method_7711() { return block; }

    @Override
    public String method_7876() { return block.method_9539(); }

    /** useOnBlock: places the block. */
    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1750 placement = new class_1750(context.method_8045(), context.method_8036(), context.method_20287(),
                context.method_8041(), new class_3965(context.method_17698(), context.method_8038(),
                context.method_8037(), false));
        return method_7712(placement);
    }

    /**
     * place(ItemPlacementContext): puts the block's placement state at the context's position when it may
     * stand there, places the other half of beds and doors, plays the place sound and uses up one item
     * unless the player is in creative mode.
     */
    public class_1269 method_7712(class_1750 context) {
        if (!context.method_7716()) return class_1269.field_5814;
        class_1937 world = context.method_8045();
        class_2338 pos = context.method_8037();
        class_2680 state = method_9605(context);
        if (state == null || !state.method_26184(world, pos)) return class_1269.field_5814;
        class_2338 otherHalf = null;
        class_2680 otherState = null;
        if (state.method_28498(class_2244.field_9967)) {
            otherHalf = pos.method_10093(state.method_11654(class_2741.field_12481));
            otherState = state.method_11657(class_2244.field_9967, class_2742.field_12560);
        } else if (state.method_28498(class_2741.field_12533)) {
            otherHalf = pos.method_10084();
            otherState = state.method_11657(class_2741.field_12533, class_2756.field_12609);
        }
        if (otherHalf != null && !world.method_8320(otherHalf).method_45474()) return class_1269.field_5814;
        if (!world.method_8652(pos, state, 11)) return class_1269.field_5814;
        if (otherHalf != null) world.method_8652(otherHalf, otherState, 11);
        class_1657 player = context.method_8036();
        world.method_8396(player, pos, state.method_26231().method_10598(), class_3419.field_15245, 1.0F, 0.8F);
        if (player == null || !player.method_31549().field_7477) context.method_8041().method_7934(1);
        return class_1269.method_29236(world.method_8608());
    }

    /** getPlacementState: the default state, facing as the block would be set by a player. */
    protected class_2680 method_9605(class_1750 context) {
        class_2680 state = block.method_9564();
        if (state.method_28498(class_2741.field_12481)) {
            class_2350 facing = context.method_8042();
            boolean facesPlayer = !(block instanceof class_2244) && !(block instanceof class_2323)
                    && !state.method_28498(class_2741.field_12533);
            state = state.method_11657(class_2741.field_12481, facesPlayer ? facing.method_10153() : facing);
        }
        if (state.method_28498(class_2508.field_11559)) {
            state = state.method_11657(class_2508.field_11559, class_7718.method_45479(context.method_8044() + 180.0F));
        }
        return state;
    }
}
