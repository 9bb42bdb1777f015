// Stand-in for the controller's SNMP library (com.hp.util.snmp.command): a failed SNMP command
// and its SnmpError.
package com.hp.util.snmp.command;

import java.io.IOException;

public class SnmpCommandException extends IOException {

    private static final long serialVersionUID = 1L;

    private final SnmpError error;

    public SnmpCommandException(SnmpError error, String message) {
        super(error + ": " + message);
        this.error = error;
    }

    public SnmpError getError() {
        return error;
    }
}
