// Stand-in for Minecraft 1.21.1 registry/tag/ItemTags (intermediary class_3489): only the members the mod uses.
package net.minecraft;

/** Item tags, with the vanilla members of the items this stand-in has. */
public final class class_3489 {
    /** SWORDS */
    public static final class_6862<class_1792> field_42611 = class_6862.of(class_7924.field_41197, "swords",
            "wooden_sword", "stone_sword", "iron_sword", "golden_sword", "diamond_sword", "netherite_sword");
    /** AXES */
    public static final class_6862<class_1792> field_42612 = class_6862.of(class_7924.field_41197, "axes",
            "wooden_axe", "stone_axe", "iron_axe", "golden_axe", "diamond_axe", "netherite_axe");
    /** HOES */
    public static final class_6862<class_1792> field_42613 = class_6862.of(class_7924.field_41197, "hoes",
            "wooden_hoe", "stone_hoe", "iron_hoe", "golden_hoe", "diamond_hoe", "netherite_hoe");
    /** PICKAXES */
    public static final class_6862<class_1792> field_42614 = class_6862.of(class_7924.field_41197, "pickaxes",
            "wooden_pickaxe", "stone_pickaxe", "iron_pickaxe", "golden_pickaxe", "diamond_pickaxe", "netherite_pickaxe");
    /** SHOVELS */
    public static final class_6862<class_1792> field_42615 = class_6862.of(class_7924.field_41197, "shovels",
            "wooden_shovel", "stone_shovel", "iron_shovel", "golden_shovel", "diamond_shovel", "netherite_shovel");
    /** DYEABLE */
    public static final class_6862<class_1792> field_48803 = class_6862.of(class_7924.field_41197, "dyeable",
            "leather_helmet", "leather_chestplate", "leather_leggings", "leather_boots", "leather_horse_armor",
            "wolf_armor");

    /**
     * The item tags of this class have fixed member lists set in code, whereas Minecraft fills tag
     * contents from data packs when they load.
     */
    private class_3489() {
    }
}
