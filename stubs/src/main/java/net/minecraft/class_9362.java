// Stand-in for Minecraft 1.21.1 item/MaceItem (intermediary class_9362): only the members the mod uses.
package net.minecraft;

/** The mace item. */
public class class_9362 extends class_1792 {
    public class_9362(class_1792.class_1793 settings) {
        super(settings);
    }
}
