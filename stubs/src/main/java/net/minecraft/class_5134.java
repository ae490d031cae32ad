// Stand-in for Minecraft 1.21.1 entity/attribute/EntityAttributes (intermediary class_5134): only the members the mod uses.
package net.minecraft;

/** The entity attributes. */
public final class class_5134 {
    /** GENERIC_MAX_HEALTH */
    public static final class_6880<class_1320> field_23716 = register("generic.max_health");
    /** GENERIC_FOLLOW_RANGE */
    public static final class_6880<class_1320> field_23717 = register("generic.follow_range");
    /** GENERIC_KNOCKBACK_RESISTANCE */
    public static final class_6880<class_1320> field_23718 = register("generic.knockback_resistance");
    /** GENERIC_MOVEMENT_SPEED */
    public static final class_6880<class_1320> field_23719 = register("generic.movement_speed");
    /** GENERIC_ATTACK_DAMAGE */
    public static final class_6880<class_1320> field_23721 = register("generic.attack_damage");
    /** GENERIC_ARMOR */
    public static final class_6880<class_1320> field_23724 = register("generic.armor");
    /** GENERIC_ARMOR_TOUGHNESS */
    public static final class_6880<class_1320> field_23725 = register("generic.armor_toughness");

    private class_5134() {
    }

    private static class_6880<class_1320> register(String id) {
        // Unlike the game, which gives each attribute its own default value and range, this stub
        // passes none.
        return class_6880.of(class_5321.method_29179(class_7924.field_41251, class_2960.method_60656(id)), new class_1320());
    }
}
