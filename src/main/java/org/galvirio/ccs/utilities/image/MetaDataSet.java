/*
 * Holds metadata as key/value maps per group name, in the order groups were first added; lookups
 * scan groups in that order, so an earlier group's value wins for the same key.
 */
package org.galvirio.ccs.utilities.image;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value metadata, kept in groups by name. A key is looked up across all groups.
 */
public class MetaDataSet {

    private final Map<String, Map<String, Object>> groups = new LinkedHashMap<>();

    public void addMetaData(String name, String key, Object value) {
        // Putting an existing key in the same group replaces its value.
        groups.computeIfAbsent(name, n -> new HashMap<>()).put(key, value);
    }

    /** The value of key in the first group, in the order they were added, that holds it; else null. */
    Object getValue(String key) {
        for (Map<String, Object> group : groups.values()) {
            Object value = group.get(key);
            // A null value counts as absent, so the search goes on to later groups.
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
