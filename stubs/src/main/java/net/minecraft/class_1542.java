// Stand-in for Minecraft 1.21.1 entity/ItemEntity (intermediary class_1542): only the members the mod uses.
package net.minecraft;

/**
 * A dropped stack. It falls, is picked up by a player touching it once its pickup delay is over, and
 * despawns after five minutes.
 */
public class class_1542 extends class_1297 {
    private static final int DESPAWN_AGE = 6000;
    private class_1799 stack = class_1799.field_8037;
    private int pickupDelay;
    private int itemAge;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) {
        super(type, world);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        method_36456(world.random().nextFloat() * 360.0F);
        method_18800(world.random().nextDouble() * 0.2 - 0.1, 0.2, world.random().nextDouble() * 0.2 - 0.1);
        method_6979(stack);
    }

    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack, double vx, double vy, double vz) {
        this(world, x, y, z, stack);
        method_18800(vx, vy, vz);
    }

    /**
     * Unlike Minecraft, which registers the stack as tracked data here, this stub adds nothing, so
     * the stack lives only in the plain field.
     */
    @Override
    protected void method_5693(class_2945.class_9222 builder) {
    }

    /** getStack */
    public class_1799 method_6983() { return stack; }

    /** setStack */
    public void method_6979(class_1799 stack) { this.stack = stack; }

    /** setPickupDelay */
    public void method_6982(int ticks) { this.pickupDelay = ticks; }

    /** setToDefaultPickupDelay: half a second. */
    public void method_6988() { this.pickupDelay = 10; }

    @Override
    public void method_5773() {
        if (stack.method_7960()) {
            method_31472();
            return;
        }
        super.method_5773();
        if (pickupDelay > 0 && pickupDelay != 32767) pickupDelay--;
        moveWithVelocity();
        itemAge++;
        if (itemAge >= DESPAWN_AGE) {
            method_31472();
            return;
        }
        if (pickupDelay == 0) {
            for (class_1657 player : method_37908().method_18456()) {
                if (player.method_5805() && !player.method_7325() && player.method_5829().method_1009(1.0, 0.5, 1.0).method_994(method_5829())) {
                    method_5694(player);
                    if (method_31481()) break;
                }
            }
        }
    }

    /** onPlayerCollision: the player takes what fits in the inventory. */
    public void method_5694(class_1657 player) {
        if (pickupDelay != 0 || stack.method_7960()) return;
        int before = stack.method_7947();
        player.method_7270(stack);
        if (stack.method_7960() || stack.method_7947() <= 0) method_31472();
        else if (stack.method_7947() < before) method_6979(stack);
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        // Unlike Minecraft, where a dropped item has 5 health that accepted damage wears down,
        // this stub ignores the amount and removes the item only for the tag or lightning checked
        // next.
        if (method_5679(source)) return false;
        if (source.method_48789(class_8103.field_42246) || source.method_5525().equals("lightningBolt")) {
            method_31472();
            return true;
        }
        return false;
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        nbt.method_10575("Age", (short) itemAge);
        nbt.method_10575("PickupDelay", (short) pickupDelay);
        if (!stack.method_7960()) nbt.method_10566("Item", stack.method_57358(class_5455.field_40585));
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        itemAge = nbt.method_10568("Age");
        if (nbt.method_10545("PickupDelay")) pickupDelay = nbt.method_10568("PickupDelay");
        stack = class_1799.method_57360(class_5455.field_40585, nbt.method_10562("Item")).orElse(class_1799.field_8037);
        if (stack.method_7960()) method_31472();
    }
}
