// Stand-in for Minecraft 1.21.1 item/ArmorMaterials (intermediary class_1740): only the members the mod uses.
package net.minecraft;

import java.util.List;
import java.util.Map;

/** The vanilla armour materials, with vanilla protection values. */
public final class class_1740 {
    /** LEATHER */
    public static final class_6880<class_1741> field_7897 = register("leather", 1, 3, 2, 1, 0.0F, true);
    /** CHAIN */
    public static final class_6880<class_1741> field_7887 = register("chainmail", 1, 5, 4, 2, 0.0F, false);
    /** IRON */
    public static final class_6880<class_1741> field_7892 = register("iron", 2, 6, 5, 2, 0.0F, false);
    /** GOLD */
    public static final class_6880<class_1741> field_7895 = register("gold", 1, 5, 3, 2, 0.0F, false);
    /** DIAMOND */
    public static final class_6880<class_1741> field_7889 = register("diamond", 3, 8, 6, 3, 2.0F, false);
    /** NETHERITE */
    public static final class_6880<class_1741> field_21977 = register("netherite", 3, 8, 6, 3, 3.0F, false);

    private class_1740() {
    }

    private static class_6880<class_1741> register(String name, int boots, int chest, int legs, int helmet,
                                                   float toughness, boolean dyeable) {
        class_2960 id = class_2960.method_60656(name);
        List<class_1741.class_9196> layers = dyeable
                ? List.of(new class_1741.class_9196(id, "", true), new class_1741.class_9196(id, "_overlay", false))
                : List.of(new class_1741.class_9196(id, "", false));
        // Vanilla armour materials also hold enchantability, an equip sound, a repair ingredient
        // and knockback resistance (0.1 for netherite); this stub keeps only defense, texture
        // layers and toughness.
        class_1741 material = new class_1741(Map.of(class_1738.class_8051.field_41937, boots,
                class_1738.class_8051.field_41935, chest, class_1738.class_8051.field_41936, legs,
                class_1738.class_8051.field_41934, helmet), layers, toughness);
        return class_6880.of(class_5321.method_29179(class_7924.field_48976, id), material);
    }
}
