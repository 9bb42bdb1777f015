// Stand-in for the controller's OpenFlow library (com.hp.of.lib): a message could not be sent.
package com.hp.of.lib;

public class OpenflowException extends Exception {

    private static final long serialVersionUID = 1L;

    public OpenflowException(String message) {
        super(message);
    }
}
