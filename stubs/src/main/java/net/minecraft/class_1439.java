// Stand-in for Minecraft 1.21.1 entity/passive/IronGolemEntity (intermediary class_1439): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/** An iron golem. */
public class class_1439 extends class_1308 {
    public class_1439(class_1299<? extends class_1439> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23716, 100.0);
        attributes.put(class_5134.field_23719, 0.25);
        attributes.put(class_5134.field_23718, 1.0);
        attributes.put(class_5134.field_23721, 15.0);
    }
}
