/*
 * Immutable typed value for a custom field, with one nullable slot per supported type plus a text
 * form. Each static factory either parses a string or wraps an already-typed value, and fills at
 * most one slot. Any null, empty or unparsable input yields a "failed" value, where every slot is
 * null and the text is "". The typed getters expose the slots as Optionals, and asString and
 * toString both return the stored text. Jackson serialization of this class is delegated to
 * CustomFieldValueSerializer.
 */
package com.dralevel.common.custom.fields.dto;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.dralevel.common.custom.fields.dto.serialization.CustomFieldValueSerializer;
import com.dralevel.common.utils.OptTry;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

@JsonSerialize(using = CustomFieldValueSerializer.class)
public class CustomFieldValue {
    /**
     * Date-only pattern, which is also the canonical text form of every date value.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Used as the fallback in date(String), where its time part is dropped, and as the second
     * attempt in datetime(String).
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Hours and minutes only, so time(String) rejects input that also carries seconds.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");

    private final Double doubleValue;
    private final Long longValue;
    private final String stringValue;
    private final LocalDate dateValue;
    private final ZonedDateTime dateTimeValue;
    private final LocalTime timeValue;
    private final Boolean booleanValue;

    /**
     * Never null: a failed value stores "" here.
     */
    @NotNull
    private final String asString;

    /**
     * Private, so only the factories can set slots, and each one passes a non-null value in at
     * most the slot matching its own type.
     */
    private CustomFieldValue(final Double doubleValue, final Long longValue, final String stringValue,
            final LocalDate dateValue, final ZonedDateTime dateTimeValue, final LocalTime timeValue,
            final Boolean booleanValue, @NotNull final String asString) {
        this.doubleValue = doubleValue;
        this.longValue = longValue;
        this.stringValue = stringValue;
        this.dateValue = dateValue;
        this.dateTimeValue = dateTimeValue;
        this.timeValue = timeValue;
        this.booleanValue = booleanValue;
        this.asString = asString;
    }

    // "failed" value
    private CustomFieldValue(@NotNull final String asString) {
        // Every factory passes "" here, so a failed value has asString "" and isEmpty true.
        this(null, null, null, null, null, null, null, asString);
    }

    /**
     * The original input is kept as the text rather than a reformatted double, so "1.50" keeps the
     * text "1.50" while the slot holds 1.5. When OptTry yields no value, the failed value is
     * returned.
     */
    public static CustomFieldValue doubleValue(final String value) {
        if (value == null || value.length() == 0) {
            return new CustomFieldValue("");
        }
        return OptTry.of(() -> Double.valueOf(value))
                .map(d -> new CustomFieldValue(d, null, null, null, null, null, null, value))
                .orElseGet(() -> new CustomFieldValue(""));

    }

    /**
     * The text comes from Double.toString, so 100 becomes "100.0".
     */
    public static CustomFieldValue doubleValue(final Double value) {
        if (value == null) { return new CustomFieldValue(""); }
        return new CustomFieldValue(value, null, null, null, null, null, null, value.toString());
    }

    /**
     * Long.valueOf rejects decimals and values beyond the long range, which yields a failed value.
     * Accepted input keeps its original text, so "+5" stays "+5" while the slot holds 5.
     */
    public static CustomFieldValue longValue(final String value) {
        if (value == null || value.length() == 0) {
            return new CustomFieldValue("");
        }
        return OptTry.of(() -> Long.valueOf(value))
                .map(l -> new CustomFieldValue(null, l, null, null, null, null, null, value))
                .orElseGet(() -> new CustomFieldValue(""));

    }

    public static CustomFieldValue longValue(final Long value) {
        if (value == null) { return new CustomFieldValue(""); }
        return new CustomFieldValue(null, value, null, null, null, null, null, value.toString());
    }

    /**
     * Unlike the other string factories this accepts "", storing it in the slot. isEmpty still
     * reports true for that case through its string check.
     */
    public static CustomFieldValue string(final String value) {
        if (value == null) { return new CustomFieldValue(""); }
        return new CustomFieldValue(null, null, value, null, null, null, null, value);
    }

    /**
     * Accepts either the date-only or the date-time pattern, and the text is always normalized to
     * yyyy-MM-dd, so any time part of the input is lost.
     */
    public static CustomFieldValue date(final String value) {
        if (value == null || value.length() == 0) {
            return new CustomFieldValue("");
        }
        // The stream is lazy, so the date-time formatter is only tried when the date-only parse
        // fails.
        return Stream.of(DATE_FORMATTER, DATE_TIME_FORMATTER)
                .map(formatter -> OptTry.of(() -> LocalDate.parse(value, formatter)))
                .filter(Optional::isPresent)
                .findFirst()
                .map(Optional::get)
                .map(ld -> new CustomFieldValue(null, null, null, ld, null, null, null, ld.format(DATE_FORMATTER)))
                .orElseGet(() -> new CustomFieldValue(""));
    }

    public static CustomFieldValue date(final LocalDate value) {
        if (value == null) { return new CustomFieldValue(""); }
        return new CustomFieldValue(null, null, null, value, null, null, null, value.format(DATE_FORMATTER));
    }

    /**
     * Parsing is tried three ways in order: ISO with offset, then a local date-time in the JVM
     * default zone, then a bare date at midnight in that zone. The text is always re-rendered as
     * ISO offset, so it depends on the default zone and usually differs from the input.
     */
    public static CustomFieldValue datetime(final String value) {
        if (value == null || value.length() == 0) {
            return new CustomFieldValue("");
        }
        final List<Function<String, Optional<ZonedDateTime>>> transformations = List.of(
                (str) -> OptTry.of(() -> ZonedDateTime.parse(str, DateTimeFormatter.ISO_OFFSET_DATE_TIME)),
                (str) -> OptTry.of(() -> LocalDateTime.parse(str, DATE_TIME_FORMATTER)).map(ldt -> ldt.atZone(ZoneId.systemDefault())),
                (str) -> OptTry.of(() -> LocalDate.parse(str, DATE_FORMATTER)).map(ld -> ld.atStartOfDay(ZoneId.systemDefault()))
        );
        // findFirst on this lazy stream stops at the first transformation that succeeds, so the
        // later ones never run for ISO input.
        return transformations.stream()
                .map(transformation -> transformation.apply(value))
                .filter(Optional::isPresent)
                .findFirst()
                .map(Optional::get)
                .map(zdt -> new CustomFieldValue(null, null, null, null, zdt, null,
                        null, zdt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)))
                .orElseGet(() -> new CustomFieldValue(""));
    }

    public static CustomFieldValue datetime(final ZonedDateTime value) {
        if (value == null) { return new CustomFieldValue(""); }
        return new CustomFieldValue(null, null, null, null, value, null, null,
                value.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
    }

    /**
     * The text is kept as given; any input that parses against HH:mm has the same form as the
     * canonical one.
     */
    public static CustomFieldValue time(final String value) {
        if (value == null || value.length() == 0) {
            return new CustomFieldValue("");
        }
        return OptTry.of(() -> LocalTime.parse(value, TIME_FORMATTER))
                .map(lt -> new CustomFieldValue(null, null, null, null, null, lt, null, value))
                .orElseGet(() -> new CustomFieldValue(""));
    }

    public static CustomFieldValue time(final LocalTime value) {
        if (value == null) { return new CustomFieldValue(""); }
        return new CustomFieldValue(null, null, null, null, null, value, null, value.format(TIME_FORMATTER));
    }

    /**
     * Only the exact lowercase strings "true" and "false" are accepted, so "TRUE" or " true" gives
     * a failed value.
     */
    public static CustomFieldValue bool(final String value) {
        if (value == null || !(value.equals("true") || value.equals("false"))) {
            return new CustomFieldValue("");
        }
        // safe to Boolean.valueOf because if we have "true" it will be "true" and vice versa
        return new CustomFieldValue(null, null, null, null, null, null, Boolean.valueOf(value), value);
    }

    /**
     * The text comes from Boolean.toString, so it is always "true" or "false".
     */
    public static CustomFieldValue bool(final Boolean value) {
        if (value == null) { return new CustomFieldValue(""); }
        return new CustomFieldValue(null, null, null, null, null, null, value, value.toString());
    }

    public Optional<Double> getDouble() {
        return Optional.ofNullable(this.doubleValue);
    }

    public Optional<Long> getLong() {
        return Optional.ofNullable(this.longValue);
    }

    public Optional<String> getString() {
        return Optional.ofNullable(this.stringValue);
    }

    public Optional<LocalDate> getDate() {
        return Optional.ofNullable(this.dateValue);
    }

    public Optional<ZonedDateTime> getDatetime() {
        return Optional.ofNullable(this.dateTimeValue);
    }

    public Optional<LocalTime> getTime() {
        return Optional.ofNullable(this.timeValue);
    }

    public Optional<Boolean> getBool() {
        return Optional.ofNullable(this.booleanValue);
    }

    /**
     * Empty means either every slot is null, as with a failed value, or the string slot holds "".
     * For example, string("") is empty, while doubleValue("0") and string(" ") are not.
     */
    public boolean isEmpty() {
        return Stream.of(this.doubleValue, this.longValue, this.stringValue, this.dateValue, this.dateTimeValue, this.timeValue, this.booleanValue)
                .filter(Objects::nonNull)
                .findFirst().isEmpty() || this.getString()
                        .map(String::isEmpty).orElse(false);
    }

    /**
     * Returns the same text as toString.
     */
    @NotNull
    public String asString() {
        return asString;
    }

    @Override
    public String toString() {
        return asString;
    }
}
