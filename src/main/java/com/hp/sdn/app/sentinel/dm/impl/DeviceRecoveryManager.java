/*
 * OSGi component that retries initialisation of datapaths whose configuration failed. An ADD
 * DeviceRecoveryEvent puts a RecoveryDeviceInfo for the dpid into a DelayQueue, stamped with the
 * current time and the retry interval. A REMOVE event takes the entry out again. A task runs every
 * second, drains the entries whose delay has passed, and posts an InitDataPathMsg for each
 * datapath the controller still knows. The retry interval comes from the retry.interval.minutes
 * property, both at activation and whenever the configuration is modified.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.messages.DeviceRecoveryEvent;
import com.hp.sdn.app.sentinel.messages.InitDataPathMsg;
import com.hp.sdn.app.sentinel.model.RecoveryDeviceInfo;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.misc.Validator;
import com.hp.util.Duration;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Handle devices which initially failed snmpwalk and cred setup at controller port
 *  connect-up time.
 */

@Component(immediate = true, metatype = true, policy = ConfigurationPolicy.OPTIONAL)
public class DeviceRecoveryManager {
    private static final Logger LOG = LoggerFactory.getLogger(DeviceRecoveryManager.class.getName());

    private static final String RETRY_PROP_DESC = "Retry interval in minutes";

    static final int DEFAULT_RETRY_MINS = 1;

    /**
     * The value is read by ConfigUtils.readInt with POSITIVE_VALIDATOR, and DEFAULT_RETRY_MINS is
     * supplied as its default.
     */
    @Property(intValue = DEFAULT_RETRY_MINS, description = RETRY_PROP_DESC)
    static final String PROP_RETRY_MINS = "retry.interval.minutes";

    // Period of the recovery queue check
    private static final int Q_INTERVAL_SEC = 1;

    /**
     * Accepts only values above zero, so a configured 0 or a negative retry interval is not taken
     * as given.
     */
    private static final Validator<Integer> POSITIVE_VALIDATOR = new Validator<Integer>() {
        @Override
        public boolean isValid(Integer value) {
            return value.intValue() > 0;
        }
    };

    @Reference
    ApplicationContext appCtx;

    @Reference
    ControllerService ctrlSvc;

    /**
     * A DelayQueue hands out an element only after that element's own delay has elapsed. contains
     * and remove locate entries through RecoveryDeviceInfo's equals.
     */
    final DelayQueue<RecoveryDeviceInfo> dvcDelayQ = new DelayQueue<>();

    // Default value of 1 minute.
    volatile Duration retryInterval = new Duration(DEFAULT_RETRY_MINS, TimeUnit.MINUTES);

    /**
     * Kept so that deactivate can cancel the periodic retry check.
     */
    ScheduledFuture<?> recoveryTask;

    DeviceRecoveryHandler recoveryHandler;


    public DeviceRecoveryManager() {
    }

    /**
     * ctrlSvc is not set by this constructor. Until bindCtrlSvc runs, dpinfo catches the resulting
     * NullPointerException and returns null, so no device is queued or retried.
     */
    public DeviceRecoveryManager(ApplicationContext appCtx, Duration retryInterval) {
        this.appCtx = appCtx;
        this.retryInterval = retryInterval;
    }


    /**
     * The interval is set before the handler is registered, so the first ADD event already uses
     * the configured value. The queue is first checked one second after activation and then every
     * second.
     */
    @Activate
    protected void activate(Map<String, Object> props) {
        int dur = ConfigUtils.readInt(props, PROP_RETRY_MINS, POSITIVE_VALIDATOR, DEFAULT_RETRY_MINS);
        retryInterval = new Duration(dur, TimeUnit.MINUTES);

        recoveryHandler = new DeviceRecoveryHandler();
        appCtx.addHandler(DeviceRecoveryEvent.class, recoveryHandler);
        recoveryTask = appCtx.executionContext().scheduleAtFixedRate(new RecoveryTask(),
                Q_INTERVAL_SEC,
                Q_INTERVAL_SEC,
                TimeUnit.SECONDS);
        LOG.info("DeviceRecoveryManager component activated retry-delay[{}]ms",
                retryInterval.value(TimeUnit.MILLISECONDS));
    }


    @Modified
    void modified(Map<String, Object> props) {
        int dur = ConfigUtils.readInt(props, PROP_RETRY_MINS, POSITIVE_VALIDATOR, DEFAULT_RETRY_MINS);
        Duration modDur = new Duration(dur, TimeUnit.MINUTES);
        // Only entries created after this change use the new interval; RecoveryDeviceInfo objects
        // already queued were built with the old value.
        if (!retryInterval.equals(modDur)) {
            retryInterval = modDur;
            LOG.info("DeviceRecoveryManager retry interval modified:{}", dur);
        }
    }

    @Deactivate
    protected void deactivate() {
        // The handler is removed first so that no new entries arrive. The running task is then
        // cancelled, with interruption, and the queue is cleared, which drops every retry still
        // waiting.
        appCtx.removeHandler(DeviceRecoveryEvent.class, recoveryHandler);
        recoveryTask.cancel(true);
        dvcDelayQ.clear();
        LOG.info("DeviceRecoveryManager deactivated");
    }

    // ==== Pvt methods ======================================================

    private DataPathInfo dpinfo(DataPathId dpid) {
        // A NotFoundException or a NullPointerException, including one caused by a null ctrlSvc,
        // yields null, and callers then skip the datapath.
        DataPathInfo ret;

        try {
            ret = ctrlSvc.getDataPathInfo(dpid);
        } catch (NullPointerException | NotFoundException ignored) {
            ret = null;
        }
        return ret;
    }


    //
    // ==== Bind/Unbind services ================================================================
    //
    protected void bindAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    protected void unbindAppCtx(ApplicationContext context) {
        // The field is cleared only if it still holds the service being unbound, so an unbind that
        // arrives after a rebind does not wipe the new service.
        if (appCtx == context) {
            appCtx = null;
        }
    }

    protected void bindCtrlSvc(ControllerService ctrlSvc) {
        this.ctrlSvc = ctrlSvc;
    }

    protected void unbindCtrlSvc(ControllerService service) {
        if (ctrlSvc == service) {
            ctrlSvc = null;
        }
    }

    //
    // ====  DeviceRecovery message Handler ====================================================================
    //
    private class DeviceRecoveryHandler implements MessageHandler<DeviceRecoveryEvent> {

        @Override
        public void handle(DeviceRecoveryEvent event) {

            final DataPathId dpid = event.payload();

            switch (event.type()) {
                case ADD:
                    // Only datapaths the controller still knows are queued. An equal entry already
                    // in the queue is not added again, so repeated failures of one dpid keep a
                    // single pending retry.
                    long now = System.currentTimeMillis();
                    final DataPathInfo di = dpinfo(dpid);
                    if (null != di) {
                        RecoveryDeviceInfo rdi = new RecoveryDeviceInfo( now, dpid, retryInterval);
                        if (!dvcDelayQ.contains(rdi)) {
                            dvcDelayQ.add(rdi);
                            LOG.info("Added device IP:{} dpid:{} for retries", di.remoteAddress(), dpid);
                        }
                    }
                    break;
                case REMOVE:
                    // The entry is matched with a probe stamped with time 0, so removal depends on
                    // RecoveryDeviceInfo's equals, not on the original timestamp.
                    dvcDelayQ.remove(new RecoveryDeviceInfo(0L, dpid, retryInterval));
                    LOG.info("Removed dpid:{} from recovery service", dpid );
                    break;
                default:
                    break;
            }
        }
    }

    //
    // ======= Periodic Timer task to retry DataPath Inits =====================================
    //
    private class RecoveryTask implements Runnable {
        /**
         * The list is reused across runs and cleared at the start of each run, so entries from the
         * previous run are never retried twice.
         */
        private final ArrayList<RecoveryDeviceInfo> expiredItems = new ArrayList<>();

        @Override
        public void run() {

            expiredItems.clear();

            // drainTo takes only entries whose delay has passed and removes them from the queue.
            // Each ADD therefore produces at most one retry; another retry needs another ADD
            // event.
            dvcDelayQ.drainTo(expiredItems);

            for (RecoveryDeviceInfo rdi : expiredItems) {
                DataPathInfo di = dpinfo(rdi.dpid());
                // Datapaths that disconnected while waiting are dropped without a retry.
                if (null != di) {
                    LOG.info("Retrying IP:{} DPID:{}", di.remoteAddress(), di.dpid() );
                    appCtx.post(new InitDataPathMsg(di.dpid(), di));
                }
            }
        }
    }
}
