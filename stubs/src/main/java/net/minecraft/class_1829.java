// Stand-in for Minecraft 1.21.1 item/SwordItem (intermediary class_1829): only the members the mod uses.
package net.minecraft;

/** A sword of a material tier. */
public class class_1829 extends class_1831 {
    public class_1829(class_1834 material, float attackDamage, class_1792.class_1793 settings) {
        super(material, attackDamage, settings);
    }
}
