// Stand-in for Minecraft 1.21.1 util/math/RotationPropertyHelper (intermediary class_7718): only the members the mod uses.
package net.minecraft;

/** Converts yaws to the 16-step rotation of signs and banners. */
public class class_7718 {
    /** fromYaw: the 0-15 rotation step nearest the yaw. */
    public static int method_45479(float yaw) {
        return class_3532.method_15357((180.0F + yaw) * 16.0F / 360.0F + 0.5) & 15;
    }
}
