// Stand-in for Minecraft 1.21.1 nbt/NbtShort (intermediary class_2516): only the members the mod uses.
package net.minecraft;

/** A short tag. */
public final class class_2516 extends class_2514 {
    private class_2516(short value) {
        super(value, (byte) 2, "s");
    }

    /** of */
    public static class_2516 method_23254(short value) {
        return new class_2516(value);
    }
}
