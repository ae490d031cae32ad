// Stand-in for Fabric Loader's ModMetadata: what fabric.mod.json says about a mod, only the member the mod uses.
package net.fabricmc.loader.api;

/** A mod's metadata from its fabric.mod.json. */
public interface ModMetadata {
    Version getVersion();
}
