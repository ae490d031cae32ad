// Stand-in for Minecraft 1.21.1 block/PlantBlock (intermediary class_2261): only the members the mod uses.
package net.minecraft;

/** A plant: no collision, and it needs soil below. */
public class class_2261 extends class_2248 {
    public class_2261(class_4970.class_2251 settings) {
        super(settings.method_9634().method_51371().method_9626(class_2498.field_11535));
    }

    /** canPlantOnTop: dirt-like soil or farmland. */
    protected boolean method_9695(class_2680 floor, class_1922 world, class_2338 pos) {
        return floor.method_26164(class_3481.field_29822) || floor.method_27852(class_2246.field_10362);
    }

    @Override
    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        class_2338 below = pos.method_10074();
        return method_9695(world.method_8320(below), world, below);
    }
}
