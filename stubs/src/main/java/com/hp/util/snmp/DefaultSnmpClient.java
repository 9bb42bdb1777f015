// Stand-in for the controller's SNMP library (com.hp.util.snmp): an SNMPv3 client on a datagram
// engine. Hands on to SNMP4J (USM with this client's own engine id, engine discovery, retries).
package com.hp.util.snmp;

import com.hp.util.ip.IpAddress;
import com.hp.util.net.DefaultDatagramEngine;
import com.hp.util.snmp.command.SnmpCommandException;
import com.hp.util.snmp.command.SnmpError;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class DefaultSnmpClient implements SnmpClient {

    private final DefaultDatagramEngine engine;
    private final Snmp snmp;
    private final USM usm;
    /** The credentials each user name is registered with in the USM. */
    private final Map<String, SnmpCredentials> users = new HashMap<>();

    public DefaultSnmpClient(DefaultDatagramEngine engine) {
        this.engine = engine;
        usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
        snmp = new Snmp(engine.dispatcher(), engine.transport());
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
        try {
            snmp.listen();
        } catch (IOException e) {
            throw new IllegalStateException("SNMP client cannot listen", e);
        }
    }

    @Override
    public synchronized List<? extends VariableBinding> send(int pduType, List<VariableBinding> bindings,
            IpAddress target, SnmpCredentials creds, ConnectionConfig cfg, int timeout) throws IOException {
        OctetString user = new OctetString(creds.getUserName());
        // USM keeps one user per name: other passwords under the same name replace it.
        if (!creds.equals(users.put(creds.getUserName(), creds))) {
            usm.removeAllUsers(user);
            usm.addUser(user, creds.usmUser());
        }
        UserTarget<UdpAddress> t = new UserTarget<>();
        t.setAddress(new UdpAddress(target.toInetAddress(), cfg.getPort()));
        t.setVersion(SnmpConstants.version3);
        t.setSecurityName(user);
        t.setSecurityLevel(creds.securityLevel());
        t.setTimeout(timeout);
        t.setRetries(cfg.getRetries());
        ScopedPDU pdu = new ScopedPDU();
        pdu.setType(pduType);
        pdu.addAll(bindings);
        ResponseEvent<UdpAddress> ev = snmp.send(pdu, t);
        PDU resp = ev.getResponse();
        if (resp == null) {
            throw new SnmpCommandException(ev.getError() == null ? SnmpError.TIMEOUT : SnmpError.UNKNOWN_ERROR,
                    target + ": " + (ev.getError() == null ? "no answer" : ev.getError().getMessage()));
        }
        if (resp.getType() == PDU.REPORT) {
            throw new SnmpCommandException(SnmpError.AUTHENTICATION_ERROR, target + ": " + resp.getVariableBindings());
        }
        if (resp.getErrorStatus() != PDU.noError) {
            throw new SnmpCommandException(SnmpError.RESPONSE_PDU_ERROR, target + ": " + resp.getErrorStatusText());
        }
        return resp.getVariableBindings();
    }

    @Override
    public void stop() {
        try {
            snmp.close();
        } catch (IOException ignored) {
            // the socket is gone either way
        }
        engine.stop();
    }
}
