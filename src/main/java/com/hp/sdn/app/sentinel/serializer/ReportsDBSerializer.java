/*
 * Writes a list of report names as JSON through the inherited helper and reads such JSON back into
 * an ArrayList of strings, using the helper's mapper both ways.
 */
package com.hp.sdn.app.sentinel.serializer;

import com.fasterxml.jackson.databind.JavaType;
import com.hp.sdn.app.sentinel.json.JsonHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Converts the cached report names, oldest first, to and from JSON for the reports.json store.
 */
public class ReportsDBSerializer extends JsonHelper implements Serializer<ArrayList<String>> {

    @Override
    public void serialize(ArrayList<String> names, OutputStream out) throws IOException {
        toJson(names, out);
    }

    @Override
    public ArrayList<String> deserialize(InputStream in) throws IOException {
        // The element type is given explicitly because ArrayList.class alone carries none after
        // erasure, so Jackson builds String elements here.
        JavaType type = getMapper().getTypeFactory().constructCollectionType(ArrayList.class, String.class);
        return getMapper().readValue(in, type);
    }
}
