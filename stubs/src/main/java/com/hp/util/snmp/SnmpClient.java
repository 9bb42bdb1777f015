// Stand-in for the controller's SNMP library (com.hp.util.snmp): the client that carries
// requests to the agents. DefaultSnmpClient hands on to SNMP4J.
package com.hp.util.snmp;

import com.hp.util.ip.IpAddress;

import java.io.IOException;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

public interface SnmpClient {

    /**
     * Sends one SNMPv3 request of the given PDU type (GET, GETNEXT, SET) to the agent at
     * {@code target} and returns the bindings of its response.
     *
     * @throws com.hp.util.snmp.command.SnmpCommandException when no answer comes, the agent
     *         refuses the credentials or answers with an error status
     */
    List<? extends VariableBinding> send(int pduType, List<VariableBinding> bindings, IpAddress target,
                                         SnmpCredentials creds, ConnectionConfig cfg, int timeout) throws IOException;

    /** Closes the client's socket and stops its handlers. */
    void stop();
}
