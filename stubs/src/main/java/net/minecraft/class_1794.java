// Stand-in for Minecraft 1.21.1 item/HoeItem (intermediary class_1794): only the members the mod uses.
package net.minecraft;

/** A hoe of a material tier. */
public class class_1794 extends class_1831 {
    public class_1794(class_1834 material, float attackDamage, class_1792.class_1793 settings) {
        super(material, attackDamage, settings);
    }
}
