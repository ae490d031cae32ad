// Stand-in for Minecraft 1.21.1 entity/mob/DrownedEntity (intermediary class_1551): only the members the mod uses.
package net.minecraft;

/** A drowned: a zombie of the water. */
public class class_1551 extends class_1642 {
    public class_1551(class_1299<? extends class_1551> type, class_1937 world) {
        super(type, world);
        method_5942().method_6354(true);
    }
}
