/*
 * Stores and reads custom-field values for several entity kinds, with one table per kind, taken
 * from the entity-to-table map, and one column per field. Field definitions come from
 * service_custom_fields through getColumns on every public call. getAll converts each column by
 * its declared type. update validates required fields and then updates or inserts. filter runs two
 * visitors over a FilterExpression: the first collects values to validate, and the second builds a
 * parameterized WHERE condition. Every public method gets its connection through DataSourceUtils
 * and releases it in finally, so the methods join a Spring-bound transaction when one is active.
 */
package com.dralevel.common.custom.fields.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.dralevel.common.custom.fields.dto.ConditionWithBindings;
import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.dto.CustomFieldValue;
import com.dralevel.common.custom.fields.dto.NamedValue;
import com.dralevel.common.custom.fields.dto.TypedValue;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.custom.fields.enums.CustomFieldType;
import com.dralevel.common.custom.fields.enums.ErrorMessage;
import com.dralevel.common.custom.fields.processor.ConditionFromFilterExpressionCreator;
import com.dralevel.common.custom.fields.processor.ValuesFromFilterExpressionCollector;
import com.dralevel.common.custom.fields.utils.CustomFieldUtils;
import com.dralevel.common.entities.filters.FilterExpression;
import com.dralevel.common.exception.ServiceRuntimeException;
import com.dralevel.common.exception.ValidationException;
import com.dralevel.common.json.mapper.JsonHelper;
import com.dralevel.common.localization.LocalizationMessage;
import com.dralevel.common.utils.OptTry;
import com.dralevel.common.utils.functional.ThrowingConsumer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * JDBC-based storage of custom fields:
 * <ol>
 *  <li>List of custom fields with details</li>
 *  <li>Current values for given entity id</li>
 *  <li>Create or update current values</li>
 *  <li>Delete values and filter entities by values</li>
 * </ol>
 */
public class CustomFieldServiceImpl implements CustomFieldService {
    private static final Logger log = LoggerFactory.getLogger(CustomFieldServiceImpl.class);
    /**
     * getColumns reads this result by position, so the select list order (id, name, description,
     * type, entity, values, required) must match the indexes 1 to 7 used there.
     */
    private static final String CUSTOM_FIELDS_QUERY = "select id, name, description, type, entity, values, required " +
            "from service_custom_fields where entity = ?";
    /**
     * In these templates the first %s is the table name from entityTable. Entity ids are formatted
     * into the SQL text directly, while field values in update, insert and filter are bound
     * through ? placeholders.
     */
    private static final String GET_ALL_QUERY = "select * from %s where \"id\" in (%s)";
    private static final String DELETE_QUERY = "delete from %s where \"id\" = %d";
    private static final String EXISTS_QUERY = "select 1 from %s where \"id\" = %d";
    private static final String UPDATE_QUERY = "update %s set %s where \"id\" = %d";
    private static final String INSERT_QUERY = "insert into %s %s values %s";
    private static final String FILTER_QUERY = "select \"id\" from %s where %s";
    /**
     * Type token used by getColumns to parse the JSON "values" column into a list of strings.
     */
    private static final TypeReference<List<String>> LIST_OF_STRINGS_TYPE = new TypeReference<>() {};

    private final DataSource dataSource;
    /**
     * Maps each entity kind to its table name; getAll and update throw a RuntimeException for a
     * kind that has no entry.
     */
    private final Map<CustomFieldEntity, String> entityTable;

    public CustomFieldServiceImpl(final DataSource dataSource, final Map<CustomFieldEntity, String> entityTable) {
        this.dataSource = dataSource;
        this.entityTable = entityTable;
    }

    /**
     * Write variant used by update and insert; setParams fills the placeholders before
     * executeUpdate.
     */
    private static void execute(final Connection connection,
                                final String sql,
                                final List<TypedValue> values) throws SQLException {
        try (final PreparedStatement ps = connection.prepareStatement(sql)) {
            setParams(ps, values);
            ps.executeUpdate();
        }
    }

    /**
     * Query variant: the callback must read every row inside accept, because closing the
     * PreparedStatement at the end of the try also closes its ResultSet.
     */
    private static void execute(final Connection connection,
                                final String sql,
                                final List<TypedValue> values,
                                final ThrowingConsumer<ResultSet, SQLException> resultSetProcessor) throws SQLException {
        try (final PreparedStatement ps = connection.prepareStatement(sql)) {
            setParams(ps, values);
            final ResultSet rs = ps.executeQuery();
            resultSetProcessor.accept(rs);
        }
    }

    /**
     * Binds the values in list order to parameters 1..n. Each value uses exactly one index, empty
     * ones included, so the list order must match the ? order in the SQL. Values arrive as strings
     * and are parsed by type; for example LONG "42" becomes setLong(i, 42), and TIME "09:30"
     * becomes a LocalTime through the HH:mm pattern. A parse failure throws an unchecked exception
     * that the callers' SQLException handlers do not wrap.
     */
    private static void setParams(final PreparedStatement ps, final List<TypedValue> values) throws SQLException {
        int i = 0;
        for (final TypedValue value : values) {
            // Empty values are bound as SQL NULL before asString is called, so they are never
            // parsed.
            if (value.getValue().isEmpty()) {
                ps.setObject(++i, null);
                continue;
            }
            final String stringValue = value.getValue().asString();
            switch (value.getType()) {
                case DOUBLE -> ps.setDouble(++i, Double.parseDouble(stringValue));
                case LONG -> ps.setLong(++i, Long.parseLong(stringValue));
                case DATE -> ps.setObject(++i, LocalDate.parse(stringValue, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
                // DATETIME text must carry a zone offset; it is converted to an Instant and then
                // to a Timestamp.
                case DATETIME -> ps.setTimestamp(++i, Timestamp.from(
                        ZonedDateTime.parse(stringValue, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()));
                case TIME -> ps.setObject(++i, LocalTime.parse(stringValue, DateTimeFormatter.ofPattern("HH:mm")));
                case BOOLEAN -> ps.setBoolean(++i, Boolean.parseBoolean(stringValue));
                // String fields, and any type not listed above, are bound as plain text.
                default -> ps.setString(++i, stringValue);
            }
        }
    }

    @Override
    public Map<CustomField, CustomFieldValue> getAll(final Long entityId, final CustomFieldEntity entity) {
        // Delegates to the batch form with a one-element list and returns an empty map when the
        // table has no row for the id.
        return Optional.ofNullable(getAll(List.of(entityId), entity).get(entityId)).orElse(Collections.emptyMap());
    }

    @Override
    public Map<Long, Map<CustomField, CustomFieldValue>> getAll(final Iterable<Long> entitiesId,
                                                                final CustomFieldEntity entity) {
        // Fails before a connection is taken.
        if (!entityTable.containsKey(entity)) {
            throw new RuntimeException("Unknown entity type " + entity);
        }
        final Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            final Map<Long, Map<CustomField, CustomFieldValue>> customFields = new HashMap<>();
            final List<CustomField> columns = getColumns(connection, entity);
            try (final Statement statement = connection.createStatement()) {
                final StringBuilder sb = new StringBuilder();
                // Joins the ids with commas; for example, ids 3 and 7 give "3,7,", and the
                // trailing comma is removed further down to give "3,7".
                StreamSupport.stream(entitiesId.spliterator(), false).forEach(entityId -> sb.append(entityId)
                        .append(','));
                // An empty id iterable returns the empty map without running the query, which also
                // keeps the SQL from containing "in ()".
                if (sb.length() == 0) {
                    return customFields;
                }
                sb.setLength(sb.length() - 1);
                final String sql = String.format(GET_ALL_QUERY, entityTable.get(entity), sb);
                final ResultSet rs = statement.executeQuery(sql);
                // Each returned row gets an entry for every defined field, including fields whose
                // column is NULL. Ids that have no row are left out of the result.
                while (rs.next()) {
                    final Long id = rs.getLong("id");
                    for (final CustomField column : columns) {
                        final String name = column.getName();
                        final CustomFieldType type = column.getType();
                        final CustomFieldValue value;
                        switch (type) {
                            // getObject with a boxed class keeps SQL NULL as null instead of
                            // turning it into 0 or false.
                            case DOUBLE ->
                                    value = CustomFieldValue.doubleValue(
                                            rs.getObject(name, Double.class));
                            case LONG ->
                                    value = CustomFieldValue.longValue(
                                            rs.getObject(name, Long.class));
                            case DATE ->
                                    value = CustomFieldValue.date(Optional.ofNullable(rs.getDate(name))
                                            .map(Date::toLocalDate).orElse(null));
                            // The timestamp is read as a local date-time and then given the JVM
                            // default zone.
                            case DATETIME ->
                                    value = CustomFieldValue.datetime(Optional.ofNullable(rs.getTimestamp(name))
                                            .map(Timestamp::toLocalDateTime)
                                            .map(ldt -> ldt.atZone(ZoneId.systemDefault())).orElse(null));
                            case TIME -> value = CustomFieldValue.time(Optional.ofNullable(rs.getTime(name))
                                    .map(Time::toLocalTime).orElse(null));
                            case BOOLEAN ->
                                    value = CustomFieldValue.bool(
                                            rs.getObject(name, Boolean.class));
                            default -> value = CustomFieldValue.string(rs.getString(name));
                        }
                        // The inner map is created on the first column of each row and reused for
                        // the remaining columns.
                        customFields.computeIfAbsent(id, key -> new HashMap<>()).put(column, value);
                    }
                }
            }
            return customFields;
        } catch (final SQLException e) {
            throw new ServiceRuntimeException("Error retrieving custom fields", e);
        } finally {
            // releaseConnection is used instead of close so that a transaction-bound connection
            // stays open for the surrounding transaction.
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    @Override
    public void update(final Long entityId,
                       final CustomFieldEntity entity,
                       final Map<String, CustomFieldValue> customFields) throws ValidationException {
        if (!entityTable.containsKey(entity)) {
            throw new RuntimeException("Unknown entity type " + entity);
        }
        final Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            final List<CustomField> columns = getColumns(connection, entity);
            // Current values are read through the single-id getAll, which gets its connection
            // through DataSourceUtils as well. They are keyed by field name so they can be
            // compared with the incoming map.
            final Map<String, CustomFieldValue> currentCustomFields = getAll(entityId, entity).entrySet()
                    .stream()
                    .collect(Collectors.toMap(entry -> entry.getKey().getName(), Map.Entry::getValue));
            // First check: a required field is an error when it has neither a non-empty stored
            // value nor a non-empty incoming value. For example, a required field with no row and
            // no entry in the request yields CUSTOM_FIELD_REQUIRED_MISSING with the field's
            // description. This check runs even when customFields is null.
            final List<LocalizationMessage> errors = columns.stream()
                    .filter(CustomField::getRequired)
                    .filter(cf -> (!currentCustomFields.containsKey(cf.getName()) || currentCustomFields.get(
                            cf.getName()).isEmpty()) && (customFields == null || !customFields.containsKey(
                            cf.getName()) || customFields.get(cf.getName()).isEmpty()))
                    .map(CustomField::getDescription)
                    .map(ErrorMessage.CUSTOM_FIELD_REQUIRED_MISSING::apply)
                    .collect(Collectors.toList());
            if (!errors.isEmpty()) {
                throw new ValidationException(errors);
            }
            // With validation passed and nothing to write, the method returns without touching the
            // table.
            if (customFields == null || customFields.isEmpty()) {
                return;
            }
            // Second check: an explicit empty value for a required field that is already stored is
            // rejected. For example, a stored non-empty value passes the first check, but sending
            // it as empty is refused here with CUSTOM_FIELD_REQUIRED_DELETE_REJECTED.
            columns.stream()
                    .filter(CustomField::getRequired)
                    .filter(cf -> customFields.containsKey(cf.getName()) && customFields.get(
                            cf.getName()).isEmpty() && currentCustomFields.containsKey(cf.getName()))
                    .map(CustomField::getDescription)
                    .map(ErrorMessage.CUSTOM_FIELD_REQUIRED_DELETE_REJECTED::apply)
                    .forEach(errors::add);
            if (!errors.isEmpty()) {
                throw new ValidationException(errors);
            }
            // Each incoming value is wrapped in a one-element list to match the name-to-values
            // shape that filter also passes to validate.
            CustomFieldUtils.validate(
                    columns,
                    customFields.entrySet()
                            .stream()
                            .collect(Collectors.toMap(Map.Entry::getKey,
                                    entry -> List.of(entry.getValue()))), entity);
            // If no row exists for the id, the values are inserted and the method returns;
            // otherwise the code falls through to the UPDATE below.
            try (final Statement statement = connection.createStatement()) {
                final String sql = String.format(EXISTS_QUERY, entityTable.get(entity), entityId);
                final ResultSet rs = statement.executeQuery(sql);
                if (!rs.next()) {
                    insert(connection, entityId, entity, customFields);
                    return;
                }
            }
            final StringBuilder sb = new StringBuilder();
            final List<TypedValue> typedValues = new ArrayList<>(customFields.size());
            // The `"name" = ?` fragments and the typed values are built in the same iteration, so
            // the placeholder order matches the binding order. The type is looked up by field
            // name, and get() throws NoSuchElementException for a name that has no definition.
            customFields.forEach((name, value) -> {
                sb.append(String.format("\"%s\" = ?", name)).append(',');
                typedValues.add(TypedValue.builder()
                        .type(columns.stream()
                                .filter(column -> column.getName().equals(name))
                                .findFirst()
                                .map(CustomField::getType)
                                .get())
                        .value(value)
                        .build());
            });
            // Removes the trailing comma; the map is non-empty here because of the earlier return.
            sb.setLength(sb.length() - 1);
            // For example, a single field "a" and entityId 5 produce: update <table> set "a" = ?
            // where "id" = 5.
            final String sql = String.format(UPDATE_QUERY, entityTable.get(entity), sb, entityId);
            execute(connection, sql, typedValues);
        } catch (final SQLException e) {
            throw new ServiceRuntimeException("Error updating custom fields", e);
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    @Override
    public void delete(final Long entityId, final CustomFieldEntity entity) {
        final Connection connection = DataSourceUtils.getConnection(dataSource);
        try (final Statement statement = connection.createStatement()) {
            // Removes the whole row of values for the entity. A missing row raises no error,
            // because the affected-row count is ignored.
            final String sql = String.format(DELETE_QUERY, entityTable.get(entity), entityId);
            statement.executeUpdate(sql);
        } catch (final SQLException e) {
            throw new ServiceRuntimeException("Error deleting custom fields", e);
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    @Override
    public Set<Long> filter(final CustomFieldEntity entity, final FilterExpression filterExpression) throws ValidationException {
        // A null result means "no custom-field restriction" and is distinct from an empty set,
        // which means that nothing matched.
        if (filterExpression == null) {
            return null;
        }
        final Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            final List<CustomField> columns = getColumns(connection, entity);
            final ValuesFromFilterExpressionCollector valuesCollector = new ValuesFromFilterExpressionCollector(columns);
            // First pass: collects the literal values per field name. For example, two comparisons
            // on "size" give {"size": [v1, v2]}.
            final Map<String, List<CustomFieldValue>> values = filterExpression.accept(valuesCollector)
                    .collect(Collectors.groupingBy(NamedValue::getName,
                            Collectors.mapping(NamedValue::getValue, Collectors.toList())));
            // An expression that contains no custom-field values is treated like a null
            // expression.
            if (values.isEmpty()) {
                return null;
            }
            CustomFieldUtils.validate(columns, values, entity);
            final ConditionFromFilterExpressionCreator conditionCreator =
                    new ConditionFromFilterExpressionCreator(columns);
            // Second pass: produces the SQL condition with ? placeholders and its bindings in the
            // same order, which setParams relies on.
            final ConditionWithBindings conditionWithBindings = filterExpression.accept(conditionCreator);
            final String condition = conditionWithBindings.getCondition();
            final List<TypedValue> bindings = conditionWithBindings.getBindings().collect(Collectors.toList());
            final Set<Long> ids = new HashSet<>();
            final String sql = String.format(FILTER_QUERY, entityTable.get(entity), condition);
            // Collects the matching ids from the single selected "id" column.
            execute(connection, sql, bindings, rs -> {
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
            });
            return ids;
        } catch (final SQLException e) {
            throw new ServiceRuntimeException("Error filtering by custom fields", e);
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    /**
     * Called by update when no row exists. It builds the column list starting with "id" and a
     * matching value list with the id inline, then one ? per field. For example, fields a and b
     * with id 5 give: insert into <table> ("id","a","b") values (5,?,?).
     */
    private void insert(final Connection connection,
                        final Long entityId,
                        final CustomFieldEntity entity,
                        final Map<String, CustomFieldValue> customFields) throws SQLException {
        // Reloads the definitions on the caller's connection so that each field name can be
        // resolved to its type.
        final List<CustomField> allColumns = getColumns(connection, entity);
        final StringBuilder columnsToInsert = new StringBuilder();
        final List<TypedValue> typedValues = new ArrayList<>(customFields.size());
        columnsToInsert.append('(').append('"').append("id").append('"').append(',');
        customFields.forEach((name, value) -> {
            columnsToInsert.append('"').append(name).append('"').append(',');
            typedValues.add(TypedValue.builder()
                    .type(allColumns.stream()
                            .filter(column -> column.getName().equals(name))
                            .findFirst()
                            .map(CustomField::getType)
                            .get())
                    .value(value)
                    .build());
        });
        columnsToInsert.setLength(columnsToInsert.length() - 1);
        columnsToInsert.append(')');

        final StringBuilder values = new StringBuilder();
        values.append('(').append(entityId).append(',');
        // One placeholder per map entry, matching the size and order of typedValues built in the
        // forEach above.
        for (int i = 0; i < customFields.size(); ++i) {
            values.append('?').append(',');
        }
        values.setLength(values.length() - 1);
        values.append(')');

        final String sql = String.format(INSERT_QUERY, entityTable.get(entity), columnsToInsert, values);
        execute(connection, sql, typedValues);
    }

    /**
     * Reads the definitions on every call, with no caching. Type and entity names go through
     * valueOf, which throws IllegalArgumentException for an unknown name. A NULL "values" column,
     * or an empty result from OptTry, becomes an empty list.
     */
    private List<CustomField> getColumns(final Connection connection, final CustomFieldEntity entity)
            throws SQLException {
        final List<CustomField> customFields = new ArrayList<>();
        try (final PreparedStatement statement = connection.prepareStatement(CUSTOM_FIELDS_QUERY)) {
            statement.setString(1, entity.name());
            final ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                customFields.add(new CustomField(rs.getLong(1),
                        rs.getString(2),
                        rs.getString(3),
                        CustomFieldType.valueOf(rs.getString(4)),
                        CustomFieldEntity.valueOf(rs.getString(5)),
                        Optional.ofNullable(rs.getString(6))
                                .flatMap(values -> OptTry.of(() -> JsonHelper.MAPPER.readValue(values,
                                        LIST_OF_STRINGS_TYPE)))
                                .orElse(Collections.emptyList()),
                        rs.getBoolean(7)));
            }
        }
        return customFields;
    }
}
