package com.allerel.sapience.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityFeatureRendererRegistrationCallback;
import net.minecraft.class_963;

public class SapienceClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        // Villager renderers get the armor and held-item feature layers.
        LivingEntityFeatureRendererRegistrationCallback.EVENT.register((entityType, renderer, helper, context) -> {
            // The Object cast lets instanceof compile whatever the renderer's declared type is.
            if ((Object) renderer instanceof class_963 villagerRenderer) {
                helper.register(new VillagerArmorFeatureRenderer(villagerRenderer, context));
                helper.register(new VillagerHeldItemFeatureRenderer(villagerRenderer));
            }
        });

        // Nameplate state is cleared when the connection ends.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> VillagerNameplateVisibility.clear());

        // Optional visual harness, loaded reflectively only when the sapience.visualharness property is set.
        if (Boolean.getBoolean("sapience.visualharness")) {
            try {
                // The harness is loaded by name, so its class only has to exist when the property
                // requests it.
                Class<?> harness = Class.forName("com.allerel.sapience.client.VisualHarness");
                harness.getMethod("init").invoke(null);
            } catch (ReflectiveOperationException ex) {
                // A requested but missing harness stops client startup instead of being silently
                // skipped.
                throw new IllegalStateException("Sapience visual harness was requested but is unavailable", ex);
            }
        }
    }

}
