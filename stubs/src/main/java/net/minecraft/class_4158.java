// Stand-in for Minecraft 1.21.1 world/poi/PointOfInterestType (intermediary class_4158): only the members the mod uses.
package net.minecraft;

import java.util.function.Predicate;

/** A kind of point of interest: which block states are one. */
public final class class_4158 {
    private final Predicate<class_2680> states;

    public class_4158(Predicate<class_2680> states) {
        this.states = states;
    }

    /** contains(BlockState) */
    public boolean method_43212(class_2680 state) { return states.test(state); }
}
