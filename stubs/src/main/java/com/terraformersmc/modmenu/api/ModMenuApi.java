// Stand-in for Mod Menu's ModMenuApi: the "modmenu" entrypoint a mod implements, only the member the mod uses.
package com.terraformersmc.modmenu.api;

/** What a mod offers Mod Menu; by default no config screen (the factory makes none). */
public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
