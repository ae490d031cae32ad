// Stand-in for Minecraft 1.21.1 entity/data/TrackedDataHandler (intermediary class_2941): only the members the mod uses.
package net.minecraft;

/** How a tracked value is handled; here it copies values that are not immutable. */
public interface class_2941<T> {
    /** copy */
    T method_12714(T value);
}
