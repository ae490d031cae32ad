/*
 * Chooses a Palette from the name of the biome at a position and rewrites blueprint block states
 * into that palette's blocks. adapt(world, pos, state) resolves the palette through paletteFor and
 * passes it to adapt(Palette, state). That overload matches the state's block against a fixed set
 * of blueprint blocks and asks the per-category swap methods (planks, log, fence and so on) for
 * the replacement's default state. It then copies every property the two blocks share. Blocks
 * outside the set, and every block under OAK, come back as the same state object; the class holds
 * no state.
 */
package com.allerel.sapience.villager.building;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2769;

/**
 * Skin the stock house blueprints to the biome's materials: each material-aware block is swapped
 * for the matching block of the biome's palette.
 *
 * <p>Only the block type is swapped; shared properties such as {@code facing} / {@code half} /
 * {@code shape} are copied from the blueprint block onto the new one, so a door's half-state
 * survives the swap.
 */
public final class BiomeAdapter {

    private BiomeAdapter() {
    }

    /**
     * These values drive the block choices in the swap switches below. SNOW takes the same blocks
     * as SPRUCE in every switch, and SANDSTONE and BADLANDS are the only values that also reach
     * the mineral-block swaps in adapt.
     */
    public enum Palette {
        OAK, SPRUCE, BIRCH, ACACIA, JUNGLE, DARK_OAK, MANGROVE, CHERRY, SANDSTONE, BADLANDS, SNOW
    }

    /** The wood palette for the biome at {@code pos} (oak fallback for anything unrecognized). */
    public static Palette paletteFor(class_1937 world, class_2338 pos) {
        String biome;
        try {
            // The biome's key path is read as a plain string. A biome with no key yields an empty
            // string, which matches no test below and falls through to OAK, and any exception
            // thrown during the lookup also yields OAK.
            biome = world.method_23753(pos).method_40230().map(k -> k.method_29177().method_12832()).orElse("");
        } catch (Exception e) {
            return Palette.OAK;
        }
        // Tests run top to bottom and the first substring hit wins, so order settles overlaps. A
        // path like snowy_taiga returns SNOW because the snow test comes before the taiga test,
        // and old_growth_birch_forest returns BIRCH, not SPRUCE. Matches can fall anywhere in the
        // path, so bamboo_jungle counts as JUNGLE.
        if (biome.contains("badlands") || biome.contains("mesa")) return Palette.BADLANDS;
        if (biome.contains("desert")) return Palette.SANDSTONE;
        if (biome.contains("savanna")) return Palette.ACACIA;
        if (biome.contains("jungle") || biome.contains("bamboo")) return Palette.JUNGLE;
        if (biome.contains("mangrove")) return Palette.MANGROVE;
        if (biome.contains("cherry")) return Palette.CHERRY;
        if (biome.contains("dark_forest")) return Palette.DARK_OAK;
        if (biome.contains("birch")) return Palette.BIRCH;
        if (biome.contains("snow") || biome.contains("frozen") || biome.contains("ice")) return Palette.SNOW;
        if (biome.contains("taiga") || biome.contains("grove") || biome.contains("spruce") || biome.contains("old_growth"))
            return Palette.SPRUCE;
        return Palette.OAK;
    }

    /** The blueprint state skinned to the biome at {@code pos}, preserving shared block properties. */
    public static class_2680 adapt(class_1937 world, class_2338 pos, class_2680 state) {
        // The biome is looked up again on every call. Code adapting many blocks at one spot can
        // call paletteFor once and pass the result to the Palette overload.
        return adapt(paletteFor(world, pos), state);
    }

    /**
     * Returns the swapped state when the block is one of the blueprint blocks this palette
     * replaces; otherwise it returns the input state object itself.
     */
    public static class_2680 adapt(Palette p, class_2680 state) {
        if (p == Palette.OAK) return state; // the blueprint default is already oak
        // The block is compared by identity against the blueprint block constants, and at most one
        // branch of the chain below sets to.
        class_2248 b = state.method_26204();
        class_2680 to = null;

        // Each branch passes the palette to the matching swap method, which returns the palette's
        // block in its default state; copySharedProperties adds orientation afterwards.
        if (b == class_2246.field_10161) to = planks(p);
        else if (b == class_2246.field_10431) to = log(p);
        else if (b == class_2246.field_10620) to = fence(p);
        else if (b == class_2246.field_10188) to = fenceGate(p);
        else if (b == class_2246.field_10119) to = slab(p);
        else if (b == class_2246.field_10563) to = stairs(p);
        else if (b == class_2246.field_10149) to = door(p);

        // These planks are swapped too, except in the palettes that already use them.
        else if (b == class_2246.field_9975 && p != Palette.SPRUCE && p != Palette.SNOW) to = planks(p);

        // Mineral blocks: swap to the region's native stone in desert and badlands.
        if (to == null && p == Palette.SANDSTONE) {
            // This is reached only when no wood swap matched. These blocks are replaced only under
            // SANDSTONE and BADLANDS and stay unchanged in every other palette.
            if (b == class_2246.field_10445 || b == class_2246.field_10340) to = class_2246.field_9979.method_9564();
            else if (b == class_2246.field_10056) to = class_2246.field_10361.method_9564();
        } else if (to == null && p == Palette.BADLANDS) {
            if (b == class_2246.field_10445 || b == class_2246.field_10340) to = class_2246.field_10344.method_9564();
            else if (b == class_2246.field_10056) to = class_2246.field_10518.method_9564();
        }

        // This path also covers a recognised block that the current palette has no replacement
        // for.
        if (to == null) return state; // not a material-aware block — leave it
        // The replacement starts with default property values, so without this copy a stair would
        // lose its facing and a door its half.
        return copySharedProperties(state, to);
    }

    /** Carry orientation/state (facing, half, shape, …) from the blueprint block onto the new one. */
    private static class_2680 copySharedProperties(class_2680 from, class_2680 to) {
        // Walks the blueprint state's properties and sets each one the replacement also declares.
        // Properties the replacement lacks are dropped, and properties only the replacement has
        // keep their defaults. Each set returns a new state, so the result is chained through the
        // variable.
        class_2680 result = to;
        for (class_2769<?> prop : from.method_28501()) {
            if (result.method_28498(prop)) {
                result = copyProperty(from, result, prop);
            }
        }
        return result;
    }

    /**
     * The type parameter ties the property's value type to the value read from from. The
     * wildcard-typed loop variable in copySharedProperties cannot express that link, so the value
     * could not be set without this helper.
     */
    private static <T extends Comparable<T>> class_2680 copyProperty(class_2680 from, class_2680 to, class_2769<T> prop) {
        return to.method_11657(prop, from.method_11654(prop));
    }

    // --- swaps (type only; properties copied after) ---

    private static class_2680 planks(Palette p) {
        // OAK never reaches these switches from adapt because adapt returns early for it. The
        // default arm returns the blueprint's own block, which also covers any palette without its
        // own case.
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_9975.method_9564();
            case BIRCH -> class_2246.field_10148.method_9564();
            case ACACIA -> class_2246.field_10218.method_9564();
            case JUNGLE -> class_2246.field_10334.method_9564();
            case DARK_OAK -> class_2246.field_10075.method_9564();
            case MANGROVE -> class_2246.field_37577.method_9564();
            case CHERRY -> class_2246.field_42751.method_9564();
            case SANDSTONE -> class_2246.field_10467.method_9564();
            case BADLANDS -> class_2246.field_10483.method_9564();
            default -> class_2246.field_10161.method_9564();
        };
    }

    /**
     * SANDSTONE and BADLANDS map logs onto the same two blocks that the mineral swaps in adapt use
     * for their second case.
     */
    private static class_2680 log(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10037.method_9564();
            case BIRCH -> class_2246.field_10511.method_9564();
            case ACACIA -> class_2246.field_10533.method_9564();
            case JUNGLE -> class_2246.field_10306.method_9564();
            case DARK_OAK -> class_2246.field_10010.method_9564();
            case MANGROVE -> class_2246.field_37545.method_9564();
            case CHERRY -> class_2246.field_42729.method_9564();
            case SANDSTONE -> class_2246.field_10361.method_9564();
            case BADLANDS -> class_2246.field_10518.method_9564();
            default -> class_2246.field_10431.method_9564();
        };
    }

    /**
     * ACACIA, SANDSTONE and BADLANDS share one arm, so desert and badlands fences come out the
     * same as savanna ones.
     */
    private static class_2680 fence(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10020.method_9564();
            case BIRCH -> class_2246.field_10299.method_9564();
            case ACACIA, SANDSTONE, BADLANDS -> class_2246.field_10144.method_9564();
            case JUNGLE -> class_2246.field_10319.method_9564();
            case DARK_OAK -> class_2246.field_10132.method_9564();
            case MANGROVE -> class_2246.field_37565.method_9564();
            case CHERRY -> class_2246.field_42747.method_9564();
            default -> class_2246.field_10620.method_9564();
        };
    }

    /**
     * Gates follow the same grouping as fences, so all four pieces of a gated fence line match.
     */
    private static class_2680 fenceGate(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10291.method_9564();
            case BIRCH -> class_2246.field_10513.method_9564();
            case ACACIA, SANDSTONE, BADLANDS -> class_2246.field_10457.method_9564();
            case JUNGLE -> class_2246.field_10041.method_9564();
            case DARK_OAK -> class_2246.field_10196.method_9564();
            case MANGROVE -> class_2246.field_37563.method_9564();
            case CHERRY -> class_2246.field_42745.method_9564();
            default -> class_2246.field_10188.method_9564();
        };
    }

    private static class_2680 slab(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10071.method_9564();
            case BIRCH -> class_2246.field_10257.method_9564();
            case ACACIA -> class_2246.field_10031.method_9564();
            case JUNGLE -> class_2246.field_10617.method_9564();
            case DARK_OAK -> class_2246.field_10500.method_9564();
            case MANGROVE -> class_2246.field_37564.method_9564();
            case CHERRY -> class_2246.field_42746.method_9564();
            case SANDSTONE -> class_2246.field_10007.method_9564();
            case BADLANDS -> class_2246.field_10624.method_9564();
            default -> class_2246.field_10119.method_9564();
        };
    }

    private static class_2680 stairs(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10569.method_9564();
            case BIRCH -> class_2246.field_10408.method_9564();
            case ACACIA -> class_2246.field_10256.method_9564();
            case JUNGLE -> class_2246.field_10122.method_9564();
            case DARK_OAK -> class_2246.field_10616.method_9564();
            case MANGROVE -> class_2246.field_37561.method_9564();
            case CHERRY -> class_2246.field_42744.method_9564();
            case SANDSTONE -> class_2246.field_10142.method_9564();
            case BADLANDS -> class_2246.field_10420.method_9564();
            default -> class_2246.field_10563.method_9564();
        };
    }

    /**
     * Doors use the same three-way shared arm as fences and gates. The copied half and facing
     * properties keep both door blocks aligned.
     */
    private static class_2680 door(Palette p) {
        return switch (p) {
            case SPRUCE, SNOW -> class_2246.field_10521.method_9564();
            case BIRCH -> class_2246.field_10352.method_9564();
            case ACACIA, SANDSTONE, BADLANDS -> class_2246.field_10232.method_9564();
            case JUNGLE -> class_2246.field_10627.method_9564();
            case DARK_OAK -> class_2246.field_10403.method_9564();
            case MANGROVE -> class_2246.field_37566.method_9564();
            case CHERRY -> class_2246.field_42748.method_9564();
            default -> class_2246.field_10149.method_9564();
        };
    }
}
