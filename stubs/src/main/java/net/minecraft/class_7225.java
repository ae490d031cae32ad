// Stand-in for Minecraft 1.21.1 registry/RegistryWrapper (intermediary class_7225): only the members the mod uses.
package net.minecraft;

/** Read access to registries, passed to codecs that need it. */
public interface class_7225 {
    /** RegistryWrapper.WrapperLookup */
    interface class_7874 {
    }
}
