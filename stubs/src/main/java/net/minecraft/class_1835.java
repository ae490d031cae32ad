// Stand-in for Minecraft 1.21.1 item/TridentItem (intermediary class_1835): only the members the mod uses.
package net.minecraft;

/** The trident item. */
public class class_1835 extends class_1792 {
    public class_1835(class_1792.class_1793 settings) {
        super(settings);
    }
}
