// Stand-in for Minecraft 1.21.1 world/poi/PointOfInterestTypes (intermediary class_7477): only the members the mod uses.
package net.minecraft;

import java.util.List;

/** The point of interest kinds; HOME is a bed's head. */
public final class class_7477 {
    /** HOME */
    public static final class_5321<class_4158> field_39291 = class_5321.method_29179(class_7924.field_41212, class_2960.method_60656("home"));

    /** The registered kinds, with their entries. */
    static final List<class_6880<class_4158>> ENTRIES = List.of(
            class_6880.of(field_39291, new class_4158(state -> state.method_26204() instanceof class_2244
                    && state.method_11654(class_2244.field_9967) == class_2742.field_12560)));

    private class_7477() {
    }

    /** The kind entry of a block state, or null. */
    static class_6880<class_4158> typeOf(class_2680 state) {
        for (class_6880<class_4158> entry : ENTRIES) {
            if (entry.comp_349().method_43212(state)) return entry;
        }
        return null;
    }
}
