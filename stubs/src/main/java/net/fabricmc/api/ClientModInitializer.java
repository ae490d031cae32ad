// Stand-in for Fabric Loader's ClientModInitializer: the "client" entrypoint a mod implements.
package net.fabricmc.api;

/** The client entrypoint; the loader calls it once when the client starts. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
