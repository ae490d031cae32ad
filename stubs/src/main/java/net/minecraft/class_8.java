// Stand-in for Minecraft 1.21.1 entity/ai/pathing/PathNodeMaker (intermediary class_8): only the members the mod uses.
package net.minecraft;

/** What cells a navigation may path through: water, doors and fences. */
public abstract class class_8 {
    private boolean canEnterOpenDoors;
    private boolean canOpenDoors;
    private boolean canSwim;
    private boolean canWalkOverFences;

    /** canSwim */
    public boolean method_22() { return canSwim; }

    /** canEnterOpenDoors */
    public boolean method_23() { return canEnterOpenDoors; }

    /** canOpenDoors */
    public boolean method_24() { return canOpenDoors; }

    /** canWalkOverFences */
    public boolean method_46738() { return canWalkOverFences; }

    /** setCanSwim */
    public void setCanSwim(boolean canSwim) { this.canSwim = canSwim; }

    /** setCanEnterOpenDoors */
    public void setCanEnterOpenDoors(boolean canEnterOpenDoors) { this.canEnterOpenDoors = canEnterOpenDoors; }

    /** setCanOpenDoors */
    public void setCanOpenDoors(boolean canOpenDoors) { this.canOpenDoors = canOpenDoors; }

    /** setCanWalkOverFences */
    public void setCanWalkOverFences(boolean canWalkOverFences) { this.canWalkOverFences = canWalkOverFences; }
}
