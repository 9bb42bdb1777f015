package com.hp.sdn.app.sentinel.snmp;

import com.hp.util.snmp.command.SnmpError;

/**
 * A failed SNMP exchange with a switch: the SNMP error and, once known, the configuration step
 * it made fail.
 */
public class SnmpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final SnmpError error;
    private ConfigError configError;

    public SnmpException(SnmpError error) {
        this.error = error;
    }

    public SnmpError getError() {
        return error;
    }

    public void setConfigError(ConfigError configError) {
        this.configError = configError;
    }

    @Override
    public String getMessage() {
        String msg = configError == null ? String.valueOf(error) : configError + " (" + error + ")";
        return getCause() == null ? msg : msg + ": " + getCause().getMessage();
    }
}
