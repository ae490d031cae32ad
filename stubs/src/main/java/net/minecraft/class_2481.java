// Stand-in for Minecraft 1.21.1 nbt/NbtByte (intermediary class_2481): only the members the mod uses.
package net.minecraft;

/** A byte tag. */
public final class class_2481 extends class_2514 {
    private final byte value;

    private class_2481(byte value) {
        this.value = value;
    }

    /** of */
    public static class_2481 method_23233(byte value) {
        return new class_2481(value);
    }

    /** of(boolean) */
    public static class_2481 method_23234(boolean value) {
        return new class_2481(value ? (byte) 1 : (byte) 0);
    }

    @Override
    public byte method_10711() { return 1; }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return value + "b"; }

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
        return o instanceof class_2481 other && other.value == value;
    }

    @Override
    public int hashCode() { return Double.hashCode(value); }
}
