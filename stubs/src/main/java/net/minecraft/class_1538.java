// Stand-in for Minecraft 1.21.1 entity/LightningEntity (intermediary class_1538): only the members the mod uses.
package net.minecraft;

/** A lightning bolt: on its first tick it strikes every entity within three blocks, then it fades. */
public class class_1538 extends class_1297 {
    private int ambientTick = 2;

    public class_1538(class_1299<? extends class_1538> type, class_1937 world) {
        super(type, world);
    }

    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (field_6012 == 1 && method_37908() instanceof class_3218 world) {
            class_238 box = new class_238(method_23317() - 3.0, method_23318() - 3.0, method_23321() - 3.0,
                    method_23317() + 3.0, method_23318() + 6.0 + 3.0, method_23321() + 3.0);
            for (class_1297 entity : world.method_8333(this, box, class_1297::method_5805)) {
                entity.method_5800(world, this);
            }
        }
        if (--ambientTick < 0) method_31472();
    }

    @Override
    protected void method_5652(class_2487 nbt) {
    }

    @Override
    protected void method_5749(class_2487 nbt) {
    }
}
