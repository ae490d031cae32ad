// Stand-in for Minecraft 1.21.1 item/ItemConvertible (intermediary class_1935): only the members the mod uses.
package net.minecraft;

/** Anything that stands for an item: items themselves and blocks. */
public interface class_1935 {
    /** asItem */
    class_1792 method_8389();
}
