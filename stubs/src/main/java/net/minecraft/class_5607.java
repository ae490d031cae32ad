// Stand-in for Minecraft 1.21.1 client/model/TexturedModelData (intermediary class_5607): a model definition with its texture size.
package net.minecraft;

/** A {@link class_5609} and the texture size its UVs refer to; makes model part trees. */
public class class_5607 {
    private final class_5609 data;
    private final int width;
    private final int height;

    private class_5607(class_5609 data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /** of(data, textureWidth, textureHeight) */
    public static class_5607 method_32110(class_5609 data, int width, int height) {
        return new class_5607(data, width, height);
    }

    /** createModel(): a new root part with every child part. */
    public class_630 method_32109() {
        return data.method_32111().method_32112(width, height);
    }
}
