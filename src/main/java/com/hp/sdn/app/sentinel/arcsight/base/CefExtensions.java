package com.hp.sdn.app.sentinel.arcsight.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The extension fields of a CEF event, in the order they were added.
 */
public final class CefExtensions {

    private final Map<String, Object> fields;

    private CefExtensions(Map<String, Object> fields) {
        this.fields = fields;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The fields as a CEF line carries them: {@code key=value} pairs separated by spaces, with
     * backslashes, equal signs and line breaks in the values escaped.
     */
    @Override
    public String toString() {
        return fields.entrySet().stream()
                .map(e -> e.getKey() + "=" + String.valueOf(e.getValue()).replace("\\", "\\\\")
                        .replace("=", "\\=").replace("\r", "\\r").replace("\n", "\\n"))
                .collect(Collectors.joining(" "));
    }

    /** Collects the fields of one event. */
    public static final class Builder {
        private final Map<String, Object> fields = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder add(String key, Object value) {
            fields.put(key, value);
            return this;
        }

        public CefExtensions build() {
            return new CefExtensions(new LinkedHashMap<>(fields));
        }
    }
}
