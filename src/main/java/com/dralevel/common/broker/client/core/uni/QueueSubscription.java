package com.dralevel.common.broker.client.core.uni;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A queue and the routing keys whose messages it receives.
 */
@Data
@Builder(builderMethodName = "")
public class QueueSubscription {
    private final String queueName;
    private final List<String> routingKeys;

    /**
     * builderMethodName is empty, so Lombok makes no no-arg builder(); this is the only entry and
     * it sets both fields.
     */
    public static QueueSubscriptionBuilder builder(final String queueName, final List<String> routingKeys) {
        return new QueueSubscriptionBuilder().queueName(queueName).routingKeys(routingKeys);
    }
}
