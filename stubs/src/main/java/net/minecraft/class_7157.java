// Stand-in for Minecraft 1.21.1 command/CommandRegistryAccess (intermediary class_7157): only the members the mod uses.
package net.minecraft;

/** The registries commands may look things up in. */
public interface class_7157 extends class_7225.class_7874 {
    /** of(WrapperLookup, FeatureSet): access to the given registries. */
    static class_7157 method_46722(class_7225.class_7874 registries) {
        return new class_7157() {
        };
    }
}
