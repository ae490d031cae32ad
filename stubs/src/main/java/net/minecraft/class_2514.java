// Stand-in for Minecraft 1.21.1 nbt/AbstractNbtNumber (intermediary class_2514): only the members the mod uses.
package net.minecraft;

/** A numeric tag; every numeric tag converts to every numeric type. */
public abstract class class_2514 implements class_2520 {
    private final Number value;
    private final byte type;
    /** The SNBT suffix of the type ("b", "s", "", "L", "f", "d"). */
    private final String suffix;

    protected class_2514(Number value, byte type, String suffix) {
        this.value = value;
        this.type = type;
        this.suffix = suffix;
    }

    @Override
    public byte method_10711() { return type; }

    /** copy: numeric tags are immutable. */
    @Override
    public class_2520 method_10707() { return this; }

    @Override
    public String method_10714() { return value + suffix; }

    /** longValue */
    public long method_10699() { return value.longValue(); }

    /** intValue */
    public int method_10701() { return value.intValue(); }

    /** shortValue */
    public short method_10696() { return (short) method_10701(); }

    /** byteValue */
    public byte method_10698() { return (byte) method_10701(); }

    /** doubleValue */
    public double method_10697() { return value.doubleValue(); }

    /** floatValue */
    public float method_10700() { return value.floatValue(); }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((class_2514) o).value.equals(value);
    }

    @Override
    public int hashCode() { return value.hashCode(); }

    @Override
    public String toString() { return method_10714(); }
}
