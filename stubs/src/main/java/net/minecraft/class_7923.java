// Stand-in for Minecraft 1.21.1 registry/Registries (intermediary class_7923): only the members the mod uses.
package net.minecraft;

/**
 * The static registries. Blocks, items and entity types register themselves from the static
 * initializers of their constant holders; the first lookup loads that holder.
 */
public final class class_7923 {
    /** BLOCK */
    public static final class_7922<class_2248> field_41175 = new class_7922<>("minecraft:air", class_2246::bootstrap);
    /** ITEM */
    public static final class_7922<class_1792> field_41178 = new class_7922<>("minecraft:air", class_1802::bootstrap);
    /** ENTITY_TYPE */
    public static final class_7922<class_1299<?>> field_41177 = new class_7922<>("minecraft:pig", class_1299::bootstrap);

    private class_7923() {
    }
}
