// Stand-in for Minecraft 1.21.1 nbt/NbtDouble (intermediary class_2489): only the members the mod uses.
package net.minecraft;

/** A double tag. */
public final class class_2489 extends class_2514 {
    private final double value;

    private class_2489(double value) {
        this.value = value;
    }

    /** of */
    public static class_2489 method_23241(double value) {
        return new class_2489(value);
    }

    @Override
    public byte method_10711() { return 6; }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return value + "d"; }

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
        return o instanceof class_2489 other && other.value == value;
    }

    @Override
    public int hashCode() { return Double.hashCode(value); }
}
