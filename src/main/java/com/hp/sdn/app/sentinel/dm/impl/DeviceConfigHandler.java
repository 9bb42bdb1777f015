/*
 * Takes datapath discovery messages, looks up the controller's DataPathInfo for each, chooses a
 * vendor strategy from DeviceVendor, and runs the strategy's configuration on a worker pool. HP
 * and H3C devices found before any SNMP credentials exist are held in the pending set. When
 * credentials change, a single background thread re-checks the SNMP credential flag of every
 * cached datapath, writes it to the distributed map, and then replays the held messages. A missing
 * SNMP driver or a failed configuration posts a DeviceRecoveryEvent ADD, which
 * DeviceRecoveryManager turns into a later retry; a successful configuration posts a
 * DataPathAddedRepoMsg.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.google.common.collect.ImmutableSet;
import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.dm.SnmpService;
import com.hp.sdn.app.sentinel.messages.DataPathAddedRepoMsg;
import com.hp.sdn.app.sentinel.messages.DeviceRecoveryEvent;
import com.hp.sdn.app.sentinel.messages.DiscoverDataPathMsg;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.DpInfo;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.snmp.CredentialChangeListener;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.ip.IpAddress;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Handler for configuring network devices.
 */
public class DeviceConfigHandler implements MessageHandler<DiscoverDataPathMsg>, CredentialChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceConfigHandler.class.getName());
    /**
     * Used as the thread count of es, so DevConfigWorker tasks run one at a time in submission
     * order.
     */
    private final int BATCH_SIZE = 1;

    private final ControllerService cs;
    private final SnmpService snmpSvc;
    private final MessageDispatcher md;
    private final CachedRepository repo;
    private final ApplicationContext appCtx;
    // Map containing information about datapaths currently known by the controller
    private final DistributedMap<DataPathId, DataPath> dpDistMap;
    
    /**
     * Runs the DevConfigWorker tasks submitted by executeCfgStrategy, off the thread that delivers
     * discovery messages.
     */
    private final ExecutorService es = Executors.newFixedThreadPool(BATCH_SIZE, NamedThreadFactory.namedThreads("DevController"));

    /**
     * Runs all credential-change work, so two quick credential updates are handled one after the
     * other and never overlap.
     */
    private final ExecutorService singleEs = Executors.newSingleThreadExecutor();

    // Discovery messages of HP/H3C devices that wait for SNMP credentials to be configured. Added
    // on the dispatcher thread and replayed on singleEs, so the set is synchronized.
    private final Set<DiscoverDataPathMsg> pending = Collections.synchronizedSet(new LinkedHashSet<>());


    /**
     * The listener is registered last, after every field is assigned, because credentialChanged
     * may run as soon as it is registered and it uses those fields.
     */
    public DeviceConfigHandler(ControllerService cs, SnmpService snmpSvc, MessageDispatcher md, CachedRepository rep, ApplicationContext appCtx, DistributedMap<DataPathId, DataPath> dpDistMap) {
        this.cs = cs;
        this.snmpSvc = snmpSvc;
        this.md = md;
        this.repo = rep;
        this.appCtx = appCtx;
        this.dpDistMap = dpDistMap;
        snmpSvc.addCredentialsChangedListener(this);
    }

    /**
     * shutdown stops new submissions but does not wait for or interrupt queued work. Each executor
     * is in its own try block, so a failure on the first still lets the second be shut down.
     */
    public void shutdown() {
        try {
            if (!es.isShutdown()) {
                es.shutdown();
            }
        } catch (Exception ignored) {
        }
        try {
            if (! singleEs.isShutdown()) {
                singleEs.shutdown();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The controller is asked for the datapath first, and unknown datapaths are dropped. HP or H3C
     * devices wait in pending until credentials exist. Every other vendor goes straight to
     * executeCfgStrategy, and so does any device once credentials are present.
     */
    @Override
    public void handle(DiscoverDataPathMsg msg) {

        final DataPathInfo dpinfo = dpinfo(msg.getDpid());
        if (null == dpinfo) {
            return;
        }
        final DeviceConfigStrategy dcs = getDcs(dpinfo);
        LOG.debug("device {} config vendor value: {}", dpinfo.remoteAddress(),dcs.vendor());
        if (((dcs.vendor() == DeviceVendor.HP) || (dcs.vendor() == DeviceVendor.H3C)) && !snmpSvc.hasCredentials()) {
            // add to queue and wait for cred set
            pending.add(msg);
            LOG.info("Credentials not configured yet, DP added to pending queue - size [{}]", pending.size());
        } else {

            executeCfgStrategy(msg);
        }

    }

    /**
     * Null or empty credentials still refresh the per-datapath flags but skip the replay, so
     * pending messages keep waiting for a non-empty credential list.
     */
    @Override
    public void credentialChanged(final List<SnmpKey> creds) {
        singleEs.execute(new Runnable() {
            @Override
            public void run() {
            	if( null == creds || creds.isEmpty()) {
            		LOG.warn("Empty Credentials"); 
            		handleSNMPCredsChange(creds);
            	} else {
	                handleSNMPCredsChange(creds);
	                LOG.info("Credentials have changed processing Datapaths in pending queue {} ", pending.size());
	                // Iterates a snapshot, so the loop sees the pending set as it was when the
	                // loop began. A replayed message no longer waits for credentials.
	                for (DiscoverDataPathMsg m : ImmutableSet.copyOf(pending.toArray(new DiscoverDataPathMsg[0]))) {
	                    // Each message is removed before it is replayed, so a message that needs
	                    // another retry returns through DeviceRecoveryEvent rather than staying in
	                    // pending. Messages added while the loop runs stay for the next change.
	                    pending.remove(m);
	                    executeCfgStrategy(m);
	                }
            	}
            }
        });
    }

    /**
     * Returns null when the controller reports the datapath as not found, or when the lookup
     * throws a NullPointerException. Callers treat null as "skip this datapath".
     */
    private DataPathInfo dpinfo(DataPathId dpid) {
        DataPathInfo dpinfo;
        try {
            dpinfo = cs.getDataPathInfo(dpid);
        } catch (NotFoundException | NullPointerException nfe) {
            LOG.error("Failed finding dpinfo for dpid {}:{}", dpid, nfe.getMessage());
            dpinfo = null;
        }
        return dpinfo;
    }

    private DeviceConfigStrategy getDcs(DataPathInfo dpinfo) {
        return DeviceVendor.getStrategy(dpinfo);
    }

    /**
     * The datapath is looked up again here because a replayed message may refer to a datapath that
     * has since disconnected. UNKNOWN vendors are skipped. HP and H3C devices must yield an SNMP
     * driver, or they are queued for recovery. All other vendors go straight to a worker.
     */
    private void executeCfgStrategy(final DiscoverDataPathMsg msg) {
        final DataPathInfo dpi = dpinfo(msg.getDpid());
        if (null == dpi) {
            return;
        }

        SnmpDriver driver = null;
        final DeviceConfigStrategy dcs = getDcs(dpi);

        // Devices of unknown vendors are not configured
        if (dcs.vendor() == DeviceVendor.UNKNOWN) {
            LOG.error("Unsupported device skipping IP:{} Mfr:{} HwVer:{}", dpi.remoteAddress(),
                    dpi.manufacturerDescription(), dpi.hardwareDescription());
            return;
        }
        if (dcs.vendor() == DeviceVendor.HP || dcs.vendor() == DeviceVendor.H3C) {
            try {
                // A SnmpException is only logged, which leaves driver null and sends the device
                // down the recovery path below.
                driver = snmpSvc.getDriver(dpi.remoteAddress(), false);
            } catch (SnmpException ignored) {
                LOG.error("Error getting driver for device {}", dpi.remoteAddress());
            }

            if (null == driver) {
                LOG.warn("SNMP cred mismatch, Or device did not respond, device:{} dpid:{} adding to retry queue",
                        dpi.remoteAddress(), dpi.dpid() );
                // DeviceRecoveryManager handles this ADD event: it queues the dpid and later posts
                // an InitDataPathMsg for it.
                md.post(
                        new DeviceRecoveryEvent(
                                DeviceRecoveryEvent.RecoveryAction.ADD, dpi.dpid()));
                return;
            }
        }

        // The submit returns at once, and the worker reports its outcome only through the messages
        // it posts.
        es.submit(new DevConfigWorker(dpi, dcs, appCtx));
    }

    //
    // Concurrent worker task for configuring device Snmps
    //
    private class DevConfigWorker implements Runnable {
        private final DataPathInfo dpnfo;
        private final DeviceConfigStrategy dcs;

        public DevConfigWorker(DataPathInfo dpnfo, DeviceConfigStrategy dcs, ApplicationContext appCtx) {
            this.dpnfo = dpnfo;
            this.dcs = dcs;
        }

        @Override
        public void run() {
        	// configure returns the device's DpInfo, which is stamped with the datapath's remote
        	// address and negotiated protocol version before being posted. A RuntimeException from
        	// any step, including a null DpInfo from configure, is caught and sends the datapath
        	// to recovery instead of configuring it.
        	IpAddress deviceIp = dpnfo.remoteAddress();
            try {
                DpInfo dinfo = dcs.configure(dpnfo, snmpSvc, cs, appCtx);
                dinfo.setRemoteAddress(dpnfo.remoteAddress());
                dinfo.setProtocolVersion(dpnfo.negotiated());
                md.post(new DataPathAddedRepoMsg(dinfo, dpnfo.dpid(), dpnfo));
                LOG.info("Configured DPID:{} IP:{}", dpnfo.dpid(), deviceIp);
            } catch (RuntimeException | SnmpException ex) {
                // The recovery event is posted before logging, so the retry is scheduled even if
                // building the log message fails.
                md.post(
                        new DeviceRecoveryEvent(
                                DeviceRecoveryEvent.RecoveryAction.ADD, dpnfo.dpid()));
                LOG.error(String.format("Config failed IP:%s DPID:%s", deviceIp, dpnfo.dpid()), ex);
            }
        }
    }

    
    /**
     * Reads the datapaths from the CachedRepository singleton; this local variable hides the repo
     * field for the rest of the method. Each datapath is checked separately against the same
     * credential list.
     */
    private void handleSNMPCredsChange(final List<SnmpKey> creds) {
        CachedRepository repo = CachedRepository.getInstance();
        Set<DataPath> dpSet = repo.getDataPaths();
        for(DataPath dp :dpSet) {
        	LOG.debug("Verifying Creds for datapath {}", dp.getDpId());
        	verifyCreds(creds, dp);
        }    	
    }

    /*
     * Job here is to check whether the parent device has credentials or not and set the flag
     * Use the dp to get its parent device.
     * If mfr of parent device is not HP, Aruba or ArubaLC, nothing to do and return
     * If parent device is already processed , then nothing to do and return.
     * If parent device has no SNMP credentials, set the flag to false
     * If parent device has SNMP credentials, set it to true
     * Update the cached DP Map as well. 
     */
    private void verifyCreds(List<SnmpKey> creds, DataPath dp) {
    	Set<IpAddress> processedIP = new HashSet<>();
    	// The parent device comes from the repo field, while the datapath set in
    	// handleSNMPCredsChange comes from CachedRepository.getInstance().
    	NetworkDevice nd = repo.getParentDevice(dp.getDpId());
    	// Only parents whose manufacturer is exactly "HP", or "Aruba" or "ArubaLC" in any case,
    	// are checked. Datapaths under any other parent keep their current flag and are not
    	// rewritten to the distributed map.
    	if(null != nd.getMfr() && 
                    (nd.getMfr().equals("HP") || (nd.getMfr().equalsIgnoreCase("Aruba"))
                            || (nd.getMfr().equalsIgnoreCase("ArubaLC"))) &&    
                    !processedIP.contains(nd.getIpAddress())) {
            LOG.debug("Parent device for dp {}, is {}", dp.getDpId(), nd.getIpAddress());
            try {
            	// A null result means none of the supplied keys fits this device's address, which
            	// sets the datapath's flag to false.
            	SnmpKey dsi = snmpSvc.findCredentials(nd.getIpAddress(), creds);
            	LOG.debug("DSI for device {} is {}", nd.getIpAddress(), (null == dsi)?"null":dsi.toString());
                if(null != nd.getMfr() && 
                        (nd.getMfr().equals("HP") || (nd.getMfr().equalsIgnoreCase("Aruba"))
                                || (nd.getMfr().equalsIgnoreCase("ArubaLC")))) {
                	dp.setHasSNMPCredentials((null != dsi)?true:false);
                } else {
                	dp.setHasSNMPCredentials(true);
                }
            	// Writes the updated datapath back under its dpid, so other users of the
            	// distributed map see the new credential flag.
            	dpDistMap.put(dp.getDpId(), dp);
            } catch (SnmpException ex) {
            	// On a SnmpException, the flag and the distributed map entry are both left as they
            	// were.
            	LOG.error("Error occured handling SNMP credential Change");
            } finally {
            	processedIP.add(nd.getIpAddress());
            }
        } else {
            LOG.debug("Either mfr is null, non HP or Aruba or device is already processed");
        }
    }
}
