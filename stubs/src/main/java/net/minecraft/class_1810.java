// Stand-in for Minecraft 1.21.1 item/PickaxeItem (intermediary class_1810): only the members the mod uses.
package net.minecraft;

/** A pickaxe of a material tier. */
public class class_1810 extends class_1831 {
    public class_1810(class_1834 material, float attackDamage, class_1792.class_1793 settings) {
        super(material, attackDamage, settings);
    }
}
