// Stand-in for Minecraft 1.21.1 block/HorizontalFacingBlock (intermediary class_2383): only the members the mod uses.
package net.minecraft;

/** A block that faces one of the four horizontal directions. */
public class class_2383 extends class_2248 {
    /** FACING */
    public static final class_2753 field_11177 = class_2741.field_12481;

    public class_2383(class_4970.class_2251 settings) {
        super(settings);
        property(field_11177, class_2350.field_11043);
    }
}
