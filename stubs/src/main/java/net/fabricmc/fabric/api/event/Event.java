// Stand-in for Fabric API's Event: a list of listeners and an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Function;

/**
 * An event of listener type {@code T}. {@link #invoker()} returns a {@code T} that passes each call
 * on to every registered listener, in registration order (made by the event's invoker factory).
 */
public class Event<T> {
    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private T[] listeners;
    private volatile T invoker;

    @SuppressWarnings("unchecked")
    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.listeners = (T[]) Array.newInstance(type, 0);
        this.invoker = invokerFactory.apply(listeners);
    }

    /** The object to call to fire the event; it reaches every listener registered so far. */
    public final T invoker() {
        return invoker;
    }

    public void register(T listener) {
        Objects.requireNonNull(listener, "Tried to register a null listener");
        synchronized (this) {
            listeners = Arrays.copyOf(listeners, listeners.length + 1);
            listeners[listeners.length - 1] = listener;
            invoker = invokerFactory.apply(listeners);
        }
    }

    @Override
    public String toString() {
        return "Event<" + type.getSimpleName() + ">[" + listeners.length + " listeners]";
    }
}
