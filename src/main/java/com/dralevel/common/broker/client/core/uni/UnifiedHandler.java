/*
 * Gathers a component's queue subscriptions and its update handlers, then sends each incoming
 * update message to the handlers that fit it. The Builder creates one UnifiedHandler up front and
 * adds to its lists, and build returns that object. Each handler is stored as a record of message
 * class, callback and type predicate, held in a wildcard list. The record's handle does the class
 * check and the cast, so each callback receives its own message subtype.
 */
package com.dralevel.common.broker.client.core.uni;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.dto.UpdateMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import lombok.Getter;

/**
 * The queue subscriptions of a component and the handlers of its update messages. Whoever
 * receives an update message from the broker passes it on through {@link #handleUpdate}.
 */
public class UnifiedHandler {
    @Getter
    private final List<QueueSubscription> updateQueueSubscriptions = new ArrayList<>();
    /**
     * Kept in the order handlers were added, and handleUpdate tries them in that order.
     */
    private final List<UpdateHandler<?>> updateHandlers = new ArrayList<>();

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Hands the message to each update handler that takes its class and accepts its type name.
     */
    public void handleUpdate(final MessageBrokerSender sender, final String type, final UpdateMessage message) {
        // A message that no handler matches is dropped silently; if a handler throws, the
        // exception leaves handleUpdate and the later handlers are not called.
        updateHandlers.forEach(handler -> handler.handle(sender, type, message));
    }

    private record UpdateHandler<T extends UpdateMessage>(Class<T> messageClass,
                                                          BiConsumer<MessageBrokerSender, T> handler,
                                                          Predicate<String> typePredicate) {
        void handle(final MessageBrokerSender sender, final String type, final UpdateMessage message) {
            // Both checks must pass, and isInstance is false for a null message, so null reaches
            // no handler and the cast below cannot fail.
            if (messageClass.isInstance(message) && typePredicate.test(type)) {
                handler.accept(sender, messageClass.cast(message));
            }
        }
    }

    public static class Builder {
        private final UnifiedHandler unifiedHandler = new UnifiedHandler();

        public Builder addUpdateQueueSubscription(final QueueSubscription subscription) {
            unifiedHandler.updateQueueSubscriptions.add(subscription);
            return this;
        }

        public <T extends UpdateMessage> Builder addUpdateHandler(final Class<T> messageClass,
                                                                  final BiConsumer<MessageBrokerSender, T> handler,
                                                                  final Predicate<String> typePredicate) {
            unifiedHandler.updateHandlers.add(new UpdateHandler<>(messageClass, handler, typePredicate));
            return this;
        }

        /**
         * Returns the very instance the builder has been filling, so adds made after build still
         * change it.
         */
        public UnifiedHandler build() {
            return unifiedHandler;
        }
    }
}
