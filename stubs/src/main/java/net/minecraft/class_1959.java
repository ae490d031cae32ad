// Stand-in for Minecraft 1.21.1 world/biome/Biome (intermediary class_1959): only the members the mod uses.
package net.minecraft;

/** A biome; worlds here have one each. */
public final class class_1959 {
    /** The plains biome entry. */
    public static final class_6880<class_1959> PLAINS = of("plains");
    /** The desert biome entry. */
    public static final class_6880<class_1959> DESERT = of("desert");
    /** The taiga biome entry. */
    public static final class_6880<class_1959> TAIGA = of("taiga");
    /** The snowy plains biome entry. */
    public static final class_6880<class_1959> SNOWY_PLAINS = of("snowy_plains");

    private class_1959() {
    }

    /** The registry entry of a biome id. */
    public static class_6880<class_1959> of(String id) {
        return class_6880.of(class_5321.method_29179(class_7924.field_41236, class_2960.method_60654(id)), new class_1959());
    }
}
