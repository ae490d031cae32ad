// Stand-in for Minecraft 1.21.1 entity/mob/CreeperEntity (intermediary class_1548): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/** A creeper. */
public class class_1548 extends class_1588 {
    public class_1548(class_1299<? extends class_1548> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23719, 0.25);
    }
}
