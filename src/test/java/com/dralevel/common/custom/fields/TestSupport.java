package com.dralevel.common.custom.fields;

import com.fasterxml.jackson.databind.node.TextNode;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.dto.UpdateMessage;
import com.dralevel.common.broker.client.dto.UpdateMessage.ActionType;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.entities.filters.ProcessedFilterExpression;
import com.dralevel.common.enums.Operation;
import com.dralevel.common.json.mapper.JsonHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * What the tests and the example share: the PostgreSQL database (the environment variable DB_URL,
 * or the local database "test"), and handing an update message on, as the broker client does.
 */
public final class TestSupport {
    /**
     * Read once at class load. Set DB_URL to point every test at another database.
     */
    private static final String URL = System.getenv().getOrDefault("DB_URL",
            "jdbc:postgresql://localhost:5432/test?user=postgres");

    private TestSupport() {
    }

    public static DataSource dataSource() {
        final PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setURL(URL);
        return dataSource;
    }

    public static void execute(final DataSource dataSource, final String... statements) throws SQLException {
        // All statements run in order on one connection, and the first failure stops the rest.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (final String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /**
     * Drops service_custom_fields and makes each entity table (just an "id") afresh.
     */
    public static void freshTables(final DataSource dataSource, final Map<CustomFieldEntity, String> tables)
            throws SQLException {
        // service_custom_fields is only dropped here, not made. The tests then create fields
        // through the handler.
        execute(dataSource, "drop table if exists service_custom_fields");
        for (final String table : tables.values()) {
            // Table names go into the SQL unquoted, so they must be plain identifiers.
            execute(dataSource, "drop table if exists " + table, "create table " + table + " (id bigint primary key)");
        }
    }

    /**
     * Hands a field definition, given as JSON, to the handler as an update message of type CustomField.
     */
    public static void send(final UnifiedHandler handler, final ActionType action, final String field) throws IOException {
        // The sender is null, so any handler reached this way must not use it.
        handler.handleUpdate(null, "CustomField", new UpdateMessage(action, JsonHelper.MAPPER.readTree(field)));
    }

    /**
     * The filter "name operation value", with a constant value.
     */
    public static ProcessedFilterExpression compare(final String name, final Operation operation, final String value) {
        // The value is always a text node, even "2000" for a DOUBLE field; the service has to read
        // it by the field's type.
        return new ProcessedFilterExpression(name, operation, ProcessedFilterExpression.Value.constant(new TextNode(value)));
    }
}
