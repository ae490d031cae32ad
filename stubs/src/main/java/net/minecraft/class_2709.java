// Stand-in for Minecraft 1.21.1 network/packet/s2c/play/PositionFlag (intermediary class_2709): only the members the mod uses.
package net.minecraft;

/** Which teleport coordinates are relative to the current ones. */
public enum class_2709 {
    /** X */
    field_12400,
    /** Y */
    field_12398,
    /** Z */
    field_12403,
    /** Y_ROT */
    field_12401,
    /** X_ROT */
    field_12397
}
