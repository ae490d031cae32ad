// Stand-in for Minecraft 1.21.1 nbt/AbstractNbtNumber (intermediary class_2514): only the members the mod uses.
package net.minecraft;

/** A numeric tag; every numeric tag converts to every numeric type. */
public abstract class class_2514 implements class_2520 {
    /** longValue */
    public abstract long method_10699();

    /** intValue */
    public abstract int method_10701();

    /** shortValue */
    public short method_10696() { return (short) method_10701(); }

    /** byteValue */
    public byte method_10698() { return (byte) method_10701(); }

    /** doubleValue */
    public abstract double method_10697();

    /** floatValue */
    public abstract float method_10700();

    @Override
    public String toString() { return method_10714(); }
}
