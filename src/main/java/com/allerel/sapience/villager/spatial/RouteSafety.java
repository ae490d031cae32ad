/*
 * Decides whether a villager route, and the ground around its nodes, is safe enough to follow.
 * Small static helpers judge single cases from plain ints and booleans, such as drop heights,
 * knockback edges and exposure sequences. World-aware helpers read block and fluid states around
 * one position. Path methods walk the nodes from the path's current index onward and combine those
 * helpers. isSafeReachable chains the basic checks, and isSafeTacticalReachable adds stricter ones
 * on top. Several path checks use the same rule: a route may start exposed and walk out of it, but
 * it is rejected once exposure returns after an unexposed node.
 */
package com.allerel.sapience.villager.spatial;

import net.minecraft.class_11;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2902;
import net.minecraft.class_3481;
import net.minecraft.class_3486;

/** Hazard predicates for villager routes. */
public final class RouteSafety {
    /**
     * Holds no state; every method works only on its arguments and the level passed in.
     */
    private RouteSafety() {}

    /**
     * The feet cell must hold the fluid, and so must at least one of the support or head cells.
     * Feet and head gives true, feet alone gives false, and no fluid at the feet gives false
     * whatever the other two hold.
     */
    public static boolean isDeepWaterColumn(boolean feetWater, boolean supportWater,
            boolean headWater) {
        return feetWater && (supportWater || headWater);
    }

    /**
     * A null level or path reports no crossing, so a false result is not by itself proof that a
     * path exists.
     */
    public static boolean crossesDeepWater(class_1937 level, class_11 path) {
        if (level == null || path == null) return false;
        // Starts one past the current index because the villager already stands on the current
        // node; Math.max guards a negative index. With current index 2 on a 6-node path, nodes 3,
        // 4 and 5 are checked; with the current index at the last node, the loop never runs.
        for (int i = Math.max(0, path.method_39() + 1); i < path.method_38(); i++) {
            class_2338 pos = path.method_40(i).method_22879();
            boolean feet = level.method_8316(pos).method_15767(class_3486.field_15517);
            // The same tag test is repeated at the feet position's method_10074 and method_10084
            // neighbours, which the code names support and head.
            boolean support = level.method_8316(pos.method_10074())
                    .method_15767(class_3486.field_15517);
            boolean head = level.method_8316(pos.method_10084())
                    .method_15767(class_3486.field_15517);
            if (isDeepWaterColumn(feet, support, head)) return true;
        }
        return false;
    }

    /** True when the route enters water after dry ground, or never leaves the water it starts in. */
    public static boolean entersOrEndsInWater(class_1937 level, class_11 path) {
        // An empty path has no node to test and reports false.
        if (level == null || path == null || path.method_38() == 0) return false;
        // Clamps the current index into 0..count-1, so an index past the end reads the last node:
        // index 9 on a 5-node path becomes 4.
        int start = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        boolean startedInWater = level.method_8316(path.method_40(start).method_22879())
                .method_15767(class_3486.field_15517);
        // Seeding the flag from the start node means a dry start makes any later wet node count as
        // entering water. Trace: dry then wet returns true at the second node; wet, wet, dry, wet
        // returns true at the fourth; wet, wet returns true at the end.
        boolean sawDryGround = !startedInWater;
        for (int i = start + 1; i < path.method_38(); i++) {
            boolean water = level.method_8316(path.method_40(i).method_22879())
                    .method_15767(class_3486.field_15517);
            // This test must come before the flag update, so that a dry node only arms the check
            // for the nodes after it.
            if (water && sawDryGround) return true;
            if (!water) sawDryGround = true;
        }
        // A route that starts in water counts only if it never reaches dry ground.
        return startedInWater && !sawDryGround;
    }

    public static boolean entersUnstableCanopy(class_1937 level, class_11 path) {
        // Uses the same clamped start and start-state seeding as entersOrEndsInWater.
        if (level == null || path == null || path.method_38() == 0) return false;
        int start = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        boolean startedUnstable = unstableCanopyFooting(level, path.method_40(start).method_22879());
        boolean reachedStable = !startedUnstable;
        for (int i = start + 1; i < path.method_38(); i++) {
            boolean unstable = unstableCanopyFooting(level, path.method_40(i).method_22879());
            if (unstable && reachedStable) return true;
            if (!unstable) reachedStable = true;
        }
        // Unlike the water check, a route that stays on unstable footing from start to end is not
        // rejected. Only a return to unstable footing after stable footing counts.
        return false;
    }

    /** Leaves, or logs touching leaves, count as unstable footing. */
    private static boolean unstableCanopyFooting(class_1937 level, class_2338 feet) {
        // The footing is the block at the feet position's method_10074 neighbour; the feet cell
        // itself is not examined.
        class_2680 footing = level.method_8320(feet.method_10074());
        if (footing.method_26164(class_3481.field_15503)) return true;
        // A footing block that carries neither tag is stable, with no neighbour check.
        if (!footing.method_26164(class_3481.field_15475)) return false;
        class_2338 support = feet.method_10074();
        // class_2350.values() yields every enum constant, so neighbours in every direction of the
        // support block are checked, including the feet cell.
        for (class_2350 direction : class_2350.values()) {
            if (level.method_8320(support.method_10093(direction))
                    .method_26164(class_3481.field_15503)) return true;
        }
        return false;
    }

    public static boolean isSafeReachable(class_1937 level, class_11 path) {
        // Short-circuits from left to right, so later world reads are skipped once a check fails.
        // With a null level, every level-based check reports false, and the result rests only on
        // path, method_21655 and containsDamagingDrop.
        return path != null && path.method_21655() && !crossesDeepWater(level, path)
                && !containsDamagingDrop(path) && !entersOrBordersContactHazard(level, path)
                && !entersUnstableCanopy(level, path);
    }

    /** Checks the whole 3x3x3 neighbourhood around the feet. */
    public static boolean bordersContactHazard(class_1937 level, class_2338 feet) {
        if (level == null || feet == null) return false;
        // Covers 27 cells, the feet cell included, at one block of offset in every axis.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    class_2338 pos = feet.method_10069(dx, dy, dz);
                    class_2680 state = level.method_8320(pos);
                    // A cell is a hazard if it is one of seven listed blocks, if its fluid carries
                    // tag field_15518, or if it is one of two further blocks whose boolean
                    // property field_12548 is present and true. Presence is checked with
                    // method_28498 before method_11654 reads the value.
                    if (state.method_27852(class_2246.field_16999)
                            || state.method_27852(class_2246.field_10029)
                            || state.method_27852(class_2246.field_10606)
                            || state.method_27852(class_2246.field_10036)
                            || state.method_27852(class_2246.field_22089)
                            || state.method_27852(class_2246.field_10092)
                            || state.method_27852(class_2246.field_27879)
                            || state.method_26227().method_15767(class_3486.field_15518)
                            || ((state.method_27852(class_2246.field_17350)
                                    || state.method_27852(class_2246.field_23860))
                                    && state.method_28498(class_2741.field_12548)
                                    && state.method_11654(class_2741.field_12548))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Checks the nodes still ahead of the current one. */
    public static boolean entersOrBordersContactHazard(class_1937 level, class_11 path) {
        if (level == null || path == null || path.method_38() == 0) return false;
        // Starts one past the current node and clamps to the count, not count-1. When the current
        // node is the last one or beyond, the loop is empty and the result is false: 5 nodes at
        // index 4 give a start of 5.
        int start = Math.max(0, Math.min(path.method_39() + 1, path.method_38()));
        for (int i = start; i < path.method_38(); i++) {
            if (bordersContactHazard(level, path.method_40(i).method_22879())) return true;
        }
        return false;
    }

    /** True if exposure, once cleared, never returns along the rest of the route. */
    public static boolean clearsContactHazardWithoutReentry(class_1937 level, class_11 path) {
        if (level == null || path == null || path.method_38() == 0) return false;
        // Unlike entersOrBordersContactHazard, the current node is included, so the villager's
        // present exposure decides how the sequence starts.
        int start = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        // After clamping, count - start is at least 1, so the array is never empty here.
        boolean[] exposed = new boolean[path.method_38() - start];
        for (int i = start; i < path.method_38(); i++) {
            exposed[i - start] = bordersContactHazard(level,
                    path.method_40(i).method_22879());
        }
        return contactHazardExposureSequenceSafe(exposed);
    }

    static boolean contactHazardExposureSequenceSafe(boolean... exposed) {
        // An empty or null sequence returns false, and here false means not safe, the reverse of
        // the other hazard checks.
        if (exposed == null || exposed.length == 0) return false;
        // True only if some element is unexposed and no exposed element follows the first
        // unexposed one. [T,T,F,F] gives true; [T,F,T] gives false; [T,T] gives false because
        // exposure never clears; [F] gives true.
        boolean sawUnexposed = !exposed[0];
        for (int i = 1; i < exposed.length; i++) {
            if (exposed[i] && sawUnexposed) return false;
            if (!exposed[i]) sawUnexposed = true;
        }
        return sawUnexposed;
    }

    // Falls of more than three blocks cause damage.
    public static boolean isDamagingDrop(int fromFeetY, int toFeetY) {
        // The comparison is strict, and a rise gives a negative difference. From feet Y 70,
        // landing at 67 (3) is not damaging, while 66 (4) is.
        return fromFeetY - toFeetY > 3;
    }

    /** A drop of more than one block cannot be climbed back up. */
    public static boolean isIrreversibleTacticalDrop(int fromFeetY, int toFeetY) {
        // From feet Y 70, a step to 69 passes and a step to 68 counts.
        return fromFeetY - toFeetY > 1;
    }

    public static boolean containsIrreversibleTacticalDrop(class_11 path) {
        // A route of fewer than two nodes has no step to measure.
        if (path == null || path.method_38() < 2) return false;
        int start = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        int previousY = path.method_40(start).method_22879().method_10264();
        // Only adjacent nodes are compared, so a descent of one block per node never trips this,
        // however long it runs.
        for (int i = start + 1; i < path.method_38(); i++) {
            int y = path.method_40(i).method_22879().method_10264();
            if (isIrreversibleTacticalDrop(previousY, y)) return true;
            previousY = y;
        }
        return false;
    }

    /** A descent of more than three blocks spread over fewer transitions than blocks dropped. */
    public static boolean isCompressedDamagingDescent(int verticalDrop, int pathTransitions) {
        // A drop of 5 over 4 transitions is compressed; 5 over 5 is not; 3 over 1 is not, because
        // the drop must exceed three.
        return verticalDrop > 3 && pathTransitions < verticalDrop;
    }

    /**
     * Rejects a route with a single damaging drop, or with a damaging descent compressed into
     * few transitions within twelve nodes.
     */
    public static boolean containsDamagingDrop(class_11 path) {
        if (path == null || path.method_38() < 2) return false;
        int start = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        int previousY = path.method_40(start).method_22879().method_10264();
        // First pass: any single step falling more than three blocks.
        for (int i = start + 1; i < path.method_38(); i++) {
            int feetY = path.method_40(i).method_22879().method_10264();
            if (isDamagingDrop(previousY, feetY)) return true;
            previousY = feetY;
        }
        // Second pass: from each node up to the one before last, compares against every node up to
        // twelve transitions ahead. Y values 70, 69, 67, 65 have no step over three, but 70 to 65
        // drops 5 over 3 transitions and is rejected.
        for (int from = start; from < path.method_38() - 1; from++) {
            int fromY = path.method_40(from).method_22879().method_10264();
            // Caps the window at the last node, so windows near the end are shorter than twelve.
            int lastTransition = Math.min(path.method_38() - 1, from + 12);
            for (int to = from + 1; to <= lastTransition; to++) {
                if (isCompressedDamagingDescent(fromY - path.method_40(to).method_22879().method_10264(),
                        to - from)) return true;
            }
        }
        return false;
    }

    /** An unblocked side is damaging if it has no landing or a damaging one. */
    public static boolean isDamagingKnockbackEdge(boolean sideBlocked, int stepY,
            Integer nominalLandingFeetY) {
        // A blocked side is never damaging. An open side with no landing found counts as damaging:
        // stepY 64 with a landing at 60 drops 4 and counts.
        return !sideBlocked && (nominalLandingFeetY == null
                || isDamagingDrop(stepY, nominalLandingFeetY));
    }

    /** Same edge, measured from one block above the feet. */
    public static boolean isDamagingMovingKnockbackEdge(boolean sideBlocked, int stepY,
            Integer pivotLandingFeetY) {
        // Adding one to stepY makes this stricter than the nominal edge. With stepY 64 and a
        // landing at 61, the drop is 65 - 61 = 4, which is damaging, while the nominal edge sees
        // only 3.
        return !sideBlocked && (pivotLandingFeetY == null
                || isDamagingDrop(stepY + 1, pivotLandingFeetY));
    }

    /** Checks the first cell and, if it is open, the cell beyond it. */
    public static boolean isDamagingMovingKnockbackCorridor(int stepY,
            boolean firstCellBlocked, Integer firstPivotY,
            boolean secondCellBlocked, Integer secondPivotY) {
        // && binds tighter than ||, so the second cell counts only when it is not blocked. A
        // blocked first cell gives false whatever the second cell holds.
        return !firstCellBlocked && (isDamagingMovingKnockbackEdge(false, stepY, firstPivotY)
                || !secondCellBlocked
                && isDamagingMovingKnockbackEdge(false, stepY, secondPivotY));
    }

    private static boolean blocksLateralKnockback(class_1937 level, class_2338 feet) {
        // The side is blocked if method_1110 is false for the shape of either the feet cell or the
        // cell at its method_10084 neighbour.
        return !level.method_8320(feet)
                .method_26220(level, feet).method_1110()
                || !level.method_8320(feet.method_10084())
                .method_26220(level, feet.method_10084()).method_1110();
    }

    private static Integer firstKnockbackLandingFeetY(class_1937 level, class_2338 knockedFeet) {
        // Searches depths 1 to 4 only and returns null if none of the four cells qualifies.
        // Callers treat null as a damaging edge, so nothing found within four counts as a fall.
        for (int depth = 1; depth <= 4; depth++) {
            class_2338 support = knockedFeet.method_10087(depth);
            if (!level.method_8320(support).method_26220(level, support).method_1110()) {
                // Returns the found cell's Y plus one as the landing feet height: a cell at Y 62
                // gives 63.
                return support.method_10264() + 1;
            }
        }
        return null;
    }

    public static boolean bordersDamagingDrop(class_1937 level, class_2338 feet) {
        if (level == null || feet == null) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Skips the centre, leaving the eight same-level neighbours, diagonals included.
                if (dx == 0 && dz == 0) continue;
                class_2338 stepped = feet.method_10069(dx, 0, dz);
                boolean blocked = blocksLateralKnockback(level, stepped);
                // The landing search is skipped for blocked sides, because isDamagingKnockbackEdge
                // returns false for them anyway.
                Integer nominalLanding = blocked ? null : firstKnockbackLandingFeetY(level, stepped);
                if (isDamagingKnockbackEdge(blocked, feet.method_10264(), nominalLanding)) return true;
            }
        }
        return false;
    }

    public static boolean bordersMovingKnockbackDrop(class_1937 level, class_2338 feet) {
        if (level == null || feet == null) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                class_2338 firstCell = feet.method_10069(dx, 0, dz);
                boolean firstBlocked = blocksLateralKnockback(level, firstCell);
                Integer firstPivot = firstBlocked ? null
                        : firstKnockbackLandingFeetY(level, firstCell);
                // The second cell lies two steps out in the same direction, so diagonal corridors
                // reach offsets such as (2, 2).
                class_2338 secondCell = feet.method_10069(dx * 2, 0, dz * 2);
                // Inherits a blocked first cell, so nothing beyond a blocked cell is probed.
                boolean secondBlocked = firstBlocked
                        || blocksLateralKnockback(level, secondCell);
                Integer secondPivot = secondBlocked ? null
                        : firstKnockbackLandingFeetY(level, secondCell);
                if (isDamagingMovingKnockbackCorridor(feet.method_10264(), firstBlocked, firstPivot,
                        secondBlocked, secondPivot)) return true;
            }
        }
        return false;
    }

    public static boolean entersOrBordersDamagingDrop(class_1937 level, class_11 path) {
        // Unlike the canopy check, this one also rejects a route that starts exposed and never
        // reaches unexposed ground.
        if (level == null || path == null || path.method_38() == 0) return false;
        int start = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        boolean startedExposed = bordersDamagingDrop(level, path.method_40(start).method_22879());
        boolean reachedBufferedGround = !startedExposed;
        for (int i = start + 1; i < path.method_38(); i++) {
            boolean exposed = bordersDamagingDrop(level, path.method_40(i).method_22879());
            if (exposed && reachedBufferedGround) return true;
            if (!exposed) reachedBufferedGround = true;
        }
        return startedExposed && !reachedBufferedGround;
    }

    public static boolean entersOrBordersMovingKnockbackDrop(class_1937 level, class_11 path) {
        // Uses the same start-exposure rule as entersOrBordersDamagingDrop, with the two-cell
        // corridor test in place of the single edge.
        if (level == null || path == null || path.method_38() == 0) return false;
        int start = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        boolean startedExposed = bordersMovingKnockbackDrop(level,
                path.method_40(start).method_22879());
        boolean reachedBufferedGround = !startedExposed;
        for (int i = start + 1; i < path.method_38(); i++) {
            boolean exposed = bordersMovingKnockbackDrop(level, path.method_40(i).method_22879());
            if (exposed && reachedBufferedGround) return true;
            if (!exposed) reachedBufferedGround = true;
        }
        return startedExposed && !reachedBufferedGround;
    }

    /**
     * Applies the same per-column test as crossesDeepWater, here to an arbitrary position.
     */
    private static boolean deepWaterAt(class_1937 level, class_2338 pos) {
        boolean feet = level.method_8316(pos).method_15767(class_3486.field_15517);
        boolean support = level.method_8316(pos.method_10074()).method_15767(class_3486.field_15517);
        boolean head = level.method_8316(pos.method_10084()).method_15767(class_3486.field_15517);
        return isDeepWaterColumn(feet, support, head);
    }

    public static boolean exceedsSubsurfaceBaseline(int routeFeetY, int openSurfaceFeetY,
            int maxDepthBelowOpening) {
        // With the opening at 70, a route at 62 and a limit of 6, the depth is 8, which exceeds 6
        // and is rejected; a negative depth never exceeds a non-negative limit.
        return openSurfaceFeetY - routeFeetY > maxDepthBelowOpening;
    }

    /** Rejects nodes deeper below the surface than the start node or the given depth allows. */
    public static boolean entersDeepSubsurface(class_1937 level, class_11 path,
            int maxDepthBelowOpening) {
        if (level == null || path == null || path.method_38() == 0) return false;
        int start = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        var startPos = path.method_40(start).method_22879();
        // The reference height comes from method_8624 with heightmap type field_13203, read in
        // each node's own column.
        int openSurfaceFeetY = level.method_8624(class_2902.class_2903.field_13203,
                startPos.method_10263(), startPos.method_10260());
        // Depth of the start node below its own opening, floored at zero for starts above it.
        int entryDepth = Math.max(0, openSurfaceFeetY - startPos.method_10264());
        // Lets a route that already starts deep go as deep as it began. Opening 70, start 60 and
        // limit 6 give an allowed depth of 10; a later node at 59 under an opening of 70 is 11
        // deep and is rejected.
        int allowedDepth = Math.max(Math.max(0, maxDepthBelowOpening), entryDepth);
        for (int i = start + 1; i < path.method_38(); i++) {
            var pos = path.method_40(i).method_22879();
            int surfaceFeetY = level.method_8624(class_2902.class_2903.field_13203,
                    pos.method_10263(), pos.method_10260());
            if (exceedsSubsurfaceBaseline(pos.method_10264(), surfaceFeetY, allowedDepth)) return true;
        }
        return false;
    }

    /** Deep water at the feet or in a horizontally adjacent column, one level down included. */
    public static boolean bordersDeepWater(class_1937 level, class_2338 feet) {
        if (level == null || feet == null) return false;
        if (deepWaterAt(level, feet)) return true;
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            var side = feet.method_10093(direction);
            // Also checking one level below each side catches deep water next to a ledge that
            // drops down from the feet level.
            if (deepWaterAt(level, side) || deepWaterAt(level, side.method_10074())) return true;
        }
        return false;
    }

    public static boolean entersOrBordersDeepWater(class_1937 level, class_11 path) {
        // Uses the same start-exposure rule as entersOrBordersDamagingDrop.
        if (level == null || path == null || path.method_38() == 0) return false;
        int start = Math.max(0, Math.min(path.method_39(), path.method_38() - 1));
        boolean startedExposed = bordersDeepWater(level, path.method_40(start).method_22879());
        boolean reachedBufferedGround = !startedExposed;
        for (int i = start + 1; i < path.method_38(); i++) {
            boolean exposed = bordersDeepWater(level, path.method_40(i).method_22879());
            if (exposed && reachedBufferedGround) return true;
            if (!exposed) reachedBufferedGround = true;
        }
        return startedExposed && !reachedBufferedGround;
    }

    public static boolean isSafeTacticalReachable(class_1937 level, class_11 path) {
        // Includes every check of isSafeReachable, then adds the water, irreversible-drop,
        // deep-water border, drop border and depth checks. It allows at most 6 blocks below the
        // opening unless the route starts deeper.
        return isSafeReachable(level, path) && !entersOrEndsInWater(level, path)
                && !containsIrreversibleTacticalDrop(path)
                && !entersOrBordersDeepWater(level, path)
                && !entersOrBordersDamagingDrop(level, path)
                && !entersDeepSubsurface(level, path, 6);
    }
}
