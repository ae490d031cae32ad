// Stand-in for Minecraft 1.21.1 command/argument/PosArgument (intermediary class_2267): only the members the mod uses.
package net.minecraft;

/** A typed position: absolute or relative (~) coordinates, resolved against the source. */
public final class class_2267 {
    private final double x;
    private final double y;
    private final double z;
    private final boolean relX;
    private final boolean relY;
    private final boolean relZ;

    public class_2267(double x, boolean relX, double y, boolean relY, double z, boolean relZ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.relX = relX;
        this.relY = relY;
        this.relZ = relZ;
    }

    /** toAbsolutePos */
    public class_243 method_9302(class_2168 source) {
        class_243 p = source.method_9222();
        return new class_243(relX ? p.field_1352 + x : x, relY ? p.field_1351 + y : y, relZ ? p.field_1350 + z : z);
    }

    /** toAbsoluteBlockPos */
    public class_2338 method_9704(class_2168 source) {
        return class_2338.method_49638(method_9302(source));
    }
}
