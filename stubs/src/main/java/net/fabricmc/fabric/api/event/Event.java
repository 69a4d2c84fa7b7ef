// Stand-in for Fabric API's Event: register listeners, fire them through invoker().
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.function.Function;

/**
 * The invoker is rebuilt from a fresh copy of the listener array on each registration, so a
 * listener registered while the event is being fired is not called by that firing.
 */
public final class Event<T> {

    private final Function<T[], T> invokerFactory;
    private volatile T[] listeners;
    private volatile T invoker;

    Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        @SuppressWarnings("unchecked")
        T[] empty = (T[]) Array.newInstance(type, 0);
        this.listeners = empty;
        this.invoker = invokerFactory.apply(empty);
    }

    public T invoker() {
        return invoker;
    }

    /**
     * Listeners only append here, with no phase-ordered register as Fabric API's Event has.
     */
    public synchronized void register(T listener) {
        T[] next = Arrays.copyOf(listeners, listeners.length + 1);
        next[listeners.length] = listener;
        listeners = next;
        invoker = invokerFactory.apply(next);
    }
}
