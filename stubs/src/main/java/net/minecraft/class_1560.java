// Stand-in for Minecraft 1.21.1 entity/mob/EndermanEntity (intermediary class_1560): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/** An enderman. */
public class class_1560 extends class_1588 {
    public class_1560(class_1299<? extends class_1560> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23716, 40.0);
        attributes.put(class_5134.field_23719, 0.3);
        attributes.put(class_5134.field_23721, 7.0);
        attributes.put(class_5134.field_23717, 64.0);
    }
}
