/*
 * Pairs a field name with that field's custom field value.
 */
package com.dralevel.common.custom.fields.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class NamedValue {
    private final String name;
    private final CustomFieldValue value;
}
