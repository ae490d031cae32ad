// Stand-in for Minecraft 1.21.1 fluid/Fluid (intermediary class_3611): only the members the mod uses.
package net.minecraft;

/** A fluid kind: empty, water or lava. */
public class class_3611 {
    /** EMPTY */
    public static final class_3611 EMPTY = new class_3611(class_2960.method_60656("empty"));
    /** WATER */
    public static final class_3611 WATER = new class_3611(class_2960.method_60656("water"));
    /** LAVA */
    public static final class_3611 LAVA = new class_3611(class_2960.method_60656("lava"));

    private final class_2960 id;
    private final class_3610 defaultState;

    private class_3611(class_2960 id) {
        this.id = id;
        this.defaultState = new class_3610(this);
    }

    /** getDefaultState */
    public class_3610 method_15785() { return defaultState; }

    public class_2960 id() { return id; }

    @Override
    public String toString() { return id.toString(); }
}
