// Stand-in for Minecraft 1.21.1 entity/data/TrackedDataHandlerRegistry (intermediary class_2943): only the members the mod uses.
package net.minecraft;

/** The handlers of tracked entity data types. */
public final class class_2943 {
    /** INTEGER */
    public static final class_2941<Integer> field_13327 = value -> value;

    private class_2943() {
    }
}
