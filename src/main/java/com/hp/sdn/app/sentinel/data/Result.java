package com.hp.sdn.app.sentinel.data;

import com.hp.sdn.app.sentinel.snmp.SnmpException;

/**
 * The outcome of a device operation: the item, and the SNMP failure when it failed.
 */
public final class Result<T> {

    private final T item;
    private final SnmpException error;

    private Result(T item, SnmpException error) {
        this.item = item;
        this.error = error;
    }

    public static <T> Result<T> success(T item) {
        return new Result<>(item, null);
    }

    public static <T> Result<T> failure(T item, SnmpException error) {
        return new Result<>(item, error);
    }

    public T get() {
        return item;
    }

    /** Null when the operation succeeded. */
    public SnmpException getError() {
        return error;
    }
}
