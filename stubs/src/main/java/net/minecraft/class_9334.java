// Stand-in for Minecraft 1.21.1 component/DataComponentTypes (intermediary class_9334): only the members the mod uses.
package net.minecraft;

/** The data component types stacks carry. */
public final class class_9334 {
    /** CUSTOM_NAME */
    public static final class_9331<class_2561> field_49631 = new class_9331<>("custom_name");
    /** MAX_STACK_SIZE */
    public static final class_9331<Integer> field_50071 = new class_9331<>("max_stack_size");
    /** MAX_DAMAGE */
    public static final class_9331<Integer> field_50072 = new class_9331<>("max_damage");
    /** DAMAGE */
    public static final class_9331<Integer> field_50073 = new class_9331<>("damage");
    /** FOOD */
    public static final class_9331<class_4174> field_50075 = new class_9331<>("food");
    /** TRIM */
    public static final class_9331<class_8053> field_49607 = new class_9331<>("trim");
    /** DYED_COLOR */
    public static final class_9331<class_9282> field_49644 = new class_9331<>("dyed_color");
    /** ENCHANTMENT_GLINT_OVERRIDE */
    public static final class_9331<Boolean> field_49641 = new class_9331<>("enchantment_glint_override");
    /** ENCHANTMENTS, reduced to whether the stack is enchanted */
    public static final class_9331<Boolean> field_49633 = new class_9331<>("enchantments");

    private class_9334() {
    }
}
