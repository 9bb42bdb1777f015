/*
 * Applies datapath lifecycle messages and service-instance tunnel state changes to the shared
 * CachedRepository, mirrors the results into two distributed maps keyed by datapath id and device
 * IP, and posts a ModelChangeEvent through the message dispatcher for each datapath change. handle
 * picks a branch from the message subtype, and each branch casts the message to the concrete class
 * it expects. The datapath-added path builds or reuses DataPath, NetworkDevice and Vlan objects,
 * links them, registers them in the cache, and returns the device so handle can persist it. The
 * disconnect path undoes that linkage in the distributed maps and the cache. The per-VLAN enable
 * and disable paths also keep the disabled-VLAN record in NorthernLightDbService in step with the
 * cache. Tunnel callbacks update the device's tunnel status, persist the device and republish it.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.api.transport.TunnelHealthListener;
import com.hp.sdn.app.sentinel.api.transport.TunnelStateChangeEvent;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.messages.DataPathAddedRepoMsg;
import com.hp.sdn.app.sentinel.messages.DataPathUpdatedRepoMsg;
import com.hp.sdn.app.sentinel.messages.DpDisconnectedRepoMsg;
import com.hp.sdn.app.sentinel.messages.InspectMessage;
import com.hp.sdn.app.sentinel.messages.RepositoryMessage;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.DisableReason;
import com.hp.sdn.app.sentinel.model.DisabledEntity;
import com.hp.sdn.app.sentinel.model.DpInfo;
import com.hp.sdn.app.sentinel.model.GRETunnel;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.VlanInfo;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.FailureMode;
import com.hp.sdn.app.sentinel.model.dt.TunnelStatus;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryHandler implements MessageHandler<RepositoryMessage>, TunnelHealthListener {

    private static final Logger logger = LoggerFactory.getLogger(RepositoryHandler.class.getName());
    private final NorthernLightDbService nlDbSvc;
    /**
     * Passed as the second constructor argument when a default DataPath is built for a datapath id
     * the cache does not know yet.
     */
    private static final String UUID_NULL_KEY = "11111111-1111-1111-1111-111111111111";
    /**
     * Cache singleton, obtained once at construction and used by every message branch.
     */
    private final CachedRepository repo;

    /**
     * Shared views of datapaths and devices; every branch that changes a datapath or device puts
     * the changed object back here so the shared copy holds the new state.
     */
    private final DistributedMap<DataPathId, DataPath> dpDistMap;
    private final DistributedMap<IpAddress, NetworkDevice> ndDistMap;

    private final MessageDispatcher omd;

    public RepositoryHandler(MessageDispatcher omd, NorthernLightDbService nlDbSvc,
                             DistributedMap<DataPathId, DataPath> dpDistMap,
                             DistributedMap<IpAddress, NetworkDevice> ndDistMap) {
        this.omd = omd;
        this.nlDbSvc = nlDbSvc;

        this.dpDistMap = dpDistMap;
        this.ndDistMap = ndDistMap;
        repo = CachedRepository.getInstance();
    }

    /**
     * Dispatches on subType; a subtype with no case is only logged. For the two per-VLAN branches
     * a ConnectionException from persistence is logged and swallowed, so the cache change made
     * before the failure stays in place.
     */
    @Override
    public void handle(RepositoryMessage dpdm) {

        logger.debug("Repository Handler received message of type [{}]  [{}]", dpdm.subType(), dpdm.getClass().getName());

        switch (dpdm.subType()) {
            case DATAPATH_ADDED:
                // Returns null when the device could not be found or created in the database; in
                // that case nothing is persisted and the rest of the added handling was skipped.
                NetworkDevice nd = handleDataPathAdded(dpdm, repo);
                if (null != nd)
                    updateNetworkDevice(nd); // Persist Device info
                break;
            case DATAPATH_DISCONNECTED:
                handleDataPathDisconnected(dpdm, repo);
                break;
            case DATAPATH_DISABLED:
                handleDataPathDisabled(dpdm, repo);
                break;
            case DATAPATH_VLAN_DISABLED:
                try {
                    handleDpVlanDisabled(dpdm, repo);
                } catch (ConnectionException e) {
                    logger.error("Exception occured while handleDpVlanDisabled persistence - {}", e);
                    break;
                }
                break;
            case DATAPATH_ENABLED:
                handleDataPathEnabled(dpdm, repo);
                break;
            case DATAPATH_VLAN_ENABLED:
                try {
                    handleDpVlanEnabled(dpdm, repo);
                } catch (ConnectionException e) {
                    logger.error("Exception occured while handleDpVlanEnabled persistence - {}", e);
                    break;
                }
                break;
            case DATAPATH_INSPECTING:
                handleDpInspecting(dpdm, repo);
                break;
            default:
                logger.error("!!! dpdm subtype default case !!!");
        }
    }

    /**
     * Works in a fixed order: resolve or create the DataPath and NetworkDevice, copy the DpInfo
     * fields onto them, link them, attach VLANs, register everything in the cache, publish to the
     * distributed maps, and then post events. A DataPath not in the cache gets a fresh random id
     * and FAIL_STANDALONE, which the later setFailureMode call then overwrites with the reported
     * fail mode.
     */
    public NetworkDevice handleDataPathAdded(RepositoryMessage dpdm, CachedRepository repo) {

        DataPathAddedRepoMsg damsg = (DataPathAddedRepoMsg) dpdm;
        DataPathId dpid = damsg.getDpid();
        DpInfo dpDTO = damsg.getDpInfo();
        IpAddress ip = dpDTO.getRemoteAddress();
        MacAddress mac = dpid.getMacAddress();
        logger.info("Received datapath added message DPID {} DpInfo{}", dpid, dpDTO);

        DataPath d = repo.getDataPath(dpid);
        logger.debug("trying to get dp info from repo");
        if (d == null) {
            logger.debug("dp details are not found in repo.. create a default dp object");
            d = new DataPath(UUID.randomUUID().toString(),
                    UUID_NULL_KEY,
                    dpid, "",
                    FailureMode.FAIL_STANDALONE);
        }
        // The cache is checked first, so the database is only queried for a device IP the cache
        // has not seen.
        NetworkDevice nd = repo.getNetworkDeviceByIP(ip);
        logger.debug("trying to get nd info from repo");
        try {
            if (null == nd) {
                logger.debug("Network device not found in repo...fetching it from db or creating a default");
                nd = nlDbSvc.findOrCreateDevice(ip, mac);
            } else {
                logger.debug("Found nd object with the following details - {}", nd.toString());
            }
        } catch (ConnectionException e) {
            logger.error("Exception occured while finding or creating a NetworkDevice in db - {}", e.getCause());
            return null;
        }

        nd.setIpAddress(ip);
        nd.setMacAddress(mac);
        nd.setModel(dpDTO.getModel());
        nd.setFirmware(dpDTO.getFirmwareVersion());
        nd.setVirtMode(dpDTO.getVirtMode());
        nd.setMfr(dpDTO.getVendor());
        nd.setSiSupported(dpDTO.isSiTunnelSupported());

        d.setSupportedModes(dpDTO.getSupportedModes());
        d.setSupportedChannels(dpDTO.getSupportedChannels());
        // The vendor check is case-sensitive for "HP" but case-insensitive for "aruba". For
        // example, vendor "hp" or "Cisco" always gets SNMP credentials set to true, while "HP" or
        // "ARUBA" gets true only when DpInfo carries security info.
        if (!dpDTO.getVendor().equals("HP") &&
                !dpDTO.getVendor().equalsIgnoreCase("aruba")) {
            d.setHasSNMPCredentials(true);
            logger.debug("Settting Has SNMP Credentials to true for dpid {}", dpid);
        } else {
            d.setHasSNMPCredentials(dpDTO.getDevSecInfo() != null);
        }
        d.setProtoVersion(dpDTO.getProtocolVersion().toDisplayString());
        d.setDpId(dpid);
        d.setFailureMode(dpDTO.getFailMode());

        //check if the dp id is in disabled table
        if (repo.isDisabled(dpid)) {
            d.setCurrentMode(DataPathCurrentMode.DISABLED);
        } else {
            d.setCurrentMode(DataPathCurrentMode.NORMAL);
        }

        // Link to nd.
        d.setParentDevice(nd);
        d.setConnected(true);
        nd.addDataPath(d);

        // Parse Vlan info DTO, and construct vlan objects
        List<VlanInfo> vliLst = dpDTO.getVlans();
        if (null != vliLst) {
            // An existing cached Vlan with the same id is reused, so datapaths sharing a VLAN id
            // reference one Vlan object; either way it is marked non-management.
            for (VlanInfo vl : vliLst) {
                Vlan v = repo.getVlan(vl.getVlanId());
                if (v == null) {
                    v = new Vlan(UUID.randomUUID().toString(), vl.getVlanId(), vl.getVlanName(), false);
                }
                v.setMgmt(false);
                d.addMemberVlan(v);
            }
        }

        // Registration happens after all linking is complete, so the cache never holds a datapath
        // without its parent device and VLANs.
        repo.addNetWorkDevice(nd);
        repo.addDataPath(d);
        repo.relateDpidNetDev(dpid, nd);

        for (Vlan v : d.getMemberVlans()) {
            repo.addVlan(v);
            UniformPair<IpAddress, Integer> ipvid = new UniformPair(ip, v.getVlanId());
            repo.relateIpVidToDpid(ipvid, dpid);
            repo.relateVlanidToDpid(v.getVlanId(), dpid);
        }

        nd.setTunnelStatus(dpDTO.getTunnelStatus());
        GRETunnel greTunnel = dpDTO.getGreTunnel();
        if (null != greTunnel) {
            logger.info("Associating GRE Tunnel IP [{}] --> Port [{}] ", ip, greTunnel.port());
            repo.relateIpSItunnel(ip, greTunnel);
        }
        logger.debug("final populated nd object is - {}", nd.toString());


        // Distributed maps are updated before the event is posted, so listeners reacting to
        // DATAPATH_ADDED can read the new entries.
        dpDistMap.put(dpid, d);
        ndDistMap.put(nd.getIpAddress(), nd);
        ModelChangeEvent mue = new ModelChangeEvent(ModelChangeEvent.Reason.DATAPATH_ADDED, d, nd, null,null);
        omd.post(mue);

        // Only devices that report no service-instance tunnel support get an OF inspection
        // request.
        if (!nd.isSiSupported()) {
            omd.post(new InspectMessage(dpid, InspectMessage.INSPECTION_TYPE.OF, null));
            logger.debug("Datapath added, sent message to INSPECT datapath [{}]", dpid);
        }

        return nd;
    }

    /**
     * Persistence failures are logged and not rethrown, so the in-memory and distributed state
     * already updated by the caller stays as it is.
     */
    private void updateNetworkDevice(NetworkDevice nd) {
        try {
            nlDbSvc.updateDevice(nd);
        } catch (ConnectionException e) {
            logger.error("Exception occured while updating NetworkDevice - {}", e.getCause());
        }
    }

    /**
     * Returns null without changing anything when the datapath or its parent device is missing
     * from the cache. Otherwise it returns the snapshot copy of the datapath that is also carried
     * by the posted event.
     */
    public DataPath handleDataPathDisconnected(RepositoryMessage dpdm, CachedRepository repo) {

        DpDisconnectedRepoMsg dm = (DpDisconnectedRepoMsg) dpdm;
        DataPathId dpid = dm.getDpid();
        IpAddress devip = dm.getIp();
        logger.info("Received Datapath disconnected repo msg device[{}] DPID[{}]", devip, dpid);

        DataPath dp = repo.getDataPath(dpid);
        if (dp == null) {
            logger.warn("Disconnected DataPath missing in cache [{}]", dpid);
            return null;
        }

        NetworkDevice nd = repo.getParentDevice(dpid);
        if (nd == null) {
            logger.warn("NetworkDevice missing in cache for [{}]", dpid);
            return null;
        }
        //set datapath connected state as false
        dp.setConnected(false);

        //create clones of the data path and networkdevice objects for the change event
        DataPath dpobj = null;
        // If cloning fails, both snapshots stay null and the event is still posted with null
        // datapath and device.
        NetworkDevice ndobj = null;

        try {
            // The clones are taken after connected is set to false and before the datapath is
            // unlinked, so the event describes the disconnected datapath together with its parent
            // device.
            dpobj = (DataPath) dp.clone();
            ndobj = (NetworkDevice) nd.clone();
        } catch (CloneNotSupportedException e) {
            logger.error("Exception Cloning Datapath and NetworkDevice", e);
        }


        // gets a set of vlans that could be eligible for deletion
        Set<Vlan> eligibleVlanforDeletion = repo.getEligibleVlanforDeletion(dp);
        // Computed before the datapath leaves the cache, because the lookup is given the datapath
        // whose VLANs are being considered.
        logger.info("Eligible vlans for deletion - {}", eligibleVlanforDeletion.toString());

        // create DP disconnected model change event
        ModelChangeEvent changeEvent = new ModelChangeEvent(
                ModelChangeEvent.Reason.DATAPATH_DISCONNECTED,
                dpobj,
                ndobj,
                null,
                null);
        changeEvent.setVlansEligibleforDeletion(eligibleVlanforDeletion);

        /**
         * Remove dataPath from dp dist map, if network device object from dist map does not have anymore children,
         * remove it from the network device dist map
         */
        NetworkDevice distNd = ndDistMap.get(nd.getIpAddress());
        if (null != distNd) {
            logger.info("Removing DPID[{}] from dist nd object - {} of dist ndmap", dp.getDpId(), distNd.getIpAddress());
            distNd.removeDataPath(dp);
            ndDistMap.put(nd.getIpAddress(), distNd);
            if (null != distNd.getDataPaths() && distNd.getDataPaths().isEmpty()) {
                logger.info("Removing nd object - {} from dist ndmap", distNd.getIpAddress());
                ndDistMap.remove(nd.getIpAddress());
            }
        } else {
            logger.info("Failed to find nd object in dist map");
        }
        logger.info("Removing dp - {} from dist dpmap", dpid);
        dpDistMap.remove(dpid);

        //remove the data path from the repository
        nd.removeDataPath(dp);
        repo.removeDataPath(dp);
        //remove the network device from the repository, if it does not have any datapaths in it
        NetworkDevice netDev = repo.getNetworkDeviceByIP(dm.getIp());
        if (netDev != null) {
            if (nd.getDataPaths().isEmpty()) {
                repo.removeNetworkDevice(netDev);
            }
        }
        //post the model change event for dp disconnection
        omd.post(changeEvent);
        return dpobj;
    }

    /**
     * Expects the datapath and its parent device to be in the cache. The cache disabled flag is
     * set first, so a later datapath-added for this dpid comes up in DISABLED mode.
     */
    private void handleDataPathDisabled(RepositoryMessage dpdm, CachedRepository repo) {
        DataPathUpdatedRepoMsg dm = (DataPathUpdatedRepoMsg) dpdm;
        DataPathId dpid = dm.getDpid();
        DisableReason dr = dm.getDisableReason();
        repo.setDisabled(dpid);

        DataPath dp = repo.getDataPath(dpid);
        NetworkDevice nd = repo.getParentDevice(dpid);
        dp.setCurrentMode(DataPathCurrentMode.DISABLED);
        dp.setDisableReason(dr);
        //publish the disabled dp to the distributed maps
        dpDistMap.put(dpid, dp);
        ndDistMap.put(nd.getIpAddress(), nd);
        logger.info("Disabled DataPath {} Reason: {}", dpid, dr);

        omd.post(new ModelChangeEvent(
                ModelChangeEvent.Reason.DATAPATH_DISABLED,
                dp,
                nd,
                null,
                null));
    }

    /**
     * Uses only the first VLAN id in the message. The cache is marked disabled before checking
     * membership, so an id that is not on the datapath stays marked in the cache but is neither
     * persisted nor announced.
     */
    private void handleDpVlanDisabled(RepositoryMessage dpdm, CachedRepository repo) throws ConnectionException {
        DataPathUpdatedRepoMsg dm = (DataPathUpdatedRepoMsg) dpdm;
        DataPathId dpid = dm.getDpid();
        DataPath dp = repo.getDataPath(dpid);
        NetworkDevice nd = repo.getParentDevice(dpid);
        int vlanid = dm.getVlans().get(0);

        repo.setDisabled(dpid, vlanid);

        Vlan disVlan = null;
        for (Vlan v : dp.getMemberVlans()) {
            if (v.getVlanId() == vlanid) {
                disVlan = v;
                break;
            }
        }

        if (null == disVlan) {
            logger.error("VLAN ID [{}] to disable not found on DP[{}] skipping..", vlanid, dpid);
            return;
        }

        // Merges into any existing persisted record without duplicating ids. For example, stored
        // [10] plus VLAN 20 becomes [10, 20], while disabling 10 again leaves [10] but still
        // writes the record. With no record, a new one is created holding just this VLAN.
        DisabledEntity disabledEntity = nlDbSvc.getDisabledEntities(dpid);
        if (disabledEntity != null) {
            List<Integer> vlans = disabledEntity.getVlans();
            if (!vlans.contains(disVlan.getVlanId()))
                vlans.add(disVlan.getVlanId());
            disabledEntity.setVlans(vlans);
            nlDbSvc.updateDisabledEntity(disabledEntity);
        } else {
            List<Integer> vlans = new ArrayList<Integer>();
            vlans.add(disVlan.getVlanId());
            nlDbSvc.createDisabledEntity(dpid, vlans);
        }

        logger.info("Disabled vlan - {} on datapath - {} ", vlanid, dpid.toString());

        omd.post(new ModelChangeEvent(
                ModelChangeEvent.Reason.DATAPATH_VLAN_DISABLED,
                dp,
                nd,
                disVlan,
                null));
    }

    /**
     * Returns before touching the cache enabled state when the parent device is unknown. Otherwise
     * the datapath takes the mode carried by the message, and the message's divert flow mod rides
     * along on the event.
     */
    private void handleDataPathEnabled(RepositoryMessage dpdm, CachedRepository repo) {
        DataPathUpdatedRepoMsg dm = (DataPathUpdatedRepoMsg) dpdm;
        DataPathId dpid = dm.getDpid();
        NetworkDevice nd = repo.getParentDevice(dpid);
        if (null == nd) {
            logger.error("Unable to find parent device for dpid [{}]", dpid);
            return;
        }
        repo.setEnabled(dpid);

        DataPath dp = repo.getDataPath(dpid);
        dp.setCurrentMode(dm.getMode());
        dp.setDisableReason(DisableReason.USER);

        OfmFlowMod divertRule = dm.getDivertRule();
        dpDistMap.put(dpid, dp);
        ndDistMap.put(nd.getIpAddress(), nd);

        logger.info("Switch [{}] DPID [{}] ENABLED", nd.getIpAddress(), dpid);
        omd.post(new ModelChangeEvent(
                ModelChangeEvent.Reason.DATAPATH_ENABLED,
                dp,
                nd,
                null,
                divertRule));
    }

    /**
     * Mirrors the VLAN-disable path: only the first VLAN id is used, and the cache is re-enabled
     * before the membership check.
     */
    private void handleDpVlanEnabled(RepositoryMessage dpdm, CachedRepository repo) throws ConnectionException {

        DataPathUpdatedRepoMsg dm = (DataPathUpdatedRepoMsg) dpdm;
        DataPathId dpid = dm.getDpid();
        int vlanid = dm.getVlans().get(0);

        repo.setEnabled(dpid, vlanid);

        DataPath dp = repo.getDataPath(dpid);
        NetworkDevice nd = repo.getParentDevice(dpid);

        Vlan disVlan = null;
        for (Vlan v : dp.getMemberVlans()) {
            if (v.getVlanId() == vlanid) {
                disVlan = v;
                break;
            }
        }

        logger.info("Enabling vlan - {} on datapath - {} using handleDpVlanEnabled() method", vlanid, dpid.toString());

        if (null != disVlan) {
            DisabledEntity disabledEntity = nlDbSvc.getDisabledEntities(dpid);
            if (disabledEntity != null) {
                List<Integer> vlans = disabledEntity.getVlans();
                if (vlans != null && vlans.size() > 0) {
                    // The cast to Object selects List.remove(Object), removing by value, not by
                    // index. For example, VLAN 20 in [10, 20] leaves [10], whereas an index
                    // removal of 20 would fail on a two-element list.
                    boolean removed = vlans.remove((Object) disVlan.getVlanId());
                    if (removed) {
                        // A record left with no VLANs is deleted rather than stored empty; a
                        // stored null or empty list also leads to deletion. If the id was not in
                        // the list, nothing is written.
                        if (vlans.isEmpty()) {
                            nlDbSvc.removeDisabledEntity(disabledEntity);
                        } else {
                            disabledEntity.setVlans(vlans);
                            nlDbSvc.updateDisabledEntity(disabledEntity);
                        }
                    }
                } else {
                    nlDbSvc.removeDisabledEntity(disabledEntity);
                }
            }

            // Posted whenever the VLAN is on the datapath, whether or not any persisted record
            // existed or changed.
            omd.post(new ModelChangeEvent(
                    ModelChangeEvent.Reason.DATAPATH_VLAN_ENABLED,
                    dp,
                    nd,
                    disVlan,
                    null));

        } else {
            logger.error("Repo disable VLAN [{}] VLAN not found on DP[{}] ", vlanid, dpid);
        }
    }

    /**
     * Expects the datapath and parent device to be cached. It applies the mode from the message,
     * publishes both objects, and hands the divert flow mod to listeners through the event.
     */
    private void handleDpInspecting(RepositoryMessage dpdm, CachedRepository repo) {
        DataPathUpdatedRepoMsg dm = (DataPathUpdatedRepoMsg) dpdm;
        DataPathId dpid = dm.getDpid();
        DataPath dp = repo.getDataPath(dpid);
        NetworkDevice nd = repo.getParentDevice(dpid);
        dp.setCurrentMode(dm.getMode());
        OfmFlowMod fmod = dm.getDivertRule();
        dpDistMap.put(dpid, dp);
        ndDistMap.put(nd.getIpAddress(), nd);

        omd.post(new ModelChangeEvent(
                ModelChangeEvent.Reason.DATAPATH_INSPECTING,
                dp, nd, null, fmod));
        logger.info("Posting DATAPATH_INSPECTING event for switch:[{}] DPID:[{}]", nd.getIpAddress(), dpid);

    }

    /**
     * Only the created and removed tunnel states have a case; any other state is ignored.
     */
    @Override
    public void onTunnelState(TunnelStateChangeEvent evt) {

        CachedRepository crepo = CachedRepository.getInstance();

        switch (evt.getTunnelState()) {
            case SI_TUNNEL_CREATED:
                onSITunnelCreated(evt.getTunnel(), crepo);
                break;

            case SI_TUNNEL_REMOVED:
                onSITunnelRemoved(evt.getTunnel(), crepo);
                break;
        }
    }

    /**
     * store the information about service instance tunnel into the repository
     */
    private void onSITunnelCreated(Tunnel tunnel, CachedRepository repo) {

        // Expects the remote IP's device to be cached already. The status change is persisted
        // before it is republished to the distributed map.
        logger.info("Associating GRE Tunnel IP [{}] --> Port [{}]", tunnel.remoteIp(), tunnel.port());
        repo.relateIpSItunnel(tunnel.remoteIp(), tunnel);
        NetworkDevice nd = repo.getNetworkDeviceByIP(tunnel.remoteIp());
        nd.setTunnelStatus(TunnelStatus.TUNNEL_CREATED);
        updateNetworkDevice(nd);
        ndDistMap.put(nd.getIpAddress(), nd);
    }

    /**
     * remove the information from the repository and broadcast the new network device information
     */
    private void onSITunnelRemoved(Tunnel tunnel, CachedRepository repo) {

        logger.info("Unrelating the GRE tunnel IP[{}] --> Port [{}]", tunnel.remoteIp(), tunnel.port());
        // Unrelates the tunnel, then marks, persists and republishes the device, following the
        // same order as tunnel creation.
        repo.unrelelateIpSItunnel(tunnel.remoteIp());
        NetworkDevice nd = repo.getNetworkDeviceByIP(tunnel.remoteIp());
        nd.setTunnelStatus(TunnelStatus.TUNNEL_REMOVED);
        updateNetworkDevice(nd);
        ndDistMap.put(nd.getIpAddress(), nd);
    }
}
