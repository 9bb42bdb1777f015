// Stand-in for the controller's alert log: keeps the alerts that applications raise, in order,
// and writes each to the log.
package com.hp.sdn.adm.alert;

import com.hp.sdn.Severity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertService {

    private static final Logger LOG = LoggerFactory.getLogger(AlertService.class);

    private final List<Alert> alerts = new CopyOnWriteArrayList<>();

    /** One alert: when, how severe, who raised it and what it says. */
    public record Alert(long time, Severity severity, String origin, String description) {
    }

    /** Adds an alert to the log. */
    public void post(Severity severity, String origin, String description) {
        alerts.add(new Alert(System.currentTimeMillis(), severity, origin, description));
        LOG.info("Alert {} from {}: {}", severity, origin, description);
    }

    /** The alerts raised so far, oldest first. */
    public List<Alert> getAlerts() {
        return List.copyOf(alerts);
    }
}
