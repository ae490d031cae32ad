// Stand-in for Minecraft 1.21.1 util/math/MathHelper (intermediary class_3532): only the members the mod uses.
package net.minecraft;

/** Minecraft's math helpers. */
public final class class_3532 {
    private class_3532() {
    }

    /** clamp(int, int, int) */
    public static int method_15340(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp(float, float, float) */
    public static float method_15363(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(double, double, double) */
    public static double method_15350(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** floor(double) */
    public static int method_15357(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /** lerp(float, float, float) */
    public static float method_16439(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** sin(float) */
    public static float method_15374(float value) {
        return (float) Math.sin(value);
    }

    /** cos(float) */
    public static float method_15362(float value) {
        return (float) Math.cos(value);
    }

    /** wrapDegrees(float) */
    public static float method_15393(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
