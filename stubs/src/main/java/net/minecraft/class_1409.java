// Stand-in for Minecraft 1.21.1 entity/ai/pathing/MobNavigation (intermediary class_1409): only the members the mod uses.
package net.minecraft;

/** The navigation of walking mobs. */
public class class_1409 extends class_1408 {
    public class_1409(class_1308 entity, class_1937 world) {
        super(entity, world);
    }

    @Override
    protected class_8 method_6336() {
        class_14 maker = new class_14();
        maker.setCanEnterOpenDoors(true);
        return maker;
    }

    /**
     * findPathTo(BlockPos, int distance): a walking mob looks for the ground. A target in the air is taken down
     * to the cell over the first block beneath it, and a target inside a solid block up to the first cell over
     * the blocks above it.
     */
    @Override
    public class_11 method_6348(class_2338 target, int distance) {
        if (target == null) return null;
        if (field_6677.method_8320(target).method_26215()) {
            class_2338 below = target.method_10074();
            while (below.method_10264() > field_6677.method_31607() && field_6677.method_8320(below).method_26215()) {
                below = below.method_10074();
            }
            if (below.method_10264() > field_6677.method_31607()) return super.method_6348(below.method_10084(), distance);
        }
        class_2338 open = target;
        while (open.method_10264() < field_6677.method_31600() && solid(open)) open = open.method_10084();
        return super.method_6348(open, distance);
    }

    private boolean solid(class_2338 pos) {
        class_2680 state = field_6677.method_8320(pos);
        return state.method_26227().method_15769() && !state.method_26220(field_6677, pos).method_1110();
    }

    /** setCanPathThroughDoors */
    public void method_6363(boolean canPathThroughDoors) { field_6678.setCanOpenDoors(canPathThroughDoors); }

    /** setCanEnterOpenDoors */
    public void method_35139(boolean canEnterOpenDoors) { field_6678.setCanEnterOpenDoors(canEnterOpenDoors); }

    /** setCanWalkOverFences */
    public void method_46645(boolean canWalkOverFences) { field_6678.setCanWalkOverFences(canWalkOverFences); }

}
