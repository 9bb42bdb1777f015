/*
 * Keeps one stored divert FlowMod per datapath and resends each through the controller on a
 * fixed-rate schedule with a configured hard timeout, so switches keep the rules only while
 * refreshing goes on. Model change events add or remove entries in the shared toRefresh map, and
 * update messages set or clear the suspended flag that both the worker and refreshRules check.
 * Configuration read in activate and modified decides whether the worker is scheduled. When
 * refreshing is turned off, every rule is sent once with no expiry. A health monitor reports
 * critical while the controller, task or application context reference is missing.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.MessageFactory;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.adm.TaskExecutorService;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.api.dm.RuleRefresherService;
import com.hp.sdn.app.sentinel.messages.MsgType;
import com.hp.sdn.app.sentinel.messages.RuleRefresherUpdateMsg;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.misc.Validator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.measure.Measure;
import javax.measure.unit.SI;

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
 * RuleRefresher service periodically resends the stored FlowMods.
 */
@Component(metatype = true)
@Service
public class RuleRefresher implements RuleRefresherService {
    private static final Logger logger = LoggerFactory.getLogger(RuleRefresher.class.getName());
    /**
     * Passed to ConfigUtils.readInt with the defaults, so zero or a negative value is not accepted
     * as an interval or timeout.
     */
    private static final Validator<Integer> POS_VAL = new Validator<Integer>() {
        @Override
        public boolean isValid(Integer value) {
            return value > 0;
        }
    };

    /**
     * Seconds between worker runs, as schedule wraps it in SI.SECOND. With the defaults of 3 and
     * 8, a rule is resent at about 0, 3 and 6 seconds into each 8 second hard timeout window, so
     * it is renewed before it expires.
     */
    public static final int DEF_REFRESH_INTERVAL = 3;
    private int refreshInterval = DEF_REFRESH_INTERVAL;
    @Property(intValue = DEF_REFRESH_INTERVAL)
    static final String REFRESH_INTERVAL_KEY = "refresh.interval";

    /**
     * Hard timeout in seconds set on each resent FlowMod; it should stay larger than the refresh
     * interval or rules lapse between runs.
     */
    public static final int DEF_HARD_TIMEOUT = 8;
    private int hardTimeout = DEF_HARD_TIMEOUT;
    @Property(intValue = DEF_HARD_TIMEOUT)
    private static final String HARD_TIMEOUT_KEY = "hard.timeout";

    public static final boolean DEF_RULE_REFREHSER_ENABLED = true;
    private boolean ruleRefresherEnabled = DEF_RULE_REFREHSER_ENABLED;
    @Property(boolValue = DEF_RULE_REFREHSER_ENABLED)
    static final String RULE_REFREHSER_ENABLED_KEY = "rule.refresher.enabled";

    /**
     * The references are volatile because the bind and unbind methods may change them while the
     * worker thread reads them.
     */
    @Reference
    volatile ControllerService cs;
    @Reference
    volatile TaskExecutorService taskService;
    @Reference
    volatile ApplicationContext appCtx;
    @Reference
    volatile HealthService healthService;

    CachedRepository repo;

    /**
     * Handle of the running RefreshWorker; schedule replaces it and stop cancels it.
     */
    private ScheduledFuture<?> future;
    /**
     * Written by suspend and resume from message handling and read by the worker thread.
     */
    private volatile boolean suspended;

    private static final String MSG_HEALTH_UNHEALTHY = "RuleRefresher in unhealthy state";
    static final String HEALTH_ID = RuleRefresher.class.getCanonicalName();
    /**
     * health() sets this to critical while a reference is missing and back to healthy once all are
     * present.
     */
    Health RR_HEALTH = Health.healthy();
    private final HealthMonitor healthMonitor = new HealthMonitor();

    ModelChangeHandler mch = new ModelChangeHandler();
    RuleRefreshUpdateHandler rruph = new RuleRefreshUpdateHandler();
    /**
     * Holds at most one FlowMod per datapath; registering a datapath again replaces its earlier
     * rule.
     */
    private final ConcurrentHashMap<DataPathId, OfmFlowMod> toRefresh = new ConcurrentHashMap<>();

    @Activate
    protected void activate(Map<String, Object> properties) {
        repo = CachedRepository.getInstance();

        this.refreshInterval = ConfigUtils.readInt(properties, REFRESH_INTERVAL_KEY, POS_VAL, DEF_REFRESH_INTERVAL);
        this.hardTimeout = ConfigUtils.readInt(properties, HARD_TIMEOUT_KEY, POS_VAL, DEF_HARD_TIMEOUT);
        this.ruleRefresherEnabled = ConfigUtils.readBoolean(properties, RULE_REFREHSER_ENABLED_KEY,
                DEF_RULE_REFREHSER_ENABLED);
        appCtx.addHandler(ModelChangeEvent.class, mch);
        appCtx.addHandler(RuleRefresherUpdateMsg.class, rruph);
        // When disabled, events still fill toRefresh but nothing is sent until modified turns
        // refreshing on.
        if (ruleRefresherEnabled) {
            schedule(refreshInterval, hardTimeout);
        }

        healthService.addHealthMonitor(healthMonitor);
    }

    @Modified
    protected void modified(Map<String, Object> properties) {
        this.refreshInterval = ConfigUtils.readInt(properties, REFRESH_INTERVAL_KEY, POS_VAL, DEF_REFRESH_INTERVAL);
        this.hardTimeout = ConfigUtils.readInt(properties, HARD_TIMEOUT_KEY, POS_VAL, DEF_HARD_TIMEOUT);
        this.ruleRefresherEnabled = ConfigUtils.readBoolean(properties, RULE_REFREHSER_ENABLED_KEY,
                DEF_RULE_REFREHSER_ENABLED);

        if (ruleRefresherEnabled) {
            // Cancels the old worker first, so it does not keep running with the old interval and
            // timeout beside the new one.
            stop();
            schedule(refreshInterval, hardTimeout);
        } else {
            // The worker is cancelled first, so it cannot resend a rule with a hard timeout after
            // the send below. Sends every stored rule once more with hard timeout 0, which in
            // OpenFlow means no expiry, so rules stay installed while refreshing is off. If the
            // service is suspended, this send is skipped.
            stop();
            refreshRules(0, true);
        }
    }

    @Deactivate
    protected void deactivate() {
        stop();
        if (healthService != null) {
            healthService.removeHealthMonitor(HEALTH_ID);
        }
    }

    private void schedule(int refreshInter, int hrdTime) {
        // schedule it to run every refreshInter sec
        if (taskService != null) {
            logger.info("Scheduling RR with a fixed rate");
            // The initial delay is zero, so the first refresh runs at once; if taskService is null
            // no worker runs and future keeps its previous value.
            future = taskService.scheduleAtFixedRate(new RefreshWorker(hrdTime), Measure.valueOf(0, SI.SECOND),
                    Measure.valueOf(refreshInter, SI.SECOND));
        } else {
            logger.warn("Task Service is not up.... cant schedule RR");
        }
    }

    private void register(DataPathId dpid, OfmFlowMod flowMod) {
        toRefresh.put(dpid, flowMod);
    }

    private void unregister(DataPathId dpid) {
        toRefresh.remove(dpid);
    }

    /**
     * Suspends RuleRefresher service.
     */
    public synchronized void suspend() {
        suspended = true;
        logger.info("RuleRefresher suspended");
    }

    /**
     * Resumes RuleRefresher service.
     */
    public synchronized void resume() {
        suspended = false;
        logger.info("RuleRerfesher resumed");
    }

    private synchronized boolean suspended() {
        return suspended;
    }

    public void stop() {
        if (future != null) {
            // Passing true interrupts a run in progress. future is not cleared, so calling stop
            // again only cancels an already cancelled task.
            future.cancel(true);
        }
        logger.info("RuleRefresher terminated");
    }

    /**
     * Refresh Service refreshes rules by sending the flow mod stored in
     * toRefresh Map with the specified hardtimeout.
     *
     * @param timeout
     *            Is the hard timeout to set in the FlowMod message
     * @param isPing
     *            - if false increment the priority or else keep as the same
     *            priority
     */
    public void refreshRules(int timeout, boolean isPing) {

        // The key set view of a ConcurrentHashMap is weakly consistent, so datapaths added or
        // removed by event handlers during the loop do not throw ConcurrentModificationException.
        for (DataPathId dpid : toRefresh.keySet()) {
            try {
                // Checked before each datapath, so a suspend that arrives partway through stops
                // the remaining sends.
                if (suspended()) {
                    logger.debug("RefreshService suspended returning");
                    return;
                }
                if (null != cs) {
                    DataPathInfo dpinfo = cs.getDataPathInfo(dpid);
                    // A datapath the controller has no info for is skipped but stays registered,
                    // so it is tried again on the next run.
                    if(dpinfo == null) {
                        continue;
                    }
                    // send flowmod to switches
                    OfmMutableFlowMod mfmod = (OfmMutableFlowMod) MessageFactory.mutableCopy(toRefresh.get(dpid));
                    mfmod.hardTimeout(timeout);

                    // bump the priority by 1 so that rules get refreshed!
                    if (!isPing) {
                        // A differing priority makes the switch install the rule as a separate
                        // entry rather than only updating the existing one.
                        mfmod.priority(mfmod.getPriority() + 1);
                    }
                    cs.sendFlowMod((OfmFlowMod) mfmod.toImmutable(),dpid, NPFlowClassRegistrar.dnsStealClass);
                }

            } catch (NotFoundException e) {
                // Outside a team the datapath is dropped from toRefresh; when teamed it is kept
                // and retried on later runs.
                logger.error("DataPathId [{}] not found in the controller", dpid);
                if (!appCtx.isTeamed()) {
                    this.unregister(dpid);
                }
            } catch (OpenflowException ex) {
                // The entry is kept, so the send is tried again on the next run.
                logger.warn("Rule Refresher failed to send flow mod for DPID {}", dpid);
            } catch (Exception e) {
                logger.error("Exception while refreshing rules on dpid {}", dpid, e);
            }
        }
    }

    // wrapper class that resends the stored flow mods, alternating between
    // the same priority and a bumped priority on each run
    private class RefreshWorker implements Runnable {
        /**
         * Each scheduled worker is built with the hard timeout current at scheduling time; a
         * change needs modified to reschedule.
         */
        int hrdtmout;
        AtomicBoolean isPing;

        public RefreshWorker(int hrdTimeout) {
            this.hrdtmout = hrdTimeout;
            // Starts true, so the first run sends the stored priority and the second the bumped
            // one.
            this.isPing = new AtomicBoolean(true);
        }

        @Override
        public void run() {
            // if rule refresh service is suspended just return
            if (suspended()) {
                logger.debug("RuleRefreshWorker RuleRefresher is suspended returning");
                return;
            }
            // Flips after every run that is not suspended: runs 1, 3, 5 keep the priority and runs
            // 2, 4 bump it. A suspended run leaves the flag unchanged.
            if (isPing.get()) {
                // keep the same priority
                refreshRules(hrdtmout, true);
                isPing.set(false);
            } else if (!isPing.get()) {
                // send it with higher priority
                refreshRules(hrdtmout, false);
                isPing.set(true);
            }
        }
    }

    /**
     * Datapaths entering inspection or being enabled get their divert rule registered; auditing,
     * disconnected or disabled ones are removed. Any other reason leaves toRefresh unchanged.
     */
    public class ModelChangeHandler implements MessageHandler<ModelChangeEvent> {
        @Override
        public void handle(ModelChangeEvent e) {
            ModelChangeEvent.Reason reason = e.getReason();
            DataPathId dpId = e.getDataPath().getDpId();

            switch (reason) {
                case DATAPATH_INSPECTING:
                case DATAPATH_ENABLED:
                    logger.info("RuleRefresher reg {} ", dpId);
                    register(dpId, e.getDivertRule());
                    break;
                case DATAPATH_AUDITING:
                case DATAPATH_DISCONNECTED:
                case DATAPATH_DISABLED:
                    logger.info("RuleRefresher unreg {} ", dpId);
                    unregister(dpId);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Message types other than resume and suspend are ignored.
     */
    public class RuleRefreshUpdateHandler implements MessageHandler<RuleRefresherUpdateMsg> {
        @Override
        public void handle(RuleRefresherUpdateMsg msg) {
            MsgType messageType = msg.getMessageType();
            if (messageType.equals(MsgType.RESUME_RULE_REFRESH)) {
                resume();
            } else if (messageType.equals(MsgType.SUSPEND_RULE_REFRESH)) {
                suspend();
            }
        }
    }

    public ModelChangeHandler getModelChangeHandler() {
        return mch;
    }

    public RuleRefreshUpdateHandler getRuleRefreshUpdateHandler() {
        return rruph;
    }

    /**
     * Registered with the health service in activate and removed by HEALTH_ID in deactivate.
     */
    private class HealthMonitor implements HealthMonitorable {

        @Override
        public String id() {
            return HEALTH_ID;
        }

        @Override
        public Health health() {
            // Only these three references are checked; healthService is not part of the result.
            if (cs == null || taskService == null || appCtx == null) {
                logger.warn("HEALTH CRITICAL - mandatory service refs are null");
                RR_HEALTH = Health.critical(MSG_HEALTH_UNHEALTHY);
            } else {
                RR_HEALTH = Health.healthy();
            }
            return RR_HEALTH;
        }
    }

    private void setCtrlServicetoNull() {
        cs = null;
    }

    protected void bindCs(ControllerService cs) {
        this.cs = cs;
    }

    protected void unbindCs(ControllerService service) {
        // Clears the field only when the same instance is unbound, so unbinding an older service
        // after a newer one was bound keeps the newer one.
        if (this.cs == service) {
            this.cs = null;
        }
    }

    protected void bindTaskService(TaskExecutorService taskService) {
        this.taskService = taskService;
    }

    protected void unbindTaskService(TaskExecutorService service) {
        if (this.taskService == service) {
            this.taskService = null;
        }
    }

    protected void bindAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    protected void unbindAppCtx(ApplicationContext context) {
        if (this.appCtx == context) {
            this.appCtx = null;
        }
    }

    protected void bindHealthService(HealthService healthService) {
        this.healthService = healthService;
    }

    protected void unbindHealthService(HealthService service) {
        if (this.healthService == service) {
            this.healthService = null;
        }
    }
}
