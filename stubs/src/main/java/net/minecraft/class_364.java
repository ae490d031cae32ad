// Stand-in for Minecraft 1.21.1 client/gui/Element (intermediary class_364): a child of a screen.
package net.minecraft;

/** An element a screen keeps as a child (its input handling is not part of the stand-in). */
public interface class_364 {
}
