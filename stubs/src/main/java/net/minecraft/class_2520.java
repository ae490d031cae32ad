// Stand-in for Minecraft 1.21.1 nbt/NbtElement (intermediary class_2520): only the members the mod uses.
package net.minecraft;

/** A value of Minecraft's named binary tag format. */
public interface class_2520 {
    /** getType */
    byte method_10711();

    /** copy */
    class_2520 method_10707();

    /** asString: the SNBT form. */
    String method_10714();
}
