/*
 * Answers whether the application is licensed by asking the controller's LicenseService for
 * PRODUCT's licensed count, and records periodic compliance samples. registerEndPoint adds ids to
 * a concurrent set. On each timer tick, recordSample swaps in an empty set, counts the distinct
 * ids in the old one, compares that count with the licensed count and stores the result through
 * LicenseComplianceTable. activate must run first, since it creates the table access and the
 * single timer thread that modified schedules on; deactivate stops that thread.
 */
package com.hp.sdn.app.sentinel.lic.impl;

import com.hp.sdn.adm.license.LicenseService;
import com.hp.sdn.app.sentinel.lic.LicenseComplianceDao;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.model.LicenseComplianceData;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's licence, as the controller's licence check answers it. Counts the distinct
 * end points seen and, every sample interval, records them against the licensed quantity (0
 * while unlicensed) as a compliance sample, then counts anew.
 */
@Component(immediate = true, metatype = true)
@Service
public class LicensingManager implements LicensingService {

    private static final Logger log = LoggerFactory.getLogger(LicensingManager.class);

    @Property(name = "compliance.sample.interval", intValue = 3600,
            description = "Seconds between two licence compliance samples.")
    static final String SAMPLE_INTERVAL = "compliance.sample.interval";

    /** The product whose licence the controller is asked for. */
    private static final String PRODUCT = "com.hp.sdn.app.sentinel";

    @Reference
    private volatile ApplicationContext appCtx;

    @Reference
    private volatile LicenseService licenses;

    /**
     * Held in an AtomicReference so recordSample can swap in a fresh set with getAndSet while
     * registerEndPoint keeps adding; an id added twice in one interval counts once.
     */
    private final AtomicReference<Set<EndPointId>> endPoints =
            new AtomicReference<>(ConcurrentHashMap.newKeySet());
    private LicenseComplianceTable dao;
    private ScheduledExecutorService timer;
    private ScheduledFuture<?> sampling;

    @Activate
    protected void activate(Map<String, Object> props) throws ConnectionException {
        dao = new LicenseComplianceTable(appCtx.get());
        timer = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "sen-lic"));
        modified(props);
    }

    /** Starts sampling anew at the configured interval. */
    @Modified
    protected synchronized void modified(Map<String, Object> props) {
        // String.valueOf accepts the interval whether configuration gives an Integer or text; a
        // missing key becomes "null", and parseLong throws.
        long interval = Long.parseLong(String.valueOf(props.get(SAMPLE_INTERVAL)));
        if (sampling != null) {
            // Cancelling with false lets a sample already running finish. The new schedule's first
            // run is a full interval later: changing the interval to 600 makes the next sample
            // come 10 minutes from now.
            sampling.cancel(false);
        }
        sampling = timer.scheduleAtFixedRate(this::recordSample, interval, interval, TimeUnit.SECONDS);
    }

    @Deactivate
    protected void deactivate() {
        // shutdownNow drops the pending samples and interrupts one that is running.
        timer.shutdownNow();
    }

    @Override
    public boolean isLicensed() {
        // Any positive licensed count means licensed; 0 or less means not.
        return licenses.getLicensedCount(PRODUCT) > 0;
    }

    @Override
    public void registerEndPoint(EndPointId id) {
        endPoints.get().add(id);
    }

    @Override
    public LicenseComplianceDao getLicComplDao() {
        return dao;
    }

    private void recordSample() {
        int licensed = licenses.getLicensedCount(PRODUCT);
        int actual = endPoints.getAndSet(ConcurrentHashMap.newKeySet()).size();
        // Compliant when actual is at most licensed: with 50 licensed, 50 distinct end points is
        // compliant and 51 is not. With a count of 0, any end point makes the sample
        // non-compliant.
        String status = actual <= licensed ? LicenseComplianceData.COMPLIANT : LicenseComplianceData.NON_COMPLIANT;
        try {
            dao.add(new LicenseComplianceData(System.currentTimeMillis(), licensed, actual, status));
        } catch (ConnectionException e) {
            // A failed write is only logged, so the periodic task keeps running; an exception
            // escaping a scheduleAtFixedRate task would cancel its later runs. The counts of that
            // sample are lost.
            log.error("Recording a licence compliance sample failed", e);
        }
    }
}
