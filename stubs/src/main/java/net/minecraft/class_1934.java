// Stand-in for Minecraft 1.21.1 world/GameMode (intermediary class_1934): only the members the mod uses.
package net.minecraft;

/** The game modes. */
public enum class_1934 {
    /** SURVIVAL */
    field_9215("survival"),
    /** CREATIVE */
    field_9220("creative"),
    /** ADVENTURE */
    field_9216("adventure"),
    /** SPECTATOR */
    field_9219("spectator");

    private final String name;

    class_1934(String name) {
        this.name = name;
    }

    /** getName */
    public String method_8381() { return name; }

    /** setAbilities: the abilities the mode gives. */
    public void method_8382(class_1656 abilities) {
        abilities.field_7477 = this == field_9220;
        abilities.field_7480 = this == field_9220 || this == field_9219;
        abilities.field_7478 = this == field_9220 || this == field_9219;
        abilities.field_7479 = this == field_9219;
        abilities.field_7476 = this == field_9215 || this == field_9220;
    }

    /** The mode of a name, or null. */
    public static class_1934 byName(String name) {
        for (class_1934 mode : values()) if (mode.name.equals(name)) return mode;
        return null;
    }
}
