// Stand-in for Minecraft 1.21.1 client/model/ModelPart (intermediary class_630): a posable part; rendering records what it drew.
package net.minecraft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * One part of an entity model: cuboids, a pivot, a rotation, a scale and child parts. Rendering
 * applies the transform to the matrix stack as the game does and, instead of emitting vertices,
 * tells the vertex consumer which part it drew, in which pose and where.
 */
public final class class_630 {
    /** pivotX */
    public float field_3657;
    /** pivotY */
    public float field_3656;
    /** pivotZ */
    public float field_3655;
    /** pitch */
    public float field_3654;
    /** yaw */
    public float field_3675;
    /** roll */
    public float field_3674;
    /** xScale */
    public float field_37938 = 1.0F;
    /** yScale */
    public float field_37939 = 1.0F;
    /** zScale */
    public float field_37940 = 1.0F;
    /** visible */
    public boolean field_3665 = true;

    /** The name it was defined under (the real part does not know it; the drawn record uses it). */
    private final String name;
    private final List<class_628> cuboids;
    private final Map<String, class_630> children;
    private class_5603 defaultTransform = class_5603.field_27701;

    class_630(String name, List<class_628> cuboids, Map<String, class_630> children) {
        this.name = name;
        this.cuboids = List.copyOf(cuboids);
        this.children = Collections.unmodifiableMap(new LinkedHashMap<>(children));
    }

    /** Sets the transform resetTransform returns to, and applies it. */
    void setDefaultTransform(class_5603 transform) {
        this.defaultTransform = transform;
        method_41923();
    }

    /** getChild(name) */
    public class_630 method_32086(String name) {
        class_630 child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** copyTransform(part): takes the other part's pivot, rotation and scale. */
    public void method_17138(class_630 part) {
        this.field_37938 = part.field_37938;
        this.field_37939 = part.field_37939;
        this.field_37940 = part.field_37940;
        this.field_3654 = part.field_3654;
        this.field_3675 = part.field_3675;
        this.field_3674 = part.field_3674;
        this.field_3657 = part.field_3657;
        this.field_3656 = part.field_3656;
        this.field_3655 = part.field_3655;
    }

    /** resetTransform(): back to the transform the part was defined with, unscaled. */
    public void method_41923() {
        this.field_3657 = defaultTransform.pivotX;
        this.field_3656 = defaultTransform.pivotY;
        this.field_3655 = defaultTransform.pivotZ;
        this.field_3654 = defaultTransform.pitch;
        this.field_3675 = defaultTransform.yaw;
        this.field_3674 = defaultTransform.roll;
        this.field_37938 = 1.0F;
        this.field_37939 = 1.0F;
        this.field_37940 = 1.0F;
    }

    /** rotate(matrices): moves to the pivot, then rotates (Z, Y, X) and scales. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16.0F, field_3656 / 16.0F, field_3655 / 16.0F);
        if (field_3654 != 0.0F || field_3675 != 0.0F || field_3674 != 0.0F) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
        if (field_37938 != 1.0F || field_37939 != 1.0F || field_37940 != 1.0F) {
            matrices.method_22905(field_37938, field_37939, field_37940);
        }
    }

    /** render(matrices, vertices, light, overlay): untinted. */
    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        method_22699(matrices, vertices, light, overlay, -1);
    }

    /**
     * render(matrices, vertices, light, overlay, color): a visible part records itself (when it has
     * cuboids) and then its children, each in its own transform.
     */
    public void method_22699(class_4587 matrices, class_4588 vertices, int light, int overlay, int color) {
        if (!field_3665 || cuboids.isEmpty() && children.isEmpty()) {
            return;
        }
        matrices.method_22903();
        method_22703(matrices);
        if (!cuboids.isEmpty()) {
            vertices.drawn(describe(matrices.position(), light, overlay, color));
        }
        for (class_630 child : children.values()) {
            child.method_22699(matrices, vertices, light, overlay, color);
        }
        matrices.method_22909();
    }

    private String describe(Vector3f at, int light, int overlay, int color) {
        // Adding 0 turns -0.0 into 0.0, so the record never shows "-0.00".
        at.add(0.0F, 0.0F, 0.0F);
        StringBuilder line = new StringBuilder();
        line.append(String.format(Locale.ROOT, "part %s [%d cuboid%s] pivot %.2f/%.2f/%.2f rot %.2f/%.2f/%.2f",
                name, cuboids.size(), cuboids.size() == 1 ? "" : "s",
                field_3657 + 0.0F, field_3656 + 0.0F, field_3655 + 0.0F,
                field_3654 + 0.0F, field_3675 + 0.0F, field_3674 + 0.0F));
        if (field_37938 != 1.0F || field_37939 != 1.0F || field_37940 != 1.0F) {
            line.append(String.format(Locale.ROOT, " scale %.2f/%.2f/%.2f", field_37938, field_37939, field_37940));
        }
        line.append(String.format(Locale.ROOT, " at %.2f/%.2f/%.2f light %d overlay %d", at.x, at.y, at.z, light, overlay));
        if (color != -1) {
            line.append(String.format(Locale.ROOT, " color #%08x", color));
        }
        return line.toString();
    }

    @Override
    public String toString() {
        return "ModelPart[" + name + "]";
    }

    /** Cuboid: one box of a part, as its builder defined it (texture offset, box, inflation, mirroring). */
    public static final class class_628 {
        final int textureX;
        final int textureY;
        final float minX;
        final float minY;
        final float minZ;
        final float sizeX;
        final float sizeY;
        final float sizeZ;
        final class_5605 dilation;
        final boolean mirror;

        class_628(int textureX, int textureY, float minX, float minY, float minZ,
                  float sizeX, float sizeY, float sizeZ, class_5605 dilation, boolean mirror) {
            this.textureX = textureX;
            this.textureY = textureY;
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            this.dilation = dilation;
            this.mirror = mirror;
        }
    }
}
