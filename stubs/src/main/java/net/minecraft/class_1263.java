// Stand-in for Minecraft 1.21.1 inventory/Inventory (intermediary class_1263): only the members the mod uses.
package net.minecraft;

/** A fixed number of item stack slots. */
public interface class_1263 {
    /** size */
    int method_5439();

    /** getStack */
    class_1799 method_5438(int slot);

    /** setStack */
    void method_5447(int slot, class_1799 stack);

    /** removeStack(int, int) */
    class_1799 method_5434(int slot, int amount);

    /** markDirty */
    void method_5431();
}
