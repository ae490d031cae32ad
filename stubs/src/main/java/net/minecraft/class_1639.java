// Stand-in for Minecraft 1.21.1 entity/mob/WitherSkeletonEntity (intermediary class_1639): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/** A wither skeleton. */
public class class_1639 extends class_1547 {
    public class_1639(class_1299<? extends class_1639> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23721, 4.0);
    }

    @Override
    public boolean method_5753() { return true; }
}
