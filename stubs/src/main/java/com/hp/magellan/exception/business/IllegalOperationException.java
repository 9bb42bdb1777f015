// Stand-in for the controller's business exception (com.hp.magellan.exception.business): an
// operation the current state does not allow.
package com.hp.magellan.exception.business;

public class IllegalOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public IllegalOperationException(String message) {
        super(message);
    }
}
