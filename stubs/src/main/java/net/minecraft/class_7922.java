// Stand-in for Minecraft 1.21.1 registry/DefaultedRegistry (intermediary class_7922): only the members the mod uses.
package net.minecraft;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** A registry that answers a default value (and its id) for unknown ids and values. */
public class class_7922<T> implements class_2378<T> {
    private final class_2960 defaultId;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> byValue = new LinkedHashMap<>();

    private final Runnable bootstrap;
    private boolean bootstrapped;

    /**
     * @param bootstrap run before the first lookup, so the holder of the constants has registered them
     *                  even when no constant was touched yet
     */
    public class_7922(String defaultId, Runnable bootstrap) {
        this.defaultId = class_2960.method_60654(defaultId);
        this.bootstrap = bootstrap;
    }

    private void ensureBootstrapped() {
        if (!bootstrapped) {
            bootstrapped = true;
            bootstrap.run();
        }
    }

    /** Registers a value under an id and returns it. */
    public <V extends T> V register(class_2960 id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override
    public class_2960 method_10221(T value) {
        ensureBootstrapped();
        class_2960 id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    @Override
    public T method_10223(class_2960 id) {
        ensureBootstrapped();
        T value = id == null ? null : byId.get(id);
        return value != null ? value : byId.get(defaultId);
    }

    @Override
    public boolean method_10250(class_2960 id) {
        ensureBootstrapped();
        return byId.containsKey(id);
    }

    @Override
    public Iterator<T> iterator() {
        ensureBootstrapped();
        return Collections.unmodifiableCollection(byId.values()).iterator();
    }
}
