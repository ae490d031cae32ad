/*
 * Builds an ordered list of block placements for a structure type at a world origin, and offers
 * static helpers that report a type's true footprint and how many blocks it takes from inventory.
 * The constructor runs the one generator that matches the type. Each generator appends placements
 * through place, placeDoor and placeFrontStoop, and may write the same cell more than once.
 * generatePlacements then cuts out every cell where an air write follows a solid one, keeping only
 * class_2323 blocks there. It then sorts what is left bottom-up, sweeping each layer by angle and
 * then distance around the footprint centre. getConsumableBlockCount builds throwaway blueprints
 * to count blocks, while getPlacementBounds works from hand-kept type lists and the nominal sizes.
 */
package com.allerel.sapience.villager.building;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2756;

/**
 * Defines a structure blueprint with block placements.
 * This is the core data structure that villagers follow when building.
 */
public class Blueprint {

    /**
     * Each constant carries a display name and nominal sizes in blocks along x, y and z. No
     * generator reads these sizes: each hard-codes its own w, h and d. A size change here must
     * therefore be mirrored in the matching generate method, and it changes what
     * getPlacementBounds reports. Example: TOWN_HALL's 11, 7, 11 matches generateTownHall's w=11
     * and d=11, with the roof at h+1=7.
     */
    public enum Type {
        SMALL_HOUSE("Small House", 7, 5, 7),
        FARM_PLOT("Farm Plot", 7, 2, 7),
        FARM_PATCH("Garden Patch", 3, 2, 3),
        WALL_SEGMENT("Wall Segment", 5, 4, 1),
        WATCHTOWER("Watchtower", 5, 10, 5),
        STORAGE_HUT("Storage Hut", 5, 4, 5),
        WELL("Well", 3, 4, 3),
        CAMPFIRE_AREA("Gathering Place", 5, 2, 5),
        BRIDGE("Bridge", 7, 3, 3),
        FENCE_GATE("Fence Gate", 3, 2, 1),
        TEMPLE("Temple", 15, 10, 15),
        TOWN_HALL("Town Hall", 11, 7, 11),
        BARRACKS("Barracks", 9, 5, 13),
        PRISON("Prison", 7, 5, 7),
        MARKET_STALL("Market Stall", 5, 4, 3),
        BLACKSMITH_SHOP("Blacksmith Shop", 7, 5, 7),
        BAKERY("Bakery", 7, 7, 7),
        LIBRARY("Library", 9, 6, 9),
        TAVERN("Tavern", 9, 5, 9),
        LARGE_HOUSE("Large House", 9, 6, 9),
        MANOR("Manor", 13, 8, 11),
        TRAINING_ARENA("Training Arena", 11, 3, 11),
        WAREHOUSE("Warehouse", 11, 6, 7),
        GARDEN("Garden", 7, 2, 7),
        MONUMENT("Monument", 3, 8, 3),
        WALL_CORNER("Wall Corner", 3, 4, 3),
        GATE("Gate", 5, 5, 3),
        MINE_ENTRANCE("Mine Entrance", 5, 4, 5),
        SURVIVAL_SHELTER("Survival Shelter", 5, 4, 5),
        DUGOUT("Earthen Dugout", 3, 5, 3),
        // ── Biome house variants ────────────────────────────────────────
        IGLOO("Igloo", 5, 5, 5),
        DESERT_HUT("Desert Hut", 5, 5, 5),
        COTTAGE("Cottage", 4, 4, 4),
        // Pooled residence housing four.
        GROUP_HOUSE("Group House", 7, 4, 5),
        FAMILY_COTTAGE("Family Cottage", 5, 4, 4),
        SAVANNA_HOUSE("Savanna Shade House", 5, 5, 5),
        TAIGA_CABIN("Taiga Gable Cabin", 5, 5, 5),
        FARM_TERRACE("Terrace Garden", 2, 2, 2);

        /** Who currently plans/builds a blueprint type. */
        public enum Availability {
            /** Built by the autonomous planner. */
            AUTONOMOUS,
            /** Hand-written template kept for debug buildings. */
            DEBUG_ONLY,
            /** Named archetype with no autonomous builder; kept for loading. */
            LEGACY_LOAD_ONLY
        }

        private final String name;
        /**
         * Nominal extents only. getPlacementBounds adds one block on each side in x and z for eave
         * layouts and starts z at -1 for stoop layouts, but uses sizeY itself as the top.
         */
        public final int sizeX;
        public final int sizeY;
        public final int sizeZ;

        Type(String name, int sizeX, int sizeY, int sizeZ) {
            this.name = name;
            this.sizeX = sizeX;
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
        }

        public String getDisplayName() { return name; }

        /** Residents one instance of this layout houses; non-homes return 0. */
        public int homeCapacity() {
            // Resident counts are listed by hand per constant and are not derived from the beds a
            // generator places. The default arm covers every other type, so a new home layout
            // reports 0, and isHome reports false, until it is added here.
            return switch (this) {
                case SMALL_HOUSE, LARGE_HOUSE, MANOR,
                     SURVIVAL_SHELTER, DUGOUT, IGLOO, DESERT_HUT -> 1;
                case COTTAGE, FAMILY_COTTAGE, SAVANNA_HOUSE, TAIGA_CABIN -> 2;
                case GROUP_HOUSE -> 4;
                default -> 0;
            };
        }

        /**
         * Derived from homeCapacity, so the two cannot disagree.
         */
        public boolean isHome() { return homeCapacity() > 0; }

        /**
         * Must name the same three types as farmTypes; neither method is built from the other, so
         * a new farm type has to be added to both.
         */
        public boolean isFarm() {
            return this == FARM_PLOT || this == FARM_PATCH || this == FARM_TERRACE;
        }

        /**
         * List.of gives an unmodifiable list in this fixed order, so callers cannot add to it.
         */
        public static List<Type> farmTypes() {
            return List.of(FARM_PLOT, FARM_PATCH, FARM_TERRACE);
        }

        public Availability availability() {
            // This switch expression has no default arm, so Java requires a case for every
            // constant. Adding a Type without listing it here is a compile error rather than a
            // silent fallback.
            return switch (this) {
                case FARM_PLOT, FARM_PATCH, FARM_TERRACE, STORAGE_HUT, MINE_ENTRANCE, IGLOO, DESERT_HUT, COTTAGE,
                     GROUP_HOUSE, FAMILY_COTTAGE, SAVANNA_HOUSE,
                     TAIGA_CABIN ->
                    Availability.AUTONOMOUS;
                case SMALL_HOUSE, LARGE_HOUSE, SURVIVAL_SHELTER, DUGOUT ->
                    Availability.LEGACY_LOAD_ONLY;
                case WALL_SEGMENT, WATCHTOWER, WELL,
                     CAMPFIRE_AREA, BRIDGE, FENCE_GATE, TEMPLE, TOWN_HALL, BARRACKS,
                     PRISON, MARKET_STALL, BLACKSMITH_SHOP, BAKERY, LIBRARY,
                     TAVERN, MANOR, TRAINING_ARENA, WAREHOUSE, GARDEN, MONUMENT,
                     WALL_CORNER, GATE ->
                    Availability.DEBUG_ONLY;
            };
        }

        /**
         * Only the AUTONOMOUS group passes; DEBUG_ONLY and LEGACY_LOAD_ONLY types both return
         * false.
         */
        public boolean isAutonomous() { return availability() == Availability.AUTONOMOUS; }
    }

    private final Type type;
    private final class_2338 origin;
    /**
     * Filled by the generators during construction, then filtered and reordered once by
     * generatePlacements. getPlacements hands out this same list object.
     */
    private final List<BlockPlacement> placements = new ArrayList<>();

    /**
     * Generation is eager: the full placement list is built and sorted here.
     * getConsumableBlockCount relies on this by constructing a throwaway Blueprint just to count
     * its placements.
     */
    public Blueprint(Type type, class_2338 origin) {
        this.type = type;
        this.origin = origin;
        generatePlacements();
    }

    private void generatePlacements() {
        // Unlike the switch expressions in Type, this switch statement compiles even without a
        // case for every constant. A type missing here leaves placements empty, and both passes
        // below then do nothing.
        switch (type) {
            case SMALL_HOUSE -> generateSmallHouse();
            case FARM_PLOT -> generateFarmPlot();
            case FARM_PATCH -> generateFarmPatch();
            case WALL_SEGMENT -> generateWallSegment();
            case WATCHTOWER -> generateWatchtower();
            case STORAGE_HUT -> generateStorageHut();
            case WELL -> generateWell();
            case CAMPFIRE_AREA -> generateCampfireArea();
            case BRIDGE -> generateBridge();
            case FENCE_GATE -> generateFenceGate();
            case TEMPLE -> generateTemple();
            case TOWN_HALL -> generateTownHall();
            case BARRACKS -> generateBarracks();
            case PRISON -> generatePrison();
            case MARKET_STALL -> generateMarketStall();
            case BLACKSMITH_SHOP -> generateBlacksmithShop();
            case BAKERY -> generateBakery();
            case LIBRARY -> generateLibrary();
            case TAVERN -> generateTavern();
            case LARGE_HOUSE -> generateLargeHouse();
            case MANOR -> generateManor();
            case TRAINING_ARENA -> generateTrainingArena();
            case WAREHOUSE -> generateWarehouse();
            case GARDEN -> generateGarden();
            case MONUMENT -> generateMonument();
            case WALL_CORNER -> generateWallCorner();
            case GATE -> generateGate();
            case MINE_ENTRANCE -> generateMineEntrance();
            case SURVIVAL_SHELTER -> generateSurvivalShelter();
            case DUGOUT -> generateDugout();
            case IGLOO -> generateIgloo();
            case DESERT_HUT -> generateDesertHut();
            case COTTAGE -> generateCottage();
            case GROUP_HOUSE -> generateGroupHouse();
            case FAMILY_COTTAGE -> generateFamilyCottage();
            case SAVANNA_HOUSE -> generateSavannaHouse();
            case TAIGA_CABIN -> generateTaigaCabin();
            case FARM_TERRACE -> generateFarmTerrace();
        }

        // Openings: a cell set to air after a solid block was placed there is
        // cut out entirely, so every placement on it is dropped except doors.
        Set<Long> openings = new HashSet<>();
        // Cells are compared by the long from method_10063. Order decides the outcome: an air
        // write (method_26215) marks an opening only if a solid write to that cell came before it.
        // A doorway is therefore cut by writing the wall first and the air second. A cell that
        // gets air first and solids later, as in generateDugout's room, is never an opening, and
        // both writes stay.
        Set<Long> solidSeen = new HashSet<>();
        for (BlockPlacement p : this.placements) {
            long key = p.pos().method_10063();
            if (p.state().method_26215()) {
                if (solidSeen.contains(key)) openings.add(key);
            } else {
                solidSeen.add(key);
            }
        }
        // Every placement on an opening cell is dropped, whether solid or air and whether written
        // before or after the cut; only class_2323 blocks survive. Example: in SMALL_HOUSE,
        // (3,1,0) receives the wall's cobble, then the door-opening write, then placeDoor's state.
        // Only that last one can remain, and (3,2,0) is left with no placement at all.
        if (!openings.isEmpty()) {
            this.placements.removeIf(p -> openings.contains(p.pos().method_10063())
                    && !(p.state().method_26204() instanceof class_2323));
        }

        // Footprint center for the spiral.
        double cx = 0;
        double cz = 0;
        // The extremes come from absolute positions of the surviving placements, eaves and stoops
        // included, so the centre is the midpoint of the whole footprint. Example: SMALL_HOUSE's
        // roof spans offsets -1..7 on both axes, giving a centre at origin plus (3, 3). COTTAGE
        // spans x 0..3 and z -1..3, giving (1.5, 1). An empty list keeps 0, 0, which is harmless
        // because there is nothing to sort.
        if (!this.placements.isEmpty()) {
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;
            for (BlockPlacement p : this.placements) {
                minX = Math.min(minX, p.pos().method_10263());
                maxX = Math.max(maxX, p.pos().method_10263());
                minZ = Math.min(minZ, p.pos().method_10260());
                maxZ = Math.max(maxZ, p.pos().method_10260());
            }
            // Dividing by 2.0 keeps the half-block centre of an even span; integer division would
            // shift it toward the lower edge.
            cx = (minX + maxX) / 2.0;
            cz = (minZ + maxZ) / 2.0;
        }

        // Build order: layer by layer from the bottom, each layer swept by
        // angle around the footprint center, then by distance from it.
        final double fcx = cx;
        final double fcz = cz;
        // List.sort is stable, so placements with identical keys, such as several writes to one
        // cell, keep their generation order. atan2 takes (dz, dx) and returns -π to π, so each
        // layer starts just past the -x side of the centre and sweeps through -z, +x and +z back
        // to -x. Cells on the same ray go nearest first. Y is compared first, so each layer
        // finishes before the next starts, and the y=-2 layers of WELL and DUGOUT come first.
        this.placements.sort(Comparator
                .comparingInt((BlockPlacement p) -> p.pos().method_10264())
                .thenComparingDouble(p -> Math.atan2(p.pos().method_10260() - fcz,
                        p.pos().method_10263() - fcx))
                .thenComparingDouble(p -> Math.hypot(
                        p.pos().method_10263() - fcx, p.pos().method_10260() - fcz)));
    }

    /**
     * Legacy layout: a cobble floor and shell 7 by 7 with walls at y=1..3, glass at y=2 on all
     * four walls, and a plank roof at y=4 that overhangs every side. The door column is x=3 on the
     * z=0 wall.
     */
    private void generateSmallHouse() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        int w = 7, d = 7;

        // Floor
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                place(x, 0, z, cobble);
            }
        }

        // Walls
        for (int y = 1; y <= 3; y++) {
            for (int x = 0; x < w; x++) {
                // Front windows at x=2 and x=4 flank the door column x=3, and the back wall has
                // one window at x=3. The side loops run z=1..5, so the corners already written by
                // the front and back rows are not written twice.
                place(x, y, 0, y == 2 && (x == 2 || x == 4) ? glass : cobble);
                place(x, y, d - 1, y == 2 && x == 3 ? glass : cobble);
            }
            for (int z = 1; z < d - 1; z++) {
                place(0, y, z, y == 2 && z == 3 ? glass : cobble);
                place(w - 1, y, z, y == 2 && z == 3 ? glass : cobble);
            }
        }

        // Door opening
        place(3, 1, 0, class_2246.field_10124.method_9564());
        // Both opening writes land on cobble placed by the wall loop, so generatePlacements
        // removes the wall at (3,1,0) and (3,2,0). Only the door placed at the end can stand
        // there.
        place(3, 2, 0, class_2246.field_10124.method_9564());

        // Roof
        for (int x = -1; x <= w; x++) {
            // The roof runs from -1 to w on both axes, one block past the walls. This overhang is
            // why getPlacementBounds lists SMALL_HOUSE among the eave layouts.
            for (int z = -1; z <= d; z++) {
                place(x, 4, z, planks);
            }
        }

        // Interior
        place(3, 1, 3, torch);
        place(1, 1, 5, class_2246.field_9980.method_9564());
        place(5, 1, 5, class_2246.field_10181.method_9564());

        // Bed
        place(1, 1, 1, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12557)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        // This placement and the one before it are the two halves of one bed, at z=1 and z=2. They
        // share a facing and differ only in the class_2244.field_9967 value; every bed in this
        // class uses the same two-placement pattern.
        place(1, 1, 2, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12560)
                .method_11657(class_2741.field_12481, class_2350.field_11035));

        // placeDoor writes only at y=1, so the door fills the lower cut cell and the upper one
        // stays without a placement.
        placeDoor(3, 0);
    }

    /**
     * 4x4 cabin with log corners, plank walls and a flat slab roof.
     */
    private void generateCottage() {
        // Walls here run only y=1..2, and no floor is placed; the slab roof at y=3 covers exactly
        // the 4 by 4 footprint.
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 roof = class_2246.field_10119.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();

        final int w = 4;
        final int d = 4;
        // dxc = 2 is the door column. frontStoopX returns the same 2 for COTTAGE, and the two must
        // agree or the stoop lands beside the doorway.
        final int dxc = w / 2;

        for (int y = 1; y <= 2; y++) {
            // Log corners
            place(0, y, 0, log);
            place(w - 1, y, 0, log);
            place(0, y, d - 1, log);
            place(w - 1, y, d - 1, log);

            // Panelled straights; front has door opening plus one window,
            // sides one window each
            for (int x = 1; x < w - 1; x++) {
                // Doorway and window cells are skipped rather than overwritten, so no solid comes
                // before them. The doorway gets no write at all until placeDoor, and the window
                // cell gets only its glass, so the opening pass has nothing to cut in this layout.
                boolean doorway = (x == dxc);
                boolean frontWindow = (y == 2 && x == dxc - 1);
                if (!doorway && !frontWindow) {
                    place(x, y, 0, planks);
                }
                place(x, y, d - 1, planks);
            }
            for (int z = 1; z < d - 1; z++) {
                // Side windows take z=1 at y=2 on both side walls; the loop leaves those cells for
                // the glass written below.
                boolean sideWindow = (y == 2 && z == 1);
                if (!sideWindow) {
                    place(0, y, z, planks);
                    place(w - 1, y, z, planks);
                }
            }
        }

        // Windows
        place(dxc - 1, 2, 0, glass);
        // Glass goes into the three cells the wall loops skipped: (1,2,0) beside the door and
        // (0,2,1) and (3,2,1) on the sides.
        place(0, 2, 1, glass);
        place(w - 1, 2, 1, glass);

        // Gable-less roofline at y=3
        for (int x = 0; x < w; x++) {
            // No overhang: the roof covers 0..3 by 0..3, so COTTAGE is not an eave layout in
            // getPlacementBounds. Only its stoop stretches the bounds, to z=-1.
            for (int z = 0; z < d; z++) {
                place(x, 3, z, roof);
            }
        }

        // Beds
        for (int x : new int[]{1, w - 2}) {
            // Beds at x=1 and x=2 each span z=1..2 (d-3 to d-2), giving two beds to match
            // homeCapacity's 2 for COTTAGE.
            place(x, 1, d - 3, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12557)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
            place(x, 1, d - 2, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12560)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
        }

        // The field_10099 state, with its own facing, goes at (2,2,2), one block inside the back
        // wall and above the second bed's inner end.
        place(w - 2, 2, d - 2, class_2246.field_10099.method_9564()
                .method_11657(class_2741.field_12481, class_2350.field_11043));

        // placeFrontStoop throws unless frontStoopX lists the type, so any generator that calls it
        // must also be added there.
        placeFrontStoop();
        placeDoor(dxc, 0);
    }

    /** Family cottage: a small home for two, with two beds. */
    private void generateFamilyCottage() {
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 roof = class_2246.field_10119.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // w = 5 gives dxc = 2, matching frontStoopX for FAMILY_COTTAGE. The cabin is one block
        // wider than COTTAGE, which leaves room for a window on each side of the door.
        final int w = 5, d = 4, dxc = w / 2;

        for (int y = 1; y <= 2; y++) {
            place(0, y, 0, log);
            place(w - 1, y, 0, log);
            place(0, y, d - 1, log);
            place(w - 1, y, d - 1, log);
            for (int x = 1; x < w - 1; x++) {
                boolean doorway = (x == dxc);
                // Windows at x=1 and x=3 flank the door column x=2 at y=2. Like the door, they are
                // skipped by the wall loop and filled with glass afterwards, so nothing is cut.
                boolean frontWindow = (y == 2 && (x == dxc - 1 || x == dxc + 1));
                if (!doorway && !frontWindow) place(x, y, 0, planks);
                place(x, y, d - 1, planks);
            }
            for (int z = 1; z < d - 1; z++) {
                boolean sideWindow = (y == 2 && z == 1);
                if (!sideWindow) {
                    place(0, y, z, planks);
                    place(w - 1, y, z, planks);
                }
            }
        }
        // These four glass cells are exactly the ones the wall loops skipped, two on the front and
        // one on each side wall at z=1.
        place(dxc - 1, 2, 0, glass);
        place(dxc + 1, 2, 0, glass);
        place(0, 2, 1, glass);
        place(w - 1, 2, 1, glass);

        // The roof covers 0..4 by 0..3 at y=3 with no overhang, so only the stoop widens this
        // layout's bounds.
        for (int x = 0; x < w; x++)
            for (int z = 0; z < d; z++) place(x, 3, z, roof);

        // Beds at x=1 and x=3 each span z=1..2, leaving x=2 free as the aisle from the door. The
        // torch below is placed in that aisle at (2,1,2).
        for (int x : new int[]{1, w - 2}) {
            place(x, 1, d - 3, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12557)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
            place(x, 1, d - 2, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12560)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
        }
        place(dxc, 1, d - 2, torch);
        placeFrontStoop();
        placeDoor(dxc, 0);
    }

    /** Savanna shade house: a two-sleeper home under a shallow slab roof. */
    private void generateSavannaHouse() {
        class_2680 wood = class_2246.field_10431.method_9564();
        class_2680 walls = class_2246.field_10161.method_9564();
        class_2680 roof = class_2246.field_10119.method_9564();
        class_2680 window = class_2246.field_10285.method_9564();

        // dxc is fixed at 2 rather than computed from w; it must keep matching frontStoopX's 2 for
        // SAVANNA_HOUSE.
        final int w = 5, d = 5, dxc = 2;

        for (int y = 1; y <= 2; y++) {
            for (int x = 0; x < w; x++) {
                // The front and back rows use wood at the corner columns x=0 and x=4 and walls
                // between. The front row skips only x=2, so (2,1,0) and (2,2,0) are never written
                // and need no cut.
                class_2680 p = (x == 0 || x == w - 1) ? wood : walls;
                if (x != dxc) place(x, y, 0, p);
                place(x, y, d - 1, p);
            }
            for (int z = 1; z < d - 1; z++) {
                // The middle side cell at y=2 takes the field_10285 window state instead of walls,
                // on both side walls.
                if (y == 2 && z == 2) {
                    place(0, y, z, window);
                    place(w - 1, y, z, window);
                } else {
                    place(0, y, z, walls);
                    place(w - 1, y, z, walls);
                }
            }
        }

        // Shallow shed roof at two block-units instead of a triangular gable.
        for (int x = 0; x < w; x++) {
            // At y=3 the centre row z=2 gets wood at x=1 and x=3 and nothing at x=2; every other
            // cell of the 5 by 5 gets a slab.
            for (int z = 0; z < d; z++) {
                if (z == 2 && (x == 1 || x == 3)) {
                    place(x, 3, z, wood);
                } else if (z == 2 && x == 2) {
                    // Keep the interior open at centre.
                } else {
                    place(x, 3, z, roof);
                }
            }
        }
        // The y=4 ridge covers x=1..3 on row z=2, so (2,4,2) sits over the unfilled (2,3,2). This
        // raises the top to y=4, within sizeY 5.
        place(1, 4, 2, roof);
        place(2, 4, 2, roof);
        place(3, 4, 2, roof);

        // Beds at x=1 and x=3 each span z=2..3, against the back wall at z=4.
        for (int x : new int[]{1, 3}) {
            place(x, 1, 2, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12557)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
            place(x, 1, 3, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12560)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
        }
        // The torch at (2,1,3) stands between the two beds' inner halves, in the aisle from the
        // door.
        place(2, 1, 3, class_2246.field_10336.method_9564());
        placeFrontStoop();
        placeDoor(dxc, 0);
    }

    /** Taiga cabin: compact two-sleeper log home with a ridged roof. */
    private void generateTaigaCabin() {
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 glass = class_2246.field_10285.method_9564();

        // dxc is fixed at 2, the value frontStoopX gives TAIGA_CABIN; the stoop and door depend on
        // both staying equal.
        final int w = 5, d = 5, dxc = 2;

        for (int y = 1; y <= 2; y++) {
            for (int x = 0; x < w; x++) {
                // Logs cap the front and back rows at x=0 and x=4. The front row skips x=2, the
                // door column, so no opening cut is needed.
                class_2680 p = (x == 0 || x == w - 1) ? log : planks;
                if (x != dxc) place(x, y, 0, p);
                place(x, y, d - 1, p);
            }
            for (int z = 1; z < d - 1; z++) {
                // The middle side cells at y=2 take the field_10285 state, the same window state
                // the savanna house uses.
                if (y == 2 && z == 2) {
                    place(0, y, z, glass);
                    place(w - 1, y, z, glass);
                } else {
                    place(0, y, z, planks);
                    place(w - 1, y, z, planks);
                }
            }
        }

        // Roof rows running front to back, rising to a ridge at the center
        for (int z = 0; z < d; z++) {
            // Every z row writes the same cross-section: slabs at x=0 and x=4, field_10563 states
            // at x=1 and x=3 with opposite facings, planks at x=2 and a slab above that at y=4.
            // The profile therefore runs unbroken from front to back.
            place(0, 3, z, class_2246.field_10119.method_9564());
            place(4, 3, z, class_2246.field_10119.method_9564());
            place(1, 3, z, class_2246.field_10563.method_9564()
                    .method_11657(class_2741.field_12481, class_2350.field_11034));
            place(3, 3, z, class_2246.field_10563.method_9564()
                    .method_11657(class_2741.field_12481, class_2350.field_11039));
            place(2, 3, z, planks);
            place(2, 4, z, class_2246.field_10119.method_9564());
        }
        // Beds at x=1 and x=3 over z=2..3, the same arrangement as SAVANNA_HOUSE.
        for (int x : new int[]{1, 3}) {
            place(x, 1, 2, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12557)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
            place(x, 1, 3, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12560)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
        }
        // The torch at (2,1,3) sits between the bed halves at z=3.
        place(2, 1, 3, class_2246.field_10336.method_9564());
        placeFrontStoop();
        placeDoor(dxc, 0);
    }

    /** Pooled residence: a wider cabin with four beds. */
    private void generateGroupHouse() {
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 roof = class_2246.field_10119.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();
        class_2680 bed = class_2246.field_10069.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        // w = 7 gives dxc = 3, which frontStoopX returns for GROUP_HOUSE. If w changes,
        // frontStoopX has to change with it or the stoop misses the door.
        int w = 7, d = 5, dxc = w / 2;
        for (int y = 1; y <= 2; y++) {
            place(0, y, 0, log);
            place(w - 1, y, 0, log);
            place(0, y, d - 1, log);
            place(w - 1, y, d - 1, log);
            for (int x = 1; x < w - 1; x++) {
                boolean doorway = x == dxc;
                boolean frontWindow = y == 2 && (x == dxc - 1 || x == dxc + 1);
                if (!doorway && !frontWindow) place(x, y, 0, planks);
                place(x, y, d - 1, planks);
            }
            for (int z = 1; z < d - 1; z++) {
                // With d = 5, the middle side cell z=2 at y=2 is left for glass on both side
                // walls.
                boolean sideWindow = y == 2 && z == 2;
                if (!sideWindow) {
                    place(0, y, z, planks);
                    place(w - 1, y, z, planks);
                }
            }
        }
        place(dxc - 1, 2, 0, glass);
        place(dxc + 1, 2, 0, glass);
        place(0, 2, 2, glass);
        place(w - 1, 2, 2, glass);
        for (int x = 0; x < w; x++)
            for (int z = 0; z < d; z++) place(x, 3, z, roof);
        // Four beds at x=1, 2, 4 and 5 leave x=3 open in line with the door, and each spans
        // z=2..3. The halves are set on the shared base state each time, giving four beds to match
        // homeCapacity's 4.
        for (int x : new int[]{1, 2, 4, 5}) {
            place(x, 1, d - 3, bed.method_11657(class_2244.field_9967, class_2742.field_12557)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
            place(x, 1, d - 2, bed.method_11657(class_2244.field_9967, class_2742.field_12560)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
        }
        // The torches at (1,1,1) and (5,1,1) sit just inside the front corners, in front of the
        // outer beds.
        place(1, 1, 1, torch);
        place(w - 2, 1, 1, torch);
        placeFrontStoop();
        placeDoor(dxc, 0);
    }

    /**
     * A single y=0 layer of farmland over x,z=1..5, inside the nominal 7 by 7; rows and columns 0
     * and 6 get no placement. The centre (3,3) takes water instead.
     */
    private void generateFarmPlot() {
        class_2680 farmland = class_2246.field_10362.method_9564();
        class_2680 water = class_2246.field_10382.method_9564();

        // 5x5 farmland with water in center
        for (int x = 1; x < 6; x++) {
            for (int z = 1; z < 6; z++) {
                // The water cell is the only non-farmland cell, at the exact centre of the 5 by 5
                // patch.
                if (x == 3 && z == 3) {
                    place(x, 0, z, water);
                } else {
                    place(x, 0, z, farmland);
                }
            }
        }
    }

    /** 2x2 farmland with one water cell. */
    private void generateFarmTerrace() {
        for (int x = 0; x < 2; x++) for (int z = 0; z < 2; z++) {
            // Uses the same two states generateFarmPlot names water and farmland: water at (1,1),
            // farmland on the other three cells, all at y=0.
            place(x, 0, z, x == 1 && z == 1
                    ? class_2246.field_10382.method_9564()
                    : class_2246.field_10362.method_9564());
        }
    }

    /**
     * A 3 by 3 version of the farm plot with water at (1,1). Its nine placements are all free
     * fittings, so getConsumableBlockCount reports 0 for this type.
     */
    private void generateFarmPatch() {
        class_2680 farmland = class_2246.field_10362.method_9564();
        class_2680 water = class_2246.field_10382.method_9564();
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                place(x, 0, z, (x == 1 && z == 1) ? water : farmland);
            }
        }
    }

    /**
     * A straight wall along x=0..4 at z=0, with no depth.
     */
    private void generateWallSegment() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 stone = class_2246.field_10056.method_9564();

        // 5 wide, 3 tall wall
        for (int x = 0; x < 5; x++) {
            // Cobble at y=0 and stone at y=1..2, then a crenellation at each even x (0, 2 and 4)
            // on y=3.
            for (int y = 0; y < 3; y++) {
                place(x, y, 0, y == 0 ? cobble : stone);
            }
            // Crenellations on top
            if (x % 2 == 0) {
                place(x, 3, 0, stone);
            }
        }
    }

    /**
     * A deck three wide at y=0 along x=0..6, with rails at y=1 on both edges z=0 and z=2. Nothing
     * is placed below the deck.
     */
    private void generateBridge() {
        class_2680 deck = class_2246.field_10161.method_9564();
        class_2680 rail = class_2246.field_10620.method_9564();

        // 7 long, 3 wide bridge
        for (int x = 0; x < 7; x++) {
            // Deck
            for (int z = 0; z < 3; z++) {
                place(x, 0, z, deck);
            }
            // Railings
            place(x, 1, 0, rail);
            place(x, 1, 2, rail);
        }
    }

    /**
     * One y=0 row: fence at x=0 and x=2 with the field_10188 gate between them at x=1.
     */
    private void generateFenceGate() {
        class_2680 fence = class_2246.field_10620.method_9564();
        class_2680 gate = class_2246.field_10188.method_9564();

        // Simple gate
        place(0, 0, 0, fence);
        place(1, 0, 0, gate);
        place(2, 0, 0, fence);
    }

    /**
     * With height = 10, pillars run y=0..6, the platform sits at y=7 and the railing and torch at
     * y=8.
     */
    private void generateWatchtower() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 fence = class_2246.field_10620.method_9564();
        class_2680 ladder = class_2246.field_9983.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // 5x5 tower
        int w = 5, height = 10, d = 5;

        // Corner pillars
        for (int y = 0; y < height - 3; y++) {
            // The four corner pillars stop at y=6, directly under the platform layer at height-3 =
            // 7.
            place(0, y, 0, cobble);
            place(w - 1, y, 0, cobble);
            place(0, y, d - 1, cobble);
            place(w - 1, y, d - 1, cobble);
        }

        // Front center column
        for (int y = 0; y < height - 3; y++) {
            // The front centre column at (2,y,0) backs the ladder at z=1. Every rung has a solid
            // behind it: this column for y≤6 and the platform edge at (2,7,0) for y=7.
            place(w / 2, y, 0, cobble);
        }

        // Top platform
        for (int x = 0; x <= w - 1; x++) {
            for (int z = 0; z <= d - 1; z++) {
                // The skipped cell is (2,7,1), straight above the ladder column. The ladder loop's
                // top rung (y = height-3 = 7) fills it, so the platform has no hole without a
                // ladder in it.
                if (x != w/2 || z != d/2 - 1) { // Leave hole for ladder
                    place(x, height - 3, z, planks);
                }
            }
        }

        // Railing
        for (int x = 0; x <= w - 1; x++) {
            // Front and back railing rows run the full width; the side rows below cover only
            // z=1..3, so no corner is written twice.
            place(x, height - 2, 0, fence);
            place(x, height - 2, d - 1, fence);
        }
        for (int z = 1; z < d - 1; z++) {
            place(0, height - 2, z, fence);
            place(w - 1, height - 2, z, fence);
        }

        // Ladder
        for (int y = 1; y <= height - 3; y++) {
            // Every rung uses the same facing and sits at x=2, z=1, in front of the column.
            place(w / 2, y, 1, ladder.method_11657(class_2741.field_12481, class_2350.field_11035));
        }

        // Torch on top
        place(w / 2, height - 2, d / 2, torch);
    }

    private void generateStorageHut() {
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 chest = class_2246.field_10034.method_9564();
        class_2680 slab = class_2246.field_10119.method_9564();

        // Walls run y=1..3 (h-1), and the slab roof at y=h=4 overhangs every side. The top layer
        // is therefore y=4, equal to sizeY, which getPlacementBounds reports as maxY.
        int w = 5, h = 4, d = 5;

        // Floor
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                place(x, 0, z, planks);
            }
        }

        // Walls
        for (int y = 1; y <= h - 1; y++) {
            for (int x = 0; x < w; x++) {
                place(x, y, 0, planks);
                place(x, y, d - 1, planks);
            }
            for (int z = 1; z < d - 1; z++) {
                place(0, y, z, planks);
                place(w - 1, y, z, planks);
            }
        }

        // Door
        place(w / 2, 1, 0, class_2246.field_10124.method_9564());
        // With the write just before it, this cuts (2,1,0) and (2,2,0) out of the plank wall. Both
        // follow planks, so the opening pass removes them, and placeDoor(2,0) at the end fills the
        // lower cell.
        place(w / 2, 2, 0, class_2246.field_10124.method_9564());

        // Roof
        for (int x = -1; x <= w; x++) {
            for (int z = -1; z <= d; z++) {
                // The roof runs from -1 to w on both axes, which makes STORAGE_HUT an eave layout
                // in getPlacementBounds.
                place(x, h, z, slab);
            }
        }

        // Chests
        place(1, 1, d - 2, chest);
        // Chests at (1,1,3) and (3,1,3) sit against the back wall. The torch goes between them, at
        // the centre (2,1,2).
        place(w - 2, 1, d - 2, chest);

        // Torch
        place(w / 2, 1, d / 2, class_2246.field_10336.method_9564());
        // The door column 2 equals w/2, the column the opening cut uses.
        placeDoor(2, 0);
    }

    /**
     * Besides DUGOUT, this is the only layout that reaches below the origin, which is why
     * getPlacementBounds gives WELL a minY of -2.
     */
    private void generateWell() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 water = class_2246.field_10382.method_9564();
        class_2680 fence = class_2246.field_10620.method_9564();

        // Corner posts, reaching two blocks below the origin
        for (int y = -2; y <= 1; y++) {
            // Each corner post runs from y=-2 to y=1. The edge cells between the corners are never
            // written, so the shaft is bounded only by the posts.
            place(0, y, 0, cobble);
            place(2, y, 0, cobble);
            place(0, y, 2, cobble);
            place(2, y, 2, cobble);
        }

        // Water at bottom
        place(1, -2, 1, water);
        // Water fills only the centre column at y=-2 and y=-1, inside the posts.
        place(1, -1, 1, water);

        // Fence posts
        place(0, 2, 0, fence);
        // Fence posts at y=2 raise the corners to the cobble cover at y=3, the structure's top
        // layer.
        place(2, 2, 0, fence);
        place(0, 2, 2, fence);
        place(2, 2, 2, fence);

        // Cover
        for (int x = 0; x <= 2; x++) {
            for (int z = 0; z <= 2; z++) {
                place(x, 3, z, cobble);
            }
        }
    }

    /**
     * Everything sits on y=0 in a plus shape: the campfire at the centre (2,2), cobble one block
     * out on each axis and logs two blocks out.
     */
    private void generateCampfireArea() {
        class_2680 campfire = class_2246.field_17350.method_9564();
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 cobble = class_2246.field_10445.method_9564();

        // Center campfire
        place(2, 0, 2, campfire);

        // Stone ring
        place(1, 0, 2, cobble);
        place(3, 0, 2, cobble);
        place(2, 0, 1, cobble);
        place(2, 0, 3, cobble);

        // Logs for sitting
        place(0, 0, 2, log);
        place(4, 0, 2, log);
        place(2, 0, 0, log);
        place(2, 0, 4, log);
    }

    /**
     * Builds a plain shell: floor, four walls, an optional door opening and
     * a roof overhanging one block on every side.
     */
    private void generateBox(class_2680 wall, class_2680 floor, class_2680 roof,
                             int w, int h, int d, boolean withDoor) {
        // Delegates with an empty window list and a null pane, which the full overload treats as
        // having no windows.
        generateBox(wall, floor, roof, w, h, d, withDoor, List.of(), null);
    }

    /**
     * Shell whose wall cells listed in {@code windows} hold the pane block
     * instead of wall. Without a pane, windows are ignored.
     */
    private void generateBox(class_2680 wall, class_2680 floor, class_2680 roof,
                             int w, int h, int d, boolean withDoor,
                             List<int[]> windows, class_2680 pane) {
        // Window cells are keyed through cellKey so they can be looked up by value; a Set<int[]>
        // would compare arrays by identity. The set is built only when a pane is given, and only
        // boxWall reads it, so listed cells that are not wall cells have no effect.
        Set<Long> winCells = new HashSet<>();
        if (pane != null) {
            for (int[] c : windows) winCells.add(cellKey(c[0], c[1], c[2]));
        }
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                place(x, 0, z, floor);
            }
        }
        // Walls run y=1..h, so h is wall height and the roof goes at h+1. The front and back rows
        // span the full width, and the side loops skip z=0 and z=d-1 to avoid writing the corners
        // twice.
        for (int y = 1; y <= h; y++) {
            for (int x = 0; x < w; x++) {
                boxWall(x, y, 0, wall, winCells, pane);
                boxWall(x, y, d - 1, wall, winCells, pane);
            }
            for (int z = 1; z < d - 1; z++) {
                boxWall(0, y, z, wall, winCells, pane);
                boxWall(w - 1, y, z, wall, winCells, pane);
            }
        }
        // withDoor only cuts x=w/2 at y=1 and y=2 after the walls exist, so the opening pass
        // removes those cells; no door is placed here. Callers add placeDoor(w/2, 0) themselves. A
        // window listed at one of these cells is cut as well.
        if (withDoor) {
            int cx = w / 2;
            place(cx, 1, 0, class_2246.field_10124.method_9564());
            place(cx, 2, 0, class_2246.field_10124.method_9564());
        }
        // The roof spans -1..w by -1..d at h+1, one block past the walls on every side. Every
        // caller is therefore an eave layout in getPlacementBounds.
        for (int x = -1; x <= w; x++) {
            for (int z = -1; z <= d; z++) {
                place(x, h + 1, z, roof);
            }
        }
    }

    private void boxWall(int x, int y, int z, class_2680 wall,
                         Set<Long> windows, class_2680 pane) {
        // The pane is used only when one is given and the cell is listed; a null pane means plain
        // wall everywhere.
        if (pane != null && windows.contains(cellKey(x, y, z))) {
            place(x, y, z, pane);
        } else {
            place(x, y, z, wall);
        }
    }

    /** Packs a blueprint offset into one key, each axis shifted by 64 into its own 10-bit field. */
    private static long cellKey(int x, int y, int z) {
        // Example: (0, 1, -1) becomes fields 64, 65 and 63, that is (64<<20)|(65<<10)|63 =
        // 67175487. Each 10-bit field holds 0..1023, so offsets from -64 to 959 on every axis pack
        // without collision; callers must stay in that range.
        return (((long) (x + 64)) << 20) | (((long) (y + 64)) << 10) | (z + 64);
    }

    private void generateTemple() {
        class_2680 quartz = class_2246.field_10153.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();
        class_2680 torch = class_2246.field_22092.method_9564();
        class_2680 slab = class_2246.field_10237.method_9564();

        // The floor is 15 by 15, walls rise y=1..8 (h), and the slab roof at y=9 overhangs every
        // side, so the layout fills y=0..9 within sizeY 10.
        int w = 15, h = 8, d = 15;

        // Foundation
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                place(x, 0, z, quartz);
            }
        }

        // Pillars at the corners and wall midpoints
        int[] px = {0, w/2, w-1, 0, w-1, 0, w/2, w-1};
        // Eight pillars, at the corners and at the four wall midpoints. The wall loops skip x=7
        // and z=7, so these pillars alone fill the midpoint columns, including the front one the
        // entrance later cuts.
        int[] pz = {0, 0, 0, d/2, d/2, d-1, d-1, d-1};
        for (int i = 0; i < px.length; i++) {
            for (int y = 1; y <= h; y++) {
                place(px[i], y, pz[i], quartz);
            }
        }

        // Walls with glass windows
        for (int y = 1; y <= h; y++) {
            for (int x = 1; x < w - 1; x++) {
                if (x != w / 2) { // Skip entrance
                    // The test x % 3 == 1 puts glass at x=1, 4, 10 and 13 on y=3..6; x=7 also
                    // qualifies but is skipped as the pillar column. The side walls apply the same
                    // rule to z.
                    place(x, y, 0, y >= 3 && y <= 6 && x % 3 == 1 ? glass : quartz);
                    place(x, y, d - 1, y >= 3 && y <= 6 && x % 3 == 1 ? glass : quartz);
                }
            }
            for (int z = 1; z < d - 1; z++) {
                if (z != d / 2) {
                    place(0, y, z, y >= 3 && y <= 6 && z % 3 == 1 ? glass : quartz);
                    place(w - 1, y, z, y >= 3 && y <= 6 && z % 3 == 1 ? glass : quartz);
                }
            }
        }

        // Entrance (1 wide, 3 tall)
        place(w / 2, 1, 0, class_2246.field_10124.method_9564());
        // The three entrance writes land on the front midpoint pillar's quartz at (7,1..3,0). All
        // three cells are cut, leaving the pillar only at y=4..8 above the gap. No placeDoor
        // follows, so the entrance stays open.
        place(w / 2, 2, 0, class_2246.field_10124.method_9564());
        place(w / 2, 3, 0, class_2246.field_10124.method_9564());

        // Roof
        for (int x = -1; x <= w; x++) {
            // The roof spans -1..15 on both axes at y=9, which is why TEMPLE is an eave layout.
            for (int z = -1; z <= d; z++) {
                place(x, h + 1, z, slab);
            }
        }

        // Interior columns
        for (int y = 1; y <= h; y++) {
            // Four full-height interior columns at (4,4), (10,4), (4,10) and (10,10) reach up to
            // the roof layer.
            place(4, y, 4, quartz);
            place(10, y, 4, quartz);
            place(4, y, 10, quartz);
            place(10, y, 10, quartz);
        }

        // Torches
        place(w / 2, 1, w / 2, torch);
        // The torches form a plus three blocks from the centre (7,7). w/2 also serves as the z
        // index, which lands on the centre only because w equals d.
        place(w / 2 - 3, 1, w / 2, torch);
        place(w / 2 + 3, 1, w / 2, torch);
        place(w / 2, 1, w / 2 - 3, torch);
        place(w / 2, 1, w / 2 + 3, torch);
    }

    private void generateTownHall() {
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        int w = 11, h = 6, d = 11;

        // Windows along the sides at upper levels
        List<int[]> win = new ArrayList<>();
        // i runs 2, 5 and 8, giving every wall three windows two cells tall at y=3..4. On the
        // front wall, the x=5 window sits directly above the door cut at y=1..2.
        for (int i = 2; i <= w - 3; i += 3) {
            win.add(new int[]{i, 3, 0});
            win.add(new int[]{i, 4, 0});
            win.add(new int[]{i, 3, d - 1});
            win.add(new int[]{i, 4, d - 1});
            win.add(new int[]{0, 3, i});
            win.add(new int[]{0, 4, i});
            win.add(new int[]{w - 1, 3, i});
            win.add(new int[]{w - 1, 4, i});
        }
        // Stone brick serves for both walls and roof, with a plank floor. h = 6 puts the roof at
        // y=7, matching sizeY.
        generateBox(stoneBrick, planks, stoneBrick, w, h, d, true, win, glass);

        // Interior features at y=1 (floor is plank at y=0)
        place(3, 1, 3, torch);
        place(w - 4, 1, 3, torch);
        place(3, 1, d - 4, torch);
        place(w - 4, 1, d - 4, torch);
        // The field_9980 block goes at the centre (5,1,5), using w/2 for z, which equals d/2 here.
        // Per-corner torches sit three blocks in from each wall.
        place(w / 2, 1, w / 2, class_2246.field_9980.method_9564());
        placeDoor(w / 2, 0);
    }

    private void generateBarracks() {
        class_2680 stone = class_2246.field_10340.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        int w = 9, h = 4, d = 13;

        // Windows along both side walls
        List<int[]> win = new ArrayList<>();
        // z runs 2, 6 and 10, giving one window at y=3 per room on each side wall.
        for (int z = 2; z <= d - 3; z += 4) {
            win.add(new int[]{0, 3, z});
            win.add(new int[]{w - 1, 3, z});
        }
        // h = 4 puts walls at y=1..4 and the stone-brick roof at y=5, matching sizeY.
        generateBox(stone, planks, stoneBrick, w, h, d, true, win,
                class_2246.field_10033.method_9564());

        // Two interior partitions, each with a doorway in the middle
        for (int y = 1; y <= h - 1; y++) {
            // Partitions at z=4 and z=8 (d-5) span x=1..7 at y=1..3, one layer below the wall top.
            // Because the stone comes first, the doorway writes at x=4 below cut it cleanly.
            for (int x = 1; x < w - 1; x++) {
                place(x, y, 4, stone);
                place(x, y, d - 5, stone);
            }
        }
        // These cuts give each partition a doorway at x=4, y=1..2, in line with the front door, so
        // all three rooms connect.
        place(w / 2, 1, 4, class_2246.field_10124.method_9564());
        place(w / 2, 2, 4, class_2246.field_10124.method_9564());
        place(w / 2, 1, d - 5, class_2246.field_10124.method_9564());
        place(w / 2, 2, d - 5, class_2246.field_10124.method_9564());

        // One bed per room along the west wall
        for (int bz : new int[]{1, 5, 9}) {
            // bz = 1, 5 and 9 start one bed in each room (z=1..3, 5..7 and 9..11). Each bed spans
            // bz and bz+1 against the x=1 wall.
            place(1, 1, bz, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12557)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
            place(1, 1, bz + 1, class_2246.field_10069.method_9564()
                    .method_11657(class_2244.field_9967, class_2742.field_12560)
                    .method_11657(class_2741.field_12481, class_2350.field_11035));
        }

        // One torch per room at x=6, at z=2, 6 and 10; the log at (7,1,6) sits beside the middle
        // room's torch.
        place(w - 3, 1, 2, torch);
        place(w - 3, 1, d / 2, torch);
        place(w - 3, 1, d - 3, torch);
        place(w - 2, 1, d / 2, class_2246.field_10431.method_9564());
        placeDoor(w / 2, 0);
    }

    private void generatePrison() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 iron = class_2246.field_10576.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        int w = 7, h = 4, d = 7;

        // Iron bars across the front wall
        List<int[]> bars = new ArrayList<>();
        // The bar list covers the whole inner front face, x=1..5 and y=1..3, so the box puts iron
        // there instead of cobble. withDoor is false because the doorway is cut below, after the
        // bars exist.
        for (int x = 1; x < w - 1; x++)
            for (int y = 1; y <= 3; y++)
                bars.add(new int[]{x, y, 0});
        // Cobble serves as wall, floor and roof. h = 4 puts the roof at y=5, matching sizeY.
        generateBox(cobble, cobble, cobble, w, h, d, false, bars, iron);

        // These writes land on iron placed by the box, so the opening pass removes the bars at
        // (3,1,0) and (3,2,0). Only the door placed next can remain.
        place(w / 2, 1, 0, class_2246.field_10124.method_9564());
        place(w / 2, 2, 0, class_2246.field_10124.method_9564());
        placeDoor(w / 2, 0);

        // Row of bars splitting the interior into two cells
        for (int y = 1; y <= 3; y++) {
            // The interior bars at x=3 run z=2..5 and leave z=1 open along the front, so both
            // cells reach the doorway at (3,1,0).
            place(w / 2, y, 2, iron);
            place(w / 2, y, 3, iron);
            place(w / 2, y, 4, iron);
            place(w / 2, y, 5, iron);
        }
        // Torches sit at x=1 and x=5 on the middle row z=3, one in each cell.
        place(1, 1, d / 2, torch);
        place(w - 2, 1, d / 2, torch);
    }

    /**
     * A 5 by 3 plank platform at y=0, corner poles at y=1..3 and a canopy at y=4 that overhangs by
     * one block. The overhang is why MARKET_STALL is in getPlacementBounds' eave list.
     */
    private void generateMarketStall() {
        class_2680 fence = class_2246.field_10620.method_9564();
        class_2680 wool = class_2246.field_10314.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();

        // Stall platform
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 3; z++) {
                place(x, 0, z, planks);
            }
        }

        // Poles
        for (int y = 1; y <= 3; y++) {
            place(0, y, 0, fence);
            place(4, y, 0, fence);
            place(0, y, 2, fence);
            place(4, y, 2, fence);
        }

        // Canopy
        for (int x = -1; x <= 5; x++) {
            // The canopy spans -1..5 by -1..3. With eaves, getPlacementBounds reports x from -1 to
            // 5, a width of 7.
            for (int z = -1; z <= 3; z++) {
                place(x, 4, z, wool);
            }
        }

        // Counter
        place(2, 1, 1, class_2246.field_9980.method_9564());
        // The counter at (2,1,1) sits in the middle of the platform, and the two field_16328
        // blocks stand on the back row z=2 between the poles.
        place(1, 1, 2, class_2246.field_16328.method_9564());
        place(3, 1, 2, class_2246.field_16328.method_9564());
    }

    private void generateBlacksmithShop() {
        class_2680 stone = class_2246.field_10340.method_9564();
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        int w = 7, h = 4, d = 7;

        // Windows at y=3 flank the door column: x=2 and x=4 on the front, and the middle z=3 on
        // both side walls.
        List<int[]> win = List.of(
                new int[]{2, 3, 0}, new int[]{w - 3, 3, 0},
                new int[]{0, 3, d / 2}, new int[]{w - 1, 3, d / 2});
        // Stone walls, a cobble floor and a stone-brick roof. h = 4 puts the roof at y=5, matching
        // sizeY.
        generateBox(stone, cobble, stoneBrick, w, h, d, true, win,
                class_2246.field_10033.method_9564());

        // Workstations along the back wall
        place(1, 1, d - 2, class_2246.field_10181.method_9564());
        // Workstations fill the back row z=5 from x=1 to x=4, and (5,1,5) takes another block
        // after them.
        place(2, 1, d - 2, class_2246.field_10181.method_9564());
        place(3, 1, d - 2, class_2246.field_16333.method_9564());
        place(4, 1, d - 2, class_2246.field_16335.method_9564());

        place(1, 1, d / 2, class_2246.field_9980.method_9564());
        place(w - 2, 1, d / 2, class_2246.field_10535.method_9564());
        place(w - 2, 1, d - 2, class_2246.field_10593.method_9564());

        // d/2 serves as the x column for the centre torch and the door. It equals w/2 (3) only
        // because w and d are both 7.
        place(d / 2, 1, d / 2, torch);
        place(1, 1, 1, torch);
        placeDoor(d / 2, 0);
    }

    private void generateBakery() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 brick = class_2246.field_10104.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();

        int w = 7, h = 4, d = 7;

        // Windows in the front and side walls
        List<int[]> windows = List.of(
                new int[]{1, 2, 0}, new int[]{w - 2, 2, 0},
                new int[]{0, 2, d / 2}, new int[]{w - 1, 2, d / 2});
        // Window cells (1,2,0), (5,2,0), (0,2,3) and (6,2,3) hold glass in the cobble walls. The
        // brick roof sits at y=5.
        generateBox(cobble, planks, brick, w, h, d, true, windows, glass);

        // Ovens and storage along the back wall
        place(1, 1, d - 2, class_2246.field_10181.method_9564());
        // The back row z=5 takes blocks at x=1, 2, 4 and 5; x=3 stays free.
        place(2, 1, d - 2, class_2246.field_16334.method_9564());
        place(4, 1, d - 2, class_2246.field_9980.method_9564());
        place(w - 2, 1, d - 2, class_2246.field_10034.method_9564());

        place(1, 1, 1, class_2246.field_16328.method_9564());
        place(w - 2, 1, 1, class_2246.field_16328.method_9564());
        // d/2 again serves as x; the centre torch lands at (3,1,3) only because the footprint is
        // square.
        place(d / 2, 1, d / 2, class_2246.field_10336.method_9564());

        // Chimney above the furnace
        place(1, 6, d - 2, brick);
        // The chimney written just before this, at (1,6,5), sits one layer above the roof at y=5,
        // over the back-corner cell (1,1,5). It is the only placement at y=6, within sizeY 7.
        placeDoor(d / 2, 0);
    }

    private void generateLibrary() {
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 bookshelf = class_2246.field_10504.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        int w = 9, h = 5, d = 9;

        List<int[]> win = new ArrayList<>();
        // i runs 2 and 6, giving two windows per wall, each two cells tall at y=3..4.
        for (int i = 2; i <= w - 3; i += 4) {
            win.add(new int[]{i, 3, 0});
            win.add(new int[]{i, 4, 0});
            win.add(new int[]{i, 3, d - 1});
            win.add(new int[]{i, 4, d - 1});
            win.add(new int[]{0, 3, i});
            win.add(new int[]{0, 4, i});
            win.add(new int[]{w - 1, 3, i});
            win.add(new int[]{w - 1, 4, i});
        }
        // Planks serve as both floor and roof. h = 5 puts the roof at y=6, matching sizeY.
        generateBox(stoneBrick, planks, planks, w, h, d, true, win, glass);

        // Bookshelves along the back and side walls
        for (int y = 1; y <= 2; y++) {
            // Shelves stand two high. The back row at z=7 runs x=1..7, and the side rows at x=1
            // and x=7 run z=1..6, so the rows meet at the back corners without writing a cell
            // twice.
            for (int x = 1; x < w - 1; x++) place(x, y, d - 2, bookshelf);
            for (int z = 1; z < d - 2; z++) {
                place(1, y, z, bookshelf);
                place(w - 2, y, z, bookshelf);
            }
        }
        // The field_9980 block goes at the centre (4,1,4). The torches sit on a diagonal around it
        // at (3,1,3) and (5,1,5), plus one at (4,1,2) toward the door.
        place(w / 2, 1, w / 2, class_2246.field_9980.method_9564());
        place(w / 2 - 1, 1, w / 2 - 1, torch);
        place(w / 2 + 1, 1, w / 2 + 1, torch);
        place(w / 2, 1, w / 2 - 2, torch);
        placeDoor(w / 2, 0);
    }

    private void generateTavern() {
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 sprucePlanks = class_2246.field_9975.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        int w = 9, h = 4, d = 9;

        // One window at y=3 on each side of the door column x=4 (at x=2 and x=6), and two on each
        // side wall at z=2 and z=6.
        List<int[]> win = List.of(
                new int[]{w / 2 - 2, 3, 0}, new int[]{w / 2 + 2, 3, 0},
                new int[]{0, 3, d / 2 - 2}, new int[]{0, 3, d / 2 + 2},
                new int[]{w - 1, 3, d / 2 - 2}, new int[]{w - 1, 3, d / 2 + 2});
        generateBox(planks, sprucePlanks, planks, w, h, d, true, win, glass);

        // Bar counter along the back wall
        for (int x = 2; x <= w - 3; x++) {
            // The counter runs x=2..6 along z=7, just inside the back wall; the two ends are
            // capped by stacked field_16328 blocks.
            place(x, 1, d - 2, class_2246.field_10119.method_9564());
        }
        // field_16328 blocks stand two high at x=1 and x=7 on row z=7, closing both ends of the
        // counter.
        place(1, 1, d - 2, class_2246.field_16328.method_9564());
        place(w - 2, 1, d - 2, class_2246.field_16328.method_9564());
        place(1, 2, d - 2, class_2246.field_16328.method_9564());
        place(w - 2, 2, d - 2, class_2246.field_16328.method_9564());

        // The field_9980 blocks at (2,1,3) and (6,1,3) stand on either side of the centre torch at
        // (4,1,4).
        place(2, 1, 3, class_2246.field_9980.method_9564());
        place(6, 1, 3, class_2246.field_9980.method_9564());
        place(w / 2, 1, w / 2, torch);
        place(1, 1, 1, torch);
        place(w - 2, 1, 1, torch);
        placeDoor(w / 2, 0);
    }

    private void generateLargeHouse() {
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        class_2680 bed = class_2246.field_10069.method_9564();

        int w = 9, h = 5, d = 9;

        List<int[]> win = new ArrayList<>();
        // i runs 2, 4 and 6, giving three windows per wall at y=3..4. The front x=4 window sits
        // directly above the door cut.
        for (int i = 2; i <= w - 3; i += 2) {
            win.add(new int[]{i, 3, 0});
            win.add(new int[]{i, 4, 0});
            win.add(new int[]{i, 3, d - 1});
            win.add(new int[]{i, 4, d - 1});
            win.add(new int[]{0, 3, i});
            win.add(new int[]{0, 4, i});
            win.add(new int[]{w - 1, 3, i});
            win.add(new int[]{w - 1, 4, i});
        }
        // Stone-brick walls with a plank floor and roof. h = 5 puts the roof at y=6, matching
        // sizeY.
        generateBox(stoneBrick, planks, planks, w, h, d, true, win, glass);

        place(2, 1, d - 2, class_2246.field_9980.method_9564());
        place(w - 3, 1, d - 2, class_2246.field_10034.method_9564());
        place(1, 1, 1, class_2246.field_10181.method_9564());

        place(w / 2, 1, w / 2, torch);
        place(3, 1, d - 2, torch);
        place(w - 3, 1, 1, torch);

        // A single bed at x=5 spans z=6..7 against the back wall, giving one bed to match
        // homeCapacity's 1 for LARGE_HOUSE.
        place(5, 1, d - 3, bed.method_11657(class_2244.field_9967, class_2742.field_12557)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        place(5, 1, d - 2, bed.method_11657(class_2244.field_9967, class_2742.field_12560)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        placeDoor(w / 2, 0);
    }

    private void generateManor() {
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 quartz = class_2246.field_10153.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 glass = class_2246.field_10033.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        class_2680 bed = class_2246.field_10069.method_9564();

        int w = 13, h = 7, d = 11;
        // mid = 6 is the partition column that splits the interior into halls x=1..5 and x=7..11.
        // Each hall has its own front door, at x=3 and x=9.
        int mid = w / 2;

        // Bespoke shell: stone brick up to y=4, quartz above, windows at
        // y=3..4 in every wall
        for (int x = 0; x < w; x++)
            for (int z = 0; z < d; z++) place(x, 0, z, planks);
        // Walls rise y=1..7 (h). The flat roof comes later at y=8, matching sizeY.
        for (int y = 1; y <= h; y++) {
            // Stone brick is used up to y=4 and quartz for y=5..7, so the material change sits
            // just above the top window row.
            class_2680 wb = y <= 4 ? stoneBrick : quartz;
            for (int x = 0; x < w; x++) {
                // Front windows at x=2, 4, 8 and 10 flank both doors at y=3..4. The back wall
                // takes x=2, 6 and 10, and both side walls take z=3 and z=7.
                boolean frontWin = (x == 2 || x == 4 || x == w - 5 || x == w - 3)
                        && (y == 3 || y == 4);
                boolean backWin = (x == 2 || x == mid || x == w - 3) && (y == 3 || y == 4);
                place(x, y, 0, frontWin ? glass : wb);
                place(x, y, d - 1, backWin ? glass : wb);
            }
            for (int z = 1; z < d - 1; z++) {
                boolean sideWin = (z == 3 || z == d - 4) && (y == 3 || y == 4);
                place(0, y, z, sideWin ? glass : wb);
                place(w - 1, y, z, sideWin ? glass : wb);
            }
        }
        // Two front doorways, one per hall
        place(3, 1, 0, class_2246.field_10124.method_9564());
        // Together with the write before it, these cut both doorways (x=3 and x=9, y=1..2) out of
        // wall already placed, so the opening pass clears them for the two doors.
        place(3, 2, 0, class_2246.field_10124.method_9564());
        place(9, 1, 0, class_2246.field_10124.method_9564());
        place(9, 2, 0, class_2246.field_10124.method_9564());

        // Flat roof
        for (int x = -1; x <= w; x++)
            for (int z = -1; z <= d; z++) place(x, h + 1, z, stoneBrick);
        // The partition is written after the roof and reaches y=7 at every interior z. Its doorway
        // at z=5 (d/2) is cut just below, which works only because the partition stone is written
        // first.
        for (int y = 1; y <= h; y++)
            for (int z = 1; z < d - 1; z++) {
                place(mid, y, z, stoneBrick); // central stone partition: two halls
            }
        // The partition doorway at (6,1..2,5) links the two halls.
        place(mid, 1, d / 2, class_2246.field_10124.method_9564()); // partition door
        place(mid, 2, d / 2, class_2246.field_10124.method_9564());

        place(3, 1, d / 2, class_2246.field_9980.method_9564());
        place(9, 1, d / 2, class_2246.field_10034.method_9564());
        place(10, 1, d - 2, class_2246.field_10181.method_9564());

        // Torches in both halls
        place(3, 1, 3, torch);
        place(3, 1, 7, torch);
        place(9, 1, 3, torch);
        place(10, 1, 7, torch);

        // One bed per hall
        place(2, 1, 8, bed.method_11657(class_2244.field_9967, class_2742.field_12557)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        // One bed per hall, at x=2 and x=9, each spanning z=8..9 along the back wall.
        place(2, 1, 9, bed.method_11657(class_2244.field_9967, class_2742.field_12560)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        place(9, 1, 8, bed.method_11657(class_2244.field_9967, class_2742.field_12557)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        place(9, 1, 9, bed.method_11657(class_2244.field_9967, class_2742.field_12560)
                .method_11657(class_2741.field_12481, class_2350.field_11035));

        // Two doors, one per hall. Both writes use y=1 because placeDoor fixes that height.
        placeDoor(3, 0);
        placeDoor(9, 0);
    }

    private void generateTrainingArena() {
        class_2680 sand = class_2246.field_10102.method_9564();
        class_2680 fence = class_2246.field_10620.method_9564();
        class_2680 log = class_2246.field_10431.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // An 11 by 11 sand floor with a fence ring at y=1 and logs at the corners for y=1..2. A
        // later write at (5,1,0) follows the fence there, so that cell is cut into a gap and no
        // gate is placed.
        int w = 11, d = 11;

        // Sand floor
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                place(x, 0, z, sand);
            }
        }

        // Fence barrier
        for (int x = 1; x < w - 1; x++) {
            // The fence rows run x=1..9 and z=1..9, leaving the corner cells for the logs placed
            // next.
            place(x, 1, 0, fence);
            place(x, 1, d - 1, fence);
        }
        for (int z = 1; z < d - 1; z++) {
            place(0, 1, z, fence);
            place(w - 1, 1, z, fence);
        }

        // Corner posts
        for (int y = 1; y <= 2; y++) {
            // The corner logs reach y=2, one above the fence, and carry the torches at y=3.
            place(0, y, 0, log);
            place(w - 1, y, 0, log);
            place(0, y, d - 1, log);
            place(w - 1, y, d - 1, log);
        }

        // Gate at front
        place(w / 2, 1, 0, class_2246.field_10124.method_9564());

        // Target dummy
        place(w / 2, 1, w / 2, fence);
        // The target post is two fence blocks at (5,1..2,5); w/2 serves as z as well, which works
        // because w equals d.
        place(w / 2, 2, w / 2, fence);

        // Torches
        place(0, 3, 0, torch);
        // Torches at y=3 on all four corner posts, the arena's top layer, within sizeY 3.
        place(w - 1, 3, 0, torch);
        place(0, 3, d - 1, torch);
        place(w - 1, 3, d - 1, torch);
    }

    private void generateWarehouse() {
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 planks = class_2246.field_9975.method_9564();
        class_2680 chest = class_2246.field_10034.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        int w = 11, h = 5, d = 7;

        List<int[]> win = new ArrayList<>();
        // i runs 2, 5 and 8, giving windows only at y=4 on the front and back walls; the side
        // walls have none.
        for (int i = 2; i <= w - 3; i += 3) {
            win.add(new int[]{i, 4, 0});
            win.add(new int[]{i, 4, d - 1});
        }
        // Stone-brick walls with a plank floor and roof. h = 5 puts the roof at y=6, matching
        // sizeY.
        generateBox(stoneBrick, planks, planks, w, h, d, true, win,
                class_2246.field_10033.method_9564());

        // Chests along the back wall (two high) and the front wall
        for (int x = 1; x <= w - 2; x += 2) {
            // Odd x from 1 to 9 gets a chest on the back row z=5. The front row z=1 gets one at
            // the same x except x=5, the door column.
            place(x, 1, d - 2, chest);
            if (x != w / 2) place(x, 1, 1, chest);
        }
        for (int x = 1; x <= w - 2; x += 2) {
            place(x, 2, d - 2, chest);
        }

        place(1, 1, d / 2, class_2246.field_16328.method_9564());
        place(w - 2, 1, d / 2, class_2246.field_16328.method_9564());

        // Three torches run along the middle row z=3, at x=3, 5 and 7, between the field_16328
        // blocks at the side walls.
        place(w / 2 - 2, 1, d / 2, torch);
        place(w / 2, 1, d / 2, torch);
        place(w / 2 + 2, 1, d / 2, torch);
        placeDoor(w / 2, 0);
    }

    private void generateGarden() {
        class_2680 grass = class_2246.field_10219.method_9564();
        class_2680 path = class_2246.field_10194.method_9564();
        class_2680 fence = class_2246.field_10620.method_9564();

        // size = 7 makes 3 the centre index. Grass fills the four 3 by 3 quadrants, paths fill the
        // cross arms, and the centre cell is left for the water placed last.
        int size = 7;

        // Grass outside the central cross
        for (int x = 0; x < size; x++) {
            // Grass skips every cell on row 3 or column 3, so the cross takes no grass at all.
            for (int z = 0; z < size; z++) {
                if (x != size / 2 && z != size / 2) {
                    place(x, 0, z, grass);
                }
            }
        }

        // Cross paths, leaving the center for water
        for (int i = 0; i < size; i++) {
            // Both arms skip index 3, so no path is written at the centre.
            if (i != size / 2) {
                place(size / 2, 0, i, path);
                place(i, 0, size / 2, path);
            }
        }

        // Fenced perimeter with one opening at the front
        for (int x = 0; x < size; x++) {
            // The fence ring runs along y=1 on the garden's outer edge. The write at (3,1,0) that
            // follows it cuts the front opening, removing that fence.
            place(x, 1, 0, fence);
            place(x, 1, size - 1, fence);
        }
        for (int z = 1; z < size - 1; z++) {
            place(0, 1, z, fence);
            place(size - 1, 1, z, fence);
        }
        place(size / 2, 1, 0, class_2246.field_10124.method_9564());

        // Plantings in the quadrants
        place(1, 1, 1, class_2246.field_10182.method_9564());
        // The plantings stand at y=1 in the quadrant corners next to the fence, away from the path
        // cross.
        place(2, 1, 1, class_2246.field_10449.method_9564());
        place(1, 1, 2, class_2246.field_10086.method_9564());
        place(size - 2, 1, 1, class_2246.field_10226.method_9564());
        place(size - 2, 1, 2, class_2246.field_9995.method_9564());
        place(1, 1, size - 2, class_2246.field_10048.method_9564());
        place(2, 1, size - 2, class_2246.field_10554.method_9564());
        place(size - 2, 1, size - 2, class_2246.field_10548.method_9564());
        place(size - 2, 1, size - 3, class_2246.field_10573.method_9564());

        // Watering pool at the center intersection
        place(size / 2, 0, size / 2, class_2246.field_10382.method_9564());
    }

    /**
     * A 3 by 3 stone-brick base at y=0 with one column at (1,1) rising to a plus-shaped capstone
     * at y=7 and a torch at y=8, the top layer within sizeY 8.
     */
    private void generateMonument() {
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 chiseled = class_2246.field_10552.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // Simple obelisk
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) {
                place(x, 0, z, stoneBrick);
            }
        }

        // Column
        for (int y = 1; y <= 6; y++) {
            // Chiseled blocks cap both ends of the column, at y=1 and y=6, with stone brick
            // between.
            place(1, y, 1, y == 1 || y == 6 ? chiseled : stoneBrick);
        }

        // Capstone
        place(1, 7, 1, chiseled);
        // The capstone arms stretch one block out on each axis from the column top, forming a plus
        // at y=7.
        place(0, 7, 1, chiseled);
        place(2, 7, 1, chiseled);
        place(1, 7, 0, chiseled);
        place(1, 7, 2, chiseled);

        // Light
        place(1, 8, 1, torch);
    }

    private void generateWallCorner() {
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 stoneBrick = class_2246.field_10056.method_9564();

        // L-shaped wall corner
        for (int y = 0; y < 3; y++) {
            // Cobble at y=0 and stone brick at y=1..2. The two arms run along x and along z from
            // the shared corner (0,0).
            class_2680 block = y == 0 ? cobble : stoneBrick;
            // Two arms
            place(0, y, 0, block);
            place(1, y, 0, block);
            place(2, y, 0, block);
            place(0, y, 1, block);
            place(0, y, 2, block);
        }

        // Crenellations
        place(0, 3, 0, stoneBrick);
        // Crenellations sit at the arm ends (2,3,0) and (0,3,2) and at the corner (0,3,0).
        place(2, 3, 0, stoneBrick);
        place(0, 3, 2, stoneBrick);
    }

    private void generateGate() {
        class_2680 stoneBrick = class_2246.field_10056.method_9564();
        class_2680 cobble = class_2246.field_10445.method_9564();
        class_2680 fenceGate = class_2246.field_10188.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // The towers and arch use h = 5 for y=0..4, and the torches go one higher at y=5.
        int w = 5, h = 5, d = 3;

        // Towers on each side
        for (int y = 0; y < h; y++) {
            // The x=0 tower fills all three z cells from y=0 to y=4; the loop after it builds the
            // matching tower at x=4.
            place(0, y, 0, stoneBrick);
            place(0, y, 1, stoneBrick);
            place(0, y, 2, stoneBrick);
        }
        for (int y = 0; y < h; y++) {
            place(w - 1, y, 0, stoneBrick);
            place(w - 1, y, 1, stoneBrick);
            place(w - 1, y, 2, stoneBrick);
        }

        // Arch top
        for (int x = 1; x <= w - 2; x++) {
            // The arch layer at y=4 (h-1) spans x=1..3 across the full depth, joining the two
            // towers.
            for (int z = 0; z <= d - 1; z++) {
                place(x, h - 1, z, cobble);
            }
        }

        // Gate
        place(1, 1, 1, fenceGate);
        // Three field_10188 gates fill the passage at y=1 along the middle row z=1.
        place(2, 1, 1, fenceGate);
        place(3, 1, 1, fenceGate);

        // Torches
        place(0, h, 1, torch);
        // The torches stand on the tower tops at y=5, above the z=1 middle cell of each tower.
        place(w - 1, h, 1, torch);
    }

    /**
     * Plank frame with a slab roof marking a mine mouth.
     */
    private void generateMineEntrance() {
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 roof = class_2246.field_10119.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // Corner posts run y=0..2, a beam ring sits at y=2 (h-2) and the slab roof at y=3 (h-1).
        // No floor or walls are placed.
        int w = 5, h = 4, d = 5;

        // Corner posts and a beam ring on top
        for (int[] corner : new int[][]{{0, 0}, {w - 1, 0}, {0, d - 1}, {w - 1, d - 1}}) {
            // Each of the four corner posts covers y=0 to h-2, meeting the beam ring at its top
            // cell.
            for (int y = 0; y <= h - 2; y++) {
                place(corner[0], y, corner[1], planks);
            }
        }
        for (int x = 1; x < w - 1; x++) {
            // The beam ring at y=2 fills the edges between the posts, giving the roof a full
            // perimeter to rest on.
            place(x, h - 2, 0, planks);
            place(x, h - 2, d - 1, planks);
        }
        for (int z = 1; z < d - 1; z++) {
            place(0, h - 2, z, planks);
            place(w - 1, h - 2, z, planks);
        }

        // Roof over the frame
        for (int x = 0; x < w; x++) {
            // The roof covers exactly 0..4 by 0..4 with no overhang; MINE_ENTRANCE is not an eave
            // layout.
            for (int z = 0; z < d; z++) {
                place(x, h - 1, z, roof);
            }
        }

        // Torches flanking the front
        place(1, 1, 0, torch);
        // The torches at x=1 and x=3 on the front face z=0 flank the centre column x=2, inside the
        // open frame.
        place(w - 2, 1, 0, torch);
    }

    /**
     * Small cobblestone shelter with a plank floor, two front windows,
     * a torch and a bed.
     */
    private void generateSurvivalShelter() {
        class_2680 wall = class_2246.field_10445.method_9564();
        class_2680 planks = class_2246.field_10161.method_9564();
        class_2680 roof = class_2246.field_10119.method_9564();
        // window cells on the door wall
        List<int[]> win = List.of(new int[]{1, 2, 0}, new int[]{3, 2, 0});
        // A 5 by 5 box with walls at y=1..3, glass at (1,2,0) and (3,2,0) beside the door column
        // x=2, and a slab roof at y=4 that overhangs every side.
        generateBox(wall, planks, roof, 5, 3, 5, true, win,
                class_2246.field_10033.method_9564());
        place(2, 1, 2, class_2246.field_10336.method_9564());
        // The bed spans z=2..3 along the x=1 side; the torch placed just before stands beside it
        // at (2,1,2).
        place(1, 1, 2, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12557)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        place(1, 1, 3, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12560)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        placeDoor(2, 0);
    }

    /**
     * Earthen dugout: a room dug two blocks below the origin under a plank
     * cover, entered through a door in the front.
     */
    private void generateDugout() {
        // The room fills x=0..2, z=1..2 at y=-1 and y=-2, under a plank cover at y=0. The entry
        // column is x=1, z=0.
        class_2680 cover = class_2246.field_10161.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();
        class_2680 chest = class_2246.field_10034.method_9564();
        // dug-out room below ground
        for (int x = 0; x <= 2; x++) {
            // These field_10124 writes land on cells with no earlier solid, so the opening pass
            // keeps them as placements of their own, and getTotalBlocks counts them.
            for (int z = 1; z <= 2; z++) {
                place(x, -1, z, class_2246.field_10124.method_9564());
                place(x, -2, z, class_2246.field_10124.method_9564());
            }
        }
        // (1,-1,0) and (1,0,0) form the entry column. The cover written next skips (1,0,0), so
        // nothing solid is placed above the door.
        place(1, -1, 0, class_2246.field_10124.method_9564());
        place(1, 0, 0, class_2246.field_10124.method_9564());
        for (int x = 0; x <= 2; x++) {
            // The cover goes at y=0 over the room cells z=1..2, and then at (0,0,0) and (2,0,0) on
            // either side of the entry.
            for (int z = 1; z <= 2; z++) {
                place(x, 0, z, cover);
            }
        }
        place(0, 0, 0, cover);
        place(2, 0, 0, cover);
        // entrance door, one block below ground level
        placements.add(new BlockPlacement(origin.method_10069(1, -1, 0),
                class_2246.field_10149.method_9564()
                        .method_11657(class_2741.field_12481, class_2350.field_11035)
                        .method_11657(class_2741.field_12533, class_2756.field_12607)));
        // The door added just before this goes straight into placements because placeDoor fixes
        // y=1. It sits at (1,-1,0) after that cell's field_10124 write; both stay, and the stable
        // sort keeps their order. The furniture here likewise follows field_10124 writes to the
        // same cells, so no opening is recorded.
        place(0, -2, 1, torch);
        place(0, -2, 2, chest);
        place(2, -2, 1, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12557)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        place(2, -2, 2, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12560)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
    }

    /**
     * Snow dome with an ice window in the back wall, a torch, a bed and
     * a chest.
     */
    private void generateIgloo() {
        class_2680 snow = class_2246.field_10491.method_9564();
        class_2680 ice = class_2246.field_10225.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // h = 2 gives snow walls at y=1..2 on a snow floor. A 3 by 3 snow layer at y=3 and a
        // single snow cell at (2,4,2) form the dome, the top layer within sizeY 5.
        int w = 5, h = 2, d = 5;
        for (int x = 0; x < w; x++)
            for (int z = 0; z < d; z++) place(x, 0, z, snow);
        for (int y = 1; y <= h; y++) {
            for (int x = 0; x < w; x++) {
                place(x, y, 0, snow);
                // Only the back wall's middle cell at the top wall layer, (2,2,4), takes ice
                // instead of snow.
                place(x, y, d - 1, y == h && x == w / 2 ? ice : snow);
            }
            for (int z = 1; z < d - 1; z++) {
                place(0, y, z, snow);
                place(w - 1, y, z, snow);
            }
        }
        // dome of layered snow, stepping in to a point
        for (int x = 1; x <= w - 2; x++)
            for (int z = 1; z <= d - 2; z++) place(x, h + 1, z, snow);
        // The single peak cell sits over the centre of the 3 by 3 dome layer.
        place(w / 2, h + 2, d / 2, snow);

        // Door opening
        place(w / 2, 1, 0, class_2246.field_10124.method_9564());
        // With the write before it, this cuts (2,1,0) and (2,2,0) out of snow already placed, so
        // both cells are cleared for the door at the end.
        place(w / 2, 2, 0, class_2246.field_10124.method_9564());

        // The torch at the centre (2,1,2) stands next to the bed at x=1, z=1..2; the chest goes in
        // the back corner at (3,1,3).
        place(w / 2, 1, d / 2, torch);
        place(1, 1, 1, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12557)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        place(1, 1, 2, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12560)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        place(w - 2, 1, d - 2, class_2246.field_10034.method_9564());
        placeFrontStoop();
        placeDoor(w / 2, 0);
    }

    /**
     * Sandstone hut with accent corner pillars, small openings high in the
     * walls, a torch, a bed and a chest.
     */
    private void generateDesertHut() {
        class_2680 wall = class_2246.field_9979.method_9564();
        class_2680 floor = class_2246.field_10467.method_9564();
        class_2680 cut = class_2246.field_10361.method_9564();
        class_2680 roof = class_2246.field_10007.method_9564();
        class_2680 torch = class_2246.field_10336.method_9564();

        // Corner columns use the accent block
        List<int[]> corners = new ArrayList<>();
        // The corner cells are passed as the window list, so boxWall puts the cut state on all
        // four corner columns for y=1..3 instead of wall. The pane parameter does any per-cell
        // swap, not only glass.
        for (int y = 1; y <= 3; y++) {
            corners.add(new int[]{0, y, 0});
            corners.add(new int[]{4, y, 0});
            corners.add(new int[]{0, y, 4});
            corners.add(new int[]{4, y, 4});
        }
        // A 5 by 5 box with walls at y=1..3, a door cut at x=2 and a field_10007 roof at y=4
        // overhanging every side. This is why DESERT_HUT counts as an eave layout.
        generateBox(wall, floor, roof, 5, 3, 5, true, corners, cut);

        // Openings high in the walls
        place(1, 3, 0, class_2246.field_10124.method_9564());
        // Together with the write before it, these four writes land on wall cells at y=3, so the
        // opening pass removes those wall placements entirely and leaves holes: two on the front
        // and one in each side wall.
        place(3, 3, 0, class_2246.field_10124.method_9564());
        place(0, 3, 2, class_2246.field_10124.method_9564());
        place(4, 3, 2, class_2246.field_10124.method_9564());

        // The torch at (2,1,2) stands beside the bed at x=1, z=1..2; the chest sits diagonally
        // across at (3,1,3).
        place(2, 1, 2, torch);
        place(1, 1, 1, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12557)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        place(1, 1, 2, class_2246.field_10069.method_9564()
                .method_11657(class_2244.field_9967, class_2742.field_12560)
                .method_11657(class_2741.field_12481, class_2350.field_11035));
        place(3, 1, 3, class_2246.field_10034.method_9564());
        placeFrontStoop();
        placeDoor(2, 0);
    }

    /**
     * Every generator writes through here except the dugout door. The offset is added to origin
     * through method_10069, so stored positions are absolute. A second write to a cell adds
     * another entry rather than replacing the first.
     */
    private void place(int x, int y, int z, class_2680 state) {
        placements.add(new BlockPlacement(origin.method_10069(x, y, z), state));
    }

    /**
     * Writes one placement at (x, 1, z) with a fixed facing and a fixed field_12533 value; the x
     * and z offsets are the only inputs.
     */
    private void placeDoor(int x, int z) {
        placements.add(new BlockPlacement(origin.method_10069(x, 1, z),
            class_2246.field_10149.method_9564()
                .method_11657(class_2741.field_12481, class_2350.field_11035)
                .method_11657(class_2741.field_12533, class_2756.field_12607)));
    }

    /**
     * Plank step in front of the door, at (x, 0, -1).
     */
    private void placeFrontStoop() {
        // Fails fast: a generator that calls this for a type frontStoopX does not list throws from
        // the Blueprint constructor, before any placement is returned.
        int stoopX = frontStoopX(type);
        if (stoopX < 0) {
            throw new IllegalStateException("No front stoop is defined for " + type);
        }
        place(stoopX, 0, -1, class_2246.field_10161.method_9564());
    }

    /** Door column of the front stoop for house layouts, or -1 when the
     * layout has none. */
    public static int frontStoopX(Type type) {
        // Each value must equal that generator's door column: 2 for the 4- and 5-wide fronts (w/2
        // or the fixed dxc) and 3 for GROUP_HOUSE's 7-wide front. -1 means the layout has no
        // stoop.
        return switch (type) {
            case IGLOO, DESERT_HUT, COTTAGE, FAMILY_COTTAGE, SAVANNA_HOUSE, TAIGA_CABIN -> 2;
            case GROUP_HOUSE -> 3;
            default -> -1;
        };
    }

    /** Whether a blueprint coordinate is the front stoop column of this layout. */
    public static boolean isFrontStoopColumn(Type type, int x, int z) {
        // Example: for GROUP_HOUSE, (3, -1) is true and (3, 0) is false. For a type without a
        // stoop, the stoopX >= 0 guard makes every call false.
        int stoopX = frontStoopX(type);
        return stoopX >= 0 && x == stoopX && z == -1;
    }

    public Type getType() { return type; }
    public class_2338 getOrigin() { return origin; }
    /**
     * Returns the field itself, not a copy, so changes through it alter this blueprint and what
     * getTotalBlocks reports.
     */
    public List<BlockPlacement> getPlacements() { return placements; }

    /**
     * Counts every placement, including field_10124 cells and free fittings;
     * getConsumableBlockCount gives the inventory count instead.
     */
    public int getTotalBlocks() { return placements.size(); }

    /** Whole-structure AABB in blueprint offsets from origin. */
    public record Bounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        /**
         * Both ends are inclusive, hence the +1. Example: TOWN_HALL's x range of -1..11 gives
         * widthX 13.
         */
        public int widthX() { return maxX - minX + 1; }
        public int widthZ() { return maxZ - minZ + 1; }

        /** True when a horizontal blueprint offset lies inside the whole
         * structure footprint, including any eave overhang. */
        public boolean containsHorizontalOffset(int x, int z) {
            // Takes blueprint offsets, not world positions, and includes both edges. Example: for
            // an eave layout, x = -1 lies inside.
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }
    }

    /**
     * True footprint of a layout: the generators place roofs and stoops
     * beyond the nominal {@code sizeX x sizeZ}. Eaves-bearing layouts grow
     * one block on every side, a front stoop adds one block in front, and
     * layouts without either keep the nominal bounds. Height stays nominal.
     */
    public static Bounds getPlacementBounds(Type type) {
        // This list is kept by hand rather than derived from placements, so a generator that
        // starts or stops overhanging its roof must be added to or removed from it.
        boolean hasEaves = switch (type) {
            case SMALL_HOUSE, STORAGE_HUT, TEMPLE, TOWN_HALL, BARRACKS,
                 PRISON, MARKET_STALL, BLACKSMITH_SHOP, BAKERY, LIBRARY,
                 TAVERN, LARGE_HOUSE, MANOR, WAREHOUSE, SURVIVAL_SHELTER,
                 DESERT_HUT -> true;
            default -> false;
        };
        // Stoop layouts extend only toward -z, because the stoop sits at z=-1 in front of the door
        // wall.
        boolean hasFrontStoop = frontStoopX(type) >= 0;
        // subterranean cells sit below the origin
        int minY = switch (type) {
            // Only these two types place anything below y=0; both reach y=-2.
            case WELL, DUGOUT -> -2;
            default -> 0;
        };
        // Worked cases: TOWN_HALL (11, 7, 11), with eaves, gives x -1..11, y 0..7 and z -1..11.
        // COTTAGE (4, 4, 4), with a stoop only, gives x 0..3 and z -1..3. WELL (3, 4, 3) gives x
        // 0..2, y -2..4 and z 0..2. maxY is sizeY itself.
        return new Bounds(
                hasEaves ? -1 : 0,
                hasEaves ? type.sizeX : type.sizeX - 1,
                minY, type.sizeY,
                hasEaves || hasFrontStoop ? -1 : 0,
                hasEaves ? type.sizeZ : type.sizeZ - 1);
    }

    /**
     * Filled lazily with one entry per type and never cleared. A count depends only on the type,
     * because block states are counted and positions are not.
     */
    private static final Map<Type, Integer> CONSUMABLE_CACHE =
            new EnumMap<>(Type.class);

    /**
     * Blueprint blocks a villager consumes from its inventory: every
     * placement except air, fluids and free fittings. Cached per type.
     */
    public static int getConsumableBlockCount(Type type) {
        // The first call for a type builds a full Blueprint and walks its placements; later calls
        // return the stored count. Example: FARM_PATCH's eight field_10362 cells and one
        // field_10382 cell are all free fittings, so its count is 0.
        Integer cached = CONSUMABLE_CACHE.get(type);
        if (cached != null) return cached;
        int n = 0;
        // Every placement is added relative to the origin, so the fixed class_2338.field_10980
        // origin does not change which states are counted.
        for (BlockPlacement p : new Blueprint(type, class_2338.field_10980).getPlacements()) {
            if (isConsumable(p.state())) n++;
        }
        CONSUMABLE_CACHE.put(type, n);
        return n;
    }

    /** Blocks placed without being taken from the builder's inventory:
     *  water, workstations, lighting, storage, farmland, beds and doors. */
    public static boolean isFreeFitting(class_2680 s) {
        // Listed blocks match by identity through method_27852. Beds and doors match by block
        // class (class_2244 and class_2323), so both halves of a bed count as free whatever their
        // properties.
        return s.method_27852(class_2246.field_10382) || s.method_27852(class_2246.field_17350)
                || s.method_27852(class_2246.field_10336) || s.method_27852(class_2246.field_10034)
                || s.method_27852(class_2246.field_9983) || s.method_27852(class_2246.field_10362)
                || s.method_27852(class_2246.field_9980) || s.method_27852(class_2246.field_10181)
                || s.method_27852(class_2246.field_16334) || s.method_27852(class_2246.field_16333)
                || s.method_27852(class_2246.field_16335) || s.method_26204() instanceof class_2244
                || s.method_26204() instanceof class_2323;
    }

    private static boolean isConsumable(class_2680 s) {
        // Air and any state whose fluid state is not empty are rejected first, then free fittings;
        // every other state counts, including glass, slabs and fences.
        if (s.method_26215() || !s.method_26227().method_15769()) return false;
        return !isFreeFitting(s);
    }

    /**
     * Pairs an absolute position with a state. One position may appear in several records, for
     * example a field_10124 write followed by furniture in generateDugout.
     */
    public record BlockPlacement(class_2338 pos, class_2680 state) {}
}
