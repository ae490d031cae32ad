// Stand-in for Minecraft 1.21.1 item/ArmorItem (intermediary class_1738): only the members the mod uses.
package net.minecraft;

/** A piece of armour of a material, worn in the slot of its type. */
public class class_1738 extends class_1792 {
    private final class_6880<class_1741> material;
    private final class_8051 type;

    public class_1738(class_6880<class_1741> material, class_8051 type, class_1792.class_1793 settings) {
        super(settings.method_7889(1));
        this.material = material;
        this.type = type;
    }

    /** getMaterial */
    public class_6880<class_1741> method_7686() { return material; }

    /** getSlotType */
    public class_1304 method_7685() { return type.method_48399(); }

    /** getProtection */
    public int method_7687() { return material.comp_349().defense(type); }

    /** getToughness */
    public float method_26353() { return material.comp_349().toughness(); }

    /** ArmorItem.Type */
    public enum class_8051 {
        /** HELMET */
        field_41934(class_1304.field_6169),
        /** CHESTPLATE */
        field_41935(class_1304.field_6174),
        /** LEGGINGS */
        field_41936(class_1304.field_6172),
        /** BOOTS */
        field_41937(class_1304.field_6166);

        private final class_1304 slot;

        class_8051(class_1304 slot) {
            this.slot = slot;
        }

        /** getEquipmentSlot */
        public class_1304 method_48399() { return slot; }
    }
}
