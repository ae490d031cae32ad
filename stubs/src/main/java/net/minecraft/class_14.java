// Stand-in for Minecraft 1.21.1 entity/ai/pathing/LandPathNodeMaker (intermediary class_14): only the members the mod uses.
package net.minecraft;

/** The node maker of walking mobs. */
public class class_14 extends class_8 {
    /** getFeetY: the height a mob standing in the cell has its feet at (the top of the block below). */
    public static double method_60(class_1922 world, class_2338 pos) {
        class_2338 below = pos.method_10074();
        class_265 shape = world.method_8320(below).method_26220(world, below);
        return below.method_10264() + (shape.method_1110() ? 0.0 : shape.method_1105(class_2350.class_2351.field_11052));
    }
}
