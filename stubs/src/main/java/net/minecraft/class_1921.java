// Stand-in for Minecraft 1.21.1 client/render/RenderLayer (intermediary class_1921): a named way of drawing, with its texture.
package net.minecraft;

/** A render layer: its name and, for textured layers, the texture; shown in drawn records. */
public class class_1921 {
    private static final class_1921 ARMOR_ENTITY_GLINT = new class_1921("armor_entity_glint",
            class_2960.method_60656("textures/misc/enchanted_glint_entity.png"));

    private final String name;
    private final class_2960 texture;

    class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    /** getArmorCutoutNoCull(texture) */
    public static class_1921 method_25448(class_2960 texture) {
        return new class_1921("armor_cutout_no_cull", texture);
    }

    /** createArmorDecalCutoutNoCull(texture) */
    public static class_1921 method_48376(class_2960 texture) {
        return new class_1921("armor_decal_cutout_no_cull", texture);
    }

    /** getArmorEntityGlint() */
    public static class_1921 method_27949() {
        return ARMOR_ENTITY_GLINT;
    }

    /** getEntityCutoutNoCull(texture): the layer living-entity bodies draw in. */
    static class_1921 entityCutoutNoCull(class_2960 texture) {
        return new class_1921("entity_cutout_no_cull", texture);
    }

    /** The layer items held by entities draw in (item models sample the block atlas). */
    static class_1921 itemEntityTranslucentCull() {
        return new class_1921("item_entity_translucent_cull", class_2960.method_60656("textures/atlas/blocks.png"));
    }

    /** The layer name tags draw in. */
    static class_1921 text() {
        return new class_1921("text", class_2960.method_60656("font/default"));
    }

    @Override
    public String toString() {
        return name + "(" + texture + ")";
    }
}
