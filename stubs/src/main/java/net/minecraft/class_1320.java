// Stand-in for Minecraft 1.21.1 entity/attribute/EntityAttribute (intermediary class_1320): only the members the mod uses.
package net.minecraft;

/** An entity attribute; the base value each kind has is set where the kind lists its attributes. */
public class class_1320 {
}
