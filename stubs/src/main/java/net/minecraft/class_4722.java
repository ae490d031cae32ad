// Stand-in for Minecraft 1.21.1 client/render/TexturedRenderLayers (intermediary class_4722): atlas ids and atlas render layers.
package net.minecraft;

/** The armor-trims atlas and its render layers. */
public final class class_4722 {
    /** ARMOR_TRIMS_ATLAS_TEXTURE */
    public static final class_2960 field_42071 = class_2960.method_60656("textures/atlas/armor_trims.png");

    private static final class_1921 ARMOR_TRIMS = class_1921.method_25448(field_42071);
    private static final class_1921 ARMOR_TRIMS_DECAL = class_1921.method_48376(field_42071);

    private class_4722() {
    }

    /** getArmorTrims(decal): the decal layer for patterns drawn over a dyed base. */
    public static class_1921 method_48480(boolean decal) {
        return decal ? ARMOR_TRIMS_DECAL : ARMOR_TRIMS;
    }
}
