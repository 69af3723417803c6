/*
 * Integration tests of CustomFieldServiceImpl against the PostgreSQL database from TestSupport.
 * Before each test the tables are recreated and eight EMPLOYEES fields, one of each type, are
 * declared by sending CREATE messages through CustomFieldsHandler, as a running component would.
 * Each test then writes values given as strings and checks reads, deletes, filters, and the errors
 * for required fields and bad values. The helpers turn the service's field-keyed results into maps
 * keyed by name.
 */
package com.dralevel.common.custom.fields.service;

import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.dto.UpdateMessage.ActionType;
import com.dralevel.common.custom.fields.TestSupport;
import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.dto.CustomFieldValue;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.entities.filters.AndFilterExpression;
import com.dralevel.common.entities.filters.FilterExpression;
import com.dralevel.common.entities.filters.NotFilterExpression;
import com.dralevel.common.entities.filters.OrFilterExpression;
import com.dralevel.common.enums.Operation;
import com.dralevel.common.exception.ValidationException;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.dralevel.common.custom.fields.TestSupport.compare;
import static com.dralevel.common.custom.fields.enums.CustomFieldEntity.EMPLOYEES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CustomFieldServiceImplTest {
    /**
     * The same map is passed to both the handler and the service, so they share the one test
     * table.
     */
    private static final Map<CustomFieldEntity, String> TABLES = Map.of(EMPLOYEES, "test_employees");
    /**
     * Each entry is "name TYPE"; its index becomes the field id, and index 0, code, is the only
     * required field.
     */
    private static final String[] FIELDS = {"code STRING", "count LONG", "price DOUBLE", "day DATE", "at DATETIME",
            "start TIME", "active BOOLEAN", "color LIST"};

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh service, though all of
     * them share one database.
     */
    private final DataSource dataSource = TestSupport.dataSource();
    private final CustomFieldServiceImpl service = new CustomFieldServiceImpl(dataSource, TABLES);

    /**
     * Fields for EMPLOYEES, made through update messages: "code" is required, and "color" takes
     * red or green.
     */
    @BeforeEach
    void createFields() throws Exception {
        TestSupport.freshTables(dataSource, TABLES);
        final UnifiedHandler handler = new CustomFieldsHandler("custom-fields", TABLES, dataSource).getHandler();
        // Every definition carries red and green as values; the tests below rely on them only for
        // the LIST field color.
        for (int i = 0; i < FIELDS.length; i++) {
            final String[] field = FIELDS[i].split(" ");
            // For i = 0 this gives id 0, name code, description "The code", type STRING and
            // required true; error messages quote the description.
            TestSupport.send(handler, ActionType.CREATE, String.format("{\"id\": %d, \"name\": \"%s\", \"description\": "
                    + "\"The %s\", \"type\": \"%s\", \"entity\": \"EMPLOYEES\", \"values\": [\"red\", \"green\"], "
                    + "\"required\": %b}", i, field[0], field[0], field[1], i == 0));
        }
    }

    @Test
    void updateInsertsTheRowThenChangesOnlyTheColumnsSent() throws Exception {
        // The first call inserts the row with code, count and color; the second sends only count,
        // and the assertion shows code and color kept while count became 6.
        service.update(1L, EMPLOYEES, values("code", "A", "count", "5", "color", "red"));
        service.update(1L, EMPLOYEES, values("count", "6"));

        // texts skips empty values, so only the three fields that were set are compared.
        assertEquals(Map.of("code", "A", "count", "6", "color", "red"), texts(service.getAll(1L, EMPLOYEES)));
    }

    @Test
    void getAllReadsEachTypeTyped() throws Exception {
        // Every value goes in as a string and is parsed by its field's type; at carries an offset
        // of +03:00.
        service.update(1L, EMPLOYEES, values("code", "A", "count", "5", "price", "2.5", "day", "2024-03-05",
                "at", "2024-03-05T10:15:00+03:00", "start", "09:30", "active", "true", "color", "green"));
        // Row 2 sets only the required code.
        service.update(2L, EMPLOYEES, values("code", "B"));

        final Map<String, CustomFieldValue> first = byName(service.getAll(1L, EMPLOYEES));
        assertEquals(5L, first.get("count").getLong().orElseThrow());
        assertEquals(2.5, first.get("price").getDouble().orElseThrow());
        assertEquals(LocalDate.of(2024, 3, 5), first.get("day").getDate().orElseThrow());
        // The datetimes are compared as instants, so the check holds whatever offset the value is
        // read back with.
        assertEquals(ZonedDateTime.parse("2024-03-05T10:15:00+03:00").toInstant(),
                first.get("at").getDatetime().orElseThrow().toInstant());
        assertEquals(LocalTime.of(9, 30), first.get("start").getTime().orElseThrow());
        assertEquals(true, first.get("active").getBool().orElseThrow());
        assertEquals("green", first.get("color").getString().orElseThrow());

        // Id 3 has no row, so it is left out of the map instead of getting an empty entry.
        final Map<Long, Map<CustomField, CustomFieldValue>> both = service.getAll(List.of(1L, 2L, 3L), EMPLOYEES);
        assertEquals(Set.of(1L, 2L), both.keySet());
        assertEquals(Map.of("code", "B"), texts(both.get(2L)));
    }

    @Test
    void deleteRemovesTheEntitysValues() throws Exception {
        service.update(1L, EMPLOYEES, values("code", "A"));
        service.update(2L, EMPLOYEES, values("code", "B"));

        service.delete(1L, EMPLOYEES);

        // After delete, the single-id getAll gives an empty map, while employee 2's row is
        // untouched.
        assertEquals(Map.of(), service.getAll(1L, EMPLOYEES));
        assertEquals(Map.of("code", "B"), texts(service.getAll(2L, EMPLOYEES)));
    }

    @Test
    void filterGivesTheMatchingIds() throws Exception {
        service.update(1L, EMPLOYEES, values("code", "A", "count", "5"));
        service.update(2L, EMPLOYEES, values("code", "B", "count", "9"));

        // Counts are compared as numbers: 9 > 6 matches, and 5 does not.
        assertEquals(Set.of(2L), service.filter(EMPLOYEES, compare("count", Operation.GT, "6")));
    }

    @Test
    void filterCombinesAndOrNotAndComparesDoublesWithTolerance() throws Exception {
        // The prices differ from 1 by 0.00005 and 0.0002; EQ 1 matches only the first, so the
        // tolerance lies between those two gaps.
        service.update(1L, EMPLOYEES, values("code", "A", "count", "5", "price", "1.00005"));
        service.update(2L, EMPLOYEES, values("code", "B", "count", "9", "price", "1.0002"));
        service.update(3L, EMPLOYEES, values("code", "C", "count", "7", "price", "3"));

        assertEquals(Set.of(1L), service.filter(EMPLOYEES, compare("price", Operation.EQ, "1")));
        // The NOT gives the complement within the existing rows: employees 2 and 3.
        assertEquals(Set.of(2L, 3L), service.filter(EMPLOYEES, new NotFilterExpression(compare("price", Operation.EQ, "1"))));
        // 6 <= count <= 8 holds only for count 7, which is employee 3.
        assertEquals(Set.of(3L), service.filter(EMPLOYEES, new AndFilterExpression(List.of(
                compare("count", Operation.GTE, "6"), compare("count", Operation.LTE, "8")))));
        // count < 6 picks employee 1, and code = C picks employee 3.
        assertEquals(Set.of(1L, 3L), service.filter(EMPLOYEES, new OrFilterExpression(List.of(
                compare("count", Operation.LT, "6"), compare("code", Operation.EQ, "C")))));
        // The comparison on an unknown field does not narrow the AND: the result equals the NOT
        // alone, counts 9 and 7.
        assertEquals(Set.of(2L, 3L), service.filter(EMPLOYEES, new AndFilterExpression(List.of(
                compare("unknown", Operation.EQ, "x"), new NotFilterExpression(compare("count", Operation.EQ, "5"))))));
    }

    @Test
    void filterRejectsAValueOfTheWrongType() {
        final ValidationException e = assertThrows(ValidationException.class,
                () -> service.filter(EMPLOYEES, compare("day", Operation.GT, "yesterday")));
        // The message quotes the value, the field's description and its type.
        assertEquals("Wrong value \"yesterday\" provided for field \"The day\" of type \"DATE\"", e.getMessage());
    }

    @Test
    void aRequiredFieldMustBeGivenAndItsValueCannotBeDeleted() throws Exception {
        // A new row without the required code fails and nothing is written, as the empty getAll
        // shows.
        final ValidationException missing = assertThrows(ValidationException.class,
                () -> service.update(1L, EMPLOYEES, values("count", "5")));
        assertEquals("Missing required field \"The code\"", missing.getMessage());
        assertEquals(Map.of(), service.getAll(1L, EMPLOYEES));

        service.update(1L, EMPLOYEES, values("code", "A"));
        // An empty code asks to delete a required value and is refused; the whole update fails, so
        // count 5 is not written either.
        final ValidationException deleted = assertThrows(ValidationException.class,
                () -> service.update(1L, EMPLOYEES, values("code", "", "count", "5")));
        assertEquals("Cannot delete the value of required field \"The code\"", deleted.getMessage());
        assertEquals(Map.of("code", "A"), texts(service.getAll(1L, EMPLOYEES)));
    }

    @Test
    void anEmptyValueClearsAField() throws Exception {
        service.update(1L, EMPLOYEES, values("code", "A", "count", "5"));
        // An empty string clears count, yet getAll still returns an entry for it holding an empty
        // value.
        service.update(1L, EMPLOYEES, values("count", ""));

        assertTrue(byName(service.getAll(1L, EMPLOYEES)).get("count").isEmpty());
    }

    /**
     * Takes name and value pairs in turn; an array of odd length throws
     * ArrayIndexOutOfBoundsException at its last name.
     */
    private static Map<String, CustomFieldValue> values(final String... namesAndValues) {
        final Map<String, CustomFieldValue> values = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values.put(namesAndValues[i], CustomFieldValue.string(namesAndValues[i + 1]));
        }
        return values;
    }

    /**
     * The service's maps are keyed by CustomField; this re-keys them by name for lookups.
     */
    private static Map<String, CustomFieldValue> byName(final Map<CustomField, CustomFieldValue> values) {
        final Map<String, CustomFieldValue> byName = new HashMap<>();
        values.forEach((field, value) -> byName.put(field.getName(), value));
        return byName;
    }

    /**
     * The text of each value that is not empty, by field name.
     */
    private static Map<String, String> texts(final Map<CustomField, CustomFieldValue> values) {
        final Map<String, String> texts = new HashMap<>();
        values.forEach((field, value) -> {
            if (!value.isEmpty()) {
                // asString gives the value's text, for example "6" for count after the second
                // update in the first test.
                texts.put(field.getName(), value.asString());
            }
        });
        return texts;
    }
}
