/*
 * Hands Mod Menu a factory that opens SapienceConfigScreen over the given parent screen.
 */
package com.allerel.sapience.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class SapienceModMenu implements ModMenuApi {
    @Override public ConfigScreenFactory<?> getModConfigScreenFactory() { return SapienceConfigScreen::new; }
}
