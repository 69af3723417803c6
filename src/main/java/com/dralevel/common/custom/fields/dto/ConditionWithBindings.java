/*
 * Lombok-generated immutable holder pairing a condition string with a stream of typed bindings.
 */
package com.dralevel.common.custom.fields.dto;

import java.util.stream.Stream;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ConditionWithBindings {
    private final String condition;
    private final Stream<TypedValue> bindings;
}
