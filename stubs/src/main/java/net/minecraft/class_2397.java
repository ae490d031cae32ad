// Stand-in for Minecraft 1.21.1 block/LeavesBlock (intermediary class_2397): only the members the mod uses.
package net.minecraft;

/** Leaves: collide, but are not an opaque cube; broken by hand they drop nothing here. */
public class class_2397 extends class_2248 {
    public class_2397(class_4970.class_2251 settings) {
        super(settings.method_22488().method_42327().method_9626(class_2498.field_11535));
    }
}
