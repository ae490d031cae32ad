// Stand-in for Minecraft 1.21.1 item/Item (intermediary class_1792): only the members the mod uses.
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** An item kind, with the default components its stacks start with (stack size, durability, food). */
public class class_1792 implements class_1935 {
    private final Map<class_9331<?>, Object> components;
    private final boolean glint;

    public class_1792(class_1793 settings) {
        this.components = Collections.unmodifiableMap(new HashMap<>(settings.components));
        this.glint = settings.glint;
    }

    @Override
    public class_1792 method_8389() { return this; }

    /** getComponents: the defaults every stack of this item has. */
    Map<class_9331<?>, Object> defaultComponents() { return components; }

    /** getDefaultStack */
    public class_1799 method_7854() { return new class_1799(this); }

    /** hasGlint(ItemStack) */
    public boolean method_7886(class_1799 stack) {
        return glint || stack.method_57826(class_9334.field_49633);
    }

    /** getTranslationKey: "item.namespace.path", or the block's key for a block item. */
    public String method_7876() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return "item." + id.method_12836() + "." + id.method_12832();
    }

    /** getName */
    public class_2561 method_7848() { return class_2561.method_43471(method_7876()); }

    /** getName(ItemStack) */
    public class_2561 method_7864(class_1799 stack) { return method_7848(); }

    /**
     * useOnBlock: what using the item on a block does; plain items do nothing.
     */
    public class_1269 method_7884(class_1838 context) {
        return class_1269.field_5811;
    }

    @Override
    public String toString() {
        return class_7923.field_41178.method_10221(this).method_12832();
    }

    /** Item.Settings: the default components of an item. */
    public static class class_1793 {
        final Map<class_9331<?>, Object> components = new HashMap<>();
        boolean glint;

        /** maxCount */
        public class_1793 method_7889(int maxCount) {
            components.put(class_9334.field_50071, maxCount);
            return this;
        }

        /** maxDamage: also makes the item unstackable. */
        public class_1793 method_7895(int maxDamage) {
            components.put(class_9334.field_50072, maxDamage);
            components.put(class_9334.field_50071, 1);
            components.put(class_9334.field_50073, 0);
            return this;
        }

        /** food */
        public class_1793 method_19265(class_4174 food) {
            components.put(class_9334.field_50075, food);
            return this;
        }

        /** Stacks of the item always shine (enchanted golden apple, enchanted book). */
        public class_1793 glint() {
            glint = true;
            return this;
        }
    }
}
