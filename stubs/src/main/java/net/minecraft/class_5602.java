// Stand-in for Minecraft 1.21.1 client/render/entity/model/EntityModelLayers (intermediary class_5602): the model layers used.
package net.minecraft;

/** The model layers the villager renderer and its armor layer read. */
public final class class_5602 {
    /** PLAYER_INNER_ARMOR */
    public static final class_5601 field_27579 = new class_5601(class_2960.method_60656("player"), "inner_armor");
    /** PLAYER_OUTER_ARMOR */
    public static final class_5601 field_27580 = new class_5601(class_2960.method_60656("player"), "outer_armor");
    /** VILLAGER (readable name: its intermediary name is not in the mod's mapping list). */
    public static final class_5601 VILLAGER = new class_5601(class_2960.method_60656("villager"), "main");

    private class_5602() {
    }
}
