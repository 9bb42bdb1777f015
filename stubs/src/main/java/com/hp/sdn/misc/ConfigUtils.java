// Stand-in for the controller's configuration helpers (com.hp.sdn.misc.ConfigUtils): reads typed
// values from a component's configuration map.
package com.hp.sdn.misc;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigUtils.class);

    private ConfigUtils() {
    }

    /**
     * The integer under {@code key} (a number or its text); {@code def} when it is absent, not an
     * integer or not valid.
     */
    public static int readInt(Map<String, Object> config, String key, Validator<Integer> validator, int def) {
        Object value = config == null ? null : config.get(key);
        if (value == null) {
            return def;
        }
        try {
            int i = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
            if (validator == null || validator.isValid(i)) {
                return i;
            }
        } catch (NumberFormatException e) {
            // falls through to the default
        }
        LOG.warn("Invalid value [{}] for {}, using {}", value, key, def);
        return def;
    }

    /** The boolean under {@code key} (a Boolean or its text); {@code def} when it is absent. */
    public static boolean readBoolean(Map<String, Object> config, String key, boolean def) {
        Object value = config == null ? null : config.get(key);
        return value == null ? def : Boolean.parseBoolean(value.toString().trim());
    }
}
