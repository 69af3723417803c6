/*
 * Filter node with no condition and no state; accept routes it to the matching processor overload.
 */
package com.dralevel.common.entities.filters;

public class EmptyFilterExpression implements FilterExpression {
    @Override
    public <T> T accept(final FilterExpressionProcessor<T> processor) {
        return processor.process(this);
    }
}
