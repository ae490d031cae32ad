// Stand-in for Minecraft 1.21.1 nbt/NbtByte (intermediary class_2481): only the members the mod uses.
package net.minecraft;

/** A byte tag. */
public final class class_2481 extends class_2514 {
    private class_2481(byte value) {
        super(value, (byte) 1, "b");
    }

    /** of */
    public static class_2481 method_23233(byte value) {
        return new class_2481(value);
    }

    /** of(boolean) */
    public static class_2481 method_23234(boolean value) {
        return new class_2481(value ? (byte) 1 : (byte) 0);
    }
}
