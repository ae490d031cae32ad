// Stand-in for Minecraft 1.21.1 nbt/NbtLongArray (intermediary class_2501): only the members the mod uses.
package net.minecraft;

import java.util.Arrays;

/** A long array tag. */
public final class class_2501 implements class_2520 {
    private final long[] value;

    public class_2501(long[] value) {
        this.value = value;
    }

    /** The array itself (not a copy), as Minecraft's getter answers. */
    public long[] method_10615() { return value; }

    @Override
    public byte method_10711() { return 12; }

    @Override
    public class_2520 method_10707() { return new class_2501(Arrays.copyOf(value, value.length)); }

    @Override
    public String method_10714() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < value.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(value[i]).append("L");
        }
        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object o) { return o instanceof class_2501 a && Arrays.equals(a.value, value); }

    @Override
    public int hashCode() { return Arrays.hashCode(value); }

    @Override
    public String toString() { return method_10714(); }
}
