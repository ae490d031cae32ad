// Stand-in for Fabric API's EventFactory: creates the events of the Fabric API stand-ins.
package net.fabricmc.fabric.api.event;

import java.util.function.Function;

/** Makes {@link Event}s whose invoker is built from the array of current listeners. */
public final class EventFactory {
    private EventFactory() {
    }

    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(type, invokerFactory);
    }
}
