// Stand-in for Minecraft 1.21.1 registry/tag/DamageTypeTags (intermediary class_8103): only the members the mod uses.
package net.minecraft;

/** Damage type tags. */
public final class class_8103 {
    /** IS_PROJECTILE */
    public static final class_6862<class_8110> field_42247 = class_6862.of(class_7924.field_42534, "is_projectile",
            "arrow", "trident", "mob_projectile", "fireball", "wither_skull", "thrown", "unattributed_fireball",
            "wind_charge", "spit");
    /** IS_FIRE */
    public static final class_6862<class_8110> field_42246 = class_6862.of(class_7924.field_42534, "is_fire",
            "in_fire", "on_fire", "lava", "hot_floor", "fireball", "unattributed_fireball", "campfire");

    /** BYPASSES_INVULNERABILITY */
    public static final class_6862<class_8110> field_42249 = class_6862.of(class_7924.field_42534,
            "bypasses_invulnerability", "out_of_world", "generic_kill");
    /** BYPASSES_ARMOR */
    public static final class_6862<class_8110> field_42241 = class_6862.of(class_7924.field_42534, "bypasses_armor",
            "on_fire", "in_wall", "cramming", "drown", "fly_into_wall", "generic", "wither", "dragon_breath",
            "starve", "fall", "freeze", "stalagmite", "magic", "indirect_magic", "out_of_world", "generic_kill",
            "sonic_boom", "outside_border");

    /**
     * Each tag's ids are listed in code here; in the game, damage type tag contents are loaded
     * from data packs.
     */
    private class_8103() {
    }
}
