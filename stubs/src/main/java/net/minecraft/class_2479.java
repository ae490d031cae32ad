// Stand-in for Minecraft 1.21.1 nbt/NbtByteArray (intermediary class_2479): only the members the mod uses.
package net.minecraft;

import java.util.Arrays;

/** A byte array tag. */
public final class class_2479 implements class_2520 {
    private final byte[] value;

    public class_2479(byte[] value) {
        this.value = value;
    }

    /** The array itself (not a copy), as Minecraft's getter answers. */
    public byte[] method_10521() { return value; }

    @Override
    public byte method_10711() { return 7; }

    @Override
    public class_2520 method_10707() { return new class_2479(Arrays.copyOf(value, value.length)); }

    @Override
    public String method_10714() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(value[i]).append("b");
        }
        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_2479 a && Arrays.equals(a.value, value); }

    @Override
    public int hashCode() { return Arrays.hashCode(value); }

    @Override
    public String toString() { return method_10714(); }
}
