// Stand-in for Minecraft 1.21.1 sound/BlockSoundGroup (intermediary class_2498): only the members the mod uses.
package net.minecraft;

/** The sounds of a block; the mod plays the place sound. */
public class class_2498 {
    /** STONE */
    public static final class_2498 field_11544 = new class_2498(class_3417.BLOCK_STONE_PLACE);
    /** WOOD */
    public static final class_2498 field_11547 = new class_2498(class_3417.BLOCK_WOOD_PLACE);
    /** GRASS */
    public static final class_2498 field_11535 = new class_2498(class_3417.BLOCK_GRASS_PLACE);
    /** GRAVEL */
    public static final class_2498 field_11529 = new class_2498(class_3417.BLOCK_GRAVEL_PLACE);
    /** SAND */
    public static final class_2498 field_11526 = new class_2498(class_3417.BLOCK_SAND_PLACE);
    /** WOOL */
    public static final class_2498 field_11543 = new class_2498(class_3417.BLOCK_WOOL_PLACE);
    /** GLASS */
    public static final class_2498 field_11537 = new class_2498(class_3417.BLOCK_GLASS_PLACE);
    /** METAL */
    public static final class_2498 field_11533 = new class_2498(class_3417.BLOCK_METAL_PLACE);
    /** CROP */
    public static final class_2498 field_17580 = new class_2498(class_3417.BLOCK_CROP_PLACE);

    private final class_3414 placeSound;

    public class_2498(class_3414 placeSound) {
        this.placeSound = placeSound;
    }

    /** getPlaceSound */
    public class_3414 method_10598() { return placeSound; }
}
