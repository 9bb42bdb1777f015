package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.api.NotFoundException;
import com.hp.magellan.devicethrottling.ThrottlerEvent;
import com.hp.magellan.devicethrottling.ThrottlerListener;
import com.hp.magellan.devicethrottling.ThrottlerService;
import com.hp.magellan.exception.business.IllegalOperationException;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.Severity;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.messages.ThrottleCommand;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.DisableReason;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.utils.Check;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Starts OF packet rate monitoring and Throttling
 *
 */
@Component
public class OFThrottleBroker implements MessageHandler<ModelChangeEvent> {

    private static final Logger LOG
            = LoggerFactory.getLogger(OFThrottleBroker.class.getName());

    @Reference
    ThrottlerService throttleService;

    @Reference
    MessageDispatcher msgDispatcher;
    
    @Reference
    NotificationService notif;

    CachedRepository repo;
    ThrottleEventListener listener;

    // devices that are being throttled currently, each with its stop task
    Map<IpDpPair, Callable<Boolean>> throttledDevices;
    // list of devices (dp) that have their OF pkt rates monitored
    Set<IpDpPair> monitoringDevices;
    
    private static final String TP_NAME = "sen-throt";
    /**
     * One thread runs every scheduled stop-throttle task. shutdownNow in deActivate discards
     * pending tasks, so no STOP_THROTTLE is posted for them.
     */
    private ScheduledExecutorService scheduler;

    @Activate
    protected void activate() {
        scheduler = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads(TP_NAME));
        listener = new ThrottleEventListener(msgDispatcher);
        throttleService.addListener(listener);
        throttledDevices = new ConcurrentHashMap<>();
        monitoringDevices = ConcurrentHashMap.newKeySet();
        // start monitoring the datapaths already known to the repository
        repo = CachedRepository.getInstance();
        // At activation only datapaths already in INSPECTING_OF are monitored. Later mode changes
        // arrive through handle().
        Set<NetworkDevice> nds = repo.getDevices();
        for (NetworkDevice nd : nds) {
            IpAddress deviceIp = nd.getIpAddress();
            for (DataPath dp : nd.getDataPaths()) {
                // if the datapath is in inspecting OF then we need to start monitoring
                if (dp.getCurrentMode() == DataPathCurrentMode.INSPECTING_OF) {
                    startMonitoring(dp.getDpId(), deviceIp);
                }
            }
        }
        // subscribe for model change 
        msgDispatcher.addMsgHandler(ModelChangeEvent.class, this);
        LOG.info("activated");
    }

    @Deactivate
    protected void deActivate() {
        throttleService.removeListener(listener);
        msgDispatcher.removeMsgHandler(ModelChangeEvent.class, this);
        // Pending stop tasks are dropped here, not run.
        scheduler.shutdownNow();
        throttledDevices.clear();
        monitoringDevices.clear();
        LOG.info("deactivated");
    }

    /**
     * Model change event handler. It starts or stops the OF packet rate
     * monitoring of the affected dataPath.
     *
     * @param e model change event.
     */
    @Override
    public void handle(ModelChangeEvent e) {
        ModelChangeEvent.Reason reason = e.getReason();
        DataPath dp = e.getDataPath();
        // Events without a datapath are ignored. The IP lookup below needs a device.
        if (dp == null) {
            LOG.warn("Datapath Recieved from ModelChangeEvent is null. Returning");
            return;
        }
        DataPathId dpId = dp.getDpId();
        IpAddress ip = e.getDevice().getIpAddress();
        switch (reason) {
            //start monitoring for this datapathid
            case DATAPATH_ENABLED:
            // Both reasons share this block. Only the current mode decides, and modes other than
            // INSPECTING_OF or INSPECTING_SI leave monitoring as it is.
            case DATAPATH_INSPECTING:  {
                if (dp.getCurrentMode() == DataPathCurrentMode.INSPECTING_OF) {
                    startMonitoring(dpId, ip);
                } else if (dp.getCurrentMode() == DataPathCurrentMode.INSPECTING_SI) {
                    stopMonitoring(dpId, ip);
                }
            }
            break;
            //stop monitoring unless the datapath was disabled by throttling
            case DATAPATH_DISCONNECTED:
            case DATAPATH_DISABLED: {
                // A datapath disabled by throttling keeps its monitoring and its throttled entry,
                // so the scheduled stop task still finds it.
                if ((dp.getDisableReason() != DisableReason.THROTTLED)) {
                    stopMonitoring(dpId, ip);
                }
            }
            break;
            default: {
                // ignore this events; 
            }
        }
    }

    private void startMonitoring(DataPathId dpid, IpAddress ip) {
        // throttleService is null after unbindThrottleService. Monitoring is then skipped and
        // nothing is recorded.
        if (null == throttleService) {
            LOG.info("ThrottlerService NULL skipped OF Throttling for DataPathId[{}] on Switch[{}]", dpid, ip);
            return;
        }
        IpDpPair p = new IpDpPair(dpid, ip);
        // The key is the (dpid, ip) pair. Starting an already monitored pair does nothing.
        if (monitoringDevices.contains(p)) {
            return;
        }
        // Errors from the service are swallowed, so the pair is recorded as monitored even if the
        // start was rejected.
        try {
            throttleService.startMonitorDevice(dpid);
        } catch (IllegalOperationException | NotFoundException e) {
            // we dont' handle anything here; The Throttler Service internally
            // handles this for us.
        }
        monitoringDevices.add(p);
        LOG.debug("start OF pkt rate mon DPID[{}] on switch[{}]", dpid, ip);
    }

    private void stopMonitoring(DataPathId dpid, IpAddress ip) {
        if (null == throttleService) {
            return;
        }
        try {
            // The stop is sent even for a datapath never monitored, and errors are ignored.
            throttleService.stopMonitorDevice(dpid);
        } catch (IllegalOperationException | NotFoundException e) {
            // we dont' handle anything here; The Throttler Service internally
            // handles this for us.
        }
        IpDpPair p = new IpDpPair(dpid, ip);
        monitoringDevices.remove(p);
        // Clearing the throttled entry lets a later event start throttling afresh. A stop task
        // already scheduled still runs and posts STOP_THROTTLE, unless throttling started afresh.
        throttledDevices.remove(p);
        LOG.debug("stop OF pkt rate mon DPID[{}] on switch [{}]", dpid, ip);
    }

    protected void bindThrottleService(ThrottlerService throttleService) {
        this.throttleService = throttleService;
    }

    /**
     * The field is cleared only when the departing service is the one bound. A late unbind of an
     * old instance then cannot null a newer binding.
     */
    protected void unbindThrottleService(ThrottlerService service) {
        if (throttleService == service) {
            throttleService = null;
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
    protected void bindNotif(NotificationService notif) {
        this.notif = notif; 
    }
    protected void unbindNotif(NotificationService service) {
        if (notif == service) {
            notif = null;
        }
    }
    
    /**
     * Listens for throttler events and starts throttling of the device,
     * stopping it again after the time out.
     *
     */
    class ThrottleEventListener implements ThrottlerListener {

        private final MessageDispatcher msgDispatcher;

        public ThrottleEventListener(MessageDispatcher md) {
            Check.notNull(md);
            this.msgDispatcher = md;
        }

        private final String name = "ThrottleEventListener";
        /**
         * Each START_THROTTLE is followed by STOP_THROTTLE this many seconds later, 60 s by
         * default.
         */
        int throttle_time_out=60;  // in seconds
        /**
         * Event listener invoked by the OF throttler for a specific
         * datapath.
         *
         * @param evt
         */
        @Override
        public void event(ThrottlerEvent evt) {
            DataPathId dpid = evt.getDpid();
            // Throttling is keyed and commanded by the parent device's IP address, not by the
            // datapath alone.
            NetworkDevice nd = repo.getParentDevice(dpid);
            IpAddress ip = nd.getIpAddress();
            IpDpPair p = new IpDpPair(dpid, ip);
            // This task is built on every event but scheduled only when throttling actually
            // starts.
            Callable<Boolean> task = new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // a throttle started afresh after this one was cleared is stopped by its own task
                    if (throttledDevices.getOrDefault(p, this) != this) {
                        return false;
                    }
                    msgDispatcher.post(new ThrottleCommand(ThrottleCommand.Type.STOP_THROTTLE, Arrays.asList(ip)));
                    throttledDevices.remove(p, this);
                    LOG.info("Stop Throttling for ip:[{}], dpid:[{}]", ip, dpid);
                    notif.alertLog("Stop Throttling for ip: "+ip, Severity.INFO); 
                    return true;
                }
            };

            // throttling already in progress is not started again
            // The pair is added with its task in the same step as the check, before scheduling, so
            // events arriving during the 60 s window do not post START_THROTTLE again.
            if (throttledDevices.putIfAbsent(p, task) == null) {
                msgDispatcher.post(new ThrottleCommand(ThrottleCommand.Type.START_THROTTLE, Arrays.asList(ip)));
                notif.alertLog("Start throttling for ip : " + ip, Severity.CRITICAL);
                LOG.info("Start throttling for ip :[{}], dpid:[{}] ", ip, dpid);
                scheduler.schedule(task, throttle_time_out, TimeUnit.SECONDS);
            }
        }

        
        @Override
        public String getName() {
            return "ThrottleEventListener";
        }
    }

    /**
     * Equality uses both dpid and ip. Either may be null, since Objects.equals and
     * Objects.hashCode accept null.
     */
    private static class IpDpPair {

        private final DataPathId dpid;
        private final IpAddress ip;

        public IpDpPair(DataPathId dpid, IpAddress ip) {
            this.dpid = dpid;
            this.ip = ip;
        }

        @Override
        public int hashCode() {
            // The hash is 5887 + 29*h(dpid) + h(ip), using int arithmetic that wraps. With both
            // fields null it is 29*(29*7) = 5887.
            int hash = 7;
            hash = 29 * hash + Objects.hashCode(this.dpid);
            hash = 29 * hash + Objects.hashCode(this.ip);
            return hash;
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == null) {
                return false;
            }
            // The check is for the exact class, so a subclass instance never equals an IpDpPair.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final IpDpPair other = (IpDpPair) obj;
            if (!Objects.equals(this.dpid, other.dpid)) {
                return false;
            }
            return Objects.equals(this.ip, other.ip);
        }

    }
}
