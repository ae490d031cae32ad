// Stand-in for Mod Menu's mod list screen: the screen a mod's config screen opens over and returns to.
package net.fabricmc.loader.impl.launch;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The "Mods" screen with the configure button of one mod: pressing it opens that mod's config screen through its
 * {@link ConfigScreenFactory}, with this screen as the parent, as Mod Menu does.
 */
final class ClientModsScreen extends class_437 {
    private final String modName;
    private final ConfigScreenFactory<?> factory;

    ClientModsScreen(String modName, ConfigScreenFactory<?> factory) {
        super(class_2561.method_43470("Mods"));
        this.modName = modName;
        this.factory = factory;
    }

    @Override
    protected void method_25426() {
        // Built again each time the screen is shown (when a config screen returns to it).
        method_37067();
        method_37063(class_4185.method_46430(class_2561.method_43470("Configure " + modName),
                button -> field_22787.method_1507(factory.create(this)))
                .method_46434(field_22789 / 2 - 75, 40, 150, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        context.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFFFFFF);
    }
}
