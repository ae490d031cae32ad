// Stand-in for Minecraft 1.21.1 item/ToolMaterials (intermediary class_1834): only the members the mod uses.
package net.minecraft;

/** The tiers of tools; each tool item carries the damage of its tier. */
public enum class_1834 {
    /** WOOD */
    field_8922,
    /** STONE */
    field_8927,
    /** IRON */
    field_8923,
    /** DIAMOND */
    field_8930,
    /** GOLD */
    field_8929,
    /** NETHERITE */
    field_22033
}
