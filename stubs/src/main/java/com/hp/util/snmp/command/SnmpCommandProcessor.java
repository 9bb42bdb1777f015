// Stand-in for the controller's SNMP library (com.hp.util.snmp.command): GET, GETNEXT walks and
// SET on one agent with one set of credentials, values as Java objects: OCTET STRING as String,
// INTEGER as Integer, Counter/Gauge/TimeTicks as Long, IpAddress as com.hp.util.ip.IpAddress.
package com.hp.util.snmp.command;

import com.hp.util.ip.IpAddress;
import com.hp.util.snmp.ConnectionConfig;
import com.hp.util.snmp.SnmpClient;
import com.hp.util.snmp.SnmpCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.snmp4j.PDU;
import org.snmp4j.smi.AssignableFromLong;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpCommandProcessor {

    private final IpAddress target;
    private final SnmpCredentials creds;
    private final ConnectionConfig cfg;
    private final SnmpClient client;

    public SnmpCommandProcessor(IpAddress target, SnmpCredentials creds, ConnectionConfig cfg, SnmpClient client) {
        this.target = target;
        this.creds = creds;
        this.cfg = cfg;
        this.client = client;
    }

    /** The value of one object instance, or null when the agent has none. */
    public Object get(String oid, int timeout) throws IOException {
        List<VariableBinding> req = List.of(new VariableBinding(new OID(oid)));
        return value(client.send(PDU.GET, req, target, creds, cfg, timeout).get(0).getVariable());
    }

    /**
     * Walks a table column (GETNEXT): the values of its instances in OID order, keyed by each
     * instance's index (the OID arcs after {@code column}, e.g. "10" or "1.4.10.0.0.2").
     */
    public Map<String, Object> walk(String column, int timeout) throws IOException {
        OID root = new OID(column);
        Map<String, Object> rows = new LinkedHashMap<>();
        for (OID at = root;;) {
            VariableBinding vb = client.send(PDU.GETNEXT, List.of(new VariableBinding(at)), target, creds, cfg,
                    timeout).get(0);
            at = vb.getOid();
            if (vb.getVariable().isException() || !at.startsWith(root) || at.size() == root.size()) {
                return rows;
            }
            rows.put(new OID(at.getValue(), root.size(), at.size() - root.size()).toDottedString(),
                    value(vb.getVariable()));
        }
    }

    /** Sets the given object instances in one request; the agent sets all or none. */
    public void set(Map<String, Object> values, int timeout) throws IOException {
        List<VariableBinding> req = new ArrayList<>();
        values.forEach((oid, v) -> req.add(new VariableBinding(new OID(oid), variable(v))));
        client.send(PDU.SET, req, target, creds, cfg, timeout);
    }

    /** The SNMP value of a Java value (String, Integer, IpAddress). */
    public static Variable variable(Object v) {
        if (v instanceof String) {
            return new OctetString((String) v);
        } else if (v instanceof Integer) {
            return new Integer32((Integer) v);
        } else if (v instanceof IpAddress) {
            return new org.snmp4j.smi.IpAddress(((IpAddress) v).toInetAddress());
        }
        throw new IllegalArgumentException("No SNMP type for " + v);
    }

    /** The Java value of an SNMP value; null for noSuchObject, noSuchInstance and endOfMibView. */
    public static Object value(Variable v) {
        if (v.isException()) {
            return null;
        } else if (v instanceof OctetString) {
            return new String(((OctetString) v).getValue(), StandardCharsets.UTF_8);
        } else if (v instanceof Integer32) {
            return v.toInt();
        } else if (v instanceof org.snmp4j.smi.IpAddress) {
            return IpAddress.valueOf(((org.snmp4j.smi.IpAddress) v).getInetAddress().getAddress());
        } else if (v instanceof AssignableFromLong) {
            return v.toLong();
        }
        return v.toString();
    }
}
