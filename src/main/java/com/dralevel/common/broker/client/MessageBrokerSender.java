package com.dralevel.common.broker.client;

/**
 * Sends messages to the broker; it is handed to each message handler. The broker connection is
 * not part of this library.
 */
public interface MessageBrokerSender {
}
