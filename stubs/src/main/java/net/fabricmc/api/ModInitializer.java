// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint a mod implements.
package net.fabricmc.api;

/** The common entrypoint; the loader calls it once when the game starts. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
