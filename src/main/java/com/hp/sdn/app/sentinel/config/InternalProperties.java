package com.hp.sdn.app.sentinel.config;

import com.hp.sdn.app.sentinel.data.Proc1;

/**
 * A component's configuration properties, read as typed values, with listeners told of each
 * change.
 */
public interface InternalProperties {

    /** The value of the key, or defaultValue when it is not set. */
    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    /** The constant of defaultValue's enum named by the key's value, or defaultValue when unset. */
    <E extends Enum<E>> E getEnum(String key, E defaultValue);

    /** Adds a listener and calls it at once with the current properties, then on each change. */
    void addChangeListener(Proc1<InternalProperties> listener);
}
