/*
 * Holds the custom-field error messages, each a localization key paired with a printf-style
 * English default; applying a constant to arguments yields a LocalizationMessage that carries both
 * the key and the already formatted default text.
 */
package com.dralevel.common.custom.fields.enums;

import com.dralevel.common.localization.FixedLocalizationMessage;
import com.dralevel.common.localization.Localization;
import com.dralevel.common.localization.LocalizationMessage;
import com.dralevel.common.localization.StandardLocalization;

import java.util.function.Function;

/**
 * Implementing Function lets a constant be passed wherever a factory from arguments to a message
 * is expected.
 */
public enum ErrorMessage implements Function<Object[], LocalizationMessage> {
    CUSTOM_FIELD_UNEXPECTED_TYPE("custom.field.unexpected.type", "Unexpected type for custom field: \"%s\""),
    CUSTOM_FIELD_UNEXPECTED_ENTITY("custom.field.unexpected.entity", "Unexpected entity for custom field: \"%s\""),
    CUSTOM_FIELD_NON_SCALAR_VALUE("custom.field.non.scalar.value", "Not scalar value for custom field \"%s\" provided"),
    CUSTOM_FIELD_UNKNOWN_FOR_ENTITY_TYPE("custom.field.unknown.for.entity.type", "Unknown custom field \"%s\" for entity type \"%s\""),
    CUSTOM_FIELD_WRONG_VALUE_FOR_TYPE("custom.field.wrong.value.for.type", "Wrong value \"%s\" provided for field \"%s\" of type \"%s\""),
    CUSTOM_FIELD_WRONG_VALUE_FOR_LIST("custom.field.wrong.value.for.list", "Wrong value (\"%s\") provided for list. Possible values are: %s"),
    CUSTOM_FIELD_REQUIRED_MISSING("custom.field.required.missing", "Missing required field \"%s\""),
    CUSTOM_FIELD_REQUIRED_DELETE_REJECTED("custom.field.required.delete.rejected", "Cannot delete the value of required field \"%s\""),
    UNEXPECTED_BODY_TYPE("unexpected.body.type", "Invalid request format. This endpoint expects a single JSON object");

    /**
     * Shared by every constant, so all keys are resolved against the localization bound to this
     * class.
     */
    private static final Localization L10N = new StandardLocalization(ErrorMessage.class);
    private final String key;
    private final String defaultMessage;

    ErrorMessage(String key, String defaultMessage) {
        this.key = key;
        this.defaultMessage = defaultMessage;
    }

    @Override
    public final LocalizationMessage apply(Object... args) {
        // The default text is formatted eagerly, so callers must supply at least as many arguments
        // as the message has %s placeholders (three for CUSTOM_FIELD_WRONG_VALUE_FOR_TYPE); fewer
        // makes String.format throw, and extra ones are ignored in the text but still passed
        // along.
        return new FixedLocalizationMessage(L10N, key, String.format(defaultMessage, args), args);
    }
}
