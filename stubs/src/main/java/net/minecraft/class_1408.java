// Stand-in for Minecraft 1.21.1 entity/ai/pathing/EntityNavigation (intermediary class_1408): only the members the mod uses.
package net.minecraft;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Moves its mob along a path, node by node, through the mob's move control. Paths are found as the game
 * finds them, by a bounded A* search over the cells the mob can stand in (see {@link #findPath}): round
 * walls, ponds and trees, and through the doors the mob may use. A target out of reach gives a path to
 * the closest cell found, which does not reach its target.
 */
public abstract class class_1408 {
    private static final int STUCK_TICKS = 60;

    protected final class_1308 field_6684;
    protected final class_1937 field_6677;
    protected class_11 field_6681;
    protected double field_6668;
    protected final class_8 field_6678;
    /** currentTarget: the position the current path was found for */
    private class_2338 field_20293;
    /** currentDistance: the reach the current path was found with */
    private int field_20294;
    /** rangeMultiplier */
    private float field_21642 = 1.0F;
    private int tickCount;
    private int currentNodeTicks;
    private class_243 lastProgressPos = class_243.field_1353;
    private int lastProgressTick;

    protected class_1408(class_1308 entity, class_1937 world) {
        this.field_6684 = entity;
        this.field_6677 = world;
        this.field_6678 = method_6336();
    }

    /** createPathNodeNavigator: the node maker of this navigation. */
    protected abstract class_8 method_6336();

    /** getNodeMaker */
    public class_8 method_6342() { return field_6678; }

    /** setCanSwim */
    public void method_6354(boolean canSwim) { field_6678.setCanSwim(canSwim); }

    /** setRangeMultiplier */
    public void method_23964(float rangeMultiplier) { this.field_21642 = rangeMultiplier; }

    /** resetNode: restarts the timeout of the node being walked to. */
    private void method_26085() {
        currentNodeTicks = 0;
        lastProgressTick = tickCount;
        lastProgressPos = field_6684.method_19538();
    }

    /** getCurrentPath */
    public class_11 method_6345() { return field_6681; }

    /** getTargetPos: the target of the current path (the position asked for). */
    public class_2338 method_6355() { return field_20293; }

    /** isIdle: no path, or the path is walked. */
    public boolean method_6357() { return field_6681 == null || field_6681.method_46(); }

    /** stop */
    public void method_6340() {
        field_6681 = null;
    }

    /** findPathTo(BlockPos, int distance) */
    public class_11 method_6348(class_2338 target, int distance) {
        if (target == null) return null;
        if (field_6681 != null && !field_6681.method_46() && target.equals(field_20293) && distance == field_20294) {
            return field_6681;
        }
        class_11 path = findPath(field_6684.method_24515(), target.method_10062(), distance);
        if (path != null) {
            field_20293 = target.method_10062();
            field_20294 = distance;
            method_26085();
        }
        return path;
    }

    /** findPathTo(Entity, int distance) */
    public class_11 method_6349(class_1297 entity, int distance) {
        return method_6348(entity.method_24515(), distance);
    }

    /** startMovingTo(double, double, double, double speed) */
    public boolean method_6337(double x, double y, double z, double speed) {
        return method_6334(method_6348(class_2338.method_49637(x, y, z), 1), speed);
    }

    /** startMovingTo(Entity, double speed) */
    public boolean method_6335(class_1297 entity, double speed) {
        class_11 path = method_6349(entity, 1);
        return path != null && method_6334(path, speed);
    }

    /** startMovingAlong(Path, double speed) */
    public boolean method_6334(class_11 path, double speed) {
        if (path == null) {
            field_6681 = null;
            return false;
        }
        if (!path.method_41(field_6681)) field_6681 = path;
        if (method_6357()) return false;
        if (field_6681.method_38() <= 0) return false;
        field_6668 = speed;
        method_26085();
        return true;
    }

    /** tick: walks the current path. */
    public void method_6360() {
        tickCount++;
        if (method_6357()) return;
        class_11 path = field_6681;
        class_243 pos = field_6684.method_19538();
        float width = field_6684.method_17681();
        double reach = width > 0.75F ? width / 2.0F : 0.75F - width / 2.0F;
        while (!path.method_46()) {
            class_243 node = path.method_47(field_6684, path.method_39());
            double dx = node.field_1352 - pos.field_1352;
            double dz = node.field_1350 - pos.field_1350;
            boolean closeEnough = Math.abs(dx) < reach && Math.abs(dz) < reach
                    && Math.abs(node.field_1351 - pos.field_1351) < 1.0;
            if (!closeEnough) break;
            path.method_44();
            currentNodeTicks = 0;
        }
        if (path.method_46()) {
            field_6684.method_5962().stop();
            return;
        }
        currentNodeTicks++;
        if (pos.method_1025(lastProgressPos) >= 0.0625) {
            lastProgressPos = pos;
            lastProgressTick = tickCount;
        } else if (tickCount - lastProgressTick > STUCK_TICKS) {
            method_6340();
            field_6684.method_5962().stop();
            return;
        }
        class_243 node = path.method_47(field_6684, path.method_39());
        field_6684.method_5962().method_6239(node.field_1352, node.field_1351, node.field_1350, field_6668);
    }

    /** Whether a mob can stand with its feet in the cell. */
    protected boolean canStandIn(class_2338 feet) {
        if (!passable(feet) || !passable(feet.method_10084())) return false;
        class_2338 below = feet.method_10074();
        class_2680 floor = field_6677.method_8320(below);
        if (!floor.method_26220(field_6677, below).method_1110()) {
            if (!field_6678.method_46738() && floor.method_26220(field_6677, below).method_1105(class_2350.class_2351.field_11052) > 1.0) {
                return false;
            }
            return true;
        }
        return field_6678.method_22() && !field_6677.method_8316(feet).method_15769();
    }

    /** Whether a body can be in the cell: no collision, or a door it may use. */
    protected boolean passable(class_2338 pos) {
        class_2680 state = field_6677.method_8320(pos);
        if (state.method_26204() instanceof class_2323 door) {
            boolean open = state.method_11654(class_2323.field_10945);
            return open ? field_6678.method_23() || field_6678.method_24()
                    : field_6678.method_24() && door.canOpenByHand();
        }
        if (!state.method_26227().method_15769()) {
            return state.method_26227().method_15767(class_3486.field_15517);
        }
        return state.method_26220(field_6677, pos).method_1110();
    }

    /**
     * findPath: a bounded A* search over standing cells, as the game's path finder does with its land node
     * maker. From a cell the mob goes to each of the four cells beside it: at the same height, a block up
     * (with room over its head to jump) or down a drop of up to three blocks. A step costs its length plus
     * the penalty of the cell it enters; cells are taken in order of cost so far plus 1.5 times the straight
     * distance left. The search takes at most 16 cells per block of follow range (times the range
     * multiplier) and no walk longer than the follow range. A cell within the distance of the target ends
     * it; when none is reached, the path leads to the cell found closest to the target and does not reach it.
     */
    private class_11 findPath(class_2338 from, class_2338 target, int distance) {
        double followRange = field_6684.method_5996(class_5134.field_23717) != null
                ? field_6684.method_45325(class_5134.field_23717) : 16.0;
        int budget = (int) (followRange * 16.0 * field_21642);
        class_2338 start = from;
        for (int down = 0; down < 3 && !canStandIn(start) && passable(start.method_10074()); down++) {
            start = start.method_10074();
        }
        Cell first = new Cell(start, null, 0.0F, 0.0F, (float) (Math.sqrt(start.method_10262(target)) * 1.5));
        PriorityQueue<Cell> open = new PriorityQueue<>(Comparator.comparingDouble(c -> c.rank));
        Map<Long, Float> bestCost = new HashMap<>();
        Set<Long> visited = new HashSet<>();
        open.add(first);
        bestCost.put(start.method_10063(), 0.0F);
        Cell nearest = first;
        Cell reached = null;
        int[][] sides = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!open.isEmpty() && visited.size() < budget) {
            Cell cell = open.poll();
            if (!visited.add(cell.pos.method_10063())) continue;
            if (within(cell.pos, target, distance)) {
                reached = cell;
                break;
            }
            for (int[] side : sides) {
                class_2338 next = neighbour(cell.pos, side[0], side[1]);
                if (next == null || visited.contains(next.method_10063())) continue;
                float step = (float) Math.sqrt(cell.pos.method_10262(next));
                float length = cell.length + step;
                float cost = cell.cost + step + penalty(next);
                Float known = bestCost.get(next.method_10063());
                if (length >= followRange || known != null && known <= cost) continue;
                bestCost.put(next.method_10063(), cost);
                double left = Math.sqrt(next.method_10262(target));
                Cell found = new Cell(next, cell, cost, length, (float) (cost + left * 1.5));
                open.add(found);
                double nearestLeft = Math.sqrt(nearest.pos.method_10262(target));
                if (left < nearestLeft || left == nearestLeft && cost < nearest.cost) nearest = found;
            }
        }
        LinkedList<class_9> nodes = new LinkedList<>();
        for (Cell c = reached != null ? reached : nearest; c != null; c = c.previous) {
            nodes.addFirst(new class_9(c.pos.method_10263(), c.pos.method_10264(), c.pos.method_10260()));
        }
        return new class_11(nodes, target, reached != null);
    }

    /** The cell a step to the side (dx, dz) leads to: level, a block up or down a drop of up to three; null when none. */
    private class_2338 neighbour(class_2338 at, int dx, int dz) {
        class_2338 side = at.method_10069(dx, 0, dz);
        if (canStandIn(side)) return side;
        if (!passable(side) || !passable(side.method_10084())) {
            class_2338 up = side.method_10084();
            return canStandIn(up) && passable(at.method_10069(0, 2, 0)) ? up : null;
        }
        for (int drop = 1; drop <= 3; drop++) {
            class_2338 down = side.method_10069(0, -drop, 0);
            if (canStandIn(down)) return down;
            if (!passable(down)) return null;
        }
        return null;
    }

    /** The cost of entering a cell beyond its length, as the game's path node penalties: water 8, fire 16. */
    private float penalty(class_2338 feet) {
        if (field_6677.method_8316(feet).method_15767(class_3486.field_15517)) return 8.0F;
        boolean burning = field_6677.method_8320(feet).method_27852(class_2246.field_10036)
                || field_6677.method_8320(feet.method_10074()).method_27852(class_2246.field_10092);
        return burning ? 16.0F : 0.0F;
    }

    /** A cell the search reached: the step it came from, its cost and walked length so far, and its rank. */
    private static final class Cell {
        final class_2338 pos;
        final Cell previous;
        final float cost;
        final float length;
        final float rank;

        Cell(class_2338 pos, Cell previous, float cost, float length, float rank) {
            this.pos = pos;
            this.previous = previous;
            this.cost = cost;
            this.length = length;
            this.rank = rank;
        }
    }

    private static boolean within(class_2338 pos, class_2338 target, int distance) {
        int manhattan = Math.abs(pos.method_10263() - target.method_10263()) + Math.abs(pos.method_10264() - target.method_10264())
                + Math.abs(pos.method_10260() - target.method_10260());
        return manhattan <= Math.max(distance, 0);
    }
}
