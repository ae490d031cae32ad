// Stand-in for Minecraft 1.21.1 block/BlockState (intermediary class_2680): only the members the mod uses.
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** One state of a block: the block plus a value for each of its properties. Instances are canonical. */
public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    /** getBlock */
    public class_2248 method_26204() { return block; }

    /** isOf(Block) */
    public boolean method_27852(class_2248 other) { return block == other; }

    /** isAir */
    public boolean method_26215() { return block.isAirBlock(); }

    /** isReplaceable */
    public boolean method_45474() { return block.isReplaceableBlock(); }

    /** isIn(TagKey) */
    public boolean method_26164(class_6862<class_2248> tag) {
        return tag.contains(class_7923.field_41175.method_10221(block));
    }

    /** canPlaceAt(WorldView, BlockPos) */
    public boolean method_26184(class_4538 world, class_2338 pos) {
        return block.method_9558(this, world, pos);
    }

    /** isSolidBlock(BlockView, BlockPos): a full, opaque cube. */
    public boolean method_26212(class_1922 world, class_2338 pos) {
        // This stub ignores world and pos and tests only the block's opacity and full-cube shape,
        // whereas Minecraft asks the block's own solid-block rule with that world and position.
        return block.isOpaqueBlock() && block.collisionShape(this) == class_265.FULL_CUBE;
    }

    /** getCollisionShape(BlockView, BlockPos) */
    public class_265 method_26220(class_1922 world, class_2338 pos) {
        // This stub ignores world and pos, whereas Minecraft hands them to the block, so a shape
        // there can depend on the surroundings.
        return block.collisionShape(this);
    }

    /** getFluidState */
    public class_3610 method_26227() { return block.fluidOf(); }

    /** getSoundGroup */
    public class_2498 method_26231() { return block.soundsOf(); }

    /** getLuminance: the block light the state gives off. */
    public int method_26213() { return block.luminanceOf(this); }

    /** hasRandomTicks */
    public boolean method_26229() { return block.method_9542(this); }

    /** get(Property) */
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return property.method_11902().cast(value);
    }

    /** with(Property, value): the state with one property changed. */
    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        Comparable<?> current = values.get(property);
        if (current == null) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (current.equals(value)) return this;
        if (!property.method_11898().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block
                    + ", it is not an allowed value");
        }
        Map<class_2769<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.stateFor(next);
    }

    /** contains(Property) */
    public boolean method_28498(class_2769<?> property) { return values.containsKey(property); }

    /** getProperties */
    public Collection<class_2769<?>> method_28501() { return values.keySet(); }

    @Override
    public String toString() {
        String id = String.valueOf(class_7923.field_41175.method_10221(block));
        if (values.isEmpty()) return "Block{" + id + "}";
        return "Block{" + id + "}" + values.entrySet().stream()
                .map(e -> e.getKey().method_11899() + "=" + name(e.getKey(), e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(class_2769<T> property, Comparable<?> value) {
        return property.method_11901((T) value);
    }
}
