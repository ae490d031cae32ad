// Stand-in for Minecraft 1.21.1 entity/mob/WitchEntity (intermediary class_1640): only the members the mod uses.
package net.minecraft;

import java.util.Map;

/**
 * A witch: a raider that keeps its distance and throws a harming potion at its target every three
 * seconds (shootAt, where the mod's mixin can hold its fire).
 */
public class class_1640 extends class_3763 {
    private int shootCooldown;

    public class_1640(class_1299<? extends class_1640> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_26827(Map<class_6880<class_1320>, Double> attributes) {
        super.method_26827(attributes);
        attributes.put(class_5134.field_23716, 26.0);
        attributes.put(class_5134.field_23719, 0.25);
    }

    @Override
    protected boolean huntsVillagers() { return false; }

    @Override
    protected void attackTarget(class_1309 target) {
        if (shootCooldown > 0) shootCooldown--;
        double distance = method_5858(target);
        if (distance > 100.0 || !method_6057(target)) {
            if (field_6012 % 10 == 0 || method_5942().method_6357()) method_5942().method_6335(target, 1.0);
            return;
        }
        method_5942().method_6340();
        if (shootCooldown <= 0) {
            shootCooldown = 60;
            method_7105(target, 1.0F);
        }
    }

    /** shootAt(target, pullProgress): the thrown potion of harming hits the target for 6. */
    public void method_7105(class_1309 target, float pullProgress) {
        if (method_37908().method_8608() || !target.method_5805()) return;
        method_6104(class_1268.field_5808);
        target.method_5643(method_48923().indirectMagic(this, this), 6.0F);
    }
}
