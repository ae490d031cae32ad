// Stand-in for Minecraft 1.21.1 block/SignBlock (intermediary class_2508): only the members the mod uses.
package net.minecraft;

/** A standing sign with a 16-step ROTATION and a sign block entity holding its text. */
public class class_2508 extends class_2248 {
    /** ROTATION */
    public static final class_2758 field_11559 = class_2741.field_12532;

    public class_2508(class_4970.class_2251 settings) {
        super(settings.method_9634().method_9626(class_2498.field_11547));
        property(field_11559, 0);
    }

    @Override
    protected class_2586 createBlockEntity(class_2338 pos, class_2680 state) {
        return new class_2625(pos, state);
    }
}
