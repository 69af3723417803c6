/*
 * Keeps a table of custom field definitions and matching extra columns on entity tables in sync
 * with create, update and delete messages taken from a message broker queue. The constructor
 * creates the definitions table up front, then getHandler wires process to the queue, and process
 * converts each message to a CustomField and dispatches by action type. Each action writes the
 * definition row and alters the entity's table in one transaction on a single connection, so both
 * changes are committed or rolled back together. Failures are logged, not rethrown.
 */
package com.dralevel.common.custom.fields.service;

import com.dralevel.common.broker.client.MessageBrokerSender;
import com.dralevel.common.broker.client.core.uni.QueueSubscription;
import com.dralevel.common.broker.client.core.uni.UnifiedHandler;
import com.dralevel.common.broker.client.core.uni.UnifiedMessageHandler;
import com.dralevel.common.broker.client.dto.UpdateMessage;
import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.custom.fields.enums.CustomFieldType;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.common.utils.OptTry;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import static java.lang.String.format;

@Slf4j
public class CustomFieldsHandler implements UnifiedMessageHandler {

    /**
     * The required column is not part of this statement; executeInit adds it as a separate step,
     * so tables created before that column existed also get it.
     */
    private static final String CREATE_TABLE_QUERY = """
            create table if not exists service_custom_fields
            (
                id          bigint       not null,
                name        varchar(255) not null,
                description varchar(255),
                type        varchar(8)   not null,
                entity      varchar(20)  not null,
                values      jsonb,
                constraint service_custom_fields_pkey primary key (id)
            );""";

    /**
     * The seven values fill id, name, description (already quoted or null), type, entity, values
     * and the required column added by executeInit; with on conflict do nothing, a repeated CREATE
     * for an existing id leaves the stored row as it is.
     */
    private static final String INSERT_QUERY = "insert into service_custom_fields values (%d, '%s', %s, '%s', '%s', %s::jsonb, %b) on conflict do nothing;";
    private static final String DELETE_QUERY = "delete from service_custom_fields where id = %d;";
    /**
     * Replaces the row by deleting and reinserting it in one statement string, which is why the id
     * is passed twice.
     */
    private static final String UPDATE_QUERY = "delete from service_custom_fields where id = %d;insert into service_custom_fields values (%d, '%s', %s, '%s', '%s', %s::jsonb, %b) on conflict do nothing;";
    /**
     * executeUpdate reads the second column of this result, which is name in the table's column
     * order.
     */
    private static final String GET_BY_ID_QUERY = "select * from service_custom_fields where id = %d;";

    /**
     * Quoting the identifier keeps the field name's case and spaces as given; if not exists makes
     * a repeated add do nothing.
     */
    private static final String ADD_COLUMN_QUERY = "alter table %s add column if not exists \"%s\" %s;";
    private static final String UPDATE_COLUMN_QUERY = "alter table %s rename column \"%s\" to \"%s\";";
    private static final String DELETE_COLUMN_QUERY = "alter table %s drop column if exists \"%s\";";

    private final String queueName;
    /**
     * Entities missing from this map are ignored by process, so only mapped entity tables ever get
     * columns altered.
     */
    private final Map<CustomFieldEntity, String> entitiesTablesMapping;
    private final DataSource dataSource;

    public CustomFieldsHandler(String queueName,
                               Map<CustomFieldEntity, String> entitiesTablesMapping,
                               DataSource dataSource) {
        this.queueName = queueName;
        this.entitiesTablesMapping = entitiesTablesMapping;
        this.dataSource = dataSource;

        // Runs at construction, so the definitions table exists before any message can be handled.
        executeInit();
    }

    private void process(MessageBrokerSender brokerSender,
                         UpdateMessage updateMessage) {
        CustomField customField = JsonHelper.MAPPER.convertValue(updateMessage.getEntity(), CustomField.class);

        // A field for an unmapped entity is dropped here, which lets the execute methods assume
        // the table lookup finds a value.
        if (!entitiesTablesMapping.containsKey(customField.getEntity())) {
            return;
        }

        switch (updateMessage.getActionType()) {
            case CREATE -> executeCreate(customField);
            case UPDATE -> executeUpdate(customField);
            case DELETE -> executeDelete(customField);
        }
    }

    private void executeInit() {
        try (Connection connection = dataSource.getConnection()) {
            // The original auto-commit mode is saved so the finally block can put the connection
            // back as it was before it is closed.
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);

            try (Statement statement = connection.createStatement()) {
                statement.execute(CREATE_TABLE_QUERY);
                statement.execute(format(ADD_COLUMN_QUERY, "service_custom_fields", "required", "bool not null default false"));
                connection.commit();
            } catch (SQLException e) {
                // Undoes the table creation if adding the column fails, so the two steps do not
                // end up half applied.
                connection.rollback();
                log.error("SQL exception is thrown while trying to create custom fields table: ", e);
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            // Catches failures to get or set up the connection; because the error is only logged,
            // construction still completes without the table.
            log.error("SQL exception is thrown while trying to create custom fields table: ", e);
        }
    }

    private void executeCreate(CustomField customField) {
        try (Connection connection = dataSource.getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);

            try (Statement statement = connection.createStatement()) {
                String table = entitiesTablesMapping.get(customField.getEntity());

                // For a LIST field with values a and b, the values argument becomes '["a","b"]';
                // if serialization fails it becomes null, and every other type stores null.
                String insertQuery = format(INSERT_QUERY,
                        customField.getId(),
                        escapeLiteral(customField.getName()),
                        literalOrNull(customField.getDescription()),
                        customField.getType().name(),
                        customField.getEntity().name(),
                        customField.getType() == CustomFieldType.LIST
                                ? OptTry.of(() -> JsonHelper.MAPPER.writeValueAsString(customField.getValues()))
                                .map(v -> "'" + escapeLiteral(v) + "'")
                                .orElse("null")
                                : "null",
                        customField.getRequired()
                );
                statement.execute(insertQuery);

                String addColumnQuery = format(ADD_COLUMN_QUERY,
                        table,
                        escapeIdentifier(customField.getName()),
                        convertToDbType(customField.getType())
                );
                // The column type comes from convertToDbType, so for example a DATETIME field adds
                // a timestamptz column.
                statement.execute(addColumnQuery);

                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                log.error("SQL exception is thrown while trying to create custom fields: ", e);
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            log.error("SQL exception is thrown while trying to create custom fields: ", e);
        }
    }

    private void executeUpdate(CustomField customField) {
        try (Connection connection = dataSource.getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);

            try (Statement statement = connection.createStatement()) {
                // Stays empty when no row exists for the id; the column is then added instead of
                // renamed.
                String previousName = "";
                String table = entitiesTablesMapping.get(customField.getEntity());

                // The stored name is read before the row is replaced, since afterwards only the
                // new name remains.
                ResultSet resultSet = statement.executeQuery(format(GET_BY_ID_QUERY, customField.getId()));
                if (resultSet.next()) {
                    previousName = resultSet.getString(2);
                }

                String updateQuery = format(UPDATE_QUERY,
                        customField.getId(),
                        customField.getId(),
                        escapeLiteral(customField.getName()),
                        literalOrNull(customField.getDescription()),
                        customField.getType().name(),
                        customField.getEntity().name(),
                        customField.getType() == CustomFieldType.LIST
                                ? OptTry.of(() -> JsonHelper.MAPPER.writeValueAsString(customField.getValues()))
                                .map(v -> "'" + escapeLiteral(v) + "'")
                                .orElse("null")
                                : "null",
                        customField.getRequired()
                );
                statement.execute(updateQuery);

                // No stored row means the field was never created here, so the column is added as
                // on create.
                if (previousName.isEmpty()) {
                    statement.execute(format(ADD_COLUMN_QUERY,
                            table,
                            escapeIdentifier(customField.getName()),
                            convertToDbType(customField.getType())
                    ));
                } else if (!customField.getName().equals(previousName)) {
                    statement.execute(format(UPDATE_COLUMN_QUERY,
                            table,
                            escapeIdentifier(previousName),
                            escapeIdentifier(customField.getName())
                    ));
                }

                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                log.error("SQL exception is thrown while trying to update custom fields: ", e);
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            log.error("SQL exception is thrown while trying to update custom fields: ", e);
        }
    }

    private void executeDelete(CustomField customField) {
        try (Connection connection = dataSource.getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);

            try (Statement statement = connection.createStatement()) {
                String table = entitiesTablesMapping.get(customField.getEntity());

                // The column name comes from the message, not from the stored row.
                statement.execute(format(DELETE_QUERY,
                        customField.getId()
                ));

                statement.execute(format(DELETE_COLUMN_QUERY,
                        table,
                        escapeIdentifier(customField.getName())
                ));

                connection.commit();
            } catch (SQLException e) {
                connection.rollback();
                log.error("SQL exception is thrown while trying to delete custom fields: ", e);
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            log.error("SQL exception is thrown while trying to delete custom fields: ", e);
        }
    }

    /**
     * LIST and any other type without its own case map to text, so LIST columns hold the chosen
     * value as plain text.
     */
    private String convertToDbType(CustomFieldType type) {
        return switch (type) {
            case DOUBLE -> "float8";
            case LONG -> "bigint";
            case BOOLEAN -> "bool";
            case TIME -> "time";
            case DATE -> "date";
            case DATETIME -> "timestamptz";
            default -> "text";
        };
    }

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeLiteral(String value) {
        // For example it's becomes it''s.
        return value == null ? null : value.replace("'", "''");
    }

    // Quotes the value as an SQL string literal, or gives SQL null when the value is null
    private static String literalOrNull(String value) {
        return value == null ? "null" : "'" + escapeLiteral(value) + "'";
    }

    // Doubles double quotes so the name can be placed inside a quoted SQL identifier
    private static String escapeIdentifier(String value) {
        return value == null ? null : value.replace("\"", "\"\"");
    }

    /**
     * Subscribes the queue with the entity.custom_field key and routes only update messages whose
     * type string equals CustomField to process.
     */
    public UnifiedHandler getHandler() {
        return UnifiedHandler.builder()
                .addUpdateQueueSubscription(QueueSubscription.builder(queueName, List.of("entity.custom_field")).build())
                .addUpdateHandler(UpdateMessage.class, this::process, type -> type.equals(CustomField.class.getSimpleName()))
                .build();
    }
}
