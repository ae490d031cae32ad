// Stand-in for Minecraft 1.21.1 nbt/NbtFloat (intermediary class_2494): only the members the mod uses.
package net.minecraft;

/** A float tag. */
public final class class_2494 extends class_2514 {
    private class_2494(float value) {
        super(value, (byte) 5, "f");
    }

    /** of */
    public static class_2494 method_23244(float value) {
        return new class_2494(value);
    }
}
