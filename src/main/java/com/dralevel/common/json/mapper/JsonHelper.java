package com.dralevel.common.json.mapper;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one default-configured mapper, used by the tests for reading and for writing.
 */
public final class JsonHelper {
    /**
     * One shared mapper; ObjectMapper is thread-safe once configured.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }
}
