// Stand-in for Minecraft 1.21.1 block/AbstractTorchBlock (intermediary class_8810): only the members the mod uses.
package net.minecraft;

/** A torch standing on the block below it. */
public class class_8810 extends class_2248 {
    public class_8810(class_4970.class_2251 settings) {
        super(settings.method_9634().method_9626(class_2498.field_11547));
    }

    /** A standing torch needs a solid top below it. */
    @Override
    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        class_2338 below = pos.method_10074();
        class_2680 floor = world.method_8320(below);
        return floor.method_26212(world, below) || !floor.method_26220(world, below).method_1110()
                && floor.method_26220(world, below).method_1105(class_2350.class_2351.field_11052) >= 1.0;
    }

    /** A torch on a wall: FACING points away from the wall that holds it. */
    public static class Wall extends class_8810 {
        public Wall(class_4970.class_2251 settings) {
            super(settings);
            property(class_2383.field_11177, class_2350.field_11043);
        }

        @Override
        protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
            class_2338 behind = pos.method_10093(state.method_11654(class_2383.field_11177).method_10153());
            return world.method_8320(behind).method_26212(world, behind);
        }
    }
}
