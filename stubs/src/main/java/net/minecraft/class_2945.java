// Stand-in for Minecraft 1.21.1 entity/data/DataTracker (intermediary class_2945): only the members the mod uses.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The synchronised values of an entity. Every registered key gets its own id, so keys of different
 * classes never collide; an entity holds the keys its builder added.
 */
public class class_2945 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final class_1297 trackedEntity;
    private final Map<class_2940<?>, Object> entries;

    private class_2945(class_1297 trackedEntity, Map<class_2940<?>, Object> entries) {
        this.trackedEntity = trackedEntity;
        this.entries = entries;
    }

    /** registerData(Class, TrackedDataHandler) */
    public static <T> class_2940<T> method_12791(Class<? extends class_1297> entityClass, class_2941<T> handler) {
        return new class_2940<>(NEXT_ID.getAndIncrement(), handler);
    }

    /** get: fails for a key the entity's builder never added, as Minecraft does. */
    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> key) {
        if (!entries.containsKey(key)) {
            throw new IllegalArgumentException("Unknown data " + key + " for " + trackedEntity);
        }
        return (T) entries.get(key);
    }

    /** set */
    public <T> void method_12778(class_2940<T> key, T value) {
        if (!entries.containsKey(key)) {
            throw new IllegalArgumentException("Unknown data " + key + " for " + trackedEntity);
        }
        if (!java.util.Objects.equals(entries.get(key), value)) {
            entries.put(key, value);
        }
    }

    /** DataTracker.Builder: collects the keys and defaults of an entity while it is created. */
    public static class class_9222 {
        private final class_1297 entity;
        private final Map<class_2940<?>, Object> entries = new LinkedHashMap<>();

        public class_9222(class_1297 entity) {
            this.entity = entity;
        }

        /** add: fails for a key added twice. */
        public <T> class_9222 method_56912(class_2940<T> key, T value) {
            if (entries.containsKey(key)) throw new IllegalArgumentException("Duplicate id value for " + key + "!");
            entries.put(key, value);
            return this;
        }

        /** build */
        public class_2945 method_56911() {
            return new class_2945(entity, entries);
        }
    }
}
