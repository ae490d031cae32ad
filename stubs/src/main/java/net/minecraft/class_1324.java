// Stand-in for Minecraft 1.21.1 entity/attribute/EntityAttributeInstance (intermediary class_1324): only the members the mod uses.
package net.minecraft;

/** An entity's value of one attribute: its base value plus what its equipment adds. */
public class class_1324 {
    private final class_6880<class_1320> attribute;
    private final class_1309 owner;
    private double baseValue;

    public class_1324(class_6880<class_1320> attribute, class_1309 owner, double baseValue) {
        this.attribute = attribute;
        this.owner = owner;
        this.baseValue = baseValue;
    }

    /** getBaseValue */
    public double method_6201() { return baseValue; }

    /** setBaseValue */
    public void method_6192(double value) { this.baseValue = value; }

    /** getValue: the base value plus the bonuses of the owner's equipment. */
    public double method_6194() {
        return baseValue + owner.equipmentBonus(attribute);
    }
}
