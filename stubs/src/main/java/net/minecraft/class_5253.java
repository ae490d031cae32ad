// Stand-in for Minecraft 1.21.1 util/math/ColorHelper (intermediary class_5253): only the members the mod uses.
package net.minecraft;

/** Colour packing helpers. */
public class class_5253 {
    /** ColorHelper.Argb */
    public static class class_5254 {
        /** fullAlpha: the colour with its alpha byte set to 255. */
        public static int method_57174(int argb) {
            return argb | 0xFF000000;
        }
    }
}
