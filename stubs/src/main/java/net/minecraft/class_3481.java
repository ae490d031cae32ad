// Stand-in for Minecraft 1.21.1 registry/tag/BlockTags (intermediary class_3481): only the members the mod uses.
package net.minecraft;

/** Block tags, with the vanilla members of the blocks this stand-in has. */
public final class class_3481 {
    /** LOGS */
    public static final class_6862<class_2248> field_15475 = class_6862.of(class_7924.field_41254, "logs",
            "oak_log", "spruce_log", "birch_log", "jungle_log", "acacia_log", "dark_oak_log", "mangrove_log",
            "cherry_log", "oak_wood", "spruce_wood", "birch_wood", "jungle_wood", "acacia_wood", "dark_oak_wood",
            "stripped_oak_log", "stripped_spruce_log", "stripped_birch_log");
    /** LEAVES */
    public static final class_6862<class_2248> field_15503 = class_6862.of(class_7924.field_41254, "leaves",
            "oak_leaves", "spruce_leaves", "birch_leaves", "jungle_leaves", "acacia_leaves", "dark_oak_leaves",
            "mangrove_leaves", "cherry_leaves", "azalea_leaves", "flowering_azalea_leaves");
    /** SMALL_FLOWERS */
    public static final class_6862<class_2248> field_15480 = class_6862.of(class_7924.field_41254, "small_flowers",
            "dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip", "orange_tulip", "white_tulip",
            "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley", "wither_rose", "torchflower");
    /** SAND */
    public static final class_6862<class_2248> field_15466 = class_6862.of(class_7924.field_41254, "sand",
            "sand", "red_sand", "suspicious_sand");
    /** BASE_STONE_OVERWORLD */
    public static final class_6862<class_2248> field_25806 = class_6862.of(class_7924.field_41254, "base_stone_overworld",
            "stone", "granite", "diorite", "andesite", "tuff", "deepslate");
    /** DIRT */
    public static final class_6862<class_2248> field_29822 = class_6862.of(class_7924.field_41254, "dirt",
            "dirt", "grass_block", "podzol", "coarse_dirt", "mycelium", "rooted_dirt", "moss_block", "mud",
            "muddy_mangrove_roots");

    /**
     * The block tags of this class have fixed member lists set in code, whereas Minecraft fills
     * tag contents from data packs when they load.
     */
    private class_3481() {
    }
}
