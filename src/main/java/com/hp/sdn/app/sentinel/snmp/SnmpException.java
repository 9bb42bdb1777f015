package com.hp.sdn.app.sentinel.snmp;

import com.hp.util.snmp.command.SnmpError;

/** TEMP shape (the SNMP helper writes the real one): a failed SNMP exchange. */
public class SnmpException extends Exception {

    private static final long serialVersionUID = 1L;

    private final SnmpError error;
    private ConfigError configError;

    public SnmpException(SnmpError error) {
        super(String.valueOf(error));
        this.error = error;
    }

    public SnmpError getError() {
        return error;
    }

    public void setConfigError(ConfigError configError) {
        this.configError = configError;
    }
}
