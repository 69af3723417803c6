/*
 * Names the kinds of entity that can carry custom fields, with a case-insensitive lookup from
 * text.
 */
package com.dralevel.common.custom.fields.enums;

import java.util.Optional;
import java.util.stream.Stream;

public enum CustomFieldEntity {
    EMPLOYEES, VEHICLES, DEPARTMENTS, POSITIONS, VISITORS, CARDS, GUEST_CARDS, GUESTBINDINGS, VISITOR_VEHICLES,
    UNKNOWN;

    /**
     * Returns empty when no constant's name matches; for example "vehicles" gives VEHICLES.
     */
    public static Optional<CustomFieldEntity> fromString(String str) {
        return Stream.of(CustomFieldEntity.values())
                .filter(cfe -> cfe.name().equalsIgnoreCase(str))
                .findFirst();
    }
}
