// Stand-in for Minecraft 1.21.1 registry/DynamicRegistryManager (intermediary class_5455): only the members the mod uses.
package net.minecraft;

/** The registries of a running world; the static registries serve every lookup here. */
public interface class_5455 extends class_7225.class_7874 {
    /** EMPTY */
    class_5455 field_40585 = new class_5455() {
    };
}
