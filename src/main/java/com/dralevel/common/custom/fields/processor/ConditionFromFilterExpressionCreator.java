/*
 * Walks a filter expression tree and turns it into one SQL condition string with "?" placeholders
 * plus a stream of typed bindings for them. Leaf comparisons are matched by name against the
 * custom fields given at construction; And and Or results are combined pairwise with their
 * bindings concatenated in the same order as their placeholders, so the binding order always
 * matches the placeholder order. Unknown fields and empty expressions become "true", and
 * comparisons against references become "false".
 */
package com.dralevel.common.custom.fields.processor;

import com.dralevel.common.custom.fields.dto.ConditionWithBindings;
import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.dto.CustomFieldValue;
import com.dralevel.common.custom.fields.dto.TypedValue;
import com.dralevel.common.custom.fields.enums.CustomFieldType;
import com.dralevel.common.entities.filters.AndFilterExpression;
import com.dralevel.common.entities.filters.EmptyFilterExpression;
import com.dralevel.common.entities.filters.FilterExpressionProcessor;
import com.dralevel.common.entities.filters.NotFilterExpression;
import com.dralevel.common.entities.filters.OrFilterExpression;
import com.dralevel.common.entities.filters.ProcessedFilterExpression;
import com.dralevel.common.enums.Operation;
import com.dralevel.common.exception.ServiceRuntimeException;

import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to build a condition, which is used in sql query.
 * Supports only basic field comparison operations (GT, LT, EQ, etc)
 */
public class ConditionFromFilterExpressionCreator implements FilterExpressionProcessor<ConditionWithBindings> {
    private static final Logger log = LoggerFactory.getLogger(ConditionFromFilterExpressionCreator.class);

    /**
     * Tolerance used for double equality; kept as a string because it is pasted straight into the
     * SQL text.
     */
    private static final String DOUBLE_EPS = "0.0001";

    private final List<CustomField> customFields;

    public ConditionFromFilterExpressionCreator(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    @Override
    public ConditionWithBindings process(ProcessedFilterExpression filterExpression) {
        return customFields.stream()
                .filter(customField -> customField.getName().equals(filterExpression.getName()))
                .findFirst()
                .map(customField ->
                        filterExpression.getValue().fold(
                                reference -> {
                                    // A reference yields "false" with no bindings, so a comparison
                                    // against another field matches no rows.
                                    log.debug("References are not supported");
                                    return ConditionWithBindings.builder()
                                            .condition("false")
                                            .bindings(Stream.empty())
                                            .build();
                                },
                                constant -> {
                                    final String condition;
                                    // field name is a quoted identifier, so embedded quotes are doubled
                                    final String quotedName = customField.getName().replace("\"", "\"\"");
                                    // With the tolerance, a stored 1.00005 and a filter value 1.0
                                    // differ by 0.00005, which is less than 0.0001, so they count
                                    // as equal.
                                    if (customField.getType() == CustomFieldType.DOUBLE
                                            && filterExpression.getOperation() == Operation.EQ) {
                                        // special case: for double value we don't want to use "=" comparison due
                                        // to possible rounding issue -> compare values with eps limit
                                        condition = String.format("abs(\"%s\" - ?) < %s",
                                                quotedName, DOUBLE_EPS);
                                    } else {
                                        // Every other case (other types, or double with another
                                        // operation) uses the plain operator, and
                                        // stringifyOperation throws for operations it does not
                                        // map.
                                        condition = String.format("\"%s\" %s ?",
                                                quotedName, stringifyOperation(filterExpression.getOperation()));
                                    }
                                    // TODO: throw exception if value has a type that doesn't match to custom field type
                                    return ConditionWithBindings.builder()
                                            .condition(condition)
                                            .bindings(Stream.of(
                                                    TypedValue.builder()
                                                            .type(customField.getType())
                                                            .value(CustomFieldValue.string(constant.asText()))
                                                            .build()
                                            ))
                                            .build();
                                }
                        )
                )
                .orElseGet(() -> {
                    // Same "true" fallback as an empty expression, so filters on unknown names are
                    // ignored rather than rejected.
                    log.debug("Custom field with name {} doesn't exist", filterExpression.getName());
                    return ConditionWithBindings.builder()
                            .condition("true")
                            .bindings(Stream.empty())
                            .build();
                });
    }

    @Override
    public ConditionWithBindings process(AndFilterExpression filterExpression) {
        // The reduction nests left to right, so A, B, C become ((A and B) and C); a single child
        // is returned as is, without parentheses, and an empty list gives "true".
        return filterExpression.getExpressionList().stream()
                .map(fe -> fe.accept(this))
                .reduce((conditionWithBindings1, conditionWithBindings2) ->
                        ConditionWithBindings.builder()
                                .condition("(" + conditionWithBindings1.getCondition() + " and " + conditionWithBindings2.getCondition() + ")")
                                .bindings(Stream.concat(
                                        conditionWithBindings1.getBindings(), conditionWithBindings2.getBindings()))
                                .build()
                )
                .orElseGet(() ->
                        ConditionWithBindings.builder()
                                .condition("true")
                                .bindings(Stream.empty())
                                .build()
                );
    }

    @Override
    public ConditionWithBindings process(OrFilterExpression filterExpression) {
        // Built like the And case; note that an empty list also gives "true", not "false".
        return filterExpression.getExpressionList().stream()
                .map(fe -> fe.accept(this))
                .reduce((conditionWithBindings1, conditionWithBindings2) ->
                        ConditionWithBindings.builder()
                                .condition("(" + conditionWithBindings1.getCondition() + " or " + conditionWithBindings2.getCondition() + ")")
                                .bindings(Stream.concat(
                                        conditionWithBindings1.getBindings(), conditionWithBindings2.getBindings()))
                                .build()
                )
                .orElseGet(() ->
                        ConditionWithBindings.builder()
                                .condition("true")
                                .bindings(Stream.empty())
                                .build()
                );
    }

    @Override
    public ConditionWithBindings process(NotFilterExpression filterExpression) {
        // The child's bindings are reused unchanged because negation adds no placeholder.
        ConditionWithBindings conditionWithBindings = filterExpression.getFilterExpression().accept(this);
        return ConditionWithBindings.builder()
                .condition("not " + conditionWithBindings.getCondition())
                .bindings(conditionWithBindings.getBindings())
                .build();
    }

    @Override
    public ConditionWithBindings process(EmptyFilterExpression filterExpression) {
        return ConditionWithBindings.builder()
                .condition("true")
                .bindings(Stream.empty())
                .build();
    }

    /**
     * Maps the five comparison operations to SQL operators; double equality never reaches this
     * because it is handled by the tolerance form.
     */
    private static String stringifyOperation(Operation operation) {
        switch (operation) {
            case EQ:
                return "=";
            case GT:
                return ">";
            case LT:
                return "<";
            case GTE:
                return ">=";
            case LTE:
                return "<=";
            default:
                // Any other operation aborts building the whole condition rather than being
                // skipped.
                throw new ServiceRuntimeException("Unsupported operation for filtering by custom fields: " + operation);
        }
    }
}
