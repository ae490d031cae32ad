// Stand-in for Minecraft 1.21.1 item/ItemStack (intermediary class_1799): only the members the mod uses.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A count of an item with components. The item's default components apply unless the stack overrides
 * them. EMPTY (and any stack of air or a count below 1) is empty.
 */
public final class class_1799 {
    /** EMPTY */
    public static final class_1799 field_8037 = new class_1799((class_1792) null, 0);

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> changes = new HashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    /** isEmpty */
    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    /** getItem: AIR for an empty stack. */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    /** getCount */
    public int method_7947() { return method_7960() ? 0 : count; }

    /** setCount */
    public void method_7939(int count) {
        if (this != field_8037) this.count = count;
    }

    /** increment */
    public void method_7933(int amount) { method_7939(count + amount); }

    /** decrement */
    public void method_7934(int amount) { method_7933(-amount); }

    /** getMaxCount */
    public int method_7914() {
        Integer max = method_57824(class_9334.field_50071);
        return max != null ? max : 64;
    }

    /** isOf(Item) */
    public boolean method_31574(class_1792 other) { return method_7909() == other; }

    /** isIn(TagKey) */
    public boolean method_31573(class_6862<class_1792> tag) {
        return tag.contains(class_7923.field_41178.method_10221(method_7909()));
    }

    /** get(ComponentType): the stack's value, else the item's default, else null. */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        if (method_7960()) return null;
        if (changes.containsKey(type)) return (T) changes.get(type);
        return (T) item.defaultComponents().get(type);
    }

    /** contains(ComponentType) */
    public boolean method_57826(class_9331<?> type) { return method_57824(type) != null; }

    /** set(ComponentType, value): null removes the component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<? super T> type, T value) {
        T previous = (T) method_57824((class_9331<Object>) type);
        if (this != field_8037) changes.put(type, value);
        return previous;
    }

    /** getName: the custom name, else the item's name. */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : method_7909().method_7864(this);
    }

    /** hasGlint */
    public boolean method_7958() {
        Boolean override = method_57824(class_9334.field_49641);
        if (override != null) return override;
        return !method_7960() && item.method_7886(this);
    }

    /** copy */
    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.changes.putAll(changes);
        return copy;
    }

    /** copyWithCount */
    public class_1799 method_46651(int count) {
        if (method_7960()) return field_8037;
        class_1799 copy = method_7972();
        copy.method_7939(count);
        return copy;
    }

    /** split: takes up to the amount off this stack into a new one. */
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 part = method_46651(taken);
        method_7934(taken);
        return part;
    }

    /** areItemsAndComponentsEqual */
    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960()) return a.method_7960() && b.method_7960();
        return a.item == b.item && a.changes.equals(b.changes);
    }

    /**
     * encode(WrapperLookup): {id, count, components}. Only components with a plain value are written:
     * the custom name as its string, damage and glint override.
     */
    public class_2520 method_57358(class_7225.class_7874 registries) {
        if (method_7960()) throw new IllegalStateException("Cannot encode empty ItemStack");
        class_2487 nbt = new class_2487();
        nbt.method_10582("id", class_7923.field_41178.method_10221(item).toString());
        nbt.method_10569("count", count);
        class_2487 components = new class_2487();
        for (Map.Entry<class_9331<?>, Object> e : changes.entrySet()) {
            Object v = e.getValue();
            String key = e.getKey().toString();
            if (v instanceof Integer i) components.method_10569(key, i);
            else if (v instanceof Boolean b) components.method_10556(key, b);
            else if (v instanceof class_2561 t) components.method_10582(key, t.getString());
        }
        if (!components.method_33133()) nbt.method_10566("components", components);
        return nbt;
    }

    /** fromNbt(WrapperLookup, NbtElement): empty when the tag is not a stack of a known item. */
    public static Optional<class_1799> method_57360(class_7225.class_7874 registries, class_2520 element) {
        if (!(element instanceof class_2487 nbt) || !nbt.method_10573("id", 8)) return Optional.empty();
        class_2960 id = class_2960.method_60654(nbt.method_10558("id"));
        if (!class_7923.field_41178.method_10250(id)) return Optional.empty();
        int count = nbt.method_10545("count") ? nbt.method_10550("count") : 1;
        if (count <= 0) return Optional.empty();
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id), count);
        class_2487 components = nbt.method_10562("components");
        if (components.method_10573(class_9334.field_50073.toString(), 3)) {
            stack.method_57379(class_9334.field_50073, components.method_10550(class_9334.field_50073.toString()));
        }
        if (components.method_10573(class_9334.field_49641.toString(), 1)) {
            stack.method_57379(class_9334.field_49641, components.method_10577(class_9334.field_49641.toString()));
        }
        if (components.method_10573(class_9334.field_49631.toString(), 8)) {
            stack.method_57379(class_9334.field_49631,
                    class_2561.method_43470(components.method_10558(class_9334.field_49631.toString())));
        }
        return Optional.of(stack);
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
