// Stand-in for Minecraft 1.21.1 entity/EntityPose (intermediary class_4050): only the members the mod uses.
package net.minecraft;

/** The body poses of an entity. */
public enum class_4050 {
    /** STANDING */
    field_18076,
    /** FALL_FLYING */
    field_18077,
    /** SLEEPING */
    field_18078,
    /** SWIMMING */
    field_18079,
    /** CROUCHING */
    field_18081,
    /** DYING */
    field_18082
}
