// Stand-in for Fabric Loader's Version: a mod's version, only the member the mod uses.
package net.fabricmc.loader.api;

/** A mod version as written in its fabric.mod.json. */
public interface Version {
    /** The version as people read it, e.g. "1.0.0". */
    String getFriendlyString();
}
