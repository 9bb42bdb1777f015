package com.hp.sdn.app.sentinel.exceptions;

/**
 * A table change that the table's current entries do not allow.
 */
public class InvalidTableOperation extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidTableOperation(String message) {
        super(message);
    }
}
