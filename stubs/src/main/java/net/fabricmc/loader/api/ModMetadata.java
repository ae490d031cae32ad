// Stand-in for Fabric Loader's ModMetadata: what fabric.mod.json says about a mod, only the members used.
package net.fabricmc.loader.api;

/** A mod's id and version from its fabric.mod.json. */
public interface ModMetadata {
    String getId();

    Version getVersion();
}
