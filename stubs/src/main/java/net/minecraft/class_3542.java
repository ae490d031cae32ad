// Stand-in for Minecraft 1.21.1 util/StringIdentifiable (intermediary class_3542): only the members the mod uses.
package net.minecraft;

/** A value with a lower-case name, as block state property values have. */
public interface class_3542 {
    /** asString */
    String method_15434();
}
