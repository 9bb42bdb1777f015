/*
 * Reads the file once, in the constructor. After that every get and set works only on the
 * in-memory Properties, and commit writes all of them back. Each method is synchronized on the
 * instance, so a commit never writes a half-made change.
 */
package com.hp.sdn.app.sentinel.svcs.app.impl;

import com.hp.sdn.app.sentinel.svcs.app.PropertyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The application's configuration properties, kept in a properties file.
 */
class PropertyFile implements PropertyManager {

    private final File file;
    private final Properties props = new Properties();

    PropertyFile(File file) throws IOException {
        this.file = file;
        // A missing file is not an error: reads return their defaults until values are set and
        // committed.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
    }

    @Override
    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        String value = props.getProperty(key);
        // Only "true", in any case, gives true once a value is present; "yes" or "1" give false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Override
    public synchronized String getString(String key, String defaultValue) {
        return props.getProperty(key, defaultValue);
    }

    @Override
    public synchronized void setProperty(String key, Object value) {
        // String.valueOf stores a null value as the text "null". The change stays in memory until
        // commit.
        props.setProperty(key, String.valueOf(value));
    }

    @Override
    public synchronized void commit() {
        // The file is rewritten whole on each commit, and an IOException is rethrown unchecked.
        try (OutputStream out = new FileOutputStream(file)) {
            props.store(out, "Application properties");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
