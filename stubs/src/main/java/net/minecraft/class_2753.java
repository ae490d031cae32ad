// Stand-in for Minecraft 1.21.1 state/property/DirectionProperty (intermediary class_2753): only the members the mod uses.
package net.minecraft;

import java.util.List;

/** A property over a set of directions. */
public class class_2753 extends class_2754<class_2350> {
    protected class_2753(String name, List<class_2350> values) {
        super(name, class_2350.class, values);
    }

    /** of(String, Direction...) */
    public static class_2753 method_11845(String name, class_2350... values) {
        return new class_2753(name, List.of(values));
    }
}
