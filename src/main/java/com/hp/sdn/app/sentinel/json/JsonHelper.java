package com.hp.sdn.app.sentinel.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Base class of the JSON serializers: one shared Jackson mapper.
 */
public class JsonHelper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    protected ObjectMapper getMapper() {
        return MAPPER;
    }

    protected void toJson(Object value, OutputStream out) throws IOException {
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(out, value);
    }
}
