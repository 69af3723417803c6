/*
 * Jackson deserializer that builds a CustomField from a JSON object. Each known property is read
 * on its own, and any property that is missing or JSON null becomes null, except required, which
 * defaults to false. A body that is not an object, or a type or entity string that is not
 * recognized, raises DeserializationException with a message from ErrorMessage. Keys other than
 * the ones named here are never read.
 */
package com.dralevel.common.custom.fields.dto.deserialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.custom.fields.enums.CustomFieldType;
import com.dralevel.common.custom.fields.enums.ErrorMessage;
import com.dralevel.common.exception.DeserializationException;
import com.dralevel.common.json.mapper.JsonHelper;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class CustomFieldDeserializer extends JsonDeserializer<CustomField> {
    /**
     * The TypeReference keeps the generic element type, so convertValue produces a List of String
     * rather than a raw list.
     */
    private static final TypeReference<List<String>> LIST_OF_STRINGS_TYPE = new TypeReference<List<String>>() {};

    @Override
    public CustomField deserialize(final JsonParser parser, final DeserializationContext ctxt) throws IOException {
        // Reading the whole tree first lets the properties be looked up by name in any order.
        final JsonNode node = parser.getCodec().readTree(parser);
        if (!node.isObject()) {
            throw new DeserializationException(ErrorMessage.UNEXPECTED_BODY_TYPE.apply());
        }

        // Jackson's asLong returns 0 for non-numeric text, so "abc" becomes id 0 rather than an
        // error.
        final Long id = Optional.ofNullable(node.get("id"))
                .filter(Predicate.not(JsonNode::isNull))
                .map(JsonNode::asLong).orElse(null);
        // asText returns "" for an object or array node, so such a name becomes an empty string.
        final String name = Optional.ofNullable(node.get("name"))
                .filter(Predicate.not(JsonNode::isNull))
                .map(JsonNode::asText).orElse(null);
        final String description = Optional.ofNullable(node.get("description"))
                .filter(Predicate.not(JsonNode::isNull))
                .map(JsonNode::asText).orElse(null);

        // Only an absent or null type gives null; a present but unrecognized string throws instead
        // of being ignored.
        final CustomFieldType type = Optional.ofNullable(node.get("type"))
                .filter(Predicate.not(JsonNode::isNull))
                .map(JsonNode::asText)
                .map(str -> CustomFieldType.fromString(str)
                        .orElseThrow(() -> new DeserializationException(ErrorMessage.CUSTOM_FIELD_UNEXPECTED_TYPE.apply(str))))
                .orElse(null);

        final CustomFieldEntity entity = Optional.ofNullable(node.get("entity"))
                .filter(Predicate.not(JsonNode::isNull))
                .map(JsonNode::asText)
                .map(str -> CustomFieldEntity.fromString(str)
                        .orElseThrow(() -> new DeserializationException(ErrorMessage.CUSTOM_FIELD_UNEXPECTED_ENTITY.apply(str))))
                .orElse(null);

        // convertValue throws if the node cannot be converted into a list of strings, for example
        // when it is an object.
        final List<String> values = Optional.ofNullable(node.get("values"))
                .filter(Predicate.not(JsonNode::isNull))
                .map(jn -> JsonHelper.MAPPER.convertValue(jn, LIST_OF_STRINGS_TYPE))
                .orElse(null);

        // Defaulting to false means the constructed field never receives a null required flag.
        final Boolean required = Optional.ofNullable(node.get("required"))
                .filter(Predicate.not(JsonNode::isNull))
                .map(JsonNode::asBoolean).orElse(false);

        return new CustomField(id, name, description, type, entity, values, required);
    }
}
