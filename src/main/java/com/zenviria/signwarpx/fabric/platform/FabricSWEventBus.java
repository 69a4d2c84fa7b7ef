/*
 * Routes events to consumers registered by class. dispatch first calls the consumers registered
 * for the event's exact runtime class, then those registered for each interface that class
 * directly declares; consumers registered for a superclass or an inherited super-interface are not
 * reached.
 */
package com.zenviria.signwarpx.fabric.platform;

import com.zenviria.signwarpx.api.SWEventBus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jspecify.annotations.NonNull;

public final class FabricSWEventBus implements SWEventBus {
    private final Map<Class<?>, List<EventConsumer<?>>> customEventConsumers = new ConcurrentHashMap<>();

    @Override
    public void registerListener(@NonNull Object listener) {
        // No-op
    }

    @Override
    public <T> void registerCustomEvent(@NonNull Class<T> eventClass, @NonNull EventConsumer<T> consumer) {
        // Copy-on-write lists let consumers register while a dispatch is iterating; the running
        // dispatch keeps its snapshot.
        customEventConsumers.computeIfAbsent(eventClass, k -> new CopyOnWriteArrayList<>()).add(consumer);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> void dispatch(@NonNull T event) {
        Class<?> eventClass = event.getClass();
        List<EventConsumer<?>> consumers = customEventConsumers.get(eventClass);
        if (consumers != null) {
            // A consumer that throws ends the dispatch, so later consumers do not receive the
            // event.
            for (EventConsumer<?> consumer : consumers) {
                ((EventConsumer<T>) consumer).accept(event);
            }
        }
        // Also check interfaces
        for (Class<?> iface : eventClass.getInterfaces()) {
            List<EventConsumer<?>> ifaceConsumers = customEventConsumers.get(iface);
            if (ifaceConsumers != null) {
                for (EventConsumer<?> consumer : ifaceConsumers) {
                    ((EventConsumer<T>) consumer).accept(event);
                }
            }
        }
    }

    public void clear() {
        customEventConsumers.clear();
    }
}
