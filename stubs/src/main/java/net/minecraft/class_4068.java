// Stand-in for Minecraft 1.21.1 client/gui/Drawable (intermediary class_4068): something a screen draws.
package net.minecraft;

/** Draws itself into a draw context. */
public interface class_4068 {
    /** render(context, mouseX, mouseY, delta) */
    void method_25394(class_332 context, int mouseX, int mouseY, float delta);
}
