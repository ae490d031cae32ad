// Stand-in for Minecraft 1.21.1 nbt/NbtShort (intermediary class_2516): only the members the mod uses.
package net.minecraft;

/** A short tag. */
public final class class_2516 extends class_2514 {
    private final short value;

    private class_2516(short value) {
        this.value = value;
    }

    /** of */
    public static class_2516 method_23254(short value) {
        return new class_2516(value);
    }

    @Override
    public byte method_10711() { return 2; }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return value + "s"; }

    @Override
    public long method_10699() { return (long) value; }

    @Override
    public int method_10701() { return (int) value; }

    @Override
    public double method_10697() { return value; }

    @Override
    public float method_10700() { return (float) value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2516 other && other.value == value;
    }

    @Override
    public int hashCode() { return Double.hashCode(value); }
}
