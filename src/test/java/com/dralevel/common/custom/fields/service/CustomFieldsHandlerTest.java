/*
 * Checks that broker update messages fed to the handler built by CustomFieldsHandler keep the
 * service_custom_fields rows and the columns of the mapped entity table in step. The one test
 * sends create, update and delete messages in sequence against freshly created tables, so each
 * assertion depends on the state left by the messages before it. After each step, definitions and
 * columns read both sides back as one text line per row, through the shared rows helper and the
 * DataSource from TestSupport.
 */
package com.dralevel.common.custom.fields.service;

import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.dto.UpdateMessage.ActionType;
import com.dralevel.common.custom.fields.TestSupport;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CustomFieldsHandlerTest {
    private final DataSource dataSource = TestSupport.dataSource();

    @Test
    void updateMessagesMirrorDefinitionsAndColumns() throws Exception {
        TestSupport.freshTables(dataSource, Map.of(CustomFieldEntity.EMPLOYEES, "test_employees"));
        final UnifiedHandler handler = new CustomFieldsHandler("custom-fields",
                Map.of(CustomFieldEntity.EMPLOYEES, "test_employees"), dataSource).getHandler();

        TestSupport.send(handler, ActionType.CREATE, "{\"id\": 7, \"name\": \"level\", \"description\": \"Level\", "
                + "\"type\": \"LIST\", \"entity\": \"EMPLOYEES\", \"values\": [\"a\", \"b\"], \"required\": true}");
        // The line reads as id, name, description, type, entity, values as JSON text and required,
        // so this shows every field of the message stored.
        assertEquals(List.of("7 level Level LIST EMPLOYEES [\"a\", \"b\"] true"), definitions());
        assertEquals(List.of("id bigint", "level text"), columns());

        TestSupport.send(handler, ActionType.UPDATE, "{\"id\": 7, \"name\": \"grade\", \"description\": \"Grade\", "
                + "\"type\": \"LIST\", \"entity\": \"EMPLOYEES\", \"values\": [\"a\"]}");
        // The update renames the column from level to grade in place, and required, left out of
        // the message, reads back as false.
        assertEquals(List.of("7 grade Grade LIST EMPLOYEES [\"a\"] false"), definitions());
        assertEquals(List.of("id bigint", "grade text"), columns());

        // VEHICLES has no table in the map given to the handler, and the empty result below shows
        // this create leaves no definition row.
        TestSupport.send(handler, ActionType.CREATE, "{\"id\": 8, \"name\": \"plate\", \"type\": \"STRING\", \"entity\": \"VEHICLES\"}");
        TestSupport.send(handler, ActionType.DELETE, "{\"id\": 7, \"name\": \"grade\", \"type\": \"LIST\", \"entity\": \"EMPLOYEES\"}");
        assertEquals(List.of(), definitions());
        // Deleting the definition also drops its column, leaving only id.
        assertEquals(List.of("id bigint"), columns());

        // An update for an id with no row yet stores it and adds its column; a missing description stays null.
        TestSupport.send(handler, ActionType.UPDATE, "{\"id\": 9, \"name\": \"shift\", \"type\": \"STRING\", \"entity\": \"EMPLOYEES\"}");
        TestSupport.send(handler, ActionType.CREATE, "{\"id\": 10, \"name\": \"badge\", \"type\": \"LONG\", \"entity\": \"EMPLOYEES\"}");
        // Rows come back by id, so 9 precedes 10; the '-' and 'null' are the coalesce placeholders
        // for the missing description and values.
        assertEquals(List.of("9 shift - STRING EMPLOYEES null false", "10 badge - LONG EMPLOYEES null false"), definitions());
        // The column types show STRING mapped to text and LONG to bigint.
        assertEquals(List.of("id bigint", "shift text", "badge bigint"), columns());
    }

    private List<String> definitions() throws SQLException {
        // Concatenating a SQL null with || yields null, so the nullable description and values are
        // coalesced to make the whole line survive.
        return rows("select id || ' ' || name || ' ' || coalesce(description, '-') || ' ' || type || ' ' || entity || ' ' "
                + "|| coalesce(values::text, 'null') || ' ' || required from service_custom_fields order by id");
    }

    private List<String> columns() throws SQLException {
        // Ordering by ordinal_position lists columns in the order they were added.
        return rows("select column_name || ' ' || data_type from information_schema.columns "
                + "where table_name = 'test_employees' order by ordinal_position");
    }

    private List<String> rows(final String sql) throws SQLException {
        final List<String> rows = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                // Each query builds a single concatenated column, so only column 1 is read.
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }
}
