package com.hp.sdn.app.sentinel.tp.protocol;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * What describes the reputation list as a whole: its version and the names of its threat
 * categories.
 */
public class MetaData {

    private final String version;
    private final Map<Integer, String> categories;

    public MetaData(String version, Map<Integer, String> categories) {
        this.version = version;
        this.categories = categories;
    }

    public String getVersion() {
        return version;
    }

    /** The names of the entry's categories; an id the list does not name is given as a number. */
    public List<String> categoryNames(TPEntry entry) {
        return entry.categories.stream().map(id -> categories.getOrDefault(id, String.valueOf(id)))
                .collect(Collectors.toList());
    }
}
