package com.zenviria.signwarpx.api;

import org.jspecify.annotations.NonNull;

/**
 * Event-dispatch bus for SignWarpX internal events.
 */
public interface SWEventBus {

    /** A consumer for a custom event type. */
    interface EventConsumer<T> {
        /**
         * Events passed in are never null.
         */
        void accept(@NonNull T event);
    }

    /**
     * Registers the given object as a listener.
     */
    void registerListener(@NonNull Object listener);

    /**
     * Registers a typed consumer for a custom event type.
     */
    <T> void registerCustomEvent(@NonNull Class<T> eventType,
                                 @NonNull EventConsumer<T> consumer);

    /**
     * Dispatches an event to the registered listeners and consumers.
     */
    <T> void dispatch(@NonNull T event);
}
