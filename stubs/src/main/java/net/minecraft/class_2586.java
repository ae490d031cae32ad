// Stand-in for Minecraft 1.21.1 block/entity/BlockEntity (intermediary class_2586): only the members the mod uses.
package net.minecraft;

/** Data kept at a block position beyond its state (chest contents, sign text). */
public abstract class class_2586 {
    protected final class_2338 pos;
    protected class_1937 world;
    private class_2680 cachedState;
    private boolean dirty;

    protected class_2586(class_2338 pos, class_2680 state) {
        this.pos = pos.method_10062();
        this.cachedState = state;
    }

    /** setWorld */
    public void method_31662(class_1937 world) { this.world = world; }

    /** setCachedState */
    public void method_31664(class_2680 state) { this.cachedState = state; }

    /** markDirty: the data changed and must be saved with the world. */
    public void method_5431() { dirty = true; }

    /** Whether the data changed since the flag was last cleared. */
    public boolean isDirty() { return dirty; }

    /** Clears the changed flag after the world saved this block entity. */
    public void clearDirty() { dirty = false; }
}
