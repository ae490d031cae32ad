// Stand-in for Minecraft 1.21.1 entity/ai/pathing/EntityNavigation (intermediary class_1408): only the members the mod uses.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves its mob along a path, node by node, through the mob's move control. Paths are found cell by cell
 * toward the target: each step goes one block along the axis with the larger remaining distance (the
 * other axis when that cell is blocked), at a height within a step up or a short drop. This is no search
 * over a graph: a path ends where the way is blocked, and then does not reach its target.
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
        class_11 path = walk(field_6684.method_24515(), target.method_10062(), distance);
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
            return field_6678.method_22() || state.method_26227().method_15767(class_3486.field_15517);
        }
        return state.method_26220(field_6677, pos).method_1110();
    }

    private class_2338 standableNear(int x, int y, int z) {
        int[] offsets = {0, 1, -1, -2, -3};
        for (int dy : offsets) {
            class_2338 cell = new class_2338(x, y + dy, z);
            if (dy == 1 && !passable(new class_2338(x, y + 2, z))) continue;
            if (canStandIn(cell)) return cell;
        }
        return null;
    }

    private class_11 walk(class_2338 start, class_2338 target, int distance) {
        double followRange = field_6684.method_5996(class_5134.field_23717) != null
                ? field_6684.method_45325(class_5134.field_23717) : 16.0;
        int maxSteps = (int) (followRange * field_21642 * 2.0) + distance + 1;
        List<class_9> nodes = new ArrayList<>();
        class_2338 current = start;
        nodes.add(new class_9(current.method_10263(), current.method_10264(), current.method_10260()));
        boolean reached = within(current, target, distance);
        for (int step = 0; step < maxSteps && !reached; step++) {
            int dx = Integer.signum(target.method_10263() - current.method_10263());
            int dz = Integer.signum(target.method_10260() - current.method_10260());
            int ax = Math.abs(target.method_10263() - current.method_10263());
            int az = Math.abs(target.method_10260() - current.method_10260());
            class_2338 next = null;
            if (ax == 0 && az == 0) {
                int dy = Integer.signum(target.method_10264() - current.method_10264());
                if (dy != 0 && canStandIn(current.method_10069(0, dy, 0))) next = current.method_10069(0, dy, 0);
            } else {
                boolean xFirst = ax >= az;
                for (int attempt = 0; attempt < 2 && next == null; attempt++) {
                    boolean useX = attempt == 0 ? xFirst : !xFirst;
                    if (useX && dx != 0) {
                        next = standableNear(current.method_10263() + dx, current.method_10264(), current.method_10260());
                    } else if (!useX && dz != 0) {
                        next = standableNear(current.method_10263(), current.method_10264(), current.method_10260() + dz);
                    }
                }
            }
            if (next == null) break;
            current = next;
            nodes.add(new class_9(current.method_10263(), current.method_10264(), current.method_10260()));
            reached = within(current, target, distance);
        }
        return new class_11(nodes, target, reached);
    }

    private static boolean within(class_2338 pos, class_2338 target, int distance) {
        int manhattan = Math.abs(pos.method_10263() - target.method_10263()) + Math.abs(pos.method_10264() - target.method_10264())
                + Math.abs(pos.method_10260() - target.method_10260());
        return manhattan <= Math.max(distance, 0);
    }
}
