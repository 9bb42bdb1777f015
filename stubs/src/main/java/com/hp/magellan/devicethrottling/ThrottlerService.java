// Stand-in for the controller's device-throttling service (com.hp.magellan.devicethrottling): it
// counts the packet-ins of each monitored datapath per second and, when a datapath passes the
// limit (setting sdn.throttle.limit, packet-ins per second, default 1000), tells the listeners,
// once per second.
package com.hp.magellan.devicethrottling;

import com.hp.magellan.exception.business.IllegalOperationException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThrottlerService {

    private static final Logger LOG = LoggerFactory.getLogger(ThrottlerService.class);

    /** A datapath's packet-ins in the current second. */
    private static final class Window {
        long second;
        long count;
    }

    private final ControllerService cs;
    private final long limit = Long.getLong("sdn.throttle.limit", 1000);
    private final List<ThrottlerListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<DataPathId, Window> monitored = new ConcurrentHashMap<>();

    public ThrottlerService(ControllerService cs) {
        this.cs = cs;
        cs.addPacketListener(ctx -> count(ctx.srcEvent().dpid()));
    }

    public void addListener(ThrottlerListener l) {
        listeners.add(l);
    }

    public void removeListener(ThrottlerListener l) {
        listeners.remove(l);
    }

    /** Starts counting a connected datapath's packet-ins; NotFoundException when it is not connected. */
    public void startMonitorDevice(DataPathId dpid) {
        cs.getDataPathInfo(dpid);
        if (monitored.putIfAbsent(dpid, new Window()) != null) {
            throw new IllegalOperationException("Datapath " + dpid + " is monitored already");
        }
    }

    public void stopMonitorDevice(DataPathId dpid) {
        if (monitored.remove(dpid) == null) {
            throw new IllegalOperationException("Datapath " + dpid + " is not monitored");
        }
    }

    private void count(DataPathId dpid) {
        Window w = monitored.get(dpid);
        if (w == null) {
            return;
        }
        long rate;
        synchronized (w) {
            long now = System.currentTimeMillis() / 1000;
            if (w.second != now) {
                w.second = now;
                w.count = 0;
            }
            rate = ++w.count;
        }
        if (rate == limit + 1) {
            ThrottlerEvent e = new ThrottlerEvent(dpid, rate);
            LOG.warn("{}", e);
            listeners.forEach(l -> l.event(e));
        }
    }
}
