/*
 * Tests CustomFieldUtils in two parts. deserialize turns the top-level JSON scalars of an entity
 * into CustomFieldValue entries by name, skipping the entity's own field names. validate checks
 * such values against field definitions by type and reports all failures together, as one
 * exception whose message holds one line per failure. The COLUMNS fixture gives one field per
 * CustomFieldType, named after it and with list options red and green. The values helper builds
 * the name-to-list map that validate takes.
 */
package com.dralevel.common.custom.fields.utils;

import com.fasterxml.jackson.databind.node.IntNode;
import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.dto.CustomFieldValue;
import com.dralevel.common.custom.fields.enums.CustomFieldType;
import com.dralevel.common.exception.DeserializationException;
import com.dralevel.common.exception.ValidationException;
import com.dralevel.common.json.mapper.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static com.dralevel.common.custom.fields.enums.CustomFieldEntity.EMPLOYEES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CustomFieldUtilsTest {
    /**
     * One field of each type, named after it in lower case.
     */
    private static final List<CustomField> COLUMNS = Arrays.stream(CustomFieldType.values())
            .map(type -> new CustomField((long) type.ordinal(), type.name().toLowerCase(), type.name().toLowerCase(),
                    type, EMPLOYEES, List.of("red", "green"), false))
            .collect(Collectors.toList());

    @Test
    void deserializeTakesTheScalarsThatAreNotTheEntitysOwnFields() throws Exception {
        // id and name are passed as the entity's own fields, so only the other three keys come
        // back.
        final Map<String, CustomFieldValue> values = CustomFieldUtils.deserialize(JsonHelper.MAPPER.readTree(
                "{\"id\": 1, \"name\": \"Ann\", \"long\": 5, \"boolean\": true, \"string\": null}"), Set.of("id", "name"));

        assertEquals(Set.of("long", "boolean", "string"), values.keySet());
        assertEquals("5", values.get("long").asString());
        assertEquals("true", values.get("boolean").asString());
        // A JSON null is kept as an empty value rather than dropped.
        assertTrue(values.get("string").isEmpty());
        // An IntNode reads back as its decimal text, and a missing node gives an empty value.
        assertEquals("5", CustomFieldUtils.deserializeNodeValue("long", IntNode.valueOf(5)).asString());
        assertTrue(CustomFieldUtils.deserializeNodeValue("long", null).isEmpty());
    }

    @Test
    void nonScalarValuesAreRejectedTogether() throws Exception {
        final DeserializationException e = assertThrows(DeserializationException.class, () -> CustomFieldUtils.deserialize(
                JsonHelper.MAPPER.readTree("{\"id\": 1, \"list\": [1], \"string\": {\"a\": 1}}"), Set.of("id")));
        // Both the array and the object are reported, so deserialize collects every bad field
        // before throwing instead of stopping at the first.
        assertEquals(2, e.getMessages().size());
        assertThrows(DeserializationException.class,
                () -> CustomFieldUtils.deserializeNodeValue("list", JsonHelper.MAPPER.readTree("[1]")));
    }

    @Test
    void validateLetsRightValuesOfEachTypePass() throws Exception {
        // Boundary cases that pass: Long.MIN_VALUE for long, "0" and "-0.0" for double, a
        // zone-suffixed datetime, an hour-and-minute time, and an empty string for long, which
        // shows empty values escape the type check.
        CustomFieldUtils.validate(COLUMNS, values(
                "long", "-9223372036854775808", "double", "2.5", "double", "0", "double", "-0.0",
                "string", "anything", "date", "2024-03-05", "datetime", "2024-03-05T10:00:00Z", "time", "09:30",
                "boolean", "false", "list", "green", "long", ""), EMPLOYEES);
    }

    @Test
    void validateReportsEveryWrongValueTogether() {
        // Cases that fail: one past Long.MAX_VALUE overflows, Infinity and NaN are refused, the
        // date needs zero-padded month and day, the datetime needs a zone, the time must not carry
        // seconds, and both boolean and list matching are case-sensitive.
        final ValidationException e = assertThrows(ValidationException.class, () -> CustomFieldUtils.validate(COLUMNS, values(
                "long", "9223372036854775808", "long", "1.5", "double", "Infinity", "double", "NaN", "double", "x",
                "date", "2024-3-5", "datetime", "2024-03-05T10:00:00", "time", "09:30:00", "boolean", "True",
                "list", "Red", "size", "5"), EMPLOYEES));

        // Messages come out in the order the values were given, with the unknown field "size"
        // reported alongside the type errors.
        assertEquals(List.of(
                "Wrong value \"9223372036854775808\" provided for field \"long\" of type \"LONG\"",
                "Wrong value \"1.5\" provided for field \"long\" of type \"LONG\"",
                "Wrong value \"Infinity\" provided for field \"double\" of type \"DOUBLE\"",
                "Wrong value \"NaN\" provided for field \"double\" of type \"DOUBLE\"",
                "Wrong value \"x\" provided for field \"double\" of type \"DOUBLE\"",
                "Wrong value \"2024-3-5\" provided for field \"date\" of type \"DATE\"",
                "Wrong value \"2024-03-05T10:00:00\" provided for field \"datetime\" of type \"DATETIME\"",
                "Wrong value \"09:30:00\" provided for field \"time\" of type \"TIME\"",
                "Wrong value \"True\" provided for field \"boolean\" of type \"BOOLEAN\"",
                "Wrong value (\"Red\") provided for list. Possible values are: red, green",
                "Unknown custom field \"size\" for entity type \"EMPLOYEES\""), List.of(e.getMessage().split("\n")));
    }

    /**
     * Values by field name, in the order given; a name may come more than once.
     */
    private static Map<String, List<CustomFieldValue>> values(final String... namesAndValues) {
        // LinkedHashMap keeps first-appearance order, which the message order asserted above
        // relies on.
        final Map<String, List<CustomFieldValue>> values = new LinkedHashMap<>();
        // Arguments are read in name, value pairs; an odd count would fail on namesAndValues[i +
        // 1].
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // computeIfAbsent gathers repeated names into one list, so "double" above is checked
            // three times.
            values.computeIfAbsent(namesAndValues[i], name -> new ArrayList<>())
                    .add(CustomFieldValue.string(namesAndValues[i + 1]));
        }
        return values;
    }
}
