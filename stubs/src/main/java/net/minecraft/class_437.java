// Stand-in for Minecraft 1.21.1 client/gui/screen/Screen (intermediary class_437): a GUI screen that keeps its widgets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen: a title, its size, and the widgets its {@code init()} adds. A host lists the children
 * ({@link #method_25396()}) and presses a button by its label.
 */
public abstract class class_437 implements class_4068 {
    /** title */
    protected final class_2561 field_22785;
    /** client */
    protected class_310 field_22787;
    /** width */
    public int field_22789;
    /** height */
    public int field_22790;
    /** textRenderer */
    protected class_327 field_22793;

    private final List<class_364> children = new ArrayList<>();
    private final List<class_4068> drawables = new ArrayList<>();
    private boolean initialized;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** init(client, width, height): takes the client and the size; the widgets are built the first time only. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        if (!initialized) method_25426();
        initialized = true;
    }

    /** init(): screens add their widgets here. */
    protected void method_25426() {
    }

    /** addDrawableChild(child): kept as a child and drawn with the screen. */
    protected <T extends class_364 & class_4068> T method_37063(T child) {
        drawables.add(child);
        children.add(child);
        return child;
    }

    /** clearChildren() */
    protected void method_37067() {
        drawables.clear();
        children.clear();
    }

    /** children() */
    public List<? extends class_364> method_25396() {
        return List.copyOf(children);
    }

    /** close(): back to no screen. */
    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** render(context, mouseX, mouseY, delta): draws every drawable child. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4068 drawable : drawables) {
            drawable.method_25394(context, mouseX, mouseY, delta);
        }
    }
}
