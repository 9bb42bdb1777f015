package com.hp.sdn.app.sentinel.utils;

/**
 * String helpers.
 */
public final class Strings {

    private Strings() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Removes every whitespace and control character (all characters up to U+0020). */
    public static String trimAllWhitespace(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c > ' ') {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
