package com.dralevel.common.broker.client.dto;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Data;

/**
 * A broker message telling that an entity was created, updated or deleted.
 */
@Data
public class UpdateMessage {
    /**
     * A DELETE still carries the entity JSON; the example sends the deleted field's definition.
     */
    private final ActionType actionType;
    /**
     * The changed entity as JSON.
     */
    private final JsonNode entity;

    public enum ActionType {
        CREATE, UPDATE, DELETE
    }
}
