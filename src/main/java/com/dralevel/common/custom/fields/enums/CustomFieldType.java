/*
 * Names the value types a custom field can have, with a case-insensitive lookup from text.
 */
package com.dralevel.common.custom.fields.enums;

import java.util.Optional;
import java.util.stream.Stream;

public enum  CustomFieldType {
    LONG, DOUBLE, STRING, DATE, DATETIME, TIME, BOOLEAN, LIST;

    /**
     * Returns empty on no match; "Double" gives DOUBLE.
     */
    public static Optional<CustomFieldType> fromString(String str) {
        return Stream.of(CustomFieldType.values())
                .filter(cft -> cft.name().equalsIgnoreCase(str))
                .findFirst();
    }
}
