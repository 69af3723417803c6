package com.dralevel.common.custom.fields.service;

import com.dralevel.common.custom.fields.dto.CustomField;
import com.dralevel.common.custom.fields.dto.CustomFieldValue;
import com.dralevel.common.custom.fields.enums.CustomFieldEntity;
import com.dralevel.common.entities.filters.FilterExpression;
import com.dralevel.common.exception.ValidationException;

import java.util.Map;
import java.util.Set;

/**
 * Service to handle custom fields
 */
public interface CustomFieldService {

    /**
     * Get all custom fields and values for given entity.
     */
    Map<CustomField, CustomFieldValue> getAll(Long id, CustomFieldEntity customFieldEntity);

    /**
     * Get all custom fields and values for given entity ids.
     */
    Map<Long, Map<CustomField, CustomFieldValue>> getAll(Iterable<Long> ids, CustomFieldEntity customFieldEntity);

    /**
     * Update custom fields for given entity.
     *
     * @param id ID of an updated entity
     * @param customFieldEntity Entity type to which custom fields to set
     * @param customFieldValues Custom fields to set (key - name of a custom field)
     */
    void update(Long id, CustomFieldEntity customFieldEntity, Map<String, CustomFieldValue> customFieldValues)
            throws ValidationException;

    /**
     * Delete all custom fields for given entity ID and entity type
     */
    void delete(Long id, CustomFieldEntity customFieldEntity);

    /**
     * Filter entity by custom fields
     */
    Set<Long> filter(CustomFieldEntity customFieldEntity, FilterExpression filter)
            throws ValidationException;
}
