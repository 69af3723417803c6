/*
 * Filter node wrapping a single expression to negate; accept routes it to the processor's
 * NotFilterExpression overload.
 */
package com.dralevel.common.entities.filters;

import lombok.Data;

@Data
public class NotFilterExpression implements FilterExpression {
    private final FilterExpression filterExpression;

    @Override
    public <T> T accept(final FilterExpressionProcessor<T> processor) {
        return processor.process(this);
    }
}
