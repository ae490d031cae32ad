// Stand-in for Minecraft 1.21.1 block/DoorBlock (intermediary class_2323): only the members the mod uses.
package net.minecraft;

import java.util.List;

/** A two-block-tall door: LOWER and UPPER halves that open and close together. */
public class class_2323 extends class_2248 {
    /** FACING */
    public static final class_2753 field_10938 = class_2741.field_12481;
    /** OPEN */
    public static final class_2746 field_10945 = class_2741.field_12537;
    /** HALF */
    public static final class_2754<class_2756> field_10946 = class_2741.field_12533;

    private final boolean openableByHand;

    public class_2323(class_4970.class_2251 settings, boolean openableByHand) {
        super(settings.method_22488());
        this.openableByHand = openableByHand;
        property(field_10938, class_2350.field_11043);
        property(field_10945, false);
        property(field_10946, class_2756.field_12607);
    }

    /** Whether a hand (or a mob) can open it; iron doors need redstone. */
    public boolean canOpenByHand() { return openableByHand; }

    /** setOpen: opens or closes both halves of the door at the position. */
    public void method_10033(class_1297 entity, class_1937 world, class_2680 state, class_2338 pos, boolean open) {
        if (!state.method_27852(this) || state.method_11654(field_10945) == open) return;
        world.method_8652(pos, state.method_11657(field_10945, open), 10);
        class_2338 other = state.method_11654(field_10946) == class_2756.field_12607 ? pos.method_10084() : pos.method_10074();
        class_2680 otherState = world.method_8320(other);
        if (otherState.method_27852(this)) {
            world.method_8652(other, otherState.method_11657(field_10945, open), 10);
        }
    }

    /** onStateReplaced: the other half goes with this one. */
    @Override
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        class_2338 other = state.method_11654(field_10946) == class_2756.field_12607 ? pos.method_10084() : pos.method_10074();
        class_2680 otherState = world.method_8320(other);
        if (otherState.method_27852(this) && otherState.method_11654(field_10946) != state.method_11654(field_10946)) {
            world.method_8652(other, class_2246.field_10124.method_9564(), 3);
        }
    }

    /** A closed door is a thin plate on the side it faces from; an open one swings to the hinge side. */
    @Override
    protected class_265 collisionShape(class_2680 state) {
        class_2350 facing = state.method_11654(field_10938);
        if (state.method_11654(field_10945)) facing = facing.method_10170();
        return switch (facing) {
            case field_11043 -> class_265.cuboid(0, 0, 0.8125, 1, 1, 1);
            case field_11035 -> class_265.cuboid(0, 0, 0, 1, 1, 0.1875);
            case field_11039 -> class_265.cuboid(0.8125, 0, 0, 1, 1, 1);
            default -> class_265.cuboid(0, 0, 0, 0.1875, 1, 1);
        };
    }

    /** Only the lower half drops the door. */
    @Override
    protected List<class_1799> dropsOf(class_2680 state) {
        return state.method_11654(field_10946) == class_2756.field_12607 ? super.dropsOf(state) : List.of();
    }
}
