/*
 * Writes a CustomFieldValue to JSON as a bare scalar (null, number, boolean or string) rather than
 * as an object, picking the JSON type by testing the value's optional accessors one after another.
 */
package com.dralevel.common.custom.fields.dto.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.dralevel.common.custom.fields.dto.CustomFieldValue;

import java.io.IOException;

/**
 * Used to serialize values, i.e. don't wrap value to {@link com.dralevel.common.custom.fields.dto.CustomFieldValue}
 */
public class CustomFieldValueSerializer extends JsonSerializer<CustomFieldValue> {
    @Override
    public void serialize(CustomFieldValue cfv, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        if (cfv.isEmpty()){
            gen.writeNull();
        } else if (cfv.getDouble().isPresent()) {
            gen.writeNumber(cfv.getDouble().get());
        } else if (cfv.getLong().isPresent()) {
            gen.writeNumber(cfv.getLong().get());
        } else if (cfv.getBool().isPresent()) {
            gen.writeBoolean(cfv.getBool().get());
        } else {
            gen.writeString(cfv.asString());
        }

    }
}
