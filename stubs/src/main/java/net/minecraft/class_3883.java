// Stand-in for Minecraft 1.21.1 client/render/entity/feature/FeatureRendererContext (intermediary class_3883): gives layers the entity model.
package net.minecraft;

/** What a feature renderer belongs to: the renderer whose model it draws over. */
public interface class_3883<T extends class_1297, M extends class_583<T>> {
    /** getModel() */
    M method_4038();
}
