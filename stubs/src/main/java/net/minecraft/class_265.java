// Stand-in for Minecraft 1.21.1 util/shape/VoxelShape (intermediary class_265): only the members the mod uses.
package net.minecraft;

/** A block's collision shape, reduced to one box in block-local coordinates (or none). */
public final class class_265 {
    /** The empty shape. */
    public static final class_265 EMPTY = new class_265(null);
    /** The full cube. */
    public static final class_265 FULL_CUBE = new class_265(new class_238(0, 0, 0, 1, 1, 1));

    private final class_238 box;

    private class_265(class_238 box) {
        this.box = box;
    }

    /** A shape of one box, in 0..1 block coordinates. */
    public static class_265 cuboid(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return new class_265(new class_238(minX, minY, minZ, maxX, maxY, maxZ));
    }

    /** isEmpty */
    public boolean method_1110() { return box == null; }

    /** getMax(Axis) */
    public double method_1105(class_2350.class_2351 axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return switch (axis) {
            case field_11048 -> box.field_1320;
            case field_11052 -> box.field_1325;
            case field_11051 -> box.field_1324;
        };
    }

    /** getBoundingBox */
    public class_238 method_1107() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
}
