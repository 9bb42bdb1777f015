// Stand-in for the controller's OpenFlow core (com.hp.of.ctl.ControllerService). A run or test
// connects stand-in switches (connect/disconnect with their DataPathInfo). Every message sent to a
// datapath is recorded in order (sent), flow mods change the datapath's flow table as OpenFlow
// defines (getFlowStats), flow classes are registered (a flow mod sent under a class must fit it),
// and packet-ins given to deliverPacketIn go to the registered packet listeners.
package com.hp.of.ctl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.pkt.MessageContext;
import com.hp.of.ctl.pkt.PacketInListener;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.MessageFuture;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmPacketIn;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.util.ip.BigPortNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControllerService {

    private static final Logger LOG = LoggerFactory.getLogger(ControllerService.class);

    /** A flow-table entry and when it was installed. */
    private record Flow(OfmFlowMod mod, long installed) {
        boolean expired(long now) {
            return mod.getHardTimeout() > 0 && now >= installed + mod.getHardTimeout() * 1000L;
        }
    }

    private final Map<DataPathId, DataPathInfo> datapaths = new LinkedHashMap<>();
    private final Map<DataPathId, List<OpenflowMessage>> sent = new HashMap<>();
    private final Map<DataPathId, List<Flow>> tables = new HashMap<>();
    private final Map<FlowClass, FlowClassRegistrator> flowClasses = new IdentityHashMap<>();
    private final List<PacketInListener> packetListeners = new CopyOnWriteArrayList<>();
    private final List<BiConsumer<DataPathInfo, Boolean>> connectionListeners = new CopyOnWriteArrayList<>();

    /** A stand-in switch connects; the connection listeners are told after it is known. */
    public void connect(DataPathInfo info) {
        synchronized (this) {
            datapaths.put(info.dpid(), info);
        }
        LOG.info("Datapath {} connected from {}, OpenFlow {}", info.dpid(), info.remoteAddress(),
                info.negotiated().toDisplayString());
        connectionListeners.forEach(l -> l.accept(info, true));
    }

    /** A stand-in switch disconnects; its flow table and recorded messages are kept. */
    public void disconnect(DataPathId dpid) {
        DataPathInfo info;
        synchronized (this) {
            info = datapaths.remove(dpid);
        }
        if (info != null) {
            LOG.info("Datapath {} disconnected", dpid);
            connectionListeners.forEach(l -> l.accept(info, false));
        }
    }

    /** Tells {@code listener} of each connect (true) and disconnect (false). */
    public void addConnectionListener(BiConsumer<DataPathInfo, Boolean> listener) {
        connectionListeners.add(listener);
    }

    /** Every message sent to the datapath so far, oldest first. */
    public synchronized List<OpenflowMessage> sent(DataPathId dpid) {
        return new ArrayList<>(sent.getOrDefault(dpid, List.of()));
    }

    /** The switch sends a frame it received on {@code inPort} to the controller. */
    public void deliverPacketIn(DataPathId dpid, BigPortNumber inPort, byte[] frame) {
        ProtocolVersion pv = getDataPathInfo(dpid).negotiated();
        MessageContext ctx = new MessageContext(new MessageEvent(dpid, pv, new OfmPacketIn(pv, inPort, frame)),
                out -> record(dpid, out));
        packetListeners.forEach(l -> l.event(ctx));
    }

    public void addPacketListener(PacketInListener listener) {
        packetListeners.add(listener);
    }

    public void removePacketListener(PacketInListener listener) {
        packetListeners.remove(listener);
    }

    /** The connected datapath; NotFoundException when it is not connected. */
    public synchronized DataPathInfo getDataPathInfo(DataPathId dpid) {
        DataPathInfo info = datapaths.get(dpid);
        if (info == null) {
            throw new NotFoundException("Datapath not connected: " + dpid);
        }
        return info;
    }

    public synchronized Set<DataPathInfo> getAllDataPathInfo() {
        return new LinkedHashSet<>(datapaths.values());
    }

    /**
     * Refuses a flow mod sent under a flow class that is not registered here, or whose match holds a
     * field that the class does not name; one sent with no class goes as it is.
     */
    public void sendFlowMod(OfmFlowMod flowMod, DataPathId dpid, FlowClass flowClass) throws OpenflowException {
        synchronized (this) {
            FlowClassRegistrator r = flowClasses.get(flowClass);
            if (flowClass != null && (r == null || !flowMod.getMatch().getMatchFields().stream()
                    .allMatch(f -> r.fields.contains(f.getFieldType())))) {
                throw new OpenflowException("Flow mod outside flow class " + flowClass + ": " + flowMod);
            }
        }
        send(flowMod, dpid);
    }

    public synchronized MessageFuture send(OpenflowMessage msg, DataPathId dpid) throws OpenflowException {
        ProtocolVersion pv = getDataPathInfo(dpid).negotiated();
        if (msg.getVersion() != pv) {
            throw new OpenflowException("OpenFlow " + msg.getVersion().toDisplayString() + " message to a "
                    + pv.toDisplayString() + " datapath " + dpid);
        }
        record(dpid, msg);
        if (msg instanceof OfmFlowMod) {
            apply(tables.computeIfAbsent(dpid, d -> new ArrayList<>()), (OfmFlowMod) msg);
        }
        return new MessageFuture(msg);
    }

    private synchronized void record(DataPathId dpid, OpenflowMessage msg) {
        LOG.debug("To {}: {}", dpid, msg);
        sent.computeIfAbsent(dpid, d -> new ArrayList<>()).add(msg);
    }

    /**
     * ADD replaces an entry of equal match and priority, or adds one. DELETE removes the entries
     * whose match holds every field of the flow mod's match (any priority); DELETE_STRICT those of
     * equal match and priority. In OpenFlow 1.3 both deletes take only entries whose cookie equals
     * the flow mod's under its cookie mask. Entries past their hard timeout are gone.
     */
    private static void apply(List<Flow> table, OfmFlowMod fm) {
        long now = System.currentTimeMillis();
        table.removeIf(f -> f.expired(now));
        switch (fm.getCommand()) {
            case ADD:
                table.removeIf(f -> f.mod.getPriority() == fm.getPriority() && f.mod.getMatch().equals(fm.getMatch()));
                table.add(new Flow(fm, now));
                break;
            case DELETE:
                table.removeIf(f -> cookieMatches(f.mod, fm)
                        && f.mod.getMatch().getMatchFields().containsAll(fm.getMatch().getMatchFields()));
                break;
            case DELETE_STRICT:
                table.removeIf(f -> cookieMatches(f.mod, fm) && f.mod.getPriority() == fm.getPriority()
                        && f.mod.getMatch().equals(fm.getMatch()));
                break;
            default:
                break;
        }
    }

    private static boolean cookieMatches(OfmFlowMod entry, OfmFlowMod fm) {
        long mask = fm.getVersion() == ProtocolVersion.V_1_0 ? 0 : fm.getCookieMask();
        return (entry.getCookie() & mask) == (fm.getCookie() & mask);
    }

    /** The datapath's flow entries (one table here), in the order they were installed. */
    public synchronized List<MBodyFlowStats> getFlowStats(DataPathId dpid, TableId table) {
        getDataPathInfo(dpid);
        List<Flow> flows = tables.getOrDefault(dpid, new ArrayList<>());
        long now = System.currentTimeMillis();
        flows.removeIf(f -> f.expired(now));
        return flows.stream().map(f -> new MBodyFlowStats(f.mod)).collect(Collectors.toList());
    }

    synchronized FlowClass registerFlowClass(FlowClassRegistrator r) {
        FlowClass fc = new FlowClass(r.id, r.description, r.fields, r.actions);
        flowClasses.put(fc, r);
        LOG.debug("Flow class registered: {}", fc);
        return fc;
    }

    /** Unregisters a flow class registered here, given the password it was registered with. */
    public synchronized void unregisterFlowClass(FlowClass flowClass, String password) {
        FlowClassRegistrator r = flowClasses.get(flowClass);
        if (r != null && !r.password.equals(password)) {
            throw new IllegalArgumentException("Wrong password for flow class " + flowClass);
        }
        flowClasses.remove(flowClass);
    }
}
