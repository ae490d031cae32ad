// Stand-in for Minecraft 1.21.1 registry/tag/FluidTags (intermediary class_3486): only the members the mod uses.
package net.minecraft;

/** Fluid tags. */
public final class class_3486 {
    /** WATER */
    public static final class_6862<class_3611> field_15517 = class_6862.of(class_7924.field_41270, "water",
            "water", "flowing_water");
    /** LAVA */
    public static final class_6862<class_3611> field_15518 = class_6862.of(class_7924.field_41270, "lava",
            "lava", "flowing_lava");

    private class_3486() {
    }
}
