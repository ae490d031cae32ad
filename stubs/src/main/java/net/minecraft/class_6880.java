// Stand-in for Minecraft 1.21.1 registry/entry/RegistryEntry (intermediary class_6880): only the members the mod uses.
package net.minecraft;

import java.util.Optional;

/** A value held by a registry, known by its key. */
public interface class_6880<T> {
    /** value */
    T comp_349();

    /** getKey */
    Optional<class_5321<T>> method_40230();

    /** matchesKey */
    default boolean method_40225(class_5321<T> key) {
        return method_40230().map(k -> k == key).orElse(false);
    }

    /** A registered entry: its key and value. */
    static <T> class_6880<T> of(class_5321<T> key, T value) {
        return new class_6883<>(key, value);
    }

    /** RegistryEntry.Reference */
    final class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        class_6883(class_5321<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public T comp_349() { return value; }

        @Override
        public Optional<class_5321<T>> method_40230() { return Optional.ofNullable(key); }

        @Override
        public String toString() {
            return "Reference{" + (key == null ? "direct" : key.toString()) + "=" + value + "}";
        }
    }
}
