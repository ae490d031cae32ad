// Stand-in for Minecraft 1.21.1 entity/EquipmentSlot (intermediary class_1304): only the members the mod uses.
package net.minecraft;

/** The equipment slots of a living entity. */
public enum class_1304 {
    /** MAINHAND */
    field_6173(class_1305.field_6177, 0, "mainhand"),
    /** OFFHAND */
    field_6171(class_1305.field_6177, 1, "offhand"),
    /** FEET */
    field_6166(class_1305.field_6178, 0, "feet"),
    /** LEGS */
    field_6172(class_1305.field_6178, 1, "legs"),
    /** CHEST */
    field_6174(class_1305.field_6178, 2, "chest"),
    /** HEAD */
    field_6169(class_1305.field_6178, 3, "head"),
    /** BODY */
    field_48824(class_1305.field_48825, 0, "body");

    private final class_1305 type;
    private final int entityId;
    private final String name;

    class_1304(class_1305 type, int entityId, String name) {
        this.type = type;
        this.entityId = entityId;
        this.name = name;
    }

    /** isArmorSlot */
    public boolean method_46643() { return type == class_1305.field_6178; }

    /** EquipmentSlot.Type */
    public enum class_1305 {
        /** HAND */
        field_6177,
        /** HUMANOID_ARMOR */
        field_6178,
        /** ANIMAL_ARMOR */
        field_48825
    }
}
