// Stand-in for Minecraft 1.21.1 entity/raid/RaiderEntity (intermediary class_3763): only the members the mod uses.
package net.minecraft;

/**
 * A raider (illagers and witches): hunts villagers. Declares writeCustomDataToNbt and
 * readCustomDataFromNbt, which the mod's mixin extends.
 */
public abstract class class_3763 extends class_1588 {
    protected class_3763(class_1299<? extends class_3763> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected boolean huntsVillagers() { return true; }

    /** writeCustomDataToNbt */
    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
    }

    /** readCustomDataFromNbt */
    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
    }
}
