// Stand-in for Minecraft 1.21.1 item/SpawnEggItem (intermediary class_1826): only the members the mod uses.
package net.minecraft;

/** A spawn egg. */
public class class_1826 extends class_1792 {
    public class_1826(class_1792.class_1793 settings) {
        super(settings);
    }
}
