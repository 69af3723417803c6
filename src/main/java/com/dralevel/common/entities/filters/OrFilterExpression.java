/*
 * Filter node holding child expressions joined by OR; accept routes it to the processor's
 * OrFilterExpression overload.
 */
package com.dralevel.common.entities.filters;

import java.util.List;

import lombok.Data;

@Data
public class OrFilterExpression implements FilterExpression {
    private final List<FilterExpression> expressionList;

    @Override
    public <T> T accept(final FilterExpressionProcessor<T> processor) {
        return processor.process(this);
    }
}
