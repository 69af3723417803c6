package com.dralevel.common.entities.filters;

import com.fasterxml.jackson.databind.JsonNode;
import com.dralevel.common.enums.Operation;

import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * A comparison of a named field with a value: name, operation, value.
 */
@Data
public class ProcessedFilterExpression implements FilterExpression {
    private final String name;
    private final Operation operation;
    /**
     * Value defines no equals, so two expressions are equal only when they share the same Value
     * object.
     */
    private final Value value;

    @Override
    public <T> T accept(final FilterExpressionProcessor<T> processor) {
        return processor.process(this);
    }

    /**
     * Either a reference to another field, by its name, or a constant JSON value.
     */
    @ToString
    @RequiredArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Value {
        /**
         * The factories set exactly one of the two, and the constructor is private so nothing else
         * can.
         */
        private final String reference;
        private final JsonNode constant;

        public static Value reference(final String reference) {
            return new Value(reference, null);
        }

        public static Value constant(final JsonNode constant) {
            return new Value(null, constant);
        }

        /**
         * The result type is taken from onConstant alone, since a caller's onReference may give an
         * untyped placeholder such as Stream.empty(); it must give a value of the same type.
         */
        @SuppressWarnings("unchecked")
        public <R> R fold(final Function<String, ?> onReference, final Function<JsonNode, R> onConstant) {
            // Only constant decides the branch, so Value.constant(null) is folded as a reference
            // whose name is null.
            return constant == null ? (R) onReference.apply(reference) : onConstant.apply(constant);
        }
    }
}
