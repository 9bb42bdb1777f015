// Stand-in for the controller's API library (com.hp.api): something asked for is not there
// (unchecked).
package com.hp.api;

public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
