// Stand-in for Fabric Loader's ModContainer: a loaded mod, only the member the mod uses.
package net.fabricmc.loader.api;

/** One loaded mod. */
public interface ModContainer {
    ModMetadata getMetadata();
}
