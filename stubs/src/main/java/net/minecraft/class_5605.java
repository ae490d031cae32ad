// Stand-in for Minecraft 1.21.1 client/model/Dilation (intermediary class_5605): how much a cuboid is inflated.
package net.minecraft;

/** Grows a cuboid by a radius on each axis (armor layers sit this far outside the body). */
public class class_5605 {
    final float radiusX;
    final float radiusY;
    final float radiusZ;

    public class_5605(float radius) {
        this(radius, radius, radius);
    }

    public class_5605(float radiusX, float radiusY, float radiusZ) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.radiusZ = radiusZ;
    }

    @Override
    public String toString() {
        return radiusX == radiusY && radiusY == radiusZ ? Float.toString(radiusX)
                : radiusX + "/" + radiusY + "/" + radiusZ;
    }
}
