// Stand-in for Minecraft 1.21.1 item/CrossbowItem (intermediary class_1764): only the members the mod uses.
package net.minecraft;

/** The crossbow item. */
public class class_1764 extends class_1792 {
    public class_1764(class_1792.class_1793 settings) {
        super(settings);
    }
}
