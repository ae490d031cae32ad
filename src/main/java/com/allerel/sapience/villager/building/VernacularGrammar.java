package com.allerel.sapience.villager.building;

/**
 * Picks a vernacular (regional) small house. The style family follows the biome palette of the
 * villager's region.
 */
public final class VernacularGrammar {

    private VernacularGrammar() {
    }

    /** Coarse regional style family a small home is built in. */
    public enum Family {
        PLAINS, DESERT, SAVANNA, TAIGA, SNOWY
    }

    /**
     * A null palette maps to PLAINS. So do OAK, BIRCH, JUNGLE, DARK_OAK, MANGROVE and CHERRY,
     * through the default case.
     */
    public static Family familyFor(BiomeAdapter.Palette palette) {
        if (palette == null) return Family.PLAINS;
        return switch (palette) {
            case SANDSTONE, BADLANDS -> Family.DESERT;
            case ACACIA -> Family.SAVANNA;
            case SPRUCE -> Family.TAIGA;
            case SNOW -> Family.SNOWY;
            default -> Family.PLAINS;
        };
    }

    /** The regional small-home blueprint for the given biome palette. */
    public static Blueprint.Type smallHome(BiomeAdapter.Palette palette) {
        // There is no default case, so adding a Family fails to compile until it is mapped here.
        return switch (familyFor(palette)) {
            case PLAINS -> Blueprint.Type.FAMILY_COTTAGE;
            case DESERT -> Blueprint.Type.DESERT_HUT;
            case SAVANNA -> Blueprint.Type.SAVANNA_HOUSE;
            case TAIGA -> Blueprint.Type.TAIGA_CABIN;
            case SNOWY -> Blueprint.Type.IGLOO;
        };
    }
}
