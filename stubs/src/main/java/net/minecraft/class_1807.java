// Stand-in for Minecraft 1.21.1 item/NameTagItem (intermediary class_1807): only the members the mod uses.
package net.minecraft;

/** The 'name item. */
public class class_1807 extends class_1792 {
    public class_1807(class_1792.class_1793 settings) {
        super(settings);
    }
}
