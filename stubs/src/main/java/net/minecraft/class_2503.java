// Stand-in for Minecraft 1.21.1 nbt/NbtLong (intermediary class_2503): only the members the mod uses.
package net.minecraft;

/** A long tag. */
public final class class_2503 extends class_2514 {
    private final long value;

    private class_2503(long value) {
        this.value = value;
    }

    /** of */
    public static class_2503 method_23251(long value) {
        return new class_2503(value);
    }

    @Override
    public byte method_10711() { return 4; }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return value + "L"; }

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
        return o instanceof class_2503 other && other.value == value;
    }

    @Override
    public int hashCode() { return Double.hashCode(value); }
}
