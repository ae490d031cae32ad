// Stand-in for Minecraft 1.21.1 client/render/OverlayTexture (intermediary class_4608): the packed overlay coordinates.
package net.minecraft;

/** The hurt/white-flash overlay; values pack u in the low and v in the high 16 bits. */
public final class class_4608 {
    /** DEFAULT_UV: u 0, v 10 (no tint). */
    public static final int field_21444 = 10 << 16;

    private class_4608() {
    }
}
