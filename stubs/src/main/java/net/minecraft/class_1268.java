// Stand-in for Minecraft 1.21.1 util/Hand (intermediary class_1268): only the members the mod uses.
package net.minecraft;

/** The two hands. */
public enum class_1268 {
    /** MAIN_HAND */
    field_5808,
    /** OFF_HAND */
    field_5810
}
