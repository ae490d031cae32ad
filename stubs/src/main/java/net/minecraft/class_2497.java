// Stand-in for Minecraft 1.21.1 nbt/NbtInt (intermediary class_2497): only the members the mod uses.
package net.minecraft;

/** A int tag. */
public final class class_2497 extends class_2514 {
    private class_2497(int value) {
        super(value, (byte) 3, "");
    }

    /** of */
    public static class_2497 method_23247(int value) {
        return new class_2497(value);
    }
}
