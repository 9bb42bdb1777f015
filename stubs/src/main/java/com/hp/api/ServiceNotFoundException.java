// Stand-in for the controller's API library (com.hp.api): a service asked for is not available
// (unchecked).
package com.hp.api;

public class ServiceNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceNotFoundException(String message) {
        super(message);
    }
}
