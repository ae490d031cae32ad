// Stand-in for Minecraft 1.21.1 sound/SoundEvents (intermediary class_3417): only the members the mod uses.
package net.minecraft;

/** The sound events the mod plays. */
public final class class_3417 {
    /** ENTITY_PLAYER_ATTACK_SWEEP */
    public static final class_3414 field_14625 = of("entity.player.attack.sweep");
    /** ENTITY_PLAYER_ATTACK_STRONG */
    public static final class_3414 field_14706 = of("entity.player.attack.strong");
    /** ENTITY_VILLAGER_YES */
    public static final class_3414 field_14815 = of("entity.villager.yes");
    /** ENTITY_GENERIC_SPLASH */
    public static final class_3414 field_14818 = of("entity.generic.splash");
    /** ENTITY_PLAYER_ATTACK_WEAK */
    public static final class_3414 field_14840 = of("entity.player.attack.weak");
    /** ENTITY_VILLAGER_NO */
    public static final class_3414 field_15008 = of("entity.villager.no");
    /** ENTITY_VILLAGER_AMBIENT */
    public static final class_3414 field_15175 = of("entity.villager.ambient");
    /** BLOCK_ANVIL_USE */
    public static final class_3414 field_15197 = of("block.anvil.use");
    /** ENTITY_VILLAGER_CELEBRATE */
    public static final class_3414 field_17265 = of("entity.villager.celebrate");
    /** ENTITY_PLAYER_LEVELUP */
    public static final class_3414 field_19152 = of("entity.player.levelup");
    /** ENTITY_GENERIC_EAT */
    public static final class_3414 field_20614 = of("entity.generic.eat");

    /** Place sounds of the block sound groups. */
    static final class_3414 BLOCK_STONE_PLACE = of("block.stone.place");
    static final class_3414 BLOCK_WOOD_PLACE = of("block.wood.place");
    static final class_3414 BLOCK_GRASS_PLACE = of("block.grass.place");
    static final class_3414 BLOCK_GRAVEL_PLACE = of("block.gravel.place");
    static final class_3414 BLOCK_SAND_PLACE = of("block.sand.place");
    static final class_3414 BLOCK_WOOL_PLACE = of("block.wool.place");
    static final class_3414 BLOCK_GLASS_PLACE = of("block.glass.place");
    static final class_3414 BLOCK_METAL_PLACE = of("block.metal.place");
    static final class_3414 BLOCK_CROP_PLACE = of("item.crop.plant");

    /**
     * Each sound event is built straight from its id and never added to a sound registry, whereas
     * Minecraft's SoundEvents registers every sound event it declares.
     */
    private static class_3414 of(String id) {
        return class_3414.method_47908(class_2960.method_60656(id));
    }

    private class_3417() {
    }
}
