/*
 * Visitor over the filter node kinds: one process overload for each kind, all returning the same
 * result type T.
 */
package com.dralevel.common.entities.filters;

public interface FilterExpressionProcessor<T> {
    T process(ProcessedFilterExpression filterExpression);

    T process(AndFilterExpression filterExpression);

    T process(OrFilterExpression filterExpression);

    T process(NotFilterExpression filterExpression);

    T process(EmptyFilterExpression filterExpression);
}
