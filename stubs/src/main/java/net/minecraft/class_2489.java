// Stand-in for Minecraft 1.21.1 nbt/NbtDouble (intermediary class_2489): only the members the mod uses.
package net.minecraft;

/** A double tag. */
public final class class_2489 extends class_2514 {
    private class_2489(double value) {
        super(value, (byte) 6, "d");
    }

    /** of */
    public static class_2489 method_23241(double value) {
        return new class_2489(value);
    }
}
