// Stand-in for Minecraft 1.21.1 component/type/DyedColorComponent (intermediary class_9282): only the members the mod uses.
package net.minecraft;

/**
 * The dye colour of a dyeable stack.
 *
 * @param comp_2384 rgb
 * @param comp_2385 showInTooltip
 */
public record class_9282(int comp_2384, boolean comp_2385) {
    /** getColor(ItemStack, int): the stack's dye colour with full alpha, or the default. */
    public static int method_57470(class_1799 stack, int defaultColor) {
        class_9282 dyed = stack.method_57824(class_9334.field_49644);
        return dyed != null ? class_5253.class_5254.method_57174(dyed.comp_2384()) : defaultColor;
    }
}
