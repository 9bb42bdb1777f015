/*
 * Static argument guards that throw IllegalArgumentException with a fixed or a given message.
 */
package com.hp.sdn.app.sentinel.utils;

/**
 * Argument checks that throw IllegalArgumentException.
 */
public final class Check {

    private Check() {
    }

    public static void notNull(Object value) {
        notNull(value, "Argument must not be null");
    }

    public static void notNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void hasText(String value) {
        // Rejects null, empty and whitespace-only text such as "  ".
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Argument must have text");
        }
    }

    public static void noNullElements(Object[] values) {
        noNullElements(values, "Array must not contain null elements");
    }

    public static void noNullElements(Object[] values, String message) {
        // Checks the elements in order and stops at the first null; a null array throws
        // NullPointerException from the loop.
        for (Object v : values) {
            notNull(v, message);
        }
    }
}
