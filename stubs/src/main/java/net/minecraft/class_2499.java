// Stand-in for Minecraft 1.21.1 nbt/NbtList (intermediary class_2499): only the members the mod uses.
package net.minecraft;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list tag; all elements share one type, fixed by the first element added. */
public class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values;
    private byte type;

    public class_2499() {
        this(new ArrayList<>(), (byte) 0);
    }

    private class_2499(List<class_2520> values, byte type) {
        this.values = values;
        this.type = type;
    }

    private boolean canAdd(class_2520 element) {
        if (element.method_10711() == 0) return false;
        if (type == 0) {
            type = element.method_10711();
            return true;
        }
        return type == element.method_10711();
    }

    @Override
    public class_2520 get(int index) { return values.get(index); }

    @Override
    public int size() { return values.size(); }

    @Override
    public class_2520 set(int index, class_2520 element) {
        class_2520 old = values.get(index);
        if (!canAdd(element)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711()
                    + " to list of " + type);
        }
        values.set(index, element);
        return old;
    }

    @Override
    public void add(int index, class_2520 element) {
        if (!canAdd(element)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711()
                    + " to list of " + type);
        }
        values.add(index, element);
    }

    @Override
    public class_2520 remove(int index) {
        class_2520 removed = values.remove(index);
        if (values.isEmpty()) type = 0;
        return removed;
    }

    /** getHeldType */
    public byte method_10601() { return type; }

    /** getCompound(int): the compound at the index, or a new empty one. */
    public class_2487 method_10602(int index) {
        if (index >= 0 && index < values.size() && values.get(index) instanceof class_2487 c) return c;
        return new class_2487();
    }

    /** getString(int): the string at the index; another element's SNBT; "" out of range. */
    public String method_10608(int index) {
        if (index < 0 || index >= values.size()) return "";
        class_2520 e = values.get(index);
        return e instanceof class_2519 s ? s.value() : e.method_10714();
    }

    /** getDouble(int) */
    public double method_10611(int index) {
        if (index >= 0 && index < values.size() && values.get(index) instanceof class_2489 d) return d.method_10697();
        return 0.0;
    }

    /** getFloat(int) */
    public float method_10604(int index) {
        if (index >= 0 && index < values.size() && values.get(index) instanceof class_2494 f) return f.method_10700();
        return 0.0F;
    }

    @Override
    public byte method_10711() { return 9; }

    @Override
    public class_2499 method_10707() {
        List<class_2520> copy = new ArrayList<>(values.size());
        for (class_2520 e : values) copy.add(e.method_10707());
        return new class_2499(copy, type);
    }

    @Override
    public String method_10714() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(values.get(i).method_10714());
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() { return method_10714(); }
}
