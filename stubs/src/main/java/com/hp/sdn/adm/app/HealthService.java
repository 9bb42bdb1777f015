// Stand-in for the controller's application health service (com.hp.sdn.adm.app): keeps the
// registered health monitors by id and asks one for its health.
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Health;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HealthService {

    private final Map<String, HealthMonitorable> monitors = new ConcurrentHashMap<>();

    public void addHealthMonitor(HealthMonitorable monitor) {
        monitors.put(monitor.id(), monitor);
    }

    public void removeHealthMonitor(String id) {
        monitors.remove(id);
    }

    /** The current health reported by the monitor of that id, or null when none is registered. */
    public Health health(String id) {
        HealthMonitorable m = monitors.get(id);
        return m == null ? null : m.health();
    }
}
