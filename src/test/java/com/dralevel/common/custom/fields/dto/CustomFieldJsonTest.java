/*
 * Checks JSON handling of custom fields through the shared mapper: reading definitions, rejecting
 * bad ones with DeserializationException, and writing values as bare JSON.
 */
package com.dralevel.common.custom.fields.dto;

import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.custom.fields.enums.CustomFieldType;
import com.dralevel.common.exception.DeserializationException;
import com.dralevel.common.json.mapper.JsonHelper;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CustomFieldJsonTest {
    @Test
    void aDefinitionIsReadLeniently() throws Exception {
        // Type and entity are matched regardless of case: "list" reads as LIST and "Employees" as
        // EMPLOYEES.
        assertEquals(new CustomField(3L, "shift", "Shift", CustomFieldType.LIST, CustomFieldEntity.EMPLOYEES,
                        List.of("day", "night"), true),
                JsonHelper.MAPPER.readValue("{\"id\": 3, \"name\": \"shift\", \"description\": \"Shift\", \"type\": \"list\", "
                        + "\"entity\": \"Employees\", \"values\": [\"day\", \"night\"], \"required\": true}", CustomField.class));
        // Absent keys and an explicit null type read as null, while an absent "required" reads as
        // false.
        assertEquals(new CustomField(null, "note", null, null, null, null, false),
                JsonHelper.MAPPER.readValue("{\"name\": \"note\", \"type\": null}", CustomField.class));
    }

    @Test
    void anUnknownTypeOrEntityOrABodyThatIsNotAnObjectIsRejected() {
        final DeserializationException type = assertThrows(DeserializationException.class,
                () -> JsonHelper.MAPPER.readValue("{\"name\": \"a\", \"type\": \"COLOR\"}", CustomField.class));
        // The message is the joined localization text, with the offending value quoted as it
        // appeared in the JSON.
        assertEquals("Unexpected type for custom field: \"COLOR\"", type.getMessage());
        final DeserializationException entity = assertThrows(DeserializationException.class,
                () -> JsonHelper.MAPPER.readValue("{\"name\": \"a\", \"entity\": \"SHIPS\"}", CustomField.class));
        assertEquals("Unexpected entity for custom field: \"SHIPS\"", entity.getMessage());
        // A top-level array is refused, even though its single element would be a valid
        // definition.
        assertThrows(DeserializationException.class, () -> JsonHelper.MAPPER.readValue("[{\"name\": \"a\"}]", CustomField.class));
    }

    @Test
    void valuesAreWrittenAsBareJsonAndEmptyOnesAsNull() throws Exception {
        final Map<String, CustomFieldValue> values = new LinkedHashMap<>();
        // Made from the text "2.50" but written as the number 2.5, as the expected string shows.
        values.put("double", CustomFieldValue.doubleValue("2.50"));
        values.put("long", CustomFieldValue.longValue(5L));
        values.put("boolean", CustomFieldValue.bool("true"));
        values.put("date", CustomFieldValue.date(LocalDate.of(2024, 3, 5)));
        values.put("string", CustomFieldValue.string("x"));
        // An empty string and a long that fails to parse both become empty values, and both are
        // written as null.
        values.put("emptyString", CustomFieldValue.string(""));
        values.put("badLong", CustomFieldValue.longValue("five"));

        // LinkedHashMap keeps the insertion order, so the whole JSON string can be compared at
        // once.
        assertEquals("{\"double\":2.5,\"long\":5,\"boolean\":true,\"date\":\"2024-03-05\",\"string\":\"x\","
                + "\"emptyString\":null,\"badLong\":null}", JsonHelper.MAPPER.writeValueAsString(values));
    }
}
