// Stand-in for Minecraft 1.21.1 world/Difficulty (intermediary class_1267): only the members the mod uses.
package net.minecraft;

/** The game difficulty. */
public enum class_1267 {
    /** PEACEFUL */
    field_5801,
    /** EASY */
    field_5805,
    /** NORMAL */
    field_5802,
    /** HARD */
    field_5807
}
