/*
 * Stand-in for a switch's SNMP agent: an SNMPv3 agent (SNMP4J) on a loopback address answering
 * GET, GETNEXT and SET from a table of object instances given to it, for the USM users given to
 * it. Only users added with write access may SET; a SET of a RowStatus column (RFC 2579)
 * creates the row (createAndGo, createAndWait) or removes all of its instances (destroy).
 */
package com.hp.sdn.launcher;

import com.hp.util.ip.IpAddress;
import com.hp.util.snmp.SnmpCredentials;
import com.hp.util.snmp.command.SnmpCommandProcessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** A stand-in switch's SNMPv3 agent. */
public final class SnmpSwitchAgent implements CommandResponder {

    private static final Logger LOG = LoggerFactory.getLogger(SnmpSwitchAgent.class);
    private static final AtomicInteger ENGINES = new AtomicInteger();
    private static final int ACTIVE = 1, NOT_IN_SERVICE = 2, CREATE_AND_GO = 4, CREATE_AND_WAIT = 5, DESTROY = 6;

    private final IpAddress address;
    private final int port;
    private final NavigableMap<OID, Variable> table = new ConcurrentSkipListMap<>();
    private final Set<OID> rowStatusColumns = new CopyOnWriteArraySet<>();
    private final USM usm = new USM(SecurityProtocols.getInstance(),
            new OctetString(MPv3.createLocalEngineID(new OctetString("switch-" + ENGINES.incrementAndGet()))), 0);
    private final Set<String> writers = new CopyOnWriteArraySet<>();
    private Snmp snmp;

    /** An agent for {@code address} (a loopback address) on UDP {@code port} (0: any free port). */
    public SnmpSwitchAgent(IpAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    /** Adds an SNMPv3 user; only users with {@code write} may SET. */
    public SnmpSwitchAgent user(SnmpCredentials creds, boolean write) {
        usm.addUser(new OctetString(creds.getUserName()), creds.usmUser());
        if (write) {
            writers.add(creds.getUserName());
        }
        return this;
    }

    /** Sets an object instance: String (OCTET STRING), Integer (INTEGER) or IpAddress. */
    public SnmpSwitchAgent put(String oid, Object value) {
        table.put(new OID(oid), SnmpCommandProcessor.variable(value));
        return this;
    }

    /** Marks a table column as a RowStatus column. */
    public SnmpSwitchAgent rowStatus(String column) {
        rowStatusColumns.add(new OID(column));
        return this;
    }

    /** The value of an object instance (as put), or null when there is none. */
    public Object get(String oid) {
        Variable v = table.get(new OID(oid));
        return v == null ? null : SnmpCommandProcessor.value(v);
    }

    /** Starts answering. */
    public SnmpSwitchAgent start() throws IOException {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(
                new UdpAddress(address.toInetAddress(), port));
        snmp = new Snmp(new MessageDispatcherImpl(), transport);
        snmp.getMessageDispatcher().addMessageProcessingModel(new MPv3(usm));
        snmp.addCommandResponder(this);
        snmp.listen();
        LOG.info("Switch agent on {}/{}", address, port());
        return this;
    }

    /** The UDP port the agent answers on. */
    public int port() {
        return ((UdpAddress) snmp.getMessageDispatcher().getTransportMappings().iterator().next()
                .getListenAddress()).getPort();
    }

    public void stop() throws IOException {
        snmp.close();
    }

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU req = event.getPDU();
        if (req == null) {
            return;
        }
        PDU resp = (PDU) req.clone();
        resp.setType(PDU.RESPONSE);
        resp.setErrorStatus(PDU.noError);
        resp.setErrorIndex(0);
        String user = new String(event.getSecurityName(), StandardCharsets.UTF_8);
        switch (req.getType()) {
            case PDU.GET:
                for (VariableBinding vb : resp.getVariableBindings()) {
                    Variable v = table.get(vb.getOid());
                    // A missing instance always gets noSuchObject here, whereas an RFC 3416 agent
                    // gives noSuchInstance when the object type exists but that instance does not.
                    vb.setVariable(v == null ? Null.noSuchObject : v);
                }
                break;
            case PDU.GETNEXT:
                for (VariableBinding vb : resp.getVariableBindings()) {
                    Map.Entry<OID, Variable> next = table.higherEntry(vb.getOid());
                    if (next == null) {
                        vb.setVariable(Null.endOfMibView);
                    } else {
                        vb.setOid(next.getKey());
                        vb.setVariable(next.getValue());
                    }
                }
                break;
            case PDU.SET:
                if (!writers.contains(user)) {
                    resp.setErrorStatus(PDU.noAccess);
                    resp.setErrorIndex(1);
                } else {
                    set(resp.getVariableBindings());
                }
                break;
            default:
                // Every other request type, GETBULK included, gets genErr here, unlike an SNMPv3
                // agent under RFC 3416, which answers GETBULK.
                resp.setErrorStatus(PDU.genErr);
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), resp,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
        } catch (MessageException e) {
            LOG.error("Answering {} failed", event.getPeerAddress(), e);
        }
        event.setProcessed(true);
    }

    private void set(List<? extends VariableBinding> vbs) {
        // Bindings are stored one at a time with no type or value check, unlike RFC 3416, where a
        // SET takes effect for all of its bindings or for none.
        for (VariableBinding vb : vbs) {
            OID oid = vb.getOid();
            OID column = rowStatusColumns.stream().filter(oid::startsWith).findFirst().orElse(null);
            int status = column == null ? 0 : vb.getVariable().toInt();
            if (status == DESTROY) {
                OID entry = new OID(column).trim();
                OID index = new OID(oid.getValue(), column.size(), oid.size() - column.size());
                Set<OID> row = new HashSet<>();
                for (OID o : table.tailMap(entry).keySet()) {
                    if (!o.startsWith(entry)) {
                        break;
                    }
                    if (o.size() == column.size() + index.size()
                            && new OID(o.getValue(), column.size(), index.size()).equals(index)) {
                        row.add(o);
                    }
                }
                table.keySet().removeAll(row);
            } else if (status == CREATE_AND_GO || status == CREATE_AND_WAIT) {
                table.put(oid, new Integer32(status == CREATE_AND_GO ? ACTIVE : NOT_IN_SERVICE));
            } else {
                table.put(oid, vb.getVariable());
            }
        }
    }
}
