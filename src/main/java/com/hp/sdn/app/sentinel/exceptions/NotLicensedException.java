package com.hp.sdn.app.sentinel.exceptions;

/**
 * A request refused because the application is not licensed.
 */
public class NotLicensedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotLicensedException(String message) {
        super(message);
    }
}
