// Stand-in for Minecraft 1.21.1 block/entity/ChestBlockEntity (intermediary class_2595): only the members the mod uses.
package net.minecraft;

/** A single chest's 27 slots. */
public class class_2595 extends class_2586 implements class_1263 {
    private final class_2371<class_1799> inventory = class_2371.method_10213(27, class_1799.field_8037);

    public class_2595(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    @Override
    public int method_5439() { return inventory.size(); }

    @Override
    public class_1799 method_5438(int slot) { return inventory.get(slot); }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        // Unlike Minecraft, which first fills the chest from any pending loot table, this stub
        // only stores the stack.
        inventory.set(slot, stack);
        method_5431();
    }

    @Override
    public class_1799 method_5434(int slot, int amount) {
        class_1799 stack = inventory.get(slot);
        if (stack.method_7960() || amount <= 0) return class_1799.field_8037;
        class_1799 taken = stack.method_7971(amount);
        method_5431();
        return taken;
    }
}
