package com.hp.sdn.app.sentinel.config;

/**
 * The application's configuration properties, kept until {@link #commit()} makes them durable.
 */
public interface ConfigProperties {

    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

    void setProperty(String key, Object value);

    void commit();
}
