// Stand-in for Minecraft 1.21.1 nbt/NbtFloat (intermediary class_2494): only the members the mod uses.
package net.minecraft;

/** A float tag. */
public final class class_2494 extends class_2514 {
    private final float value;

    private class_2494(float value) {
        this.value = value;
    }

    /** of */
    public static class_2494 method_23244(float value) {
        return new class_2494(value);
    }

    @Override
    public byte method_10711() { return 5; }

    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return value + "f"; }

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
        return o instanceof class_2494 other && other.value == value;
    }

    @Override
    public int hashCode() { return Double.hashCode(value); }
}
