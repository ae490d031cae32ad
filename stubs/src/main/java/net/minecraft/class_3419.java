// Stand-in for Minecraft 1.21.1 sound/SoundCategory (intermediary class_3419): only the members the mod uses.
package net.minecraft;

/** The volume categories of sounds. */
public enum class_3419 {
    /** MASTER */
    field_15250("master"),
    /** BLOCKS */
    field_15245("block"),
    /** HOSTILE */
    field_15251("hostile"),
    /** NEUTRAL */
    field_15254("neutral"),
    /** PLAYERS */
    field_15248("player"),
    /** AMBIENT */
    field_15256("ambient");

    private final String name;

    class_3419(String name) {
        this.name = name;
    }

}
