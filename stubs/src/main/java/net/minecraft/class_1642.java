// Stand-in for Minecraft 1.21.1 entity/mob/ZombieEntity (intermediary class_1642): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/** A zombie: hunts players and villagers; a villager it kills on normal or hard may rise as a zombie villager. */
public class class_1642 extends class_1588 {
    public class_1642(class_1299<? extends class_1642> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23717, 35.0);
        attributes.put(class_5134.field_23719, 0.23);
        attributes.put(class_5134.field_23721, 3.0);
        attributes.put(class_5134.field_23724, 2.0);
    }

    @Override
    protected boolean huntsVillagers() { return true; }

    /**
     * onKilledOther: on normal difficulty half, and on hard every, villager killed is converted into a
     * zombie villager (VillagerEntity.convertTo), which then drops nothing.
     */
    @Override
    public boolean method_5874(class_3218 world, class_1309 other) {
        boolean drops = super.method_5874(world, other);
        if ((world.method_8407() == class_1267.field_5802 || world.method_8407() == class_1267.field_5807)
                && other instanceof class_1646 villagerEntity) {
            if (world.method_8407() != class_1267.field_5807 && world.random().nextBoolean()) return drops;
            class_1641 zombieVillager = villagerEntity.method_29243(class_1299.field_6054, false);
            if (zombieVillager != null) {
                zombieVillager.method_7195(villagerEntity.method_7231());
                drops = false;
            }
        }
        return drops;
    }
}
