package com.dralevel.common.broker.client.core.uni;

/**
 * A component that receives broker messages through the handler it gives.
 */
public interface UnifiedMessageHandler {
    /**
     * The component's subscriptions and update handlers all come through this one object.
     */
    UnifiedHandler getHandler();
}
