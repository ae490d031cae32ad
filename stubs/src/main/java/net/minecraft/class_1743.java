// Stand-in for Minecraft 1.21.1 item/AxeItem (intermediary class_1743): only the members the mod uses.
package net.minecraft;

/** A axe of a material tier. */
public class class_1743 extends class_1831 {
    public class_1743(class_1834 material, float attackDamage, class_1792.class_1793 settings) {
        super(material, attackDamage, settings);
    }
}
