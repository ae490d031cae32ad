// Stand-in for Minecraft 1.21.1 client/render/entity/EntityRendererFactory (intermediary class_5617): renderer creation and its Context.
package net.minecraft;

import java.util.Map;

/** Makes an entity renderer; the mod uses only its {@link class_5618 Context}. */
public interface class_5617<T extends class_1297> {

    /**
     * Context: what a renderer is built from, the model parts of each model layer (defined as the
     * game defines them) and the model manager with the texture atlases.
     */
    final class class_5618 {
        private static final Map<class_5601, class_5607> MODELS = Map.of(
                class_5602.VILLAGER, class_5607.method_32110(class_620.method_32064(), 64, 64),
                class_5602.field_27579, class_5607.method_32110(class_572.method_32011(new class_5605(0.5F), 0.0F), 64, 32),
                class_5602.field_27580, class_5607.method_32110(class_572.method_32011(new class_5605(1.0F), 0.0F), 64, 32));

        private final class_1092 modelManager;

        public class_5618(class_1092 modelManager) {
            this.modelManager = modelManager;
        }

        /** getPart(layer): a new part tree of that layer's model. */
        public class_630 method_32167(class_5601 layer) {
            class_5607 model = MODELS.get(layer);
            if (model == null) {
                throw new IllegalArgumentException("No model for layer " + layer);
            }
            return model.method_32109();
        }

        /** getModelManager() */
        public class_1092 method_48481() {
            return modelManager;
        }
    }
}
