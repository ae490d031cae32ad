// Stand-in for Minecraft 1.21.1 client/render/entity/model/SinglePartEntityModel (intermediary class_5597): a model with one root part.
package net.minecraft;

/** An entity model drawn by rendering its root part (with all children). */
public abstract class class_5597<E extends class_1297> extends class_583<E> {
    /** getPart(): the root part. */
    public abstract class_630 method_32008();

    @Override
    public void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        method_32008().method_22699(matrices, vertices, light, overlay, color);
    }
}
