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

    /** setCanPathThroughDoors */
    public void method_6363(boolean canPathThroughDoors) { field_6678.setCanOpenDoors(canPathThroughDoors); }

    /** setCanEnterOpenDoors */
    public void method_35139(boolean canEnterOpenDoors) { field_6678.setCanEnterOpenDoors(canEnterOpenDoors); }

    /** setCanWalkOverFences */
    public void method_46645(boolean canWalkOverFences) { field_6678.setCanWalkOverFences(canWalkOverFences); }

}
