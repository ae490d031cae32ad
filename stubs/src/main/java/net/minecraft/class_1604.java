// Stand-in for Minecraft 1.21.1 entity/mob/PillagerEntity (intermediary class_1604): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/** A pillager: a raider that hunts players and villagers. */
public class class_1604 extends class_3763 {
    public class_1604(class_1299<? extends class_1604> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23716, 24.0);
        attributes.put(class_5134.field_23719, 0.35);
        attributes.put(class_5134.field_23721, 5.0);
        attributes.put(class_5134.field_23717, 32.0);
    }
}
