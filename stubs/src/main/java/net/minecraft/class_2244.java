// Stand-in for Minecraft 1.21.1 block/BedBlock (intermediary class_2244): only the members the mod uses.
package net.minecraft;

import java.util.List;

/** A two-block bed: a FOOT and a HEAD part, the head lying in the facing direction of the foot. */
public class class_2244 extends class_2383 {
    /** PART */
    public static final class_2754<class_2742> field_9967 = class_2741.field_12483;
    /** OCCUPIED */
    public static final class_2746 field_9968 = class_2741.field_12528;

    public class_2244(class_4970.class_2251 settings) {
        super(settings.shape(0, 0, 0, 1, 0.5625, 1).method_9626(class_2498.field_11543));
        property(field_9967, class_2742.field_12557);
        property(field_9968, false);
    }

    /** onStateReplaced: the other half goes with this one. */
    @Override
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        class_2350 facing = state.method_11654(field_11177);
        class_2338 other = pos.method_10093(state.method_11654(field_9967) == class_2742.field_12557 ? facing : facing.method_10153());
        class_2680 otherState = world.method_8320(other);
        if (otherState.method_27852(this) && otherState.method_11654(field_9967) != state.method_11654(field_9967)) {
            world.method_8652(other, class_2246.field_10124.method_9564(), 3);
        }
    }

    /** Only the head part drops the bed, so a broken bed yields one item. */
    @Override
    protected List<class_1799> dropsOf(class_2680 state) {
        return state.method_11654(field_9967) == class_2742.field_12560 ? super.dropsOf(state) : List.of();
    }
}
