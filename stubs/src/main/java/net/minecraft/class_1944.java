// Stand-in for Minecraft 1.21.1 world/LightType (intermediary class_1944): only the members the mod uses.
package net.minecraft;

/** The two kinds of light. */
public enum class_1944 {
    /** SKY */
    field_9284,
    /** BLOCK */
    field_9282
}
