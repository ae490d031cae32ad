// Stand-in for Minecraft 1.21.1 state/property/Properties (intermediary class_2741): only the members the mod uses.
package net.minecraft;

/** The shared block state properties. */
public class class_2741 {
    /** HORIZONTAL_FACING */
    public static final class_2753 field_12481 = class_2753.method_11845("facing",
            class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);
    /** DOUBLE_BLOCK_HALF */
    public static final class_2754<class_2756> field_12533 = class_2754.method_11850("half", class_2756.class);
    /** LIT */
    public static final class_2746 field_12548 = class_2746.method_11825("lit");
    /** OPEN */
    public static final class_2746 field_12537 = class_2746.method_11825("open");
    /** OCCUPIED */
    public static final class_2746 field_12528 = class_2746.method_11825("occupied");
    /** BED_PART */
    public static final class_2754<class_2742> field_12483 = class_2754.method_11850("part", class_2742.class);
    /** AGE_3 */
    public static final class_2758 field_12497 = class_2758.method_11867("age", 0, 3);
    /** AGE_7 */
    public static final class_2758 field_12556 = class_2758.method_11867("age", 0, 7);
    /** ROTATION */
    public static final class_2758 field_12532 = class_2758.method_11867("rotation", 0, 15);
    /** MOISTURE */
    public static final class_2758 field_12510 = class_2758.method_11867("moisture", 0, 7);
}
