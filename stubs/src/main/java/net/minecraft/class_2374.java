// Stand-in for Minecraft 1.21.1 util/math/Position (intermediary class_2374): only the members the mod uses.
package net.minecraft;

/** A point with double coordinates. */
public interface class_2374 {
    /** getX */
    double method_10216();

    /** getY */
    double method_10214();

    /** getZ */
    double method_10215();
}
