// Stand-in for the controller's SNMP library (com.hp.util.snmp): how to reach an agent. The
// agent's UDP port is the setting "snmp.port" (default 161, the SNMP port), so that a run can
// point the application at stand-in switch agents on this machine.
package com.hp.util.snmp;

public final class ConnectionConfig {

    private final int port;
    private final int retries;

    /** The agent port from the setting, and the retries after a timed-out request. */
    public ConnectionConfig(int retries) {
        this.port = Integer.getInteger("snmp.port", 161);
        this.retries = retries;
    }

    public int getPort() {
        return port;
    }

    public int getRetries() {
        return retries;
    }
}
