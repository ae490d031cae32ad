// Stand-in for Minecraft 1.21.1 registry/Registry (intermediary class_2378): only the members the mod uses.
package net.minecraft;

/** A registry of ids to values. */
public interface class_2378<T> extends Iterable<T> {
    /** getId: the id of a value, or null when it is not registered. */
    class_2960 method_10221(T value);

    /** get(Identifier) */
    T method_10223(class_2960 id);

    /** containsId */
    boolean method_10250(class_2960 id);
}
