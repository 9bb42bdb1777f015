/*
 * Runs priority white list (PWL) policies as scheduler jobs and keeps their switch flows in step
 * with policy, schedule, holiday, VLAN group and datapath changes. Activation builds the policy
 * store, contributor and loader, registers the change handlers, loads every policy, installs the
 * holiday calendar and applies policies for datapaths already known. Each policy's jobs are keyed
 * by its entry id and a TriggerType through keyBuilder: cron apply and remove jobs from its
 * schedule, plus one-time update and end jobs. Apply and delete work is queued on a single-thread
 * pool, so it runs in arrival order. holidaysCache mirrors the holiday dates sent to the
 * scheduler. Deactivation unregisters the handlers, stops the pool, cancels the jobs and deletes
 * PWL flows from local switches.
 */
package com.hp.sdn.app.sentinel.bl.policy.pwl.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.dt.TableId;
import com.hp.of.lib.mp.MBodyFlowStats;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.devown.OwnerState;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.HolidaysConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListPolicyEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.PriorityWhiteListService;
import com.hp.sdn.app.sentinel.bl.policy.impl.PriorityWhiteListPolicyContributor;
import com.hp.sdn.app.sentinel.bl.policy.impl.PriorityWhiteListPolicyStore;
import com.hp.sdn.app.sentinel.dm.impl.CachedRepository;
import com.hp.sdn.app.sentinel.dm.impl.NPFlowClassRegistrar;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.messages.PolicyArtifactChangeEvent;
import com.hp.sdn.app.sentinel.messages.VlanGroupPortableEvent;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.Days;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.svcs.app.DomainNameResolverService;
import com.hp.sdn.app.sentinel.svcs.app.ScheduleKeyBuilder;
import com.hp.sdn.app.sentinel.svcs.app.ScheduleTriggerBuilder;
import com.hp.sdn.app.sentinel.svcs.app.SentinelSchedulerService;
import com.hp.sdn.app.sentinel.svcs.app.TriggerType;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.joda.time.Instant;
import org.joda.time.Interval;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.impl.calendar.HolidayCalendar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class PriorityWhiteListManager implements PriorityWhiteListService {

    private static final Logger LOG = LoggerFactory.getLogger(PriorityWhiteListManager.class.getName());

    @Reference
    volatile ApplicationContext appCtx;

    @Reference
    volatile PolicyCatalogService polCat;

    @Reference
    volatile MessageDispatcher msgDispatcher;

    @Reference
    volatile ScheduleConfigService scs;

    @Reference
    volatile CustomListConfigService custListSvc;

    @Reference
    volatile VlanGroupService vlanGrpSvc;

    @Reference
    volatile DomainNameResolverService dnsResolverSvc;

    /**
     * The controller service. It goes into every job data map, reads flow stats and sends the flow
     * mods in deactivate and sendFlowMod.
     */
    @Reference
    volatile ControllerService cs;

    /**
     * The scheduler through which every PWL job is scheduled and cancelled, and through which the
     * holiday calendar is installed and changed.
     */
    @Reference
    volatile SentinelSchedulerService sss;

    /**
     * Placed into each job data map. When teamed, getAllLocalDataPathInfos also asks it which
     * devices this controller owns.
     */
    @Reference
    volatile DeviceOwnerService devOwnService;

    @Reference
    volatile HolidaysConfigService holiSvc;

    /**
     * Alerts go here whenever scheduling, loading or holiday handling fails; failures are logged
     * and alerted rather than thrown.
     */
    @Reference
    volatile NotificationService notif;

    @Reference
    volatile DeviceManagement deviceMgr;

    @Reference
    volatile SystemInformationService sysInfoSvc;

    /**
     * Receives PolicyArtifactChangeEvent for policy, holiday, schedule and custom list changes. It
     * is registered and removed with appCtx.
     */
    final PWLPolicyChangeHandler pch = new PWLPolicyChangeHandler();

    /**
     * Receives VlanGroupPortableEvent so that policies tied to a changed VLAN group are
     * rescheduled.
     */
    final VlanGroupChangeHandler vgch = new VlanGroupChangeHandler();

    static final String DATE_FORMAT = "yyyy/MM/dd";

    /**
     * Parses the holiday dates carried in HOLIDAY_* event payloads, as year/month/day separated by
     * slashes. A payload in any other form makes LocalDate.parse throw out of the handler.
     */
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(DATE_FORMAT);

    /**
     * Receives ModelChangeEvent from msgDispatcher and applies policies when a datapath is added
     * or enabled.
     */
    ModelChangeHandler mch = new ModelChangeHandler();

    /**
     * Created in activate and stopped with shutdownNow in deactivate. Because it has a single
     * thread, queued apply and delete tasks never run at the same time.
     */
    ExecutorService policyPool;

    /**
     * This field and the three after it are null until activate builds them. Handlers and jobs use
     * them, so activate creates them before any handler is registered.
     */
    PriorityWhiteListPolicyContributor pwlContrib;

    PriorityWhiteListPolicyLoader pwlLoader;

    ScheduleTriggerBuilder triggerBuilder;

    PriorityWhiteListPolicyStore pwlstore;

    /**
     * Derives the job, trigger and listener keys from an entry id and TriggerType. Apply, delete,
     * update and deactivate all derive keys the same way, so they find each other's jobs.
     */
    ScheduleKeyBuilder keyBuilder;

    /**
     * The epoch instant is a shared anchor day. Placing every LocalTime and LocalDate on it turns
     * them into DateTimes that Interval can compare in isOverlapping.
     */
    private static final Instant CONSTANT = new Instant(0);

    /**
     * Concurrent because the event handler thread writes it while deletePWLPolicy reads it on the
     * pool thread. populateHolidays fills it and the HOLIDAY_* events keep it current.
     */
    Set<LocalDate> holidaysCache = ConcurrentHashMap.newKeySet();

    /**
     * Builds the components in dependency order: the store from appCtx.get(), the contributor over
     * the store, then the loader over the contributor. Only after that does it register, load and
     * apply.
     */
    @Activate
    protected void activate() {
        LOG.info("Activating PriorityWhiteListManager");
        pwlstore = new PriorityWhiteListPolicyStore(appCtx.get());
        pwlContrib = new PriorityWhiteListPolicyContributor(pwlstore, appCtx, vlanGrpSvc, scs, custListSvc, deviceMgr);
        pwlLoader = new PriorityWhiteListPolicyLoader(pwlContrib, scs, vlanGrpSvc, custListSvc, dnsResolverSvc, notif);
        policyPool = Executors.newSingleThreadExecutor(NamedThreadFactory
                .namedThreads("PWLPolicy-pool"));
        triggerBuilder = new ScheduleTriggerBuilder();
        keyBuilder = new ScheduleKeyBuilder();
        polCat.addContributor(pwlContrib);
        // Change handlers are registered before loadall(), so artifact changes made while loading
        // are still delivered; the builders they use exist already.
        appCtx.addHandler(PolicyArtifactChangeEvent.class,pch);
        appCtx.addHandler(VlanGroupPortableEvent.class, vgch);
        // Loads every stored policy before the holiday calendar exists and before existing
        // datapaths are scanned.
        pwlLoader.loadall();
        // Fills holidaysCache as well as the calendar, so the cache holds the same dates the
        // scheduler is given.
        HolidayCalendar holidayCalendar = populateHolidays();
        try {
            // A failure here is logged and alerted only; activation goes on.
            sss.addHolidayCalendar(holidayCalendar);
        } catch (SchedulerException e) {
            LOG.error("Failed to add the holiday calendar to the scheduler", e);
            notif.alertLog("Failed to add the holiday calendar to the scheduler", Severity.WARNING);
        }
        // The model change handler is registered before the scan below, so a datapath added from
        // this point on is still seen through events.
        msgDispatcher.addMsgHandler(ModelChangeEvent.class, mch);
        CachedRepository repo = CachedRepository.getInstance();
        Set<DataPath> dataPaths = repo.getDataPaths();
        // Each datapath already in the repository goes through processDpConnected, which queues
        // applyPWLPolicy for its matching enabled policies.
        for (DataPath dataPath : dataPaths) {
            processDpConnected(dataPath);
        }
        LOG.info("Activating PriorityWhiteListManager");
    }

    /**
     * Undoes activate in order: handlers first, then the pool and the scheduled jobs, then the
     * flows on the local switches.
     */
    @Deactivate
    protected void deactivate() {
        LOG.info("Deactivating PriorityWhiteListManager");
        // The contributor and the handlers go first, so no event reaches the stopped pool.
        polCat.removeContributor(pwlContrib);
        appCtx.removeHandler(PolicyArtifactChangeEvent.class, pch);
        appCtx.removeHandler(VlanGroupPortableEvent.class, vgch);
        msgDispatcher.removeMsgHandler(ModelChangeEvent.class, mch);
        // The pool is stopped and the policies' jobs are cancelled first, so no apply task or job
        // pushes rules while or after the flows are deleted.
        policyPool.shutdownNow();
        try {
            // Waits at most one minute for the running task. Unscheduling then goes ahead whether
            // or not the pool has finished.
            policyPool.awaitTermination(1, TimeUnit.MINUTES);
            // For every stored policy it cancels the job key for every TriggerType value,
            // including keys that were never scheduled for that policy.
            for (PolicyEntry<PriorityWhiteListPolicy> p : pwlstore.findAll()) {
                for (TriggerType t : TriggerType.values()) {
                    sss.unScheduleJob(keyBuilder.getPolicyJobkey(p.entryId(), t));
                }
            }
        } catch (InterruptedException | SchedulerException e) {
            LOG.error("Failed to cancel the PWL policy jobs", e);
        }
        // When teamed this is only the datapaths owned by this controller, so flows on other
        // members' switches are left alone.
        Set<DataPathInfo> dpinfos = getAllLocalDataPathInfos();
        // Flows carrying this cookie are the ones treated as PWL flows on OpenFlow 1.0 switches.
        final long PWL_COOKIE = 0xebabe;
        for(DataPathInfo dpinfo:dpinfos) {
            ProtocolVersion protocolVersion = dpinfo.negotiated();
            // On OpenFlow 1.3 a single delete-all flow mod from OFRuleUtils clears the PWL flows.
            if(protocolVersion.equals(ProtocolVersion.V_1_3)) {
                OfmMutableFlowMod deleteQOSFlowMod = OFRuleUtils.createDeleteAllPWLFlowMod(protocolVersion);
                sendFlowMod(dpinfo.dpid(), deleteQOSFlowMod);
            } else if(protocolVersion.equals(ProtocolVersion.V_1_0)) {
                List<MBodyFlowStats> flowStats = cs.getFlowStats(dpinfo.dpid(), TableId.ALL);
                for (MBodyFlowStats flow : flowStats) {
                    if(flow.getCookie() == PWL_COOKIE) {
                        OfmMutableFlowMod deleteQOSFlowMod = OFRuleUtils.createDeleteAllPWLFlowMod(protocolVersion);
                        deleteQOSFlowMod.match(flow.getMatch());
                        sendFlowMod(dpinfo.dpid(), deleteQOSFlowMod);
                    }
                }
            }
        }
        LOG.info("Deactivated PriorityWhiteListManager");
    }

    /**
     * Returns at once; the work runs on policyPool. A missing or expired schedule, or a policy that
     * is not enabled, does nothing. A policy that fails to load is reported and skipped. A policy
     * with no reachable datapath or downstream switch is unloaded instead of scheduled.
     */
    @Override
    public synchronized void applyPWLPolicy(final PriorityWhiteListPolicyEntry policy) {
        // synchronized covers only the queuing. The task itself runs later on policyPool, in order
        // after earlier apply and delete tasks.
        policyPool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    LOG.info("Scheduling PWL policy - {}", policy.name());
                    // The schedule and the admin state are read when the task runs, not when it
                    // was queued, so changes made in between take effect.
                    ScheduleInfo scheduleInfo = scs.findById(policy.getScheduleId());
                    if (null == scheduleInfo || scheduleInfo.hasExpired()
                            || policy.state() != PolicyEntry.AdminState.ENABLED) {
                        return;
                    }
                    // The loader turns the policy into the PriorityWhiteListEntry that the jobs
                    // act on. Its VLANs and downstream switches also decide isPolApplicable.
                    PriorityWhiteListEntry entry = pwlLoader.load(policy);
                    if (null == entry) {
                        LOG.warn("Failed to apply the policy {} for this node - {}", policy.name(),
                                appCtx.sysId().getValue());
                        notif.alertLog("Failed to apply the policy " + policy.name() + " for this node.",
                                Severity.WARNING);
                        return;
                    }
                    if(isPolApplicable(entry)) {
                        // The apply and remove jobs share this one map with the keys entry, cs,
                        // devOwnService and notif. scheduleOneTimeRemoveJob uses the same four
                        // keys.
                        JobDataMap dataMap = new JobDataMap();
                        dataMap.put("entry", entry);
                        dataMap.put("cs", cs);
                        dataMap.put("devOwnService", devOwnService);
                        dataMap.put("notif", notif);
                        Check.notNull(entry);
                        Check.notNull(cs);
                        Check.notNull(notif);
                        Check.notNull(devOwnService);
                        // A schedule that does not run on holidays passes the calendar name
                        // "Holidays" to the trigger builder. One that does run on holidays passes
                        // null.
                        String holidayCalendar = null;
                        boolean onHolidays = scheduleInfo.onHolidays();
                        if (!onHolidays) {
                            holidayCalendar = "Holidays";
                        }
                        ApplyPWLPolicyListener applyJobListener = new ApplyPWLPolicyListener(
                                keyBuilder.getPolicyListenerKey(policy.entryId(), TriggerType.APPLY_TRIGGER));
                        // The job identity is the APPLY_TRIGGER key for this entry id, which is
                        // what delete, update and deactivate unschedule.
                        JobDetail applyPWLjob = JobBuilder
                                .newJob(ApplyPWLPolicyTask.class)
                                .usingJobData(dataMap)
                                .withIdentity(
                                        keyBuilder.getPolicyJobkey(policy.entryId(), TriggerType.APPLY_TRIGGER))
                                .build();
                        // The cron trigger is derived from the schedule for
                        // TriggerType.APPLY_TRIGGER. The remove trigger below uses REMOVE_TRIGGER
                        // on the same schedule.
                        CronTrigger startTrigger = triggerBuilder.getTriggerForSchedule(scheduleInfo,
                                keyBuilder.getPolicyTriggerKey(policy.entryId(), TriggerType.APPLY_TRIGGER),
                                TriggerType.APPLY_TRIGGER, holidayCalendar);
                        sss.scheduleJob(dataMap, applyPWLjob, applyJobListener, startTrigger);
                        // All-day schedules get only an apply trigger; their rules stay until the
                        // policy is updated or deleted. Delete unschedules the REMOVE key under
                        // the same allDay() test, so the two must stay in step.
                        if (!scheduleInfo.allDay()) {
                            JobDetail removePWLjob = JobBuilder.newJob(RemovePWLPolicyTask.class)
                                    .usingJobData(dataMap)
                                    .withIdentity(keyBuilder.getPolicyJobkey(policy.entryId(),
                                            TriggerType.REMOVE_TRIGGER)).build();
                            // Unlike the apply listener, the remove listener is given the loader
                            // and the entry id.
                            RemovePWLPolicyListener removeJobListener = new RemovePWLPolicyListener(
                                    keyBuilder.getPolicyListenerKey(policy.entryId(), TriggerType.REMOVE_TRIGGER), pwlLoader, policy.entryId());
                            CronTrigger endTrigger = triggerBuilder.getTriggerForSchedule(scheduleInfo,
                                    keyBuilder.getPolicyTriggerKey(policy.entryId(), TriggerType.REMOVE_TRIGGER),
                                    TriggerType.REMOVE_TRIGGER, holidayCalendar);
                            sss.scheduleJob(dataMap, removePWLjob, removeJobListener, endTrigger);
                        }
                    } else {
                        // With no datapath for the policy's VLANs and no known downstream switch,
                        // the loaded entry is dropped rather than kept.
                        pwlLoader.unload(entry.getEntryId());
                        LOG.info("There are no datapaths associated to this controller for the vlan group id - {}", policy.getVlanGroupId());
                    }
                } catch (Exception e) {
                    LOG.error("Failed to apply the PWL policy "+policy.entryId(), e);
                    notif.alertLog("Failed to apply the PWL policy "+policy.entryId(), Severity.WARNING);
                }
            }
        });
    }

    /**
     * Looks up the schedule on the caller's thread and then queues the rest. The task cancels the
     * apply job, and also the remove job when the schedule is not all day, then queues a one-time
     * end job that removes the rules.
     */
    @Override
    public synchronized void deletePWLPolicy(final String entryId, String scheduleId) {
        final ScheduleInfo scheduleInfo = scs.findById(scheduleId);
        policyPool.execute(new Runnable() {

            @Override
            public void run()  {
                LOG.info("Deleting PWL policy with entry id - {}", entryId);
                JobKey jobKey = null;
                try {
                    jobKey = keyBuilder.getPolicyJobkey(entryId, TriggerType.APPLY_TRIGGER);
                    sss.unScheduleJob(jobKey);
                    if (null != scheduleInfo && !scheduleInfo.allDay()) {
                        jobKey = keyBuilder.getPolicyJobkey(entryId, TriggerType.REMOVE_TRIGGER);
                        sss.unScheduleJob(jobKey);
                    }
                    // Formats today as ISO and parses it back, giving today's LocalDate to compare
                    // with holidaysCache.
                    LocalDate today = LocalDate.parse(LocalDate.now().toString(), DateTimeFormat.forPattern("yyyy-MM-dd"));
                    // A schedule that runs on holidays gets the end job with no calendar.
                    // Otherwise the end job is scheduled with "Holidays" only when today is not a
                    // cached holiday and the schedule has not expired. For example, a policy whose
                    // schedule skips holidays, deleted on a date in holidaysCache, gets no end
                    // job.
                    if (null != scheduleInfo && scheduleInfo.onHolidays()) {
                        scheduleOneTimeRemoveJob(entryId, null);
                    } else if (null != scheduleInfo && !holidaysCache.contains(today) && !scheduleInfo.hasExpired()) {
                        scheduleOneTimeRemoveJob(entryId, "Holidays");
                    }
                } catch (Exception e) {
                    LOG.error("Failed to delete the PWL policy " + entryId);
                    notif.alertLog("Failed to delete the PWL policy " + entryId, Severity.WARNING);
                }
            }
        });
    }
    
    /**
     * Schedules RemovePWLPolicyTask once, under the END_TRIGGER keys, with calName passed to the
     * trigger builder. If the loader holds no entry for the id, the policy was never loaded and
     * nothing is scheduled.
     */
    private void scheduleOneTimeRemoveJob(String entryId, String calName) {
        PriorityWhiteListEntry entry = pwlLoader.getEntryByEntryId(entryId);
        if(null == entry) {
            LOG.info("This job is never scheduled...");
            return;
        }
        Check.notNull(entry);
        Check.notNull(cs);
        Check.notNull(notif);
        Check.notNull(devOwnService);
        JobDataMap dataMap = new JobDataMap();
        dataMap.put("entry", entry);
        dataMap.put("cs", cs);
        dataMap.put("devOwnService", devOwnService);
        dataMap.put("notif", notif);
        JobDetail endPWLjob = JobBuilder.newJob(RemovePWLPolicyTask.class).usingJobData(dataMap).withIdentity
                (keyBuilder.getPolicyJobkey(entryId, TriggerType.END_TRIGGER)).build();
        // The end listener gets the loader and the entry id, like the remove listener that
        // applyPWLPolicy builds.
        EndPWLPolicyListener endJobListener = new EndPWLPolicyListener(
                keyBuilder.getPolicyListenerKey(entryId, TriggerType.END_TRIGGER),
                pwlLoader, entry.getEntryId());
        SimpleTrigger triggerForOnce = triggerBuilder.getTriggerForOnce(keyBuilder.getPolicyTriggerKey(entryId,
                TriggerType.END_TRIGGER), calName);
        // A scheduler failure is logged and alerted, not thrown, so deletePWLPolicy's task ends
        // normally.
        try {
            sss.scheduleJob(dataMap, endPWLjob, endJobListener, triggerForOnce);
        } catch (SchedulerException e) {
            LOG.error("Failed to schedule a end job - "+endPWLjob.getKey().getName()+"for policy with entryId- "+entry.getEntryId(), e);
            notif.alertLog("Failed to schedule a end job - "+endPWLjob.getKey().getName()+"for policy with entryId- "
                    +entry.getEntryId(), Severity.WARNING);
        }
    }

    /**
     * Runs on the caller's thread, not on policyPool. If the loader holds no entry, the policy is
     * applied fresh. If it does, the apply and remove jobs are cancelled and a one-time update job
     * carries the old entry and the new policy.
     */
    @Override
    public synchronized void updatePWLPolicy(PriorityWhiteListPolicyEntry newpolicy, PolicyArtifactChangeEvent.Type changeType) {
        LOG.info("Updating policy - {}", newpolicy.name());
        PriorityWhiteListEntry oldentry = pwlLoader.getEntryByEntryId(newpolicy.entryId());
        if (oldentry == null) {
            // Every caller in this class passes one of these four types, so for them a missing
            // entry leads to applyPWLPolicy. Any other type is only reported.
            if (!changeType.equals(PolicyArtifactChangeEvent.Type.PWL_UPDATED) && !changeType.equals(PolicyArtifactChangeEvent.Type.SCHEDULE_CHANGED) &&
                    !changeType.equals(PolicyArtifactChangeEvent.Type.VLAN_GROUP_CHANGED) && !changeType.equals(PolicyArtifactChangeEvent.Type.CUSTOMLIST_CHANGED)) {
                LOG.error("Failed to find an existing policy with policyid - "
                        + newpolicy.entryId()
                        + "for updation");
                notif.alertLog("Failed to find an existing policy with policyid - "
                        + newpolicy.entryId()
                        + "for updation", Severity.WARNING);
            } else {
                applyPWLPolicy(newpolicy);
            }
            return;
        } else {
            // The REMOVE key is cancelled whatever the schedule: the store may already hold the new
            // schedule, not the one the keys were created from.
            String entryId = oldentry.getEntryId();
            JobKey jobKey = null;
            try {
                // jobKey is reassigned for each cancel. The catch reports failures by entry id
                // only.
                jobKey = keyBuilder.getPolicyJobkey(entryId, TriggerType.APPLY_TRIGGER);
                sss.unScheduleJob(jobKey);
                jobKey = keyBuilder.getPolicyJobkey(entryId, TriggerType.REMOVE_TRIGGER);
                sss.unScheduleJob(jobKey);
                // The only call passes a null calendar name for the update trigger.
                scheduleOneTimeUpdateJob(oldentry, newpolicy, null);
            } catch (Exception e) {
                LOG.error("Failed to update the PWL policy " + entryId);
                notif.alertLog("Failed to update the PWL policy " + entryId, Severity.WARNING);
            }
        }
    }
    
    /**
     * Unlike the other jobs, the update job's map also holds this manager and the loader under
     * "pwlmgr" and "pwlLoader", along with "oldentry" and "newpolicy". Its job, trigger and
     * listener all use the UPDATE_TRIGGER keys for the old entry's id.
     */
    private void scheduleOneTimeUpdateJob(
            PriorityWhiteListEntry oldentry, PriorityWhiteListPolicyEntry newpolicy, String calName) {
        JobDataMap dataMap = new JobDataMap();
        dataMap.put("pwlmgr", this);
        dataMap.put("oldentry", oldentry);
        dataMap.put("newpolicy", newpolicy);
        dataMap.put("cs", cs);
        dataMap.put("devOwnService", devOwnService);
        dataMap.put("pwlLoader", pwlLoader);
        dataMap.put("notif", notif);
        Check.notNull(oldentry);
        Check.notNull(newpolicy);
        Check.notNull(notif);
        Check.notNull(cs);
        Check.notNull(devOwnService);
        String entryId = oldentry.getEntryId();
        JobDetail updatePWLjob = JobBuilder.newJob(UpdatePWLPolicyTask.class).usingJobData(dataMap).withIdentity
                (keyBuilder.getPolicyJobkey(entryId, TriggerType.UPDATE_TRIGGER)).build();
        UpdatePWLPolicyListener updateJobListener = new UpdatePWLPolicyListener(
                keyBuilder.getPolicyListenerKey(entryId, TriggerType.UPDATE_TRIGGER));
        // A SimpleTrigger built by triggerBuilder.getTriggerForOnce, with calName as the calendar
        // name.
        SimpleTrigger triggerForOnce = triggerBuilder.getTriggerForOnce(keyBuilder.getPolicyTriggerKey(entryId, TriggerType.UPDATE_TRIGGER), calName);
        try {
            sss.scheduleJob(dataMap, updatePWLjob, updateJobListener, triggerForOnce);
        } catch (SchedulerException e) {
            LOG.error("Failed to schedule a update job - " + updatePWLjob.getKey().getName() + "for policy with entryId- "
                    + oldentry.getEntryId(), e);
            notif.alertLog("Failed to schedule a update job - " + updatePWLjob.getKey().getName()
                    + "for policy with entryId- " + oldentry.getEntryId(), Severity.WARNING);
        }
    }

    /**
     * Acts only on VG_MODIFIED and VG_ADDED. The original group, if present, and every key of the
     * modified-groups map each go through handleVlanChange by uid.
     */
    class VlanGroupChangeHandler implements MessageHandler<VlanGroupPortableEvent> {

        @Override
        public void handle(VlanGroupPortableEvent msg) {
            if(msg.type().equals(VlanGroupPortableEvent.Type.VG_MODIFIED) || msg.type().equals(VlanGroupPortableEvent.Type.VG_ADDED)) {
                LOG.info("Receviced - {} event", msg.type());
                VlanGroup originalGroup = msg.getOriginalGroup();
                if(originalGroup != null) {
                    LOG.info("Original vlan group - {}", originalGroup.toString());
                    handleVlanChange(originalGroup.uid());
                }
                Map<VlanGroup, Set<Integer>> modifiedGroups = msg.getModifiedGroups();
                if(modifiedGroups != null) {
                    LOG.info("Modified vlan group - {}", modifiedGroups.toString());
                    Set<VlanGroup> modGrps = modifiedGroups.keySet();
                    for(VlanGroup modifiedGroup:modGrps) {
                        handleVlanChange(modifiedGroup.uid());
                    }
                }
            }
        }

    }

    /**
     * Each policy tied to the group goes through updatePWLPolicy with VLAN_GROUP_CHANGED. A loaded
     * one gets a one-time update job, and one not yet loaded is applied fresh.
     */
    private void handleVlanChange(String vlanGrpId) {
        LOG.info("Vlan group with id {} is changed...", vlanGrpId);
        LOG.info("Cancelling and rescheduling all jobs assocaited with this vlangroup");
        List<PolicyEntry<PriorityWhiteListPolicy>> policiesByvlanGrp = pwlstore.findByVlanGroup(vlanGrpId);
        if(null == policiesByvlanGrp || policiesByvlanGrp.isEmpty()) {
            LOG.info("Vlan Group id - {} is not associated to any PWL policies", vlanGrpId);
            return;
        } else {
            for(PolicyEntry<PriorityWhiteListPolicy> pwlPolicy:policiesByvlanGrp) {
                // The store returns PolicyEntry values, and they are cast to
                // PriorityWhiteListPolicyEntry, as everywhere else in this class.
                PriorityWhiteListPolicyEntry policy = (PriorityWhiteListPolicyEntry) pwlPolicy;
                updatePWLPolicy(policy, PolicyArtifactChangeEvent.Type.VLAN_GROUP_CHANGED);
            }
        }
    }

    /**
     * Payloads are strings. For PWL_ADDED, PWL_ENABLED, PWL_UPDATED and PWL_DISABLED the payload
     * is an entry id. For PWL_DELETED it is "entryId;scheduleId", and for HOLIDAY_UPDATED it is
     * "oldDate;newDate".
     */
    class PWLPolicyChangeHandler implements MessageHandler<PolicyArtifactChangeEvent> {

        @Override
        public void handle(PolicyArtifactChangeEvent msg) {
            final PolicyArtifactChangeEvent.Type type = msg.type();
            switch(type) {
            case PWL_ADDED:
            case PWL_ENABLED:
                // The policy is looked up by the entry id in the payload. Its state and schedule
                // are checked later inside the queued task.
                applyPWLPolicy((PriorityWhiteListPolicyEntry) pwlstore.find((String) msg.payload()));
                break;
            case PWL_UPDATED:
                updatePWLPolicy((PriorityWhiteListPolicyEntry) pwlstore.find((String) msg.payload()),type);
                break;
            case PWL_DISABLED:
                // For a disable, the store still holds the policy, so its schedule id is read from
                // the stored entry.
                PriorityWhiteListPolicyEntry entry = (PriorityWhiteListPolicyEntry) pwlstore
                        .find((String) msg.payload());
                deletePWLPolicy(entry.entryId(), entry.getScheduleId());
                break;
            case PWL_DELETED:
                // The deleted policy's schedule id comes in the payload. For example, "p1;s1"
                // calls deletePWLPolicy("p1", "s1").
                String ids = (String) msg.payload();
                String[] polIds = ids.split(";");
                deletePWLPolicy(polIds[0], polIds[1]);
                break;
            case HOLIDAY_ADDED:
                String dateAdded = (String) msg.payload();
                LocalDate localDateAdded = LocalDate.parse(dateAdded, DATE_FORMATTER);
                // The cache is updated before the scheduler, so the cache changes even if
                // addHoliday throws.
                holidaysCache.add(localDateAdded);
                try {
                    sss.addHoliday(localDateAdded);
                } catch (SchedulerException e) {
                    LOG.error("Failed to add the holiday entry " + dateAdded + " to the holiday calendar", e);
                    notif.alertLog("Failed to add the holiday entry " + dateAdded + " to the holiday calendar",
                            Severity.WARNING);
                }
                break;
            case HOLIDAY_DELETED:
                String dateDeleted = (String) msg.payload();
                LocalDate localDateDeleted = LocalDate.parse(dateDeleted, DATE_FORMATTER);
                holidaysCache.remove(localDateDeleted);
                try {
                    sss.removeHoliday(localDateDeleted);
                } catch (SchedulerException e) {
                    LOG.error("Failed to remove the holiday entry " + dateDeleted + " from  the holiday calendar", e);
                    notif.alertLog("Failed to add the holiday entry " + dateDeleted + " from the holiday calendar",
                            Severity.WARNING);
                }
                break;
            case HOLIDAY_UPDATED:
                String[] dates = ((String) msg.payload()).split(";");
                LocalDate oldDate = LocalDate.parse(dates[0], DATE_FORMATTER);
                LocalDate newDate = LocalDate.parse(dates[1], DATE_FORMATTER);
                // Remove comes before add, so an update whose old and new dates are equal still
                // leaves that date in the cache and in the calendar.
                holidaysCache.remove(oldDate);
                holidaysCache.add(newDate);
                try {
                    sss.removeHoliday(oldDate);
                    sss.addHoliday(newDate);
                } catch (SchedulerException e) {
                    LOG.error("Failed to update the holiday entry " + oldDate + " with the new entry " + newDate, e);
                    notif.alertLog("Failed to update the holiday entry " + oldDate + " with the new entry " + newDate,
                            Severity.WARNING);
                }
                break;
            case SCHEDULE_CHANGED:
                String scheduleId = (String)msg.payload();
                LOG.info("Schedule with id {} is changed, checking for overlaps", scheduleId);
                // Before rescheduling, each policy using this schedule is checked against every
                // other policy with the same PWL id and VLAN group id. The first overlap found
                // alerts and returns, so none of the policies on this schedule is rescheduled.
                // Only with no overlap does each one go through updatePWLPolicy.
                List<PolicyEntry<PriorityWhiteListPolicy>> policiesBySchedule = pwlstore.findBySchedule(scheduleId);
                if(null == policiesBySchedule || policiesBySchedule.isEmpty()) {
                    LOG.info("Schedule id {} is not associated to any PWL policies", scheduleId);
                    return;
                } else {
                    // exEntries holds all policies, including the others on this same schedule, so
                    // they are also compared with each other.
                    List<PolicyEntry<PriorityWhiteListPolicy>> exEntries = pwlstore.findAll();
                    for(PolicyEntry<PriorityWhiteListPolicy> pwlPolicy:policiesBySchedule) {
                        PriorityWhiteListPolicyEntry policy = (PriorityWhiteListPolicyEntry) pwlPolicy;
                        for(PolicyEntry<PriorityWhiteListPolicy> existingEntry:exEntries) {
                            PriorityWhiteListPolicyEntry exEnt = (PriorityWhiteListPolicyEntry) existingEntry;
                            if(!exEnt.entryId().equals(policy.entryId())) {
                                if(exEnt.getPriorityWhiteListId().equals(policy.getPriorityWhiteListId()) && exEnt
                                        .getVlanGroupId().equals(policy.getVlanGroupId())) {
                                    // A policy on "default-always-uid" is counted as overlapping
                                    // any policy with the same PWL and VLAN group, and
                                    // isOverlapping is not called.
                                    if("default-always-uid".equals(exEnt.getScheduleId())){
                                        LOG.error("Failed to update the policy. This policy overlaps with an existing policy - "
                                                + exEnt.name());
                                        notif.alertLog(
                                                "Failed to update the policy. This policy overlaps with an existing policy - "
                                                        + exEnt.name(),
                                                Severity.WARNING);
                                        return;
                                    }
                                    if(policy.getScheduleId().equals("default-always-uid")){
                                        LOG.error("Failed to update the policy. This policy overlaps with an existing policy - "
                                                + exEnt.name());
                                        notif.alertLog(
                                                "Failed to update the policy. This policy overlaps with an existing policy - "
                                                        + exEnt.name(),
                                                Severity.WARNING);
                                        return;
                                    }
                                    // Both schedules are fetched by id and compared with
                                    // isOverlapping.
                                    ScheduleInfo exScheduleInfo = scs.findById(exEnt.getScheduleId());
                                    ScheduleInfo newScheduleInfo = scs.findById(policy.getScheduleId());
                                    if (isOverlapping(exScheduleInfo, newScheduleInfo)) {
                                        LOG.error(
                                                "Failed to update the policy. This policy overlaps with an existing policy - "
                                                        + exEnt.name());
                                        notif.alertLog(
                                                "Failed to create the policy. This policy overlaps with an existing policy - "
                                                        + exEnt.name(),
                                                Severity.WARNING);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    LOG.info("Cancelling and rescheduling all jobs assocaited with this schedule");
                    for(PolicyEntry<PriorityWhiteListPolicy> pwlPolicy:policiesBySchedule) {
                        PriorityWhiteListPolicyEntry policy = (PriorityWhiteListPolicyEntry) pwlPolicy;
                        updatePWLPolicy(policy, type);
                    }
                }
                break;
            case CUSTOMLIST_CHANGED:
                String customListId = (String) msg.payload();
                LOG.info("Custom List with id {} is changed...", customListId);
                // Null metadata, or a list type whose name differs from the PriorityWhiteList enum
                // name, leaves all policies untouched.
                CustomListMetaData listMetaData = custListSvc.getMetaData(customListId);
                if(null != listMetaData) {
                    LOG.info("List type from db is - {}", listMetaData.getListType());
                    LOG.info("Constant List type - {}", CustomListMetaData.ListType.PriorityWhiteList.name());
                    if(!listMetaData.getListType().equals(CustomListMetaData.ListType.PriorityWhiteList.name())) {
                        LOG.info("Its not a priority white list..");
                        return;
                    } else {
                        LOG.info("Cancelling and rescheduling all jobs assocaited with this custom list");
                        // Policies are found by the custom list id as their PWL id. Each one is
                        // sent to updatePWLPolicy with CUSTOMLIST_CHANGED.
                        List<PolicyEntry<PriorityWhiteListPolicy>> policiesByPWLid = pwlstore.findByPWL(customListId);
                        if(null == policiesByPWLid || policiesByPWLid.isEmpty()) {
                            LOG.info("Custom List id - {} is not associated to any PWL policies", customListId);
                            return;
                        } else {
                            for(PolicyEntry<PriorityWhiteListPolicy> pwlPolicy:policiesByPWLid) {
                                PriorityWhiteListPolicyEntry policy = (PriorityWhiteListPolicyEntry) pwlPolicy;
                                updatePWLPolicy(policy, type);
                            }
                        }
                    }
                }
                break;
            default:
                break;
            }

        }

    }

    /**
     * Reports an overlap only when the time windows, the date ranges and the day sets all
     * intersect. Time intervals are half-open. For example, 09:00-12:00 and 11:00-13:00 overlap,
     * but 09:00-11:00 and 11:00-13:00 do not. A date range includes its end date, so a range ending
     * on the day another begins overlaps it. A time or date whose end is before its start makes the
     * Interval constructor throw.
     */
    public boolean isOverlapping(ScheduleInfo exScheduleInfo, ScheduleInfo newScheduleInfo) {
        boolean overlap = true;
        boolean dayOverlap;
        LocalTime exfromTime = exScheduleInfo.getFromTime();
        LocalTime extoTime = exScheduleInfo.getToTime();
        LocalTime newfromTime = newScheduleInfo.getFromTime();
        LocalTime newtoTime = newScheduleInfo.getToTime();
        // Both times are placed on the same anchor day, so only the time of day is compared.
        Interval exTimeInterval = new Interval(exfromTime.toDateTime(CONSTANT), extoTime.toDateTime(CONSTANT));
        Interval newTimeInterval = new Interval(newfromTime.toDateTime(CONSTANT), newtoTime.toDateTime(CONSTANT));
        boolean timeOverlap = exTimeInterval.overlaps(newTimeInterval);
        LocalDate exstartDate = exScheduleInfo.getStartDate();
        LocalDate exendDate = exScheduleInfo.getEndDate();
        LocalDate newstartDate = newScheduleInfo.getStartDate();
        LocalDate newendDate = newScheduleInfo.getEndDate();
        // The end date is moved one day later, so a range from a start date S to an end date E
        // becomes the interval from midnight of S to midnight of the day after E.
        Interval exDateInterval = new Interval(exstartDate.toDateTime(CONSTANT), exendDate.plusDays(1).toDateTime(CONSTANT));
        Interval newDateInterval = new Interval(newstartDate.toDateTime(CONSTANT), newendDate.plusDays(1).toDateTime(CONSTANT));
        boolean dateOverlap = exDateInterval.overlaps(newDateInterval);
        EnumSet<Days> exdaysOfWeek = exScheduleInfo.getDaysOfWeek();
        EnumSet<Days> newdaysOfWeek = newScheduleInfo.getDaysOfWeek();
        dayOverlap = false;
        // The day sets overlap as soon as any day of the new schedule is also in the existing one.
        for(Days newDay:newdaysOfWeek) {
            if(exdaysOfWeek.contains(newDay)) {
                dayOverlap = true;
                break;
            }
        }
        // The four checks clear the flag in every case except the one where time, date and day all
        // overlap. For example, overlapping times and dates with disjoint day sets give false.
        if (timeOverlap && !dateOverlap) {
            overlap = false;
        }
        if (!timeOverlap && dateOverlap) {
            overlap = false;
        }
        if (!timeOverlap && !dateOverlap) {
            overlap = false;
        }
        if (timeOverlap && dateOverlap && !dayOverlap) {
            overlap = false;
        }
        return overlap;
    }

    /**
     * Only DATAPATH_ADDED and DATAPATH_ENABLED act; every other reason is ignored.
     */
    class ModelChangeHandler implements MessageHandler<ModelChangeEvent> {

        @Override
        public void handle(ModelChangeEvent e) {
            ModelChangeEvent.Reason reason = e.getReason();
            DataPath dp = e.getDataPath();
            switch (reason) {
            case DATAPATH_ADDED:
            case DATAPATH_ENABLED:
                processDpConnected(dp);
                break;
            default:
                break;
            }

        }

    }

    /**
     * Queues applyPWLPolicy for each enabled policy in the list. The queued task checks the state
     * again when it runs. The list can hold the same policy more than once, and each occurrence is
     * queued.
     */
    private void processDpConnected(DataPath dp) {
        List<PolicyEntry<PriorityWhiteListPolicy>> pwlPolices = getPWLPolicesApplicable(dp);
        if (null != pwlPolices && !pwlPolices.isEmpty()) {
            for (PolicyEntry<PriorityWhiteListPolicy> pwlp : pwlPolices) {
                if (pwlp.state() == PolicyEntry.AdminState.ENABLED) {
                    applyPWLPolicy((PriorityWhiteListPolicyEntry) pwlp);
                }
            }
        } else {
            LOG.info("No PWL policies are configured for this dpid - {}", dp.getDpId());
        }
    }

    /**
     * Collects policies from two sources. The first is policies whose downstream switches include
     * the IP of the datapath's parent device, checked only when the repository knows a parent. The
     * second is policies on a VLAN group that holds one of the datapath's member VLANs.
     */
    private List<PolicyEntry<PriorityWhiteListPolicy>> getPWLPolicesApplicable(DataPath dp) {
        Map<Integer, VlanGroup> vlantovlangrp = new HashMap<>();
        Set<Vlan> memberVlans = dp.getMemberVlans();
        LOG.debug("Member vlans of the datapath - {} are - {}", dp.getDpId(), memberVlans);
        CachedRepository repo = CachedRepository.getInstance();
        NetworkDevice parentDevice = repo.getParentDevice(dp.getDpId());
        List<PolicyEntry<PriorityWhiteListPolicy>> allPwlPol = null;
        if (null != parentDevice) {
            allPwlPol = pwlstore.findAll();
        }
        List<VlanGroup> allVlanGrps = vlanGrpSvc.loadAll();
        // Each member VLAN maps to the first group in loadAll order that contains it. For example,
        // if VLAN 10 is in groups A then B, only A is used for it.
        for(Vlan memberVlan : memberVlans) {
            for(VlanGroup vlanGrp: allVlanGrps) {
                Integer vlan = memberVlan.getVlanId();
                Set<Integer> vlans = vlanGrp.getVlans();
                LOG.debug("Vlan group - {} has the following vlans configured -{}", vlanGrp.getName(), vlans);
                if(vlans.contains(vlan)) {
                    vlantovlangrp.put(vlan, vlanGrp);
                    LOG.debug("Vlan - {} is part of vlan group -{} with group id - {}", vlan, vlanGrp.getName(), vlanGrp.uid());
                    break;
                }
            }

        }
        // values() can hold the same group twice when two member VLANs map to it, and its policies
        // are then added twice.
        Collection<VlanGroup> vlangrps = vlantovlangrp.values();
        List<PolicyEntry<PriorityWhiteListPolicy>> pwlPolices = new ArrayList<>();
        LOG.debug("Parent device of dpid -{} is -{}", dp.getDpId(), parentDevice);
        if(null != allPwlPol) {
            LOG.debug("We have {} - PWL configured", allPwlPol.size());
            for (PolicyEntry<PriorityWhiteListPolicy> entry : allPwlPol) {
                PriorityWhiteListPolicyEntry ent = (PriorityWhiteListPolicyEntry) entry;
                Set<IpAddress> downStreamSwitches = ent.getDownStreamSwitches();
                LOG.debug("Downstream switches configured for policy are - {}", downStreamSwitches);
                if (downStreamSwitches.contains(parentDevice.getIpAddress())) {
                    pwlPolices.add(entry);
                }
            }
        }
        for(VlanGroup vlangrp:vlangrps) {
            // A group named "Internal" is looked up under "default-id" rather than under its uid.
            String id = "default-id";
            if(!vlangrp.getName().equals("Internal")) {
                id = vlangrp.uid();
            }
            List<PolicyEntry<PriorityWhiteListPolicy>> polByVlanGroup = pwlstore.findByVlanGroup(id);
            if(null != polByVlanGroup && !polByVlanGroup.isEmpty()) {
                pwlPolices.addAll(pwlstore.findByVlanGroup(id));
            }
        }
        return pwlPolices;
    }

    /**
     * Sends the flow mod as immutable under the PWL flow class. An OpenflowException is logged and
     * not thrown, so deactivate goes on to the next flow or switch.
     */
    private void sendFlowMod(DataPathId dpid,OfmMutableFlowMod flowMod) {
        try {
            cs.sendFlowMod((OfmFlowMod) flowMod.toImmutable(), dpid, NPFlowClassRegistrar.pwlClass);
        } catch (OpenflowException ex) {
            LOG.error("Exception occured while pushing flowmod for DPID [{}]", dpid, ex);
        }
    }

    /**
     * Each configured holiday is both excluded from the new calendar, as a Date at the start of
     * that day, and added to holidaysCache.
     */
    private HolidayCalendar populateHolidays() {
        HolidayCalendar holidayCal = new HolidayCalendar();
        List<HolidayInfo> holidays = holiSvc.loadAll();
        for (HolidayInfo holiday : holidays) {
            LocalDate date = holiday.getDate();
            holidayCal.addExcludedDate(date.toDate());
            holidaysCache.add(date);
        }
        return holidayCal;
    }

    /**
     * True when at least one of the entry's VLANs has a datapath in the repository, or at least
     * one of its downstream switch IPs equals the IP of a known device. For example, VLANs with no
     * datapath but one downstream switch that the repository knows still give true.
     */
    private boolean isPolApplicable(PriorityWhiteListEntry entry) {
        LOG.debug("Checking if any datapaths are assoicated");
        boolean isApplicable = true;
        Set<Integer> vlans = entry.getVlans();
        LOG.debug("Vlans associated with this policy are - {}", vlans);
        CachedRepository crepo = CachedRepository.getInstance();
        List<DataPathId> datapaths = new ArrayList<>();
        for(Integer vlan:vlans) {
            List<DataPathId> dps = crepo.getDpidByVlanId(vlan);
            if(null != dps && !dps.isEmpty()) {
                datapaths.addAll(crepo.getDpidByVlanId(vlan));
            }
        }
        LOG.debug("Datapaths found are - {}", datapaths);
        isApplicable = !datapaths.isEmpty();
        boolean isDSSApplicable = true;
        Set<IpAddress> downStreamSwitches = entry.getDownStreamSwitches();
        Set<NetworkDevice> devices = crepo.getDevices();
        Set<IpAddress> validDSswitches = new HashSet<>();
        // Null or empty downstream switches or devices leave validDSswitches empty, so only the
        // VLAN test can make the policy applicable.
        if(null != downStreamSwitches && !downStreamSwitches.isEmpty() && null != devices && !devices.isEmpty()) {
            for(IpAddress swip:downStreamSwitches) {
                for(NetworkDevice nd:devices) {
                    if(nd.getIpAddress().equals(swip)) {
                        validDSswitches.add(swip);
                    }
                }
            }
        }
        LOG.debug("Valid down stream switches are - {}", validDSswitches);
        isDSSApplicable = !validDSswitches.isEmpty();
        return isApplicable || isDSSApplicable;
    }

    /**
     * When teamed, only datapaths that the device owner service lists for this system's address
     * are included. Otherwise every datapath the controller service knows is included.
     */
    private Set<DataPathInfo> getAllLocalDataPathInfos() {
        Set<DataPathInfo> dpinfos = new HashSet<>();
        if(appCtx.isTeamed()) {
            List<OwnerState> devicesOwnedByController = devOwnService.ownedByController(sysInfoSvc.getSystem().address());
            for(OwnerState os:devicesOwnedByController) {
                DataPathInfo dpinfo = cs.getDataPathInfo(os.dataPathId());
                dpinfos.add(dpinfo);
            }
        } else {
            dpinfos = cs.getAllDataPathInfo();
        }
        return dpinfos;
    }

    /**
     * Each bind below stores the new reference as it is given.
     */
    protected void bindAppCtx(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    /**
     * Each unbind below clears the field only if it still holds the instance being released, so a
     * replacement bound first is not lost.
     */
    protected void unbindAppCtx(ApplicationContext context) {
        if (appCtx == context) {
            appCtx = null;
        }
    }

    protected void bindPolCat(PolicyCatalogService polCat) {
        this.polCat = polCat;
    }

    protected void unbindPolCat(PolicyCatalogService service) {
        if (polCat == service) {
            polCat = null;
        }
    }

    protected void bindMsgDispatcher(MessageDispatcher msgDispatcher) {
        this.msgDispatcher = msgDispatcher;
    }

    protected void unbindMsgDispatcher(MessageDispatcher dispatcher) {
        if (msgDispatcher == dispatcher) {
            msgDispatcher = null;
        }
    }

    protected void bindScs(ScheduleConfigService scs) {
        this.scs = scs;
    }

    protected void unbindScs(ScheduleConfigService service) {
        if (scs == service) {
            scs = null;
        }
    }

    protected void bindCustListSvc(CustomListConfigService custListSvc) {
        this.custListSvc = custListSvc;
    }

    protected void unbindCustListSvc(CustomListConfigService service) {
        if (custListSvc == service) {
            custListSvc = null;
        }
    }

    protected void bindVlanGrpSvc(VlanGroupService vlanGrpSvc) {
        this.vlanGrpSvc = vlanGrpSvc;
    }

    protected void unbindVlanGrpSvc(VlanGroupService service) {
        if (vlanGrpSvc == service) {
            vlanGrpSvc = null;
        }
    }

    protected void bindDnsResolverSvc(DomainNameResolverService dnsResolverSvc) {
        this.dnsResolverSvc = dnsResolverSvc;
    }

    protected void unbindDnsResolverSvc(DomainNameResolverService service) {
        if (dnsResolverSvc == service) {
            dnsResolverSvc = null;
        }
    }

    /**
     * Job data maps built earlier keep the controller service that was bound when they were built.
     * A rebind affects only jobs scheduled afterwards.
     */
    protected void bindCs(ControllerService cs) {
        this.cs = cs;
    }

    protected void unbindCs(ControllerService service) {
        if (cs == service) {
            cs = null;
        }
    }

    /**
     * A null here after unbind makes any later schedule or cancel call fail. Those failures are
     * caught and alerted where they occur.
     */
    protected void bindSss(SentinelSchedulerService sss) {
        this.sss = sss;
    }

    protected void unbindSss(SentinelSchedulerService service) {
        if (sss == service) {
            sss = null;
        }
    }

    protected void bindDevOwnService(DeviceOwnerService devOwnService) {
        this.devOwnService = devOwnService;
    }

    protected void unbindDevOwnService(DeviceOwnerService service) {
        if (devOwnService == service) {
            devOwnService = null;
        }
    }

    protected void bindHoliSvc(HolidaysConfigService holiSvc) {
        this.holiSvc = holiSvc;
    }

    protected void unbindHoliSvc(HolidaysConfigService service) {
        if (holiSvc == service) {
            holiSvc = null;
        }
    }

    protected void bindNotif(NotificationService notif) {
        this.notif = notif;
    }

    protected void unbindNotif(NotificationService service) {
        if (notif == service) {
            notif = null;
        }
    }

    protected void bindDeviceMgr(DeviceManagement deviceMgr) {
        this.deviceMgr = deviceMgr;
    }

    protected void unbindDeviceMgr(DeviceManagement management) {
        if (deviceMgr == management){
            deviceMgr = null;
        }
    }

    /**
     * Read only by getAllLocalDataPathInfos, and only when teamed, for this system's address.
     */
    protected void bindSysInfoSvc(SystemInformationService sysInfoSvc) {
        this.sysInfoSvc = sysInfoSvc;
    }

    protected void unbindSysInfoSvc(SystemInformationService service) {
        if(sysInfoSvc == service){
            sysInfoSvc = null;
        }
    }

}
