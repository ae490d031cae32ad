// Stand-in for Minecraft 1.21.1 client/model/Model (intermediary class_3879): something that renders its parts.
package net.minecraft;

/** A model: renders its parts into a vertex consumer. */
public abstract class class_3879 {
    /** render(matrices, vertices, light, overlay, color) */
    public abstract void method_2828(class_4587 matrices, class_4588 vertices, int light, int overlay, int color);

    /** render(matrices, vertices, light, overlay): untinted. */
    public final void method_60879(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        method_2828(matrices, vertices, light, overlay, -1);
    }
}
