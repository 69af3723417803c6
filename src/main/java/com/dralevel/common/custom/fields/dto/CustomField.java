/*
 * Definition of one custom field, read from JSON through CustomFieldDeserializer rather than
 * Jackson's default binding, as the class annotation sets.
 */
package com.dralevel.common.custom.fields.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dralevel.common.custom.fields.dto.deserialization.CustomFieldDeserializer;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.custom.fields.enums.CustomFieldType;

import java.util.List;

import lombok.Data;

/**
 * Definition of a custom field, as kept in service_custom_fields.
 */
@Data
@JsonDeserialize(using = CustomFieldDeserializer.class)
public class CustomField {
    private final Long id;
    private final String name;
    private final String description;
    private final CustomFieldType type;
    private final CustomFieldEntity entity;
    /**
     * The allowed choices; in the tests a LIST field such as shift or color gets its options here.
     */
    private final List<String> values;
    /**
     * Boxed, yet the JSON test reads a body without "required" as false, not null.
     */
    private final Boolean required;
}
