package com.hp.sdn.app.sentinel.utils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Locale;

/**
 * Stream helpers.
 */
public final class IOUtils {

    /** The locale of case conversions of names (domain names). */
    public static final Locale LOCALE = Locale.ENGLISH;

    private IOUtils() {
    }

    /** Closes the stream, if any, ignoring a failure to close. */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing to do: the stream is done with
            }
        }
    }
}
