// Stand-in for Minecraft 1.21.1 entity/mob/AbstractSkeletonEntity (intermediary class_1547): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/** A skeleton kind. */
public abstract class class_1547 extends class_1588 {
    protected class_1547(class_1299<? extends class_1547> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23719, 0.25);
    }
}
