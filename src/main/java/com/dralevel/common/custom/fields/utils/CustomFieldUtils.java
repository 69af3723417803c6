/*
 * Checks and parses custom field values supplied alongside an entity's regular fields. deserialize
 * takes every JSON property not named in the entity's own field set as a custom field and keeps it
 * as a string, while deserializeNodeValue does the same for a single value. validate then checks
 * those strings against the CustomField definitions for the entity by declared type. Both
 * deserialize and validate collect every problem into a list and throw once, so a caller sees all
 * bad fields together.
 */
package com.dralevel.common.custom.fields.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.dto.CustomFieldValue;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.custom.fields.enums.CustomFieldType;
import com.dralevel.common.exception.DeserializationException;
import com.dralevel.common.exception.ValidationException;
import com.dralevel.common.localization.LocalizationMessage;
import com.dralevel.common.utils.OptTry;

import java.math.BigInteger;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import static com.dralevel.common.custom.fields.enums.ErrorMessage.CUSTOM_FIELD_NON_SCALAR_VALUE;
import static com.dralevel.common.custom.fields.enums.ErrorMessage.CUSTOM_FIELD_UNKNOWN_FOR_ENTITY_TYPE;
import static com.dralevel.common.custom.fields.enums.ErrorMessage.CUSTOM_FIELD_WRONG_VALUE_FOR_LIST;
import static com.dralevel.common.custom.fields.enums.ErrorMessage.CUSTOM_FIELD_WRONG_VALUE_FOR_TYPE;
import static java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME;

@Slf4j
public class CustomFieldUtils {
    private CustomFieldUtils() {
    }

    /**
     * Collects unknown names and wrong values across all fields and throws a single
     * ValidationException at the end; on success it returns without changing anything.
     */
    public static void validate(List<CustomField> columns, Map<String, List<CustomFieldValue>> customFields, CustomFieldEntity entity)
            throws ValidationException {
        List<LocalizationMessage> errors = new ArrayList<>();

        customFields.forEach((name, values) -> {
            if (columns.stream().map(CustomField::getName).noneMatch(name::equals)) {
                errors.add(CUSTOM_FIELD_UNKNOWN_FOR_ENTITY_TYPE.apply(name, entity.name()));
            } else {
                // Values reported empty by CustomFieldValue.isEmpty are skipped, so a blank value
                // passes for every type, including LIST.
                values.stream().filter(Predicate.not(CustomFieldValue::isEmpty)).forEach(cfv -> {
                    // The get cannot fail here because this branch runs only when some column has
                    // this name; if several do, the first one's type and values are used.
                    var column = columns.stream().filter(c -> c.getName().equals(name)).findFirst().get();

                    String description = column.getDescription();
                    CustomFieldType type = column.getType();
                    String stringValue = cfv.asString();

                    switch (type) {
                        // Infinities and NaN are rejected; "0" and "-0.0" pass.
                        case DOUBLE -> OptTry.of(() -> Double.valueOf(stringValue))
                                .filter(aDouble -> aDouble != Double.POSITIVE_INFINITY)
                                .filter(aDouble -> aDouble != Double.NEGATIVE_INFINITY)
                                .filter(aDouble -> !aDouble.isNaN())
                                .orElseGet(() -> {
                                    errors.add(CUSTOM_FIELD_WRONG_VALUE_FOR_TYPE.apply(stringValue, description, type.name()));
                                    return null;
                                });
                        // Going through BigInteger lets out-of-range input fail in longValueExact:
                        // 9223372036854775807 passes, while 9223372036854775808 and 1.5 are
                        // reported.
                        case LONG -> OptTry.of(() -> new BigInteger(stringValue).longValueExact())
                                .orElseGet(() -> {
                                    errors.add(CUSTOM_FIELD_WRONG_VALUE_FOR_TYPE.apply(stringValue, description, type.name()));
                                    return null;
                                });
                        case DATE -> OptTry.of(() -> LocalDate.parse(stringValue, DateTimeFormatter.ofPattern("yyyy-MM-dd")))
                                .orElseGet(() -> {
                                    errors.add(CUSTOM_FIELD_WRONG_VALUE_FOR_TYPE.apply(stringValue, description, type.name()));
                                    return null;
                                });
                        // The value must carry an offset, so a date-time text without one is
                        // reported.
                        case DATETIME -> OptTry.of(() -> ZonedDateTime.parse(stringValue, ISO_OFFSET_DATE_TIME))
                                .orElseGet(() -> {
                                    errors.add(CUSTOM_FIELD_WRONG_VALUE_FOR_TYPE.apply(stringValue, description, type.name()));
                                    return null;
                                });
                        // Only hours and minutes are accepted, so 09:30 passes while 09:30:00 is
                        // reported.
                        case TIME -> OptTry.of(() -> LocalTime.parse(stringValue, DateTimeFormatter.ofPattern("HH:mm")))
                                .orElseGet(() -> {
                                    errors.add(CUSTOM_FIELD_WRONG_VALUE_FOR_TYPE.apply(stringValue, description, type.name()));
                                    return null;
                                });
                        case BOOLEAN -> {
                            // Only lowercase true and false are accepted; TRUE or 1 are reported.
                            if (!stringValue.equals("true") && !stringValue.equals("false")) {
                                errors.add(CUSTOM_FIELD_WRONG_VALUE_FOR_TYPE.apply(stringValue, description, type.name()));
                            }
                        }
                        case LIST -> {
                            List<String> permittedValues = column.getValues();
                            // Matching is exact against the column's permitted values, and the
                            // error lists them joined with commas.
                            if (!permittedValues.contains(stringValue)) {
                                errors.add(CUSTOM_FIELD_WRONG_VALUE_FOR_LIST.apply(stringValue, String.join(", ", permittedValues)));
                            }
                        }
                    }
                });
            }
        });

        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
    }

    public static Map<String, CustomFieldValue> deserialize(JsonNode node, Set<String> entityFields) {
        List<LocalizationMessage> errors = new ArrayList<>();
        Map<String, CustomFieldValue> customFields = new HashMap<>();

        // For entity fields {name} and input {"name":"x","color":"red","n":5}, the result holds
        // color as red and n as 5, while name is left out.
        node.fields().forEachRemaining(entry -> {
            if (!entityFields.contains(entry.getKey())) {
                JsonNode value = entry.getValue();
                if (value.isValueNode()) {
                    // JSON null becomes a null string value, whereas deserializeNodeValue turns
                    // null into an empty string.
                    customFields.put(entry.getKey(), CustomFieldValue.string(value.isNull() ? null : value.asText()));
                } else {
                    // Arrays and objects are recorded as errors instead of being stored, and
                    // deserialization carries on through the remaining properties.
                    errors.add(CUSTOM_FIELD_NON_SCALAR_VALUE.apply(entry.getKey()));
                }
            }
        });

        if (!errors.isEmpty()) {
            throw new DeserializationException(errors);
        }

        return customFields;
    }

    public static CustomFieldValue deserializeNodeValue(String name, JsonNode value) {
        // A missing or JSON null value gives an empty string, which validate then skips as empty.
        if (value == null || value.isNull()) {
            return CustomFieldValue.string("");
        }
        if (value.isValueNode()) {
            return CustomFieldValue.string(value.asText());
        } else {
            // Unlike deserialize, this fails on the first non-scalar value, since only one value
            // is handled.
            throw new DeserializationException(CUSTOM_FIELD_NON_SCALAR_VALUE.apply(name));
        }

    }
}
