/*
 * Walks a filter expression tree and collects, as name and value pairs, every constant that is
 * compared against one of the custom fields given at construction. And, Or and Not are all just
 * flattened, so values are gathered regardless of the logic around them, including values under a
 * negation, and a field compared twice yields two entries. Comparisons on unknown names or against
 * references contribute nothing.
 */
package com.dralevel.common.custom.fields.processor;

import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.dto.CustomFieldValue;
import com.dralevel.common.custom.fields.dto.NamedValue;
import com.dralevel.common.entities.filters.AndFilterExpression;
import com.dralevel.common.entities.filters.EmptyFilterExpression;
import com.dralevel.common.entities.filters.FilterExpressionProcessor;
import com.dralevel.common.entities.filters.NotFilterExpression;
import com.dralevel.common.entities.filters.OrFilterExpression;
import com.dralevel.common.entities.filters.ProcessedFilterExpression;

import java.util.List;
import java.util.stream.Stream;

/**
 * Used to collect constant values of known custom fields from filter expression.
 */
public class ValuesFromFilterExpressionCollector implements FilterExpressionProcessor<Stream<NamedValue>> {
    private final List<CustomField> customFields;

    public ValuesFromFilterExpressionCollector(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    @Override
    public Stream<NamedValue> process(ProcessedFilterExpression filterExpression) {
        // Only the name and the constant are kept; the comparison operation is discarded.
        return customFields.stream()
                .filter(customField -> customField.getName().equals(filterExpression.getName()))
                .findFirst()
                .map(customField ->
                        filterExpression.getValue().fold(
                                reference -> {
                                    // references are skipped
                                    return Stream.empty();
                                },
                                constant -> {
                                    // The constant is kept as its text, wrapped as a string value
                                    // whatever the field's declared type.
                                    return Stream.of(
                                            NamedValue.builder()
                                                    .name(customField.getName())
                                                    .value(CustomFieldValue.string(constant.asText()))
                                                    .build()
                                    );
                                }
                        )
                )
                .orElseGet(() -> Stream.empty());
    }

    @Override
    public Stream<NamedValue> process(AndFilterExpression filterExpression) {
        // Children are flattened in list order, with no and/or meaning attached.
        return filterExpression.getExpressionList().stream()
                .flatMap(fe -> fe.accept(this));
    }

    @Override
    public Stream<NamedValue> process(OrFilterExpression filterExpression) {
        // Treated exactly like And, since only the values matter here.
        return filterExpression.getExpressionList().stream()
                .flatMap(fe -> fe.accept(this));
    }

    @Override
    public Stream<NamedValue> process(NotFilterExpression filterExpression) {
        // The negation is dropped and the child's values are collected as they are.
        return filterExpression.getFilterExpression().accept(this);
    }

    @Override
    public Stream<NamedValue> process(EmptyFilterExpression filterExpression) {
        // An empty expression holds no comparisons, so it contributes no values.
        return Stream.empty();
    }
}
