/*
 * Carries a custom field value together with the custom field type it belongs to.
 */
package com.dralevel.common.custom.fields.dto;

import com.dralevel.common.custom.fields.enums.CustomFieldType;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class TypedValue {
    private final CustomFieldType type;
    private final CustomFieldValue value;
}
