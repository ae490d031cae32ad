// Stand-in for Minecraft 1.21.1 nbt/NbtLong (intermediary class_2503): only the members the mod uses.
package net.minecraft;

/** A long tag. */
public final class class_2503 extends class_2514 {
    private class_2503(long value) {
        super(value, (byte) 4, "L");
    }

    /** of */
    public static class_2503 method_23251(long value) {
        return new class_2503(value);
    }
}
