/*
 * Builds grave markers for dead villagers and supplies the layout and text rules behind them.
 * place() asks VillageManager for the villager's village centre and a graveyard slot, then
 * re-checks the slot with isLegalPlot. It then swaps the ground under the two body cells, sets the
 * marker block and writes four lines from graveLines into its sign entity, undoing ground changes
 * if a world write fails. plannedHead, plannedHeadAtSurface and legalPrefixCount lay out up to 32
 * plots in a grid sharing one facing, and count how many leading plots are currently legal.
 * causePhrase turns a damage message id into a short word that both graveLines and deathSentence
 * reuse.
 */
package com.allerel.sapience.villager.village;

/**
 * Grave and grave-sign construction for Sapience village deaths.
 */
public final class Graves {
    /**
     * Upper bound on plot indices: plannedHead returns null for any index at or past it, and
     * legalPrefixCount never scans beyond it.
     */
    static final int MAX_CEMETERY_PLOTS = 32;
    static final int INITIAL_RESERVED_PLOTS = 8;
    /**
     * Grid shape: plot index i lands in column i % 4 and row i / 4, so 32 plots fill eight rows.
     */
    private static final int COLUMNS = 4;
    /**
     * Lateral distance between plot heads; each plot is one block wide, so two blocks stay between
     * neighbours.
     */
    private static final int COLUMN_SPACING = 3;
    /**
     * Outward distance between rows: a plot spans its head plus two body cells, leaving one block
     * before the next row's head.
     */
    private static final int ROW_SPACING = 4;
    /**
     * Offset of the farther body cell; the body array is two cells long whatever this value is,
     * and the two-element arrays in place() rely on that length.
     */
    private static final int BODY_LENGTH = 2;
    /**
     * Horizontal margin, in blocks, that hasCivicConflict adds on every side of a plot's bounding
     * box.
     */
    private static final int CIVIC_BUFFER = 2;

    private Graves() {}

    /**
     * Places a grave sign in the village cemetery for a dead villager. Returns the
     * marker position, or null when no plot could be used; partial ground changes are undone.
     */
    public static net.minecraft.class_2338 place(net.minecraft.class_3218 world,
                                                 net.minecraft.class_1646 dead,
                                                 net.minecraft.class_1282 cause) {
        // Nothing is placed unless the config allows terrain changes; each early null before the
        // ground loop leaves the world untouched.
        if (!com.allerel.sapience.config.SapienceConfig.get().allowTerrainModification) return null;
        var villages = VillageManager.getInstance();
        // A villager with no known village centre gets no grave.
        var center = villages.getVillageCenter(dead.method_5667());
        if (center == null) return null;
        var slot = villages.graveyardSlot(world, dead.method_24515(), center);
        if (slot == null) return null;

        net.minecraft.class_2338 markerPos = slot.markerPos();
        net.minecraft.class_2350 facing = slot.facing();
        // The slot is validated again here because the ground may have changed since
        // VillageManager chose it.
        if (!isLegalPlot(world, markerPos, facing)) return null;

        net.minecraft.class_2338[] body = bodyCells(markerPos, facing);
        // Ground states are captured before any write so restoreGround can put them back exactly.
        net.minecraft.class_2680[] oldGround = {
            world.method_8320(body[0].method_10074()),
            world.method_8320(body[1].method_10074())
        };
        // changed[i] is set only by a write that succeeded, so a rollback reverts exactly those
        // cells and leaves untouched ground alone.
        boolean[] changed = new boolean[2];
        for (int i = 0; i < body.length; ++i) {
            // Only ground in tag field_29822 that is not already field_10253 is replaced; the
            // other kinds isNaturalBurialGround accepts are kept as they are.
            if (oldGround[i].method_26164(net.minecraft.class_3481.field_29822)
                    && !oldGround[i].method_27852(net.minecraft.class_2246.field_10253)) {
                changed[i] = world.method_8501(body[i].method_10074(),
                                               net.minecraft.class_2246.field_10253.method_9564());
                // If the second cell's write fails, the first is reverted before giving up, so a
                // half-prepared plot is not left behind.
                if (!changed[i]) {
                    restoreGround(world, body, oldGround, changed);
                    return null;
                }
            }
        }

        // The marker's property value is derived from the slot facing's angle, so the sign turns
        // to match the slot.
        net.minecraft.class_2680 marker = net.minecraft.class_2246.field_10121.method_9564()
            .method_11657(net.minecraft.class_2508.field_11559,
                           net.minecraft.class_7718.method_45479(facing.method_10144()));
        // Failure covers both a rejected block write and a missing or different block entity; the
        // marker is removed only if that block is actually present, then the ground is restored.
        if (!world.method_8501(markerPos, marker)
                || !(world.method_8321(markerPos) instanceof net.minecraft.class_2625 sign)) {
            if (world.method_8320(markerPos).method_27852(net.minecraft.class_2246.field_10121)) {
                world.method_8650(markerPos, false);
            }
            restoreGround(world, body, oldGround, changed);
            return null;
        }

        // Only a custom name is used, so unnamed villagers read "A villager"; the damage source's
        // message id is passed on so causePhrase can match keywords in it.
        String name = dead.method_5797() != null ? dead.method_5797().getString() : "A villager";
        int day = villages.getDayAge();
        String cause_name = cause != null ? cause.method_5525() : null;
        String[] lines = graveLines(name, day, cause_name, epitaphLine(dead));
        net.minecraft.class_8242 text = sign.method_49853()
            .method_49857(0, net.minecraft.class_2561.method_43470(lines[0]))
            .method_49857(1, net.minecraft.class_2561.method_43470(lines[1]))
            .method_49857(2, net.minecraft.class_2561.method_43470(lines[2]))
            .method_49857(3, net.minecraft.class_2561.method_43470(lines[3]));
        sign.method_49840(text, true);
        sign.method_5431();
        return markerPos;
    }

    /**
     * Writes back the saved ground under each body cell whose earlier write succeeded; cells never
     * changed are not rewritten.
     */
    private static void restoreGround(net.minecraft.class_3218 world, net.minecraft.class_2338[] body,
                                      net.minecraft.class_2680[] oldGround, boolean[] changed) {
        for (int i = 0; i < body.length; ++i) {
            if (changed[i]) world.method_8501(body[i].method_10074(), oldGround[i]);
        }
    }

    /**
     * Composes a one-line epitaph: family first ("Beloved of Alice") then
     * village role. Null when there is nothing to record.
     */
    private static String epitaphLine(net.minecraft.class_1646 dead) {
        // Marriage takes priority over role: if the partner still has a brain with a non-blank
        // name, its first word is used, e.g. "Ann Smith" gives "Beloved of Ann". Otherwise the
        // role decides.
        var brain = com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance().getBrain(dead);
        if (brain != null && brain.getFamilySystem() != null && brain.getFamilySystem().isMarried()) {
            java.util.UUID partnerId = brain.getFamilySystem().getPartnerId();
            com.allerel.sapience.villager.brain.VillagerBrain partnerBrain = partnerId != null
                ? com.allerel.sapience.villager.brain.SmartVillagerManager.getInstance().getBrain(partnerId)
                : null;
            String partner = partnerBrain != null ? partnerBrain.getVillagerName() : null;
            if (partner != null && !partner.isBlank()) {
                return "Beloved of " + partner.trim().split(" ")[0];
            }
        }
        // The default branch covers CITIZEN, which gives no epitaph; a villager with no role also
        // gets null, so graveLines falls back to "rests here".
        var role = com.allerel.sapience.villager.village.VillageManager.getInstance().getRole(dead.method_5667());
        if (role == null) return null;
        return switch (role) {
            case FARMER -> "A farmer";
            case BUILDER -> "A builder";
            case WARRIOR -> "A defender";
            case MINER -> "A miner";
            case WOODCUTTER -> "A woodcutter";
            case TRADER -> "A trader";
            case LEADER -> "Led the village";
            default -> null;
        };
    }

    /**
     * Facing along the dominant horizontal axis toward the village centre. A null
     * centre or grave falls back to south.
     */
    public static net.minecraft.class_2350 facingToward(net.minecraft.class_2338 villageCenter,
                                                        net.minecraft.class_2338 gravePos) {
        // Ties go to the x axis, so a centre exactly diagonal to the grave, or on the grave itself
        // (dx = dz = 0), yields field_11034. Example: centre at x 10, z 3 and grave at x 0, z 0
        // give dx 10, dz 3, hence field_11034.
        if (villageCenter == null || gravePos == null) return net.minecraft.class_2350.field_11035;
        int dx = villageCenter.method_10263() - gravePos.method_10263();
        int dz = villageCenter.method_10260() - gravePos.method_10260();
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? net.minecraft.class_2350.field_11034 : net.minecraft.class_2350.field_11039;
        }
        return dz >= 0 ? net.minecraft.class_2350.field_11035 : net.minecraft.class_2350.field_11043;
    }

    /**
     * The deterministic cemetery planner. Plots move through adjacent columns
     * before stepping outward in rows; 32 plots make eight rows of four.
     */
    public static net.minecraft.class_2338 plannedHead(net.minecraft.class_2338 geomancyAnchor,
                                                       net.minecraft.class_2350 facing,
                                                       int plotIndex) {
        // Null inputs and out-of-range indices give null, which plannedHeadAtSurface passes
        // straight through.
        if (geomancyAnchor == null || facing == null || plotIndex < 0 || plotIndex >= MAX_CEMETERY_PLOTS) {
            return null;
        }
        // Example: index 6 gives column 2 and row 1, so the head sits 6 blocks to the side and 4
        // blocks outward from the anchor.
        int column = plotIndex % COLUMNS;
        int row = plotIndex / COLUMNS;
        net.minecraft.class_2350 lateral = facing.method_10170();
        // Rows step opposite the facing, the same direction bodyCells extends each body, so bodies
        // never reach back into the previous row.
        net.minecraft.class_2350 outward = facing.method_10153();
        return geomancyAnchor
            .method_10079(lateral, column * COLUMN_SPACING)
            .method_10079(outward, row * ROW_SPACING);
    }

    static net.minecraft.class_2338 plannedHeadAtSurface(net.minecraft.class_3218 world,
                                                         net.minecraft.class_2338 geomancyAnchor,
                                                         net.minecraft.class_2338 villageCenter,
                                                         int plotIndex) {
        // Facing is derived once from the anchor rather than per plot, so every plot in the grid
        // shares it, and legalPrefixCount checks with that same value.
        net.minecraft.class_2350 facing = facingToward(villageCenter, geomancyAnchor);
        net.minecraft.class_2338 horizontal = plannedHead(geomancyAnchor, facing, plotIndex);
        if (horizontal == null) return null;
        // Only x and z come from the planner; y is read from the heightmap column so each head
        // follows the terrain.
        int y = world.method_8624(net.minecraft.class_2902.class_2903.field_13203,
                                  horizontal.method_10263(), horizontal.method_10260());
        return new net.minecraft.class_2338(horizontal.method_10263(), y, horizontal.method_10260());
    }

    /**
     * Counts legal plots from index 0 and stops at the first null or illegal one, so plots after a
     * gap are never counted. cap is clamped to 0..32: with cap 8 and plot 3 illegal the result is
     * 3, and a negative cap gives 0.
     */
    static int legalPrefixCount(net.minecraft.class_3218 world, net.minecraft.class_2338 geomancyAnchor,
                                net.minecraft.class_2338 villageCenter, int cap) {
        net.minecraft.class_2350 facing = facingToward(villageCenter, geomancyAnchor);
        int count = 0;
        for (int i = 0; i < Math.min(Math.max(0, cap), MAX_CEMETERY_PLOTS); ++i) {
            net.minecraft.class_2338 head = plannedHeadAtSurface(world, geomancyAnchor, villageCenter, i);
            if (head == null || !isLegalPlot(world, head, facing)) break;
            ++count;
        }
        return count;
    }

    /** Body cells extend away from the headstone. */
    static net.minecraft.class_2338[] bodyCells(net.minecraft.class_2338 head, net.minecraft.class_2350 facing) {
        // Returns the cells one and two blocks past the head, away from the facing; callers index
        // the result as a two-element array.
        net.minecraft.class_2350 outward = facing.method_10153();
        return new net.minecraft.class_2338[]{
            head.method_10093(outward),
            head.method_10079(outward, BODY_LENGTH)
        };
    }

    /**
     * A plot is legal only if every carved/occupied square is open, replaceable, on one
     * surface plane, on natural burial ground, not in a village structure, and at
     * least two blocks from civic land after allowing one block of grade change.
     */
    static boolean isLegalPlot(net.minecraft.class_3218 world, net.minecraft.class_2338 head,
                               net.minecraft.class_2350 facing) {
        // The head and both body cells are judged as one unit, and the first failing cell rejects
        // the whole plot.
        net.minecraft.class_2338[] body = bodyCells(head, facing);
        net.minecraft.class_2338[] cells = {head, body[0], body[1]};
        var villages = VillageManager.getInstance();
        for (var cell : cells) {
            // Each cell's heightmap value must equal the head's y, which keeps all three squares
            // on one surface plane.
            if (world.method_8624(net.minecraft.class_2902.class_2903.field_13203,
                                  cell.method_10263(), cell.method_10260()) != head.method_10264()) return false;
            net.minecraft.class_2680 open = world.method_8320(cell);
            net.minecraft.class_2680 ground = world.method_8320(cell.method_10074());
            // A cell needs an open or replaceable block with no fluid, no block entity in it or
            // beneath it, and solid, fluid-free ground of an accepted kind; VillageManager's
            // structure test with margin 1 rejects anything in or under a building.
            if (!(open.method_26215() || open.method_45474()) || !world.method_8316(cell).method_15769()
                    || world.method_8321(cell) != null || world.method_8321(cell.method_10074()) != null
                    || !ground.method_26212(world, cell.method_10074())
                    || !ground.method_26227().method_15769()
                    || !isNaturalBurialGround(ground)
                    || villages.isInOrUnderStructure(cell, 1)) return false;
        }
        // The civic scan runs only after every cell passes, since it reads the widest area.
        return !hasCivicConflict(world, cells);
    }

    /**
     * field_10362 and field_10194 are refused even if they match the tag below; hasCivicConflict
     * also treats both as civic land.
     */
    private static boolean isNaturalBurialGround(net.minecraft.class_2680 ground) {
        if (ground.method_27852(net.minecraft.class_2246.field_10362)
                || ground.method_27852(net.minecraft.class_2246.field_10194)) return false;
        return ground.method_26164(net.minecraft.class_3481.field_29822)
            || ground.method_27852(net.minecraft.class_2246.field_10102)
            || ground.method_27852(net.minecraft.class_2246.field_10534);
    }

    private static boolean hasCivicConflict(net.minecraft.class_3218 world,
                                            net.minecraft.class_2338[] cells) {
        // Builds the x/z bounding box of the cells, widens it by CIVIC_BUFFER and scans the head's
        // layer plus the layer below. Example: cells at x 0 and z 0 to 2 give x -2..2 and z -2..4,
        // so 70 positions across the two layers.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        int y = cells[0].method_10264();
        for (var cell : cells) {
            minX = Math.min(minX, cell.method_10263()); maxX = Math.max(maxX, cell.method_10263());
            minZ = Math.min(minZ, cell.method_10260()); maxZ = Math.max(maxZ, cell.method_10260());
        }
        for (int x = minX - CIVIC_BUFFER; x <= maxX + CIVIC_BUFFER; ++x) {
            for (int z = minZ - CIVIC_BUFFER; z <= maxZ + CIVIC_BUFFER; ++z) {
                for (int dy = -1; dy <= 0; ++dy) {
                    var p = new net.minecraft.class_2338(x, y + dy, z);
                    var state = world.method_8320(p);
                    // A conflict is either listed block, any class_2302 or class_2508 instance
                    // (class_2508 is the class whose property place() sets on markers, so existing
                    // markers count), any block entity, or any fluid.
                    if (state.method_27852(net.minecraft.class_2246.field_10362)
                            || state.method_27852(net.minecraft.class_2246.field_10194)
                            || state.method_26204() instanceof net.minecraft.class_2302
                            || state.method_26204() instanceof net.minecraft.class_2508
                            || world.method_8321(p) != null
                            || !state.method_26227().method_15769()) return true;
                }
            }
        }
        return false;
    }

    /** Four sign lines: name, epithet or epitaph, day, and cause. */
    public static String[] graveLines(String villagerName, int day, String deathCauseKey, String epitaph) {
        // Example: "Ann the Brave" splits at " the " into "Ann" and "the Brave" and the epitaph is
        // dropped; plain "Ann" takes the epitaph instead, or "rests here" when there is none.
        String full = (villagerName == null || villagerName.isBlank()) ? "A villager" : villagerName.trim();
        int split = full.indexOf(" the ");
        String first = split > 0 ? full.substring(0, split).trim() : full;
        String second = split > 0 ? full.substring(split + 1).trim()
            : (epitaph != null && !epitaph.isBlank() ? epitaph.trim() : "rests here");
        // A negative day count is shown as Day 0.
        String third = "Day " + Math.max(0, day);
        return new String[]{first, second, third, causePhrase(deathCauseKey)};
    }

    /**
     * Overload with no epitaph, so line two is the epithet or "rests here".
     */
    public static String[] graveLines(String villagerName, int day, String deathCauseKey) {
        return graveLines(villagerName, day, deathCauseKey, null);
    }

    /**
     * Maps a damage-source message id to a short phrase for
     * line four of the grave sign.
     */
    public static String causePhrase(String deathCauseKey) {
        // Checks run in order and the first match wins, so a key containing both "fire" and
        // "player" reads "burned". Matching uses lower-cased substrings, except "mob", which must
        // match exactly; null or unmatched keys give an empty line.
        if (deathCauseKey == null) return "";
        String k = deathCauseKey.toLowerCase(java.util.Locale.ROOT);
        if (k.contains("fire") || k.contains("lava") || k.contains("burn")) return "burned";
        if (k.contains("drown")) return "drowned";
        if (k.contains("fall") || k.contains("outofworld") || k.contains("out_of_world")) return "fell";
        if (k.contains("explos") || k.contains("blast")) return "blasted";
        if (k.contains("starv")) return "starved";
        if (k.contains("freez") || k.contains("frost") || k.contains("cold")) return "froze";
        if (k.equals("mob") || k.contains("attack") || k.contains("player")
                || k.contains("arrow") || k.contains("sting")
                || k.contains("thorn") || k.contains("sweetberry") || k.contains("cactus")) return "slain";
        return "";
    }

    /**
     * The one-line death sentence for a villager, worded by cause.
     */
    public static String deathSentence(String villagerName, String deathCauseKey, String attackerName) {
        // Reuses causePhrase, so any key it cannot match, null included, falls to "has died"; only
        // the "slain" wording uses the attacker name, and only when it is non-blank.
        String name = (villagerName == null || villagerName.isBlank()) ? "A villager" : villagerName.trim();
        return switch (causePhrase(deathCauseKey)) {
            case "burned" -> name + " burned to death.";
            case "drowned" -> name + " drowned.";
            case "fell" -> name + " fell to their death.";
            case "blasted" -> name + " was caught in a blast.";
            case "starved" -> name + " starved.";
            case "froze" -> name + " froze to death.";
            case "slain" -> (attackerName != null && !attackerName.isBlank())
                ? name + " was slain by " + attackerName.trim() + "."
                : name + " was slain.";
            default -> name + " has died.";
        };
    }
}
