// Stand-in for Minecraft 1.21.1 item/ToolItem (intermediary class_1831): only the members the mod uses.
package net.minecraft;

/** A tool or weapon of a material tier; holds the damage a hit with it deals. */
public class class_1831 extends class_1792 {
    private final float attackDamage;

    public class_1831(class_1834 material, float attackDamage, class_1792.class_1793 settings) {
        super(settings);
        this.attackDamage = attackDamage;
    }

    /** The damage a hit with this item deals (the attack damage attribute while held). */
    public float attackDamage() { return attackDamage; }
}
