// Stand-in for Minecraft 1.21.1 block/Block (intermediary class_2248): only the members the mod uses.
package net.minecraft;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A block kind. Its states are canonical: every combination of property values maps to one
 * {@link class_2680} instance, so states compare with ==.
 */
public class class_2248 extends class_4970 implements class_1935 {
    private final LinkedHashMap<class_2769<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        this.defaultState = stateFor(new LinkedHashMap<>());
    }

    /** Declares a property with its default value; called from the constructors of block kinds. */
    protected final <T extends Comparable<T>> void property(class_2769<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
        states.clear();
        defaultState = stateFor(new LinkedHashMap<>(defaults));
    }

    /** The canonical state for the given property values (all of this block's properties). */
    final class_2680 stateFor(Map<class_2769<?>, Comparable<?>> values) {
        Map<class_2769<?>, Comparable<?>> key = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        return states.computeIfAbsent(key, k -> new class_2680(this, k));
    }

    /** getDefaultState */
    public class_2680 method_9564() { return defaultState; }

    /** asItem: this block's item, or air when it has none. */
    @Override
    public class_1792 method_8389() {
        return class_1802.itemOf(this);
    }

    /** getTranslationKey: "block.namespace.path". */
    public String method_9539() {
        class_2960 id = class_7923.field_41175.method_10221(this);
        return "block." + id.method_12836() + "." + id.method_12832();
    }

    /** getName */
    public class_5250 method_9518() {
        return class_2561.method_43471(method_9539());
    }

    /** getDroppedStacks: what breaking the state drops. */
    public static List<class_1799> method_9562(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity) {
        return state.method_26204().dropsOf(state);
    }

    /** The drops of a broken state: the settings' drops, else one of the block's item. */
    protected List<class_1799> dropsOf(class_2680 state) {
        if (settings.drops != null) return settings.drops.apply(state);
        class_1792 item = method_8389();
        return item == class_1802.field_8162 ? List.of() : List.of(new class_1799(item));
    }

    /** canPlaceAt: whether the state may stand at the position (plants need soil, torches support). */
    protected boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        return true;
    }

    /** onLandedUpon: an entity fell onto this block and takes its fall damage. */
    public void method_9554(class_1937 world, class_2680 state, class_2338 pos, class_1297 entity, float fallDistance) {
        entity.method_5747(fallDistance, 1.0F, entity.method_48923().method_48827());
    }

    /** hasRandomTicks */
    protected boolean method_9542(class_2680 state) {
        return settings.randomTicks;
    }

    /** randomTick: growth of crops and bushes. */
    protected void method_9514(class_2680 state, class_3218 world, class_2338 pos, Random random) {
    }

    /** onStateReplaced: the state at the position was replaced by another block. */
    protected void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
    }

    /** The block entity this block keeps at its position, or null. */
    protected class_2586 createBlockEntity(class_2338 pos, class_2680 state) {
        return null;
    }

    /** The collision shape of a state. */
    protected class_265 collisionShape(class_2680 state) {
        return settings.shape;
    }

    int luminanceOf(class_2680 state) { return settings.luminance.applyAsInt(state); }

    /** dropStack(World, BlockPos, ItemStack): spawns the stack as an item entity at the block's centre. */
    public static void method_9577(class_1937 world, class_2338 pos, class_1799 stack) {
        if (world.method_8608() || stack.method_7960()) return;
        double x = pos.method_10263() + 0.5 + (world.random().nextDouble() - 0.5) * 0.5;
        double y = pos.method_10264() + 0.5 + (world.random().nextDouble() - 0.5) * 0.5 - 0.125;
        double z = pos.method_10260() + 0.5 + (world.random().nextDouble() - 0.5) * 0.5;
        class_1542 item = new class_1542(world, x, y, z, stack);
        item.method_6988();
        world.method_8649(item);
    }

    boolean isAirBlock() { return settings.air; }

    boolean isReplaceableBlock() { return settings.replaceable; }

    boolean isOpaqueBlock() { return settings.opaque && settings.collidable; }

    class_3610 fluidOf() { return settings.fluid.method_15785(); }

    class_2498 soundsOf() { return settings.sounds; }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
