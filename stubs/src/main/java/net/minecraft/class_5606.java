// Stand-in for Minecraft 1.21.1 client/model/ModelPartBuilder (intermediary class_5606): the cuboids of one part.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Collects cuboids; {@code uv} and {@code mirrored} apply to the cuboids added after them. */
public class class_5606 {
    private static final class_5605 NO_DILATION = new class_5605(0.0F);

    final List<class_630.class_628> cuboids = new ArrayList<>();
    private int textureX;
    private int textureY;
    private boolean mirror;

    /** create() */
    public static class_5606 method_32108() {
        return new class_5606();
    }

    /** uv(textureX, textureY) */
    public class_5606 method_32101(int textureX, int textureY) {
        this.textureX = textureX;
        this.textureY = textureY;
        return this;
    }

    /** mirrored() */
    public class_5606 method_32096() {
        this.mirror = true;
        return this;
    }

    /** cuboid(offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ) */
    public class_5606 method_32097(float offsetX, float offsetY, float offsetZ, float sizeX, float sizeY, float sizeZ) {
        return method_32098(offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ, NO_DILATION);
    }

    /** cuboid(offsetX, offsetY, offsetZ, sizeX, sizeY, sizeZ, dilation) */
    public class_5606 method_32098(float offsetX, float offsetY, float offsetZ, float sizeX, float sizeY, float sizeZ,
                                   class_5605 dilation) {
        cuboids.add(new class_630.class_628(textureX, textureY, offsetX, offsetY, offsetZ,
                sizeX, sizeY, sizeZ, dilation, mirror));
        return this;
    }
}
