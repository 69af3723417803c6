/*
 * Demonstration program that builds the custom-field handler, declares fields by feeding it update
 * messages, then writes, reads, filters and deletes employee values through
 * CustomFieldServiceImpl. The same TABLES map goes to both the handler and the service, so both
 * use the same entity table. Fields must be created before values are written, since the service
 * checks values against the declared fields. The output lines are numbered: step 4 shows a
 * rejected update, and step 5 shows a rename and a field deletion sent as messages.
 */
package com.dralevel.common.custom.fields.example;

import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.dto.UpdateMessage.ActionType;
import com.dralevel.common.custom.fields.TestSupport;
import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.dto.CustomFieldValue;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.custom.fields.service.CustomFieldServiceImpl;
import com.dralevel.common.custom.fields.service.CustomFieldsHandler;
import com.dralevel.common.custom.fields.utils.CustomFieldUtils;
import com.dralevel.common.entities.filters.AndFilterExpression;
import com.dralevel.common.entities.filters.FilterExpression;
import com.dralevel.common.entities.filters.NotFilterExpression;
import com.dralevel.common.entities.filters.OrFilterExpression;
import com.dralevel.common.enums.Operation;
import com.dralevel.common.exception.ValidationException;
import com.dralevel.common.json.mapper.JsonHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sql.DataSource;

import static com.dralevel.common.custom.fields.TestSupport.compare;

/**
 * Runs each job of the library once against PostgreSQL, playing the broker client's part. It makes
 * the tables service_custom_fields and example_employees afresh on each run.
 */
public class CustomFieldsExample {
    /**
     * The one entity used here and its table, which is dropped and recreated at start.
     */
    private static final Map<CustomFieldEntity, String> TABLES = Map.of(CustomFieldEntity.EMPLOYEES, "example_employees");

    public static void main(final String[] args) throws Exception {
        final DataSource dataSource = TestSupport.dataSource();
        TestSupport.freshTables(dataSource, TABLES);
        // The handler exists before any field does; step 1 prints the subscriptions that were
        // added to its builder.
        final UnifiedHandler handler = new CustomFieldsHandler("custom-fields-example", TABLES, dataSource).getHandler();
        System.out.println("1. subscriptions: " + handler.getUpdateQueueSubscriptions());

        // Badge is the only required field, so each update that first creates an employee's row
        // includes a badge.
        TestSupport.send(handler, ActionType.CREATE, "{\"id\": 1, \"name\": \"badge\", \"description\": \"Badge\", \"type\": \"LONG\", \"entity\": \"EMPLOYEES\", \"required\": true}");
        TestSupport.send(handler, ActionType.CREATE, "{\"id\": 2, \"name\": \"salary\", \"description\": \"Salary\", \"type\": \"DOUBLE\", \"entity\": \"EMPLOYEES\"}");
        TestSupport.send(handler, ActionType.CREATE, "{\"id\": 3, \"name\": \"hired\", \"description\": \"Hired\", \"type\": \"DATE\", \"entity\": \"EMPLOYEES\"}");
        TestSupport.send(handler, ActionType.CREATE, "{\"id\": 4, \"name\": \"shift\", \"description\": \"Shift\", \"type\": \"LIST\", \"entity\": \"EMPLOYEES\", \"values\": [\"day\", \"night\"]}");
        System.out.println("2. fields created: badge (LONG, required), salary (DOUBLE), hired (DATE), shift (LIST day/night)");

        final CustomFieldServiceImpl service = new CustomFieldServiceImpl(dataSource, TABLES);
        // The employee's own keys, which the JSON below mixes with the custom values.
        final Set<String> ownFields = Set.of("id", "fullName");
        service.update(1L, CustomFieldEntity.EMPLOYEES, CustomFieldUtils.deserialize(JsonHelper.MAPPER.readTree(
                "{\"id\": 1, \"fullName\": \"Ann\", \"badge\": 101, \"salary\": 2500.5, \"hired\": \"2020-01-15\", \"shift\": \"day\"}"), ownFields));
        // Bob has no hired date, which is allowed because hired is not required.
        service.update(2L, CustomFieldEntity.EMPLOYEES, CustomFieldUtils.deserialize(JsonHelper.MAPPER.readTree(
                "{\"id\": 2, \"fullName\": \"Bob\", \"badge\": 102, \"salary\": 1800, \"shift\": \"night\"}"), ownFields));
        // json orders the values by field name, so the printed line does not depend on map order.
        System.out.println("3. employee 1: " + json(service.getAll(1L, CustomFieldEntity.EMPLOYEES)));
        // The list form gives a map keyed by entity id that holds only the ids that have a row.
        service.getAll(List.of(1L, 2L), CustomFieldEntity.EMPLOYEES)
                .forEach((id, values) -> System.out.println("3. employees 1 and 2, " + id + ": " + json(values)));
        // Ann matches salary >= 2000 with 2500.5, and her badge is 101. Bob matches shift = night,
        // but his badge is 102, so the NOT drops him and the printed set is [1].
        final FilterExpression filter = new AndFilterExpression(List.of(
                new OrFilterExpression(List.of(compare("shift", Operation.EQ, "night"), compare("salary", Operation.GTE, "2000"))),
                new NotFilterExpression(compare("badge", Operation.EQ, "102"))));
        System.out.println("3. (shift = night or salary >= 2000) and not badge = 102: " + service.filter(CustomFieldEntity.EMPLOYEES, filter));

        // "ten" does not fit the LONG badge and "evening" is not one of shift's values, so update
        // throws; the printed message joins the reported problems, one per line.
        try {
            service.update(1L, CustomFieldEntity.EMPLOYEES,
                    Map.of("badge", CustomFieldValue.string("ten"), "shift", CustomFieldValue.string("evening")));
        } catch (final ValidationException e) {
            System.out.println("4. rejected:\n" + e.getMessage());
        }

        // The UPDATE keeps id 4 and changes only the name to work_shift; step 5 prints employee 1
        // afterwards to show the effect.
        TestSupport.send(handler, ActionType.UPDATE, "{\"id\": 4, \"name\": \"work_shift\", \"description\": \"Shift\", \"type\": \"LIST\", \"entity\": \"EMPLOYEES\", \"values\": [\"day\", \"night\"]}");
        // The DELETE message carries the definition of field 3 without its description.
        TestSupport.send(handler, ActionType.DELETE, "{\"id\": 3, \"name\": \"hired\", \"type\": \"DATE\", \"entity\": \"EMPLOYEES\"}");
        System.out.println("5. after renaming shift and deleting hired, employee 1: " + json(service.getAll(1L, CustomFieldEntity.EMPLOYEES)));
        // Removes all of employee 2's values, so the following getAll gives an empty map, printed
        // as {}.
        service.delete(2L, CustomFieldEntity.EMPLOYEES);
        System.out.println("5. after delete, employee 2: " + json(service.getAll(2L, CustomFieldEntity.EMPLOYEES)));
    }

    /**
     * Re-keys by field name in a TreeMap for sorted output; two fields with the same name would
     * keep only the last one seen.
     */
    private static String json(final Map<CustomField, CustomFieldValue> values) {
        final Map<String, CustomFieldValue> byName = new TreeMap<>();
        values.forEach((field, value) -> byName.put(field.getName(), value));
        return JsonHelper.MAPPER.valueToTree(byName).toString();
    }
}
