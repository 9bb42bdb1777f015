package com.hp.sdn.app.sentinel.config;

import com.hp.sdn.app.sentinel.serializer.Serializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A configuration store kept in one file and read and written through a serializer.
 */
public class AsyncConfigStore<T> {

    private final File file;
    private final Serializer<T> serializer;

    public AsyncConfigStore(File file, Serializer<T> serializer) {
        this.file = file;
        this.serializer = serializer;
    }

    /** Reads the stored value; null when nothing was stored yet. */
    public synchronized T loadSync() throws Exception {
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return serializer.deserialize(in);
        }
    }

    /** Writes the value, replacing the stored one as a whole. */
    public synchronized void saveSync(T value) throws Exception {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            serializer.serialize(value, out);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
