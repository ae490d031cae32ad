// Stand-in for Minecraft 1.21.1 entity/DamageUtil (intermediary class_1280): only the members the mod uses.
package net.minecraft;

/** Armour damage reduction. */
public class class_1280 {
    /** getDamageLeft(armorWearer, damage, source, armor, armorToughness): vanilla's armour formula. */
    public static float method_5496(class_1309 armorWearer, float damageAmount, class_1282 damageSource, float armor,
                                    float armorToughness) {
        float f = 2.0F + armorToughness / 4.0F;
        float g = class_3532.method_15363(armor - damageAmount / f, armor * 0.2F, 20.0F);
        float h = g / 25.0F;
        return damageAmount * (1.0F - h);
    }
}
