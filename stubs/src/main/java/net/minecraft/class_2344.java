// Stand-in for Minecraft 1.21.1 block/FarmlandBlock (intermediary class_2344): only the members the mod uses.
package net.minecraft;

import java.util.List;

/** Tilled soil, 15/16 of a block tall; a heavy enough fall on it tramples it back to dirt. */
public class class_2344 extends class_2248 {
    /** MOISTURE */
    public static final class_2758 field_11009 = class_2741.field_12510;

    public class_2344(class_4970.class_2251 settings) {
        super(settings.shape(0, 0, 0, 1, 0.9375, 1).method_9626(class_2498.field_11529));
        property(field_11009, 0);
    }

    /**
     * onLandedUpon: as in vanilla, a living entity of sufficient size landing from more than half a block
     * tramples the farmland (with a chance growing with the fall), then takes its fall damage.
     */
    @Override
    public void method_9554(class_1937 world, class_2680 state, class_2338 pos, class_1297 entity, float fallDistance) {
        if (world instanceof class_3218 && world.random().nextFloat() < fallDistance - 0.5F
                && entity instanceof class_1309
                && entity.method_17681() * entity.method_17681() * entity.method_17682() > 0.512F) {
            method_10125(entity, state, world, pos);
        }
        super.method_9554(world, state, pos, entity, fallDistance);
    }

    /** setToDirt: turns the farmland to dirt (a crop on it then breaks). */
    public static void method_10125(class_1297 entity, class_2680 state, class_1937 world, class_2338 pos) {
        world.method_8501(pos, class_2246.field_10566.method_9564());
    }

    @Override
    protected List<class_1799> dropsOf(class_2680 state) {
        return List.of(new class_1799(class_2246.field_10566));
    }
}
