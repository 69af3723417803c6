package com.dralevel.common.entities.filters;

/**
 * A node of a filter: each kind hands itself to the processor's process for that kind.
 */
public interface FilterExpression {
    <T> T accept(FilterExpressionProcessor<T> processor);
}
