// Stand-in for Minecraft 1.21.1 item/Items (intermediary class_1802): only the members the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * The items, registered under their vanilla ids. Block items carry their block; every block without
 * an item of its own here gets a plain block item under the block's id, as vanilla has.
 */
public final class class_1802 {
    private static final Map<class_2248, class_1792> BLOCK_ITEMS = new HashMap<>();

    /** AIR */
    public static final class_1792 field_8162 = register("air", blockItem(class_2246.field_10124, new class_1792.class_1793()));
    /** STONE */
    public static final class_1792 field_20391 = register("stone", blockItem(class_2246.field_10340, new class_1792.class_1793()));
    /** GRANITE */
    public static final class_1792 field_20394 = register("granite", blockItem(class_2246.field_10474, new class_1792.class_1793()));
    /** DIORITE */
    public static final class_1792 field_20401 = register("diorite", blockItem(class_2246.field_10508, new class_1792.class_1793()));
    /** ANDESITE */
    public static final class_1792 field_20407 = register("andesite", blockItem(class_2246.field_10115, new class_1792.class_1793()));
    /** TUFF */
    public static final class_1792 field_27021 = register("tuff", blockItem(class_2246.field_27165, new class_1792.class_1793()));
    /** DEEPSLATE */
    public static final class_1792 field_28866 = register("deepslate", blockItem(class_2246.field_28888, new class_1792.class_1793()));
    /** COBBLED_DEEPSLATE */
    public static final class_1792 field_29025 = register("cobbled_deepslate", blockItem(class_2246.field_29031, new class_1792.class_1793()));
    /** COBBLESTONE */
    public static final class_1792 field_20412 = register("cobblestone", blockItem(class_2246.field_10445, new class_1792.class_1793()));
    /** OAK_PLANKS */
    public static final class_1792 field_8118 = register("oak_planks", blockItem(class_2246.field_10161, new class_1792.class_1793()));
    /** SPRUCE_PLANKS */
    public static final class_1792 field_8113 = register("spruce_planks", blockItem(class_2246.field_9975, new class_1792.class_1793()));
    /** BIRCH_PLANKS */
    public static final class_1792 field_8191 = register("birch_planks", blockItem(class_2246.field_10148, new class_1792.class_1793()));
    /** JUNGLE_PLANKS */
    public static final class_1792 field_8842 = register("jungle_planks", blockItem(class_2246.field_10334, new class_1792.class_1793()));
    /** ACACIA_PLANKS */
    public static final class_1792 field_8651 = register("acacia_planks", blockItem(class_2246.field_10218, new class_1792.class_1793()));
    /** DARK_OAK_PLANKS */
    public static final class_1792 field_8404 = register("dark_oak_planks", blockItem(class_2246.field_10075, new class_1792.class_1793()));
    /** MANGROVE_PLANKS */
    public static final class_1792 field_37507 = register("mangrove_planks", blockItem(class_2246.field_37577, new class_1792.class_1793()));
    /** CHERRY_PLANKS */
    public static final class_1792 field_42687 = register("cherry_planks", blockItem(class_2246.field_42751, new class_1792.class_1793()));
    /** OAK_LOG */
    public static final class_1792 field_8583 = register("oak_log", blockItem(class_2246.field_10431, new class_1792.class_1793()));
    /** SPRUCE_LOG */
    public static final class_1792 field_8684 = register("spruce_log", blockItem(class_2246.field_10037, new class_1792.class_1793()));
    /** BIRCH_LOG */
    public static final class_1792 field_8170 = register("birch_log", blockItem(class_2246.field_10511, new class_1792.class_1793()));
    /** JUNGLE_LOG */
    public static final class_1792 field_8125 = register("jungle_log", blockItem(class_2246.field_10306, new class_1792.class_1793()));
    /** ACACIA_LOG */
    public static final class_1792 field_8820 = register("acacia_log", blockItem(class_2246.field_10533, new class_1792.class_1793()));
    /** DARK_OAK_LOG */
    public static final class_1792 field_8652 = register("dark_oak_log", blockItem(class_2246.field_10010, new class_1792.class_1793()));
    /** MANGROVE_LOG */
    public static final class_1792 field_37512 = register("mangrove_log", blockItem(class_2246.field_37545, new class_1792.class_1793()));
    /** CHERRY_LOG */
    public static final class_1792 field_42692 = register("cherry_log", blockItem(class_2246.field_42729, new class_1792.class_1793()));
    /** STONE_BRICKS */
    public static final class_1792 field_20395 = register("stone_bricks", blockItem(class_2246.field_10056, new class_1792.class_1793()));
    /** BOOKSHELF */
    public static final class_1792 field_8536 = register("bookshelf", blockItem(class_2246.field_10504, new class_1792.class_1793()));
    /** DANDELION */
    public static final class_1792 field_8491 = register("dandelion", blockItem(class_2246.field_10182, new class_1792.class_1793()));
    /** POPPY */
    public static final class_1792 field_8880 = register("poppy", blockItem(class_2246.field_10449, new class_1792.class_1793()));
    /** BLUE_ORCHID */
    public static final class_1792 field_17499 = register("blue_orchid", blockItem(class_2246.field_10086, new class_1792.class_1793()));
    /** ALLIUM */
    public static final class_1792 field_17500 = register("allium", blockItem(class_2246.field_10226, new class_1792.class_1793()));
    /** AZURE_BLUET */
    public static final class_1792 field_17501 = register("azure_bluet", blockItem(class_2246.field_10573, new class_1792.class_1793()));
    /** RED_TULIP */
    public static final class_1792 field_17502 = register("red_tulip", blockItem(class_2246.field_10270, new class_1792.class_1793()));
    /** ORANGE_TULIP */
    public static final class_1792 field_17509 = register("orange_tulip", blockItem(class_2246.field_10048, new class_1792.class_1793()));
    /** WHITE_TULIP */
    public static final class_1792 field_17510 = register("white_tulip", blockItem(class_2246.field_10156, new class_1792.class_1793()));
    /** PINK_TULIP */
    public static final class_1792 field_17511 = register("pink_tulip", blockItem(class_2246.field_10315, new class_1792.class_1793()));
    /** OXEYE_DAISY */
    public static final class_1792 field_17512 = register("oxeye_daisy", blockItem(class_2246.field_10554, new class_1792.class_1793()));
    /** CORNFLOWER */
    public static final class_1792 field_17513 = register("cornflower", blockItem(class_2246.field_9995, new class_1792.class_1793()));
    /** LILY_OF_THE_VALLEY */
    public static final class_1792 field_17514 = register("lily_of_the_valley", blockItem(class_2246.field_10548, new class_1792.class_1793()));
    /** SUNFLOWER */
    public static final class_1792 field_17525 = register("sunflower", blockItem(class_2246.field_10582, new class_1792.class_1793()));
    /** LILAC */
    public static final class_1792 field_17526 = register("lilac", blockItem(class_2246.field_10378, new class_1792.class_1793()));
    /** ROSE_BUSH */
    public static final class_1792 field_17527 = register("rose_bush", blockItem(class_2246.field_10430, new class_1792.class_1793()));
    /** PEONY */
    public static final class_1792 field_17529 = register("peony", blockItem(class_2246.field_10003, new class_1792.class_1793()));
    /** TORCH */
    public static final class_1792 field_8810 = register("torch", torch());
    /** WHEAT_SEEDS */
    public static final class_1792 field_8317 = register("wheat_seeds", new class_1747(class_2246.field_10293, new class_1792.class_1793()));
    /** CARROT */
    public static final class_1792 field_8179 = register("carrot", new class_1747(class_2246.field_10609, new class_1792.class_1793().method_19265(food(3, 0.6F, false))));
    /** POTATO */
    public static final class_1792 field_8567 = register("potato", new class_1747(class_2246.field_10247, new class_1792.class_1793().method_19265(food(1, 0.3F, false))));
    /** SWEET_BERRIES */
    public static final class_1792 field_16998 = register("sweet_berries", new class_1747(class_2246.field_16999, new class_1792.class_1793().method_19265(food(2, 0.1F, false))));
    /** STICK */
    public static final class_1792 field_8600 = register("stick", new class_1792(new class_1792.class_1793()));
    /** WHEAT */
    public static final class_1792 field_8861 = register("wheat", new class_1792(new class_1792.class_1793()));
    /** BEETROOT */
    public static final class_1792 field_8186 = register("beetroot", new class_1792(new class_1792.class_1793().method_19265(food(1, 0.6F, false))));
    /** BREAD */
    public static final class_1792 field_8229 = register("bread", new class_1792(new class_1792.class_1793().method_19265(food(5, 0.6F, false))));
    /** BEEF */
    public static final class_1792 field_8046 = register("beef", new class_1792(new class_1792.class_1793().method_19265(food(3, 0.3F, false))));
    /** COOKED_BEEF */
    public static final class_1792 field_8176 = register("cooked_beef", new class_1792(new class_1792.class_1793().method_19265(food(8, 0.8F, false))));
    /** PORKCHOP */
    public static final class_1792 field_8389 = register("porkchop", new class_1792(new class_1792.class_1793().method_19265(food(3, 0.3F, false))));
    /** COOKED_PORKCHOP */
    public static final class_1792 field_8261 = register("cooked_porkchop", new class_1792(new class_1792.class_1793().method_19265(food(8, 0.8F, false))));
    /** CHICKEN */
    public static final class_1792 field_8726 = register("chicken", new class_1792(new class_1792.class_1793().method_19265(food(2, 0.3F, false))));
    /** COOKED_CHICKEN */
    public static final class_1792 field_8544 = register("cooked_chicken", new class_1792(new class_1792.class_1793().method_19265(food(6, 0.6F, false))));
    /** COD */
    public static final class_1792 field_8429 = register("cod", new class_1792(new class_1792.class_1793().method_19265(food(2, 0.1F, false))));
    /** COOKED_COD */
    public static final class_1792 field_8373 = register("cooked_cod", new class_1792(new class_1792.class_1793().method_19265(food(5, 0.6F, false))));
    /** SALMON */
    public static final class_1792 field_8209 = register("salmon", new class_1792(new class_1792.class_1793().method_19265(food(2, 0.1F, false))));
    /** COOKED_SALMON */
    public static final class_1792 field_8509 = register("cooked_salmon", new class_1792(new class_1792.class_1793().method_19265(food(6, 0.8F, false))));
    /** MUTTON */
    public static final class_1792 field_8748 = register("mutton", new class_1792(new class_1792.class_1793().method_19265(food(2, 0.3F, false))));
    /** COOKED_MUTTON */
    public static final class_1792 field_8347 = register("cooked_mutton", new class_1792(new class_1792.class_1793().method_19265(food(6, 0.8F, false))));
    /** RABBIT */
    public static final class_1792 field_8504 = register("rabbit", new class_1792(new class_1792.class_1793().method_19265(food(3, 0.3F, false))));
    /** COOKED_RABBIT */
    public static final class_1792 field_8752 = register("cooked_rabbit", new class_1792(new class_1792.class_1793().method_19265(food(5, 0.6F, false))));
    /** GOLDEN_APPLE */
    public static final class_1792 field_8463 = register("golden_apple", new class_1792(new class_1792.class_1793().method_19265(food(4, 1.2F, true))));
    /** ENCHANTED_GOLDEN_APPLE */
    public static final class_1792 field_8367 = register("enchanted_golden_apple", new class_1792(new class_1792.class_1793().method_19265(food(4, 1.2F, true)).glint()));
    /** GOLDEN_CARROT */
    public static final class_1792 field_8071 = register("golden_carrot", new class_1792(new class_1792.class_1793().method_19265(food(6, 1.2F, false))));
    /** COAL */
    public static final class_1792 field_8713 = register("coal", new class_1792(new class_1792.class_1793()));
    /** CHARCOAL */
    public static final class_1792 field_8665 = register("charcoal", new class_1792(new class_1792.class_1793()));
    /** IRON_INGOT */
    public static final class_1792 field_8620 = register("iron_ingot", new class_1792(new class_1792.class_1793()));
    /** GOLD_INGOT */
    public static final class_1792 field_8695 = register("gold_ingot", new class_1792(new class_1792.class_1793()));
    /** COPPER_INGOT */
    public static final class_1792 field_27022 = register("copper_ingot", new class_1792(new class_1792.class_1793()));
    /** RAW_IRON */
    public static final class_1792 field_33400 = register("raw_iron", new class_1792(new class_1792.class_1793()));
    /** RAW_COPPER */
    public static final class_1792 field_33401 = register("raw_copper", new class_1792(new class_1792.class_1793()));
    /** RAW_GOLD */
    public static final class_1792 field_33402 = register("raw_gold", new class_1792(new class_1792.class_1793()));
    /** DIAMOND */
    public static final class_1792 field_8477 = register("diamond", new class_1792(new class_1792.class_1793()));
    /** EMERALD */
    public static final class_1792 field_8687 = register("emerald", new class_1792(new class_1792.class_1793()));
    /** REDSTONE */
    public static final class_1792 field_8725 = register("redstone", new class_1792(new class_1792.class_1793()));
    /** LAPIS_LAZULI */
    public static final class_1792 field_8759 = register("lapis_lazuli", new class_1792(new class_1792.class_1793()));
    /** QUARTZ */
    public static final class_1792 field_8155 = register("quartz", new class_1792(new class_1792.class_1793()));
    /** AMETHYST_SHARD */
    public static final class_1792 field_27063 = register("amethyst_shard", new class_1792(new class_1792.class_1793()));
    /** FLINT */
    public static final class_1792 field_8145 = register("flint", new class_1792(new class_1792.class_1793()));
    /** GLOWSTONE_DUST */
    public static final class_1792 field_8601 = register("glowstone_dust", new class_1792(new class_1792.class_1793()));
    /** CLAY_BALL */
    public static final class_1792 field_8696 = register("clay_ball", new class_1792(new class_1792.class_1793()));
    /** SNOWBALL */
    public static final class_1792 field_8543 = register("snowball", new class_1792(new class_1792.class_1793().method_7889(16)));
    /** BOOK */
    public static final class_1792 field_8529 = register("book", new class_1792(new class_1792.class_1793()));
    /** WRITABLE_BOOK */
    public static final class_1792 field_8674 = register("writable_book", new class_1792(new class_1792.class_1793().method_7889(1)));
    /** WRITTEN_BOOK */
    public static final class_1792 field_8360 = register("written_book", new class_1792(new class_1792.class_1793().method_7889(16)));
    /** ENCHANTED_BOOK */
    public static final class_1792 field_8598 = register("enchanted_book", new class_1792(new class_1792.class_1793().method_7889(1).glint()));
    /** WOODEN_SWORD */
    public static final class_1792 field_8091 = register("wooden_sword", new class_1829(class_1834.field_8922, 4F, new class_1792.class_1793().method_7895(59)));
    /** STONE_SWORD */
    public static final class_1792 field_8528 = register("stone_sword", new class_1829(class_1834.field_8927, 5F, new class_1792.class_1793().method_7895(131)));
    /** IRON_SWORD */
    public static final class_1792 field_8371 = register("iron_sword", new class_1829(class_1834.field_8923, 6F, new class_1792.class_1793().method_7895(250)));
    /** DIAMOND_SWORD */
    public static final class_1792 field_8802 = register("diamond_sword", new class_1829(class_1834.field_8930, 7F, new class_1792.class_1793().method_7895(1561)));
    /** GOLDEN_SWORD */
    public static final class_1792 field_8845 = register("golden_sword", new class_1829(class_1834.field_8929, 4F, new class_1792.class_1793().method_7895(32)));
    /** NETHERITE_SWORD */
    public static final class_1792 field_22022 = register("netherite_sword", new class_1829(class_1834.field_22033, 8F, new class_1792.class_1793().method_7895(2031)));
    /** WOODEN_AXE */
    public static final class_1792 field_8406 = register("wooden_axe", new class_1743(class_1834.field_8922, 7F, new class_1792.class_1793().method_7895(59)));
    /** STONE_AXE */
    public static final class_1792 field_8062 = register("stone_axe", new class_1743(class_1834.field_8927, 9F, new class_1792.class_1793().method_7895(131)));
    /** IRON_AXE */
    public static final class_1792 field_8475 = register("iron_axe", new class_1743(class_1834.field_8923, 9F, new class_1792.class_1793().method_7895(250)));
    /** DIAMOND_AXE */
    public static final class_1792 field_8556 = register("diamond_axe", new class_1743(class_1834.field_8930, 9F, new class_1792.class_1793().method_7895(1561)));
    /** GOLDEN_AXE */
    public static final class_1792 field_8825 = register("golden_axe", new class_1743(class_1834.field_8929, 7F, new class_1792.class_1793().method_7895(32)));
    /** NETHERITE_AXE */
    public static final class_1792 field_22025 = register("netherite_axe", new class_1743(class_1834.field_22033, 10F, new class_1792.class_1793().method_7895(2031)));
    /** WOODEN_PICKAXE */
    public static final class_1792 field_8647 = register("wooden_pickaxe", new class_1810(class_1834.field_8922, 2F, new class_1792.class_1793().method_7895(59)));
    /** STONE_PICKAXE */
    public static final class_1792 field_8387 = register("stone_pickaxe", new class_1810(class_1834.field_8927, 3F, new class_1792.class_1793().method_7895(131)));
    /** IRON_PICKAXE */
    public static final class_1792 field_8403 = register("iron_pickaxe", new class_1810(class_1834.field_8923, 4F, new class_1792.class_1793().method_7895(250)));
    /** DIAMOND_PICKAXE */
    public static final class_1792 field_8377 = register("diamond_pickaxe", new class_1810(class_1834.field_8930, 5F, new class_1792.class_1793().method_7895(1561)));
    /** GOLDEN_PICKAXE */
    public static final class_1792 field_8335 = register("golden_pickaxe", new class_1810(class_1834.field_8929, 2F, new class_1792.class_1793().method_7895(32)));
    /** NETHERITE_PICKAXE */
    public static final class_1792 field_22024 = register("netherite_pickaxe", new class_1810(class_1834.field_22033, 6F, new class_1792.class_1793().method_7895(2031)));
    /** WOODEN_SHOVEL */
    public static final class_1792 field_8876 = register("wooden_shovel", new class_1821(class_1834.field_8922, 2.5F, new class_1792.class_1793().method_7895(59)));
    /** STONE_SHOVEL */
    public static final class_1792 field_8776 = register("stone_shovel", new class_1821(class_1834.field_8927, 3.5F, new class_1792.class_1793().method_7895(131)));
    /** IRON_SHOVEL */
    public static final class_1792 field_8699 = register("iron_shovel", new class_1821(class_1834.field_8923, 4.5F, new class_1792.class_1793().method_7895(250)));
    /** DIAMOND_SHOVEL */
    public static final class_1792 field_8250 = register("diamond_shovel", new class_1821(class_1834.field_8930, 5.5F, new class_1792.class_1793().method_7895(1561)));
    /** GOLDEN_SHOVEL */
    public static final class_1792 field_8322 = register("golden_shovel", new class_1821(class_1834.field_8929, 2.5F, new class_1792.class_1793().method_7895(32)));
    /** NETHERITE_SHOVEL */
    public static final class_1792 field_22023 = register("netherite_shovel", new class_1821(class_1834.field_22033, 6.5F, new class_1792.class_1793().method_7895(2031)));
    /** WOODEN_HOE */
    public static final class_1792 field_8167 = register("wooden_hoe", new class_1794(class_1834.field_8922, 1F, new class_1792.class_1793().method_7895(59)));
    /** STONE_HOE */
    public static final class_1792 field_8431 = register("stone_hoe", new class_1794(class_1834.field_8927, 1F, new class_1792.class_1793().method_7895(131)));
    /** IRON_HOE */
    public static final class_1792 field_8609 = register("iron_hoe", new class_1794(class_1834.field_8923, 1F, new class_1792.class_1793().method_7895(250)));
    /** DIAMOND_HOE */
    public static final class_1792 field_8527 = register("diamond_hoe", new class_1794(class_1834.field_8930, 1F, new class_1792.class_1793().method_7895(1561)));
    /** GOLDEN_HOE */
    public static final class_1792 field_8303 = register("golden_hoe", new class_1794(class_1834.field_8929, 1F, new class_1792.class_1793().method_7895(32)));
    /** NETHERITE_HOE */
    public static final class_1792 field_22026 = register("netherite_hoe", new class_1794(class_1834.field_22033, 1F, new class_1792.class_1793().method_7895(2031)));
    /** IRON_HELMET */
    public static final class_1792 field_8743 = register("iron_helmet", new class_1738(class_1740.field_7892, class_1738.class_8051.field_41934, new class_1792.class_1793()));
    /** IRON_CHESTPLATE */
    public static final class_1792 field_8523 = register("iron_chestplate", new class_1738(class_1740.field_7892, class_1738.class_8051.field_41935, new class_1792.class_1793()));
    /** IRON_LEGGINGS */
    public static final class_1792 field_8396 = register("iron_leggings", new class_1738(class_1740.field_7892, class_1738.class_8051.field_41936, new class_1792.class_1793()));
    /** IRON_BOOTS */
    public static final class_1792 field_8660 = register("iron_boots", new class_1738(class_1740.field_7892, class_1738.class_8051.field_41937, new class_1792.class_1793()));
    /** DIAMOND_HELMET */
    public static final class_1792 field_8805 = register("diamond_helmet", new class_1738(class_1740.field_7889, class_1738.class_8051.field_41934, new class_1792.class_1793()));
    /** DIAMOND_CHESTPLATE */
    public static final class_1792 field_8058 = register("diamond_chestplate", new class_1738(class_1740.field_7889, class_1738.class_8051.field_41935, new class_1792.class_1793()));
    /** DIAMOND_LEGGINGS */
    public static final class_1792 field_8348 = register("diamond_leggings", new class_1738(class_1740.field_7889, class_1738.class_8051.field_41936, new class_1792.class_1793()));
    /** DIAMOND_BOOTS */
    public static final class_1792 field_8285 = register("diamond_boots", new class_1738(class_1740.field_7889, class_1738.class_8051.field_41937, new class_1792.class_1793()));
    /** NETHERITE_HELMET */
    public static final class_1792 field_22027 = register("netherite_helmet", new class_1738(class_1740.field_21977, class_1738.class_8051.field_41934, new class_1792.class_1793()));
    /** NETHERITE_CHESTPLATE */
    public static final class_1792 field_22028 = register("netherite_chestplate", new class_1738(class_1740.field_21977, class_1738.class_8051.field_41935, new class_1792.class_1793()));
    /** NETHERITE_LEGGINGS */
    public static final class_1792 field_22029 = register("netherite_leggings", new class_1738(class_1740.field_21977, class_1738.class_8051.field_41936, new class_1792.class_1793()));
    /** NETHERITE_BOOTS */
    public static final class_1792 field_22030 = register("netherite_boots", new class_1738(class_1740.field_21977, class_1738.class_8051.field_41937, new class_1792.class_1793()));
    /** BOW */
    public static final class_1792 field_8102 = register("bow", new class_1753(new class_1792.class_1793().method_7895(384)));
    /** CROSSBOW */
    public static final class_1792 field_8399 = register("crossbow", new class_1764(new class_1792.class_1793().method_7895(465)));
    /** TRIDENT */
    public static final class_1792 field_8547 = register("trident", new class_1835(new class_1792.class_1793().method_7895(250)));
    /** SHIELD */
    public static final class_1792 field_8255 = register("shield", new class_1792(new class_1792.class_1793().method_7895(336)));

    static {
        // Vanilla gives every block an item; blocks without one above get a plain block item here.
        for (class_2248 block : class_7923.field_41175) {
            // Vanilla registers each block item by hand and leaves some blocks, such as fire or
            // water, without an item, so their asItem gives AIR there. Here any block in this
            // block registry that no block item has claimed gets a plain block item under its own
            // id, and itemOf then returns it instead of AIR. A block whose id is already taken by
            // a non-block item is skipped, so it stays out of BLOCK_ITEMS and itemOf gives AIR for
            // it.
            if (!BLOCK_ITEMS.containsKey(block)) {
                class_2960 id = class_7923.field_41175.method_10221(block);
                if (!class_7923.field_41178.method_10250(id)) {
                    register(id.method_12832(), new class_1747(block, new class_1792.class_1793()));
                }
            }
        }
    }

    private class_1802() {
    }

    /** Loads this class, which registers every item. */
    static void bootstrap() {
    }

    /** The item of a block (Block.asItem), or AIR for a block without one. */
    static class_1792 itemOf(class_2248 block) {
        class_1792 item = BLOCK_ITEMS.get(block);
        return item != null ? item : field_8162;
    }

    /**
     * In vanilla, wheat seeds, carrot, potato and sweet berries are aliased block items that keep
     * their own item translation key, such as item.minecraft.carrot. Here they are plain block
     * items, so their name comes from the crop block's key instead.
     */
    private static class_1792 register(String id, class_1792 item) {
        // Vanilla's BlockItem.appendBlocks uses put, so a later block item for the same block
        // replaces the earlier one there; putIfAbsent here keeps the first one registered.
        if (item instanceof class_1747 blockItem) BLOCK_ITEMS.putIfAbsent(blockItem.method_7711(), item);
        return class_7923.field_41178.register(class_2960.method_60656(id), item);
    }

    private static class_1792 blockItem(class_2248 block, class_1792.class_1793 settings) {
        return new class_1747(block, settings);
    }

    /** The torch item places a standing torch, and a wall torch drops it too. */
    private static class_1792 torch() {
        // The vanilla torch item is a vertically attachable block item that places a wall torch
        // when a side face is clicked. This plain block item always tries the standing torch, and
        // the wall torch is mapped to it only so that itemOf finds an item.
        class_1747 item = new class_1747(class_2246.field_10336, new class_1792.class_1793());
        BLOCK_ITEMS.put(class_2246.field_10099, item);
        return item;
    }

    /**
     * Saturation is worked out as vanilla's food builder does it, nutrition times modifier times
     * 2; for bread that is 5 × 0.6 × 2 = 6.0, with the default 1.6 second eating time. No status
     * effects are passed, whereas vanilla golden apples carry regeneration and absorption and raw
     * chicken has a chance of hunger.
     */
    private static class_4174 food(int nutrition, float saturationModifier, boolean alwaysEdible) {
        return new class_4174(nutrition, nutrition * saturationModifier * 2.0F, alwaysEdible, 1.6F);
    }
}
