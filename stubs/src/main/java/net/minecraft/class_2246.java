// Stand-in for Minecraft 1.21.1 block/Blocks (intermediary class_2246): only the members the mod uses.
package net.minecraft;

import java.util.List;

/**
 * The blocks, registered under their vanilla ids. Kinds the mod tests with instanceof have their own
 * classes; other kinds are plain blocks declaring the properties vanilla gives them.
 */
public final class class_2246 {
    /** AIR */
    public static final class_2248 field_10124 = register("air", new class_2248(class_4970.class_2251.method_9637().method_26250().method_42327()));
    /** STONE */
    public static final class_2248 field_10340 = register("stone", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).drops(s -> drop("cobblestone", 1))));
    /** GRANITE */
    public static final class_2248 field_10474 = register("granite", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** DIORITE */
    public static final class_2248 field_10508 = register("diorite", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** ANDESITE */
    public static final class_2248 field_10115 = register("andesite", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** TUFF */
    public static final class_2248 field_27165 = register("tuff", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** DEEPSLATE */
    public static final class_2248 field_28888 = register("deepslate", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).drops(s -> drop("cobbled_deepslate", 1))));
    /** COBBLED_DEEPSLATE */
    public static final class_2248 field_29031 = register("cobbled_deepslate", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** BEDROCK */
    public static final class_2248 field_9987 = register("bedrock", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** GRASS_BLOCK */
    public static final class_2248 field_10219 = register("grass_block", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11535).drops(s -> drop("dirt", 1))));
    /** DIRT */
    public static final class_2248 field_10566 = register("dirt", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11529)));
    /** COARSE_DIRT */
    public static final class_2248 field_10253 = register("coarse_dirt", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11529)));
    /** PODZOL */
    public static final class_2248 field_10520 = register("podzol", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11529)));
    /** ROOTED_DIRT */
    public static final class_2248 field_28685 = register("rooted_dirt", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11529)));
    /** COBBLESTONE */
    public static final class_2248 field_10445 = register("cobblestone", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** MOSSY_COBBLESTONE */
    public static final class_2248 field_9989 = register("mossy_cobblestone", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** OAK_PLANKS */
    public static final class_2248 field_10161 = register("oak_planks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** SPRUCE_PLANKS */
    public static final class_2248 field_9975 = register("spruce_planks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** BIRCH_PLANKS */
    public static final class_2248 field_10148 = register("birch_planks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** JUNGLE_PLANKS */
    public static final class_2248 field_10334 = register("jungle_planks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** ACACIA_PLANKS */
    public static final class_2248 field_10218 = register("acacia_planks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** DARK_OAK_PLANKS */
    public static final class_2248 field_10075 = register("dark_oak_planks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** MANGROVE_PLANKS */
    public static final class_2248 field_37577 = register("mangrove_planks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** CHERRY_PLANKS */
    public static final class_2248 field_42751 = register("cherry_planks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** WATER */
    public static final class_2248 field_10382 = register("water", new class_2248(class_4970.class_2251.method_9637().liquid(class_3611.WATER).method_42327()));
    /** LAVA */
    public static final class_2248 field_10164 = register("lava", new class_2248(class_4970.class_2251.method_9637().method_9631(s -> 15).liquid(class_3611.LAVA).method_42327()));
    /** SAND */
    public static final class_2248 field_10102 = register("sand", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11526)));
    /** RED_SAND */
    public static final class_2248 field_10534 = register("red_sand", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11526)));
    /** GRAVEL */
    public static final class_2248 field_10255 = register("gravel", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11529)));
    /** COAL_ORE */
    public static final class_2248 field_10418 = register("coal_ore", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).drops(s -> drop("coal", 1))));
    /** DEEPSLATE_COAL_ORE */
    public static final class_2248 field_29219 = register("deepslate_coal_ore", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).drops(s -> drop("coal", 1))));
    /** IRON_ORE */
    public static final class_2248 field_10212 = register("iron_ore", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).drops(s -> drop("raw_iron", 1))));
    /** DEEPSLATE_IRON_ORE */
    public static final class_2248 field_29027 = register("deepslate_iron_ore", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).drops(s -> drop("raw_iron", 1))));
    /** COPPER_ORE */
    public static final class_2248 field_27120 = register("copper_ore", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).drops(s -> drop("raw_copper", 3))));
    /** DEEPSLATE_COPPER_ORE */
    public static final class_2248 field_29221 = register("deepslate_copper_ore", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).drops(s -> drop("raw_copper", 3))));
    /** OAK_LOG */
    public static final class_2248 field_10431 = register("oak_log", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** SPRUCE_LOG */
    public static final class_2248 field_10037 = register("spruce_log", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** BIRCH_LOG */
    public static final class_2248 field_10511 = register("birch_log", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** JUNGLE_LOG */
    public static final class_2248 field_10306 = register("jungle_log", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** ACACIA_LOG */
    public static final class_2248 field_10533 = register("acacia_log", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** DARK_OAK_LOG */
    public static final class_2248 field_10010 = register("dark_oak_log", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** MANGROVE_LOG */
    public static final class_2248 field_37545 = register("mangrove_log", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** CHERRY_LOG */
    public static final class_2248 field_42729 = register("cherry_log", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** OAK_LEAVES */
    public static final class_2248 field_10503 = register("oak_leaves", new class_2397(class_4970.class_2251.method_9637()));
    /** GLASS */
    public static final class_2248 field_10033 = register("glass", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11537).method_22488().method_42327()));
    /** SANDSTONE */
    public static final class_2248 field_9979 = register("sandstone", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** CUT_SANDSTONE */
    public static final class_2248 field_10361 = register("cut_sandstone", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** SMOOTH_SANDSTONE */
    public static final class_2248 field_10467 = register("smooth_sandstone", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** RED_SANDSTONE */
    public static final class_2248 field_10344 = register("red_sandstone", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** CUT_RED_SANDSTONE */
    public static final class_2248 field_10518 = register("cut_red_sandstone", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** SMOOTH_RED_SANDSTONE */
    public static final class_2248 field_10483 = register("smooth_red_sandstone", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** RED_BED */
    public static final class_2248 field_10069 = register("red_bed", new class_2244(class_4970.class_2251.method_9637()));
    /** RED_WOOL */
    public static final class_2248 field_10314 = register("red_wool", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11543)));
    /** DANDELION */
    public static final class_2248 field_10182 = register("dandelion", new class_2261(class_4970.class_2251.method_9637()));
    /** POPPY */
    public static final class_2248 field_10449 = register("poppy", new class_2261(class_4970.class_2251.method_9637()));
    /** BLUE_ORCHID */
    public static final class_2248 field_10086 = register("blue_orchid", new class_2261(class_4970.class_2251.method_9637()));
    /** ALLIUM */
    public static final class_2248 field_10226 = register("allium", new class_2261(class_4970.class_2251.method_9637()));
    /** AZURE_BLUET */
    public static final class_2248 field_10573 = register("azure_bluet", new class_2261(class_4970.class_2251.method_9637()));
    /** RED_TULIP */
    public static final class_2248 field_10270 = register("red_tulip", new class_2261(class_4970.class_2251.method_9637()));
    /** ORANGE_TULIP */
    public static final class_2248 field_10048 = register("orange_tulip", new class_2261(class_4970.class_2251.method_9637()));
    /** WHITE_TULIP */
    public static final class_2248 field_10156 = register("white_tulip", new class_2261(class_4970.class_2251.method_9637()));
    /** PINK_TULIP */
    public static final class_2248 field_10315 = register("pink_tulip", new class_2261(class_4970.class_2251.method_9637()));
    /** OXEYE_DAISY */
    public static final class_2248 field_10554 = register("oxeye_daisy", new class_2261(class_4970.class_2251.method_9637()));
    /** CORNFLOWER */
    public static final class_2248 field_9995 = register("cornflower", new class_2261(class_4970.class_2251.method_9637()));
    /** LILY_OF_THE_VALLEY */
    public static final class_2248 field_10548 = register("lily_of_the_valley", new class_2261(class_4970.class_2251.method_9637()));
    /** WITHER_ROSE */
    public static final class_2248 field_10606 = register("wither_rose", new class_2261(class_4970.class_2251.method_9637()));
    /** SUNFLOWER */
    public static final class_2248 field_10582 = register("sunflower", new class_2261(class_4970.class_2251.method_9637()));
    /** LILAC */
    public static final class_2248 field_10378 = register("lilac", new class_2261(class_4970.class_2251.method_9637()));
    /** ROSE_BUSH */
    public static final class_2248 field_10430 = register("rose_bush", new class_2261(class_4970.class_2251.method_9637()));
    /** PEONY */
    public static final class_2248 field_10003 = register("peony", new class_2261(class_4970.class_2251.method_9637()));
    /** BRICKS */
    public static final class_2248 field_10104 = register("bricks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** BOOKSHELF */
    public static final class_2248 field_10504 = register("bookshelf", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).drops(s -> drop("book", 3))));
    /** TORCH */
    public static final class_2248 field_10336 = register("torch", new class_8810(class_4970.class_2251.method_9637().method_9631(s -> 14)));
    /** WALL_TORCH */
    public static final class_2248 field_10099 = register("wall_torch", new class_8810.Wall(class_4970.class_2251.method_9637().method_9631(s -> 14).drops(s -> drop("torch", 1))));
    /** SOUL_TORCH */
    public static final class_2248 field_22092 = register("soul_torch", new class_8810(class_4970.class_2251.method_9637().method_9631(s -> 10)));
    /** FIRE */
    public static final class_2248 field_10036 = register("fire", new class_2248(class_4970.class_2251.method_9637().method_9631(s -> 15).method_9634().method_51371().method_42327()));
    /** SOUL_FIRE */
    public static final class_2248 field_22089 = register("soul_fire", new class_2248(class_4970.class_2251.method_9637().method_9631(s -> 10).method_9634().method_51371().method_42327()));
    /** OAK_STAIRS */
    public static final class_2248 field_10563 = register("oak_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).method_22488()));
    /** SPRUCE_STAIRS */
    public static final class_2248 field_10569 = register("spruce_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).method_22488()));
    /** BIRCH_STAIRS */
    public static final class_2248 field_10408 = register("birch_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).method_22488()));
    /** JUNGLE_STAIRS */
    public static final class_2248 field_10122 = register("jungle_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).method_22488()));
    /** ACACIA_STAIRS */
    public static final class_2248 field_10256 = register("acacia_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).method_22488()));
    /** DARK_OAK_STAIRS */
    public static final class_2248 field_10616 = register("dark_oak_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).method_22488()));
    /** MANGROVE_STAIRS */
    public static final class_2248 field_37561 = register("mangrove_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).method_22488()));
    /** CHERRY_STAIRS */
    public static final class_2248 field_42744 = register("cherry_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).method_22488()));
    /** SANDSTONE_STAIRS */
    public static final class_2248 field_10142 = register("sandstone_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).method_22488()));
    /** RED_SANDSTONE_STAIRS */
    public static final class_2248 field_10420 = register("red_sandstone_stairs", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).method_22488()));
    /** CHEST */
    public static final class_2248 field_10034 = register("chest", chest(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375)));
    /** CRAFTING_TABLE */
    public static final class_2248 field_9980 = register("crafting_table", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** WHEAT */
    public static final class_2248 field_10293 = register("wheat", new class_2302(class_4970.class_2251.method_9637(), "wheat_seeds", "wheat", 1));
    /** CARROTS */
    public static final class_2248 field_10609 = register("carrots", new class_2302(class_4970.class_2251.method_9637(), "carrot", "carrot", 3));
    /** POTATOES */
    public static final class_2248 field_10247 = register("potatoes", new class_2302(class_4970.class_2251.method_9637(), "potato", "potato", 3));
    /** FARMLAND */
    public static final class_2248 field_10362 = register("farmland", new class_2344(class_4970.class_2251.method_9637()));
    /** FURNACE */
    public static final class_2248 field_10181 = register("furnace", lit(class_4970.class_2251.method_9637().method_9631(s -> s.method_11654(class_2741.field_12548) ? 13 : 0).method_9626(class_2498.field_11544), false));
    /** SMOKER */
    public static final class_2248 field_16334 = register("smoker", lit(class_4970.class_2251.method_9637().method_9631(s -> s.method_11654(class_2741.field_12548) ? 13 : 0).method_9626(class_2498.field_11544), false));
    /** BLAST_FURNACE */
    public static final class_2248 field_16333 = register("blast_furnace", lit(class_4970.class_2251.method_9637().method_9631(s -> s.method_11654(class_2741.field_12548) ? 13 : 0).method_9626(class_2498.field_11544), false));
    /** OAK_SIGN */
    public static final class_2248 field_10121 = register("oak_sign", new class_2508(class_4970.class_2251.method_9637()));
    /** OAK_DOOR */
    public static final class_2248 field_10149 = register("oak_door", new class_2323(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547), true));
    /** SPRUCE_DOOR */
    public static final class_2248 field_10521 = register("spruce_door", new class_2323(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547), true));
    /** BIRCH_DOOR */
    public static final class_2248 field_10352 = register("birch_door", new class_2323(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547), true));
    /** JUNGLE_DOOR */
    public static final class_2248 field_10627 = register("jungle_door", new class_2323(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547), true));
    /** ACACIA_DOOR */
    public static final class_2248 field_10232 = register("acacia_door", new class_2323(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547), true));
    /** DARK_OAK_DOOR */
    public static final class_2248 field_10403 = register("dark_oak_door", new class_2323(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547), true));
    /** MANGROVE_DOOR */
    public static final class_2248 field_37566 = register("mangrove_door", new class_2323(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547), true));
    /** CHERRY_DOOR */
    public static final class_2248 field_42748 = register("cherry_door", new class_2323(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547), true));
    /** IRON_DOOR */
    public static final class_2248 field_9973 = register("iron_door", new class_2323(class_4970.class_2251.method_9637().method_9626(class_2498.field_11533), false));
    /** LADDER */
    public static final class_2248 field_9983 = register("ladder", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0, 0, 0.8125, 1, 1, 1)));
    /** SNOW_BLOCK */
    public static final class_2248 field_10491 = register("snow_block", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11543).drops(s -> drop("snowball", 4))));
    /** CACTUS */
    public static final class_2248 field_10029 = register("cactus", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11543).shape(0.0625, 0, 0.0625, 0.9375, 1, 0.9375)));
    /** CLAY */
    public static final class_2248 field_10460 = register("clay", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11529).drops(s -> drop("clay_ball", 4))));
    /** OAK_FENCE */
    public static final class_2248 field_10620 = register("oak_fence", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0.375, 0, 0.375, 0.625, 1.5, 0.625)));
    /** SPRUCE_FENCE */
    public static final class_2248 field_10020 = register("spruce_fence", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0.375, 0, 0.375, 0.625, 1.5, 0.625)));
    /** BIRCH_FENCE */
    public static final class_2248 field_10299 = register("birch_fence", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0.375, 0, 0.375, 0.625, 1.5, 0.625)));
    /** JUNGLE_FENCE */
    public static final class_2248 field_10319 = register("jungle_fence", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0.375, 0, 0.375, 0.625, 1.5, 0.625)));
    /** ACACIA_FENCE */
    public static final class_2248 field_10144 = register("acacia_fence", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0.375, 0, 0.375, 0.625, 1.5, 0.625)));
    /** DARK_OAK_FENCE */
    public static final class_2248 field_10132 = register("dark_oak_fence", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0.375, 0, 0.375, 0.625, 1.5, 0.625)));
    /** MANGROVE_FENCE */
    public static final class_2248 field_37565 = register("mangrove_fence", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0.375, 0, 0.375, 0.625, 1.5, 0.625)));
    /** CHERRY_FENCE */
    public static final class_2248 field_42747 = register("cherry_fence", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0.375, 0, 0.375, 0.625, 1.5, 0.625)));
    /** OAK_FENCE_GATE */
    public static final class_2248 field_10188 = register("oak_fence_gate", gate(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** SPRUCE_FENCE_GATE */
    public static final class_2248 field_10291 = register("spruce_fence_gate", gate(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** BIRCH_FENCE_GATE */
    public static final class_2248 field_10513 = register("birch_fence_gate", gate(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** JUNGLE_FENCE_GATE */
    public static final class_2248 field_10041 = register("jungle_fence_gate", gate(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** ACACIA_FENCE_GATE */
    public static final class_2248 field_10457 = register("acacia_fence_gate", gate(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** DARK_OAK_FENCE_GATE */
    public static final class_2248 field_10196 = register("dark_oak_fence_gate", gate(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** MANGROVE_FENCE_GATE */
    public static final class_2248 field_37563 = register("mangrove_fence_gate", gate(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** CHERRY_FENCE_GATE */
    public static final class_2248 field_42745 = register("cherry_fence_gate", gate(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** OAK_SLAB */
    public static final class_2248 field_10119 = register("oak_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.5, 1)));
    /** SPRUCE_SLAB */
    public static final class_2248 field_10071 = register("spruce_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.5, 1)));
    /** BIRCH_SLAB */
    public static final class_2248 field_10257 = register("birch_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.5, 1)));
    /** JUNGLE_SLAB */
    public static final class_2248 field_10617 = register("jungle_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.5, 1)));
    /** ACACIA_SLAB */
    public static final class_2248 field_10031 = register("acacia_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.5, 1)));
    /** DARK_OAK_SLAB */
    public static final class_2248 field_10500 = register("dark_oak_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.5, 1)));
    /** MANGROVE_SLAB */
    public static final class_2248 field_37564 = register("mangrove_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.5, 1)));
    /** CHERRY_SLAB */
    public static final class_2248 field_42746 = register("cherry_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.5, 1)));
    /** SANDSTONE_SLAB */
    public static final class_2248 field_10007 = register("sandstone_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).shape(0, 0, 0, 1, 0.5, 1)));
    /** RED_SANDSTONE_SLAB */
    public static final class_2248 field_10624 = register("red_sandstone_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).shape(0, 0, 0, 1, 0.5, 1)));
    /** QUARTZ_SLAB */
    public static final class_2248 field_10237 = register("quartz_slab", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).shape(0, 0, 0, 1, 0.5, 1)));
    /** STONE_BRICKS */
    public static final class_2248 field_10056 = register("stone_bricks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** CHISELED_STONE_BRICKS */
    public static final class_2248 field_10552 = register("chiseled_stone_bricks", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** IRON_BARS */
    public static final class_2248 field_10576 = register("iron_bars", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11533).shape(0.4375, 0, 0.4375, 0.5625, 1, 0.5625)));
    /** GLASS_PANE */
    public static final class_2248 field_10285 = register("glass_pane", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11537).shape(0.4375, 0, 0.4375, 0.5625, 1, 0.5625).method_42327()));
    /** BREWING_STAND */
    public static final class_2248 field_10333 = register("brewing_stand", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11533).shape(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375)));
    /** CAULDRON */
    public static final class_2248 field_10593 = register("cauldron", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11533)));
    /** QUARTZ_BLOCK */
    public static final class_2248 field_10153 = register("quartz_block", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** TERRACOTTA */
    public static final class_2248 field_10415 = register("terracotta", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544)));
    /** PACKED_ICE */
    public static final class_2248 field_10225 = register("packed_ice", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11537).method_22488().method_42327()));
    /** STONE_BRICK_WALL */
    public static final class_2248 field_10252 = register("stone_brick_wall", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).shape(0.25, 0, 0.25, 0.75, 1.5, 0.75)));
    /** ANVIL */
    public static final class_2248 field_10535 = register("anvil", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11533).method_22488()));
    /** MAGMA_BLOCK */
    public static final class_2248 field_10092 = register("magma_block", new class_2248(class_4970.class_2251.method_9637().method_9631(s -> 3).method_9626(class_2498.field_11544)));
    /** DIRT_PATH */
    public static final class_2248 field_10194 = register("dirt_path", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11529).shape(0, 0, 0, 1, 0.9375, 1).drops(s -> drop("dirt", 1))));
    /** BARREL */
    public static final class_2248 field_16328 = register("barrel", barrel(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547)));
    /** STONECUTTER */
    public static final class_2248 field_16335 = register("stonecutter", facing(class_4970.class_2251.method_9637().method_9626(class_2498.field_11544).shape(0, 0, 0, 1, 0.5625, 1)));
    /** SWEET_BERRY_BUSH */
    public static final class_2248 field_16999 = register("sweet_berry_bush", new class_3830(class_4970.class_2251.method_9637()));
    /** CAMPFIRE */
    public static final class_2248 field_17350 = register("campfire", lit(class_4970.class_2251.method_9637().method_9631(s -> s.method_11654(class_2741.field_12548) ? 15 : 0).method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.4375, 1).drops(s -> drop("charcoal", 2)), true));
    /** SOUL_CAMPFIRE */
    public static final class_2248 field_23860 = register("soul_campfire", lit(class_4970.class_2251.method_9637().method_9631(s -> s.method_11654(class_2741.field_12548) ? 10 : 0).method_9626(class_2498.field_11547).shape(0, 0, 0, 1, 0.4375, 1).drops(s -> drop("charcoal", 2)), true));
    /** COMPOSTER */
    public static final class_2248 field_17563 = register("composter", new class_2248(class_4970.class_2251.method_9637().method_9626(class_2498.field_11547).method_22488()));
    /** POWDER_SNOW */
    public static final class_2248 field_27879 = register("powder_snow", new class_2248(class_4970.class_2251.method_9637().method_9634().method_9626(class_2498.field_11543).method_42327()));

    private class_2246() {
    }

    /** Loads this class, which registers every block. */
    static void bootstrap() {
    }

    private static <B extends class_2248> B register(String id, B block) {
        return class_7923.field_41175.register(class_2960.method_60656(id), block);
    }

    /** Drops of a block that yields another item than itself; resolved when the block breaks. */
    private static List<class_1799> drop(String itemId, int count) {
        // Drops here are one fixed stack of the named item and count, looked up when the block
        // breaks, where vanilla draws them from loot tables that depend on the tool, enchantments
        // and random counts.
        return List.of(new class_1799(class_7923.field_41178.method_10223(class_2960.method_60656(itemId)), count));
    }

    /** A block facing one of the four horizontal directions. */
    private static class_2248 facing(class_4970.class_2251 settings) {
        return new class_2248(settings) {
            {
                // Stairs, ladders, anvils and stonecutters built here get only this horizontal
                // FACING, defaulting to north; vanilla stairs also carry HALF, SHAPE and
                // WATERLOGGED, and vanilla ladders carry WATERLOGGED.
                property(class_2741.field_12481, class_2350.field_11043);
            }
        };
    }

    /** A facing block with the LIT property (furnaces, campfires). */
    private static class_2248 lit(class_4970.class_2251 settings, boolean litByDefault) {
        return new class_2248(settings) {
            {
                property(class_2741.field_12481, class_2350.field_11043);
                // Furnaces and campfires both come out with just FACING and LIT; vanilla campfires
                // also have SIGNAL_FIRE and WATERLOGGED.
                property(class_2741.field_12548, litByDefault);
            }
        };
    }

    /** A fence gate: facing, and OPEN; an open gate has no collision. */
    private static class_2248 gate(class_4970.class_2251 settings) {
        return new class_2383(settings.shape(0, 0, 0.375, 1, 1.5, 0.625)) {
            {
                // Vanilla fence gates also have POWERED and IN_WALL properties, which this stub
                // gate lacks; only OPEN is added to the facing it inherits.
                property(class_2741.field_12537, false);
            }

            @Override
            protected class_265 collisionShape(class_2680 state) {
                return state.method_11654(class_2741.field_12537) ? class_265.EMPTY : super.collisionShape(state);
            }
        };
    }

    /** A chest: facing, with a 27-slot chest block entity. */
    private static class_2248 chest(class_4970.class_2251 settings) {
        return new class_2248(settings) {
            {
                // The stub chest has only FACING, without vanilla's chest TYPE and WATERLOGGED
                // properties, so this chest has no left or right half to pair into a double chest.
                property(class_2741.field_12481, class_2350.field_11043);
            }

            @Override
            protected class_2586 createBlockEntity(class_2338 pos, class_2680 state) {
                return new class_2595(pos, state);
            }
        };
    }

    /** A barrel: 27 slots like a chest. */
    private static class_2248 barrel(class_4970.class_2251 settings) {
        return new class_2248(settings) {
            {
                // Vanilla barrels have a six-way FACING property as well as OPEN; this stub barrel
                // has OPEN alone.
                property(class_2741.field_12537, false);
            }

            @Override
            protected class_2586 createBlockEntity(class_2338 pos, class_2680 state) {
                // Vanilla barrels have their own barrel block entity, while this stub reuses the
                // chest's block entity type.
                return new class_2595(pos, state);
            }
        };
    }
}
