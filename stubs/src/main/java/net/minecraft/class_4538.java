// Stand-in for Minecraft 1.21.1 world/WorldView (intermediary class_4538): only the members the mod uses.
package net.minecraft;

/** A view of a world's blocks together with its height limits. */
public interface class_4538 extends class_1922 {
    /** getBottomY */
    int method_31607();

    /** getTopY */
    int method_31600();

    /** isClient */
    boolean method_8608();
}
