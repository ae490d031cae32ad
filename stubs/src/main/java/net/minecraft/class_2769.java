// Stand-in for Minecraft 1.21.1 state/property/Property (intermediary class_2769): only the members the mod uses.
package net.minecraft;

import java.util.Collection;
import java.util.Optional;

/** A named block state property with a fixed set of values. Properties compare by identity. */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected class_2769(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    /** getName */
    public String method_11899() { return name; }

    /** getType */
    public Class<T> method_11902() { return type; }

    /** getValues */
    public abstract Collection<T> method_11898();

    /** name(T): the value as written in a state string. */
    public abstract String method_11901(T value);

    @Override
    public String toString() {
        return "Property{name=" + name + ", clazz=" + type + ", values=" + method_11898() + "}";
    }
}
