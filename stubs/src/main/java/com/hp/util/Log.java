// Stand-in for the controller's logging helpers (com.hp.util.Log): a short form of a stack trace.
package com.hp.util;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class Log {

    private static final int FRAMES = 5;

    private Log() {
    }

    /** The throwable and its first few stack frames, on one line. */
    public static String stackTraceSnippet(Throwable t) {
        return t + Arrays.stream(t.getStackTrace()).limit(FRAMES).map(f -> " at " + f).collect(Collectors.joining());
    }
}
