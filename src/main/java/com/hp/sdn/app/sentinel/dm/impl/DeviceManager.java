/*
 * Tracks switches and their datapaths, turns DNS inspection on or off per datapath or per VLAN by
 * sending OpenFlow flow mods, keeps up to three SNMP credential entries, and creates or removes SI
 * tunnels on supported devices. Activation registers serializers, opens two distributed maps,
 * loads a cached repository, wires message handlers into the dispatcher and application context,
 * and subscribes to device-ownership events. Deactivation undoes those steps and reverts the flows
 * it installed. Ownership changes and bus events drive most of the work: acquired ownership posts
 * an init message, lost ownership may remove the device's tunnel, and config or status events from
 * other nodes are replayed locally. Tunnel work runs on a four-thread pool and comes back as
 * futures of per-device results. Many mutating methods write to the repository, the shared maps
 * and the database together, so a change to one store usually needs a matching change to the
 * others.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hp.api.NotFoundException;
import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.app.HealthMonitorable;
import com.hp.sdn.adm.app.HealthService;
import com.hp.sdn.adm.devown.DeviceOwnerEvent;
import com.hp.sdn.adm.devown.DeviceOwnerListener;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.devown.OwnerState;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.Health;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeListener;
import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.api.dm.SnmpService;
import com.hp.sdn.app.sentinel.api.transport.SITunnelConfig;
import com.hp.sdn.app.sentinel.api.transport.TunnelHealthListener;
import com.hp.sdn.app.sentinel.api.transport.TunnelStateChangeEvent;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.AllComponentsStartedEvent;
import com.hp.sdn.app.sentinel.messages.ConfigChangeEvent;
import com.hp.sdn.app.sentinel.messages.DataPathUpdatedRepoMsg;
import com.hp.sdn.app.sentinel.messages.DeviceRecoveryEvent;
import com.hp.sdn.app.sentinel.messages.DiscoverDataPathMsg;
import com.hp.sdn.app.sentinel.messages.DpDisconnectedRepoMsg;
import com.hp.sdn.app.sentinel.messages.InitDataPathMsg;
import com.hp.sdn.app.sentinel.messages.InspectMessage;
import com.hp.sdn.app.sentinel.messages.MsgType;
import com.hp.sdn.app.sentinel.messages.RepositoryMessage;
import com.hp.sdn.app.sentinel.messages.RuleRefresherUpdateMsg;
import com.hp.sdn.app.sentinel.messages.SIEnableDisableStatus;
import com.hp.sdn.app.sentinel.messages.SIStatusChangeEvent;
import com.hp.sdn.app.sentinel.messages.SystemStatusChangeEvent;
import com.hp.sdn.app.sentinel.messages.ThrottleCommand;
import com.hp.sdn.app.sentinel.messages.TunnelHeartBeatMsg;
import com.hp.sdn.app.sentinel.messages.UpdateACLRuleMsg;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.DisableReason;
import com.hp.sdn.app.sentinel.model.DisabledEntity;
import com.hp.sdn.app.sentinel.model.GlobalConfs;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.NicInfo;
import com.hp.sdn.app.sentinel.model.QuarantineProps;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.net.AddressUtils;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.snmp.ConfigError;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.transport.impl.SIConfigManager;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.DistributedMap;
import com.hp.util.dcord.Namespace;
import com.hp.util.dcord.Node;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.serializer.Serializer;
import com.hp.util.serializer.StandardSerializer;
import com.hp.util.snmp.command.SnmpError;
import com.hp.util.tuple.Triplet;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Service
public class DeviceManager implements DeviceManagement {
    private static final Logger logger = LoggerFactory.getLogger(DeviceManager.class.getName());

    // Error Messages
    private static final String E_DUP = "A duplicate SNMP entry with similar parameters already exists";
    /**
     * The wording says three, but the limit itself is the literal 3 checked in
     * addDeviceSecurityInfo, so the two must be changed together.
     */
    private static final String E_MAX_ENTRIES = "Maximum of three SNMP entries reached";
    private static final String E_PERSISTENCE = "Persistence error while saving SNMP entries";
    private static final String E_ENCRYPT = "Error in encrypting the SNMP passwords";
    private static final String E_NOTFOUND = "SNMP entry not found";
    private static final String EMPTY_UNAME = "Invalid Username. Empty value not allowed";
    /**
     * Config property key set to true and committed the first time a credential entry is added at
     * runtime; activate only raises the in-memory flag when entries were already persisted.
     */
    private static final String SNMP_SET = "setup.snmpstatus";

    @Reference
    ControllerService ctlSvc;
    @Reference
    DeviceOwnerService devOwnService;
    @Reference
    SystemInformationService sysInfoSvc;
    @Reference
    HealthService healthSvc;
    @Reference
    CoordinationService coordSvc;
    @Reference
    SnmpService snmpSvc;
    @Reference
    MessageDispatcher msgDispatcher;
    @Reference
    NorthernLightDbService nlDbSvc;
    @Reference
    ApplicationContext appContext;
    @Reference
    NotificationService notificationService;

    /**
     * Local cache of devices, datapaths, VLANs, credentials, tunnels, NIC info and flags, loaded
     * in activate. Most methods read it without a null check, so they must not run before
     * activation.
     */
    CachedRepository repo;

    /**
     * Copy-on-write lists let the notifiers built in initDispatch iterate these lists while other
     * threads add or remove listeners; the notifiers receive the same list objects, so later
     * additions reach them.
     */
    private CopyOnWriteArrayList<ModelChangeListener> modelLsnrs;
    private CopyOnWriteArrayList<TunnelHealthListener> tunnelLsnrs;

    /**
     * Created in activate and removed in deactivate; the same instance must be passed to both the
     * add and the remove call.
     */
    DevOwnTracker devt;

    ConfigProperties properties;

    private final SystemStatusChangeHandler sysStatHander = new SystemStatusChangeHandler();
    /**
     * The pool of four threads runs SI enable, SI disable and NIC-change workers. The listening
     * decorator wraps the same pool, so submit returns ListenableFutures that
     * Futures.successfulAsList can combine.
     */
    private final int BATCH_SIZE = 4;
    private final ExecutorService es = Executors.newFixedThreadPool(BATCH_SIZE,
            NamedThreadFactory.namedThreads("SIEnable/Disable"));
    private final ListeningExecutorService listanableExeSrvc = MoreExecutors.listeningDecorator(es);
    /**
     * Guards initDispatch so handlers are wired once per activation; deactivate clears the
     * dispatcher handlers and resets the flag, so a later activation wires them again.
     */
    private volatile boolean activated;

    /**
     * Tracks whether any credential entry has existed; it decides whether addDeviceSecurityInfo
     * still has to commit the setup property.
     */
    private boolean isSnmpSet = false;
    /**
     * Built in initDispatch with the repository and the datapath map as they are at that moment;
     * deactivate detaches it from the SNMP service, shuts it down and drops the reference.
     */
    private DeviceConfigHandler deviceConfigHandler;

    private final ConfigChangeHandler cch = new ConfigChangeHandler();
    private final SIStatusChangeHandler ssch = new SIStatusChangeHandler();
    private static final String HEALTH_ID = DeviceManager.class.getCanonicalName();

    /**
     * Each read strategy reads one object from the stream and casts it to its type. The
     * serializers built from them are registered with the coordination service so the distributed
     * maps can carry these keys and values between nodes.
     */
    private final StandardSerializer.ReadStrategy<DataPathId> dpIdStratergy = new StandardSerializer.ReadStrategy<DataPathId>() {

        @Override
        public DataPathId read(ObjectInputStream node) throws ClassNotFoundException, IOException {
            return (DataPathId) node.readObject();
        }
    };

    private final StandardSerializer.ReadStrategy<DataPath> dpStratergy = new StandardSerializer.ReadStrategy<DataPath>() {

        @Override
        public DataPath read(ObjectInputStream node) throws ClassNotFoundException, IOException {
            return (DataPath) node.readObject();
        }
    };

    private final StandardSerializer.ReadStrategy<NetworkDevice> ndStratergy = new StandardSerializer.ReadStrategy<NetworkDevice>() {

        @Override
        public NetworkDevice read(ObjectInputStream node) throws ClassNotFoundException, IOException {
            return (NetworkDevice) node.readObject();
        }
    };

    private final DevMgrHealthMonitor monitor = new DevMgrHealthMonitor();

    /**
     * Namespaces of the two distributed maps: datapaths keyed by id and devices keyed by IP
     * address. The map fields stay null until activate fetches them, and the read methods below
     * fall back to the repository while they are null.
     */
    private static final Namespace DP_NS = Namespace.valueOf("NPDps");
    private static final Namespace ND_NS = Namespace.valueOf("NPNds");
    DistributedMap<DataPathId, DataPath> dpDistMap = null;
    DistributedMap<IpAddress, NetworkDevice> ndDistMap = null;

    /**
     * Built from the read strategies above; activate registers them before asking for the maps,
     * and deactivate unregisters them after the last map removal.
     */
    final Serializer<DataPathId> dpIdSerializer = StandardSerializer.getInstance(dpIdStratergy);
    final Serializer<DataPath> dpSerializer = StandardSerializer.getInstance(dpStratergy);
    final Serializer<NetworkDevice> ndSerializer = StandardSerializer.getInstance(ndStratergy);

    /**
     * Listener lists are created here rather than in activate, so listeners added before
     * activation are kept, and deactivate does not clear them.
     */
    public DeviceManager() {
        modelLsnrs = new CopyOnWriteArrayList<>();
        tunnelLsnrs = new CopyOnWriteArrayList<>();
        activated = false;
    }

    /**
     * Order matters here. Serializers are registered before the maps are obtained, and the
     * repository is loaded before initDispatch because the handlers built there take repo and
     * dpDistMap as constructor arguments; loading later would hand them null. Flow classes are
     * registered before any ownership events can trigger flow sends.
     */
    @Activate
    protected void activate(Map<String, Object> config) {

        logger.info("Activating DeviceManager");

        coordSvc.registerSerializer(dpIdSerializer, DataPathId.class);
        coordSvc.registerSerializer(dpSerializer, DataPath.class);
        coordSvc.registerSerializer(ndSerializer, NetworkDevice.class);

        // From here on, the read methods such as getDevices, getDataPaths and getVlans switch from
        // the repository to these cluster-wide maps.
        dpDistMap = coordSvc.getMap(DP_NS);
        ndDistMap = coordSvc.getMap(ND_NS);
        
        properties = appContext.config();

        // Registered before the repository is loaded; its handler calls enableAll or disableAll,
        // which read the repository.
        appContext.addHandler(SystemStatusChangeEvent.class, sysStatHander);

        // initialize repo
        repo = CachedRepository.load(nlDbSvc, devOwnService, appContext, sysInfoSvc);

        logger.info("CachedRepo loaded");

        // Skipped when already activated, so a repeated activate without a deactivate in between
        // does not add duplicate dispatcher handlers.
        if (!activated) {
            initDispatch();
            activated = true;
        }

        NPFlowClassRegistrar.registerFlowClasses(ctlSvc);

        // Stored credentials are pushed to the SNMP service before the ownership listener is
        // added. A non-empty list also sets the in-memory flag, so the first runtime add does not
        // commit the setup property again.
        List<SnmpKey> credList = repo.getDevSecInfoList();
        updateSnmpEngine(credList);
        if (credList.size() > 0) {
            isSnmpSet = true;
        }
        logger.info("DeviceSecurityInfo loaded");

        devt = new DevOwnTracker();
        devOwnService.addListener(devt);

        // These two handlers replay config and SI changes; ConfigChangeHandler acts only on events
        // from other nodes.
        appContext.addHandler(ConfigChangeEvent.class, cch);
        appContext.addHandler(SIStatusChangeEvent.class, ssch);

        // Once every component has started, this processor posts init messages for datapaths that
        // are already connected.
        appContext.addHandler(AllComponentsStartedEvent.class, new ComponentStartProcessor());

        healthSvc.addHealthMonitor(monitor);

        logger.info("DeviceManager activated");
    }

    /**
     * Teardown order: the health monitor goes first; each local datapath is reset and its ACL
     * rules are updated with the enable flag false; the ownership listener is removed so no new
     * init work starts; disabled VLANs are re-enabled; tunnels are removed through SNMP; flow
     * classes are unregistered; the pools are stopped; local entries are dropped from the shared
     * maps; serializers are unregistered and handlers cleared.
     */
    @Deactivate
    protected void deactivate() {
        healthSvc.removeHealthMonitor(HEALTH_ID);
        logger.info("Deactivating DeviceManager removing installed flows");
        QuarantinePropsInfo quarantinePropsInfo = repo.getQuarantinePropsInfo();
        // Computed once and reused by the loops below, so datapaths that connect during teardown
        // are not processed. When teamed, only datapaths owned by this node are included.
        Set<DataPathInfo> dpinfos = getAllLocalDataPathInfos();

        for (DataPathInfo dpinfo : dpinfos) {
            OFRuleUtils.resetNetworkToNormal(dpinfo, ctlSvc);
            OFRuleUtils.updateACLRulesOnDpid(quarantinePropsInfo, dpinfo, dpinfo.negotiated(), false, ctlSvc);
        }

        devOwnService.removeListener(devt);

        for (DataPathInfo dp : dpinfos) {
            List<Integer> disVlans = repo.getDisabledVlans(dp.dpid());
            if ((disVlans == null) || disVlans.isEmpty()) {
                continue;
            }

            // Sends the enable-VLAN flow for each VLAN the repository lists as disabled, undoing
            // the per-VLAN disable flows before the component stops. Null and empty lists are
            // skipped above.
            for (int vlan : disVlans) {
                enableDp(dp, vlan);
            }
        }

        // Runs while the SNMP service reference is still bound, because each tunnel is removed
        // through an SNMP driver.
        removeSnmpConfigs();
        NPFlowClassRegistrar.unregisterFlowClasses(ctlSvc);
        
        // shutdownNow interrupts running SI workers and discards queued ones. The decorator
        // delegates to es, so the second check normally finds the pool already shut down.
        if (!listanableExeSrvc.isShutdown()){
            listanableExeSrvc.shutdownNow();
        }
        
        if (!es.isShutdown()){
            es.shutdownNow();
        }
        
        // Removes only the entries for the datapaths collected above, keyed by datapath id and by
        // the switch's remote address.
        for (DataPathInfo dp : dpinfos){
            dpDistMap.remove(dp.dpid());
            ndDistMap.remove(dp.remoteAddress());
        }

        coordSvc.unregisterSerializer(DataPathId.class);
        coordSvc.unregisterSerializer(DataPath.class);
        coordSvc.unregisterSerializer(NetworkDevice.class);

        // Clearing the handlers together with resetting the activated flag lets the next activate
        // register them again without duplicates.
        msgDispatcher.clearHandlers();
        if (deviceConfigHandler != null) {
            snmpSvc.removeCredentialsChangedListener(deviceConfigHandler);
            deviceConfigHandler.shutdown();
            deviceConfigHandler = null;
        }
        activated = false;
        logger.info("DeviceManager deactivated");
    }

    /**
     * Registers one handler per message class. RepositoryHandler and TunnelHealthHandler are also
     * added to tunnelLsnrs, and TunnelStateNotifier receives that same list, so tunnel state
     * events reach them as well as listeners added later through addTunnelListener.
     * ModelStateNotifier likewise shares modelLsnrs.
     */
    private void initDispatch() {
        msgDispatcher.addMsgHandler(InitDataPathMsg.class, new DataPathInitHandler(msgDispatcher, ctlSvc));
        deviceConfigHandler = new DeviceConfigHandler(ctlSvc, snmpSvc, msgDispatcher, repo, appContext, dpDistMap);
        msgDispatcher.addMsgHandler(DiscoverDataPathMsg.class, deviceConfigHandler);

        RepositoryHandler rh = new RepositoryHandler(msgDispatcher, nlDbSvc, dpDistMap, ndDistMap);
        msgDispatcher.addMsgHandler(RepositoryMessage.class, rh);
        tunnelLsnrs.add(rh);
        msgDispatcher.addMsgHandler(InspectMessage.class, new InspectHandler(ctlSvc, appContext, notificationService));
        msgDispatcher.addMsgHandler(ThrottleCommand.class, new ThrottleHandler(ctlSvc, repo, msgDispatcher, dpDistMap, notificationService));
        msgDispatcher.addMsgHandler(ModelChangeEvent.class, new ModelStateNotifier(modelLsnrs));

        TunnelHealthHandler tunnelHandler = new TunnelHealthHandler(ctlSvc, msgDispatcher, notificationService);
        msgDispatcher.addMsgHandler(TunnelHeartBeatMsg.class, tunnelHandler);
        tunnelLsnrs.add(tunnelHandler);
        msgDispatcher.addMsgHandler(TunnelStateChangeEvent.class, new TunnelStateNotifier(tunnelLsnrs));

        // The ACL handler is registered on the application context, not the dispatcher;
        // setQuarantinePropsInfo posts its UpdateACLRuleMsg through the context to reach it.
        appContext.addHandler(UpdateACLRuleMsg.class, new ACLRuleUpdateHandler(ctlSvc, appContext, devOwnService, sysInfoSvc, nlDbSvc));
    }

    /**
     * The add, remove and update methods below change the returned list in place and then pass it
     * to persistDevSecInfoList, which stores it back in the repository.
     */
    @Override
    public List<SnmpKey> getDeviceSecurityInfo() {
        return repo.getDevSecInfoList();
    }

    /**
     * Linear search by entry id; returns null when no stored entry has that id.
     */
    private SnmpKey findKey(String keyId) {
        List<SnmpKey> keyList = getDeviceSecurityInfo();
        for (SnmpKey key : keyList) {
            if (key.getEntryId().equals(keyId)) {
                return key;
            }
        }

        return null;
    }

    /**
     * Matches with SnmpKey.equals rather than by id, which is how duplicates are detected; returns
     * the first match or null.
     */
    private SnmpKey findKey(SnmpKey keyToFind) {
        List<SnmpKey> keyList = getDeviceSecurityInfo();

        for (SnmpKey key : keyList) {
            if (keyToFind.equals(key)) {
                return key;
            }
        }
        return null;
    }

    @Override
    public void addDeviceSecurityInfo(final SnmpKey devSecInfo) {
        List<SnmpKey> devInfoLst = getDeviceSecurityInfo();

        if (devInfoLst.size() >= 3) {
            logger.error(E_MAX_ENTRIES);
            throw new CompletionException(CompletionException.FailureReason.INVALID, E_MAX_ENTRIES);
        }

        if (devSecInfo.getUserName().isEmpty()) {
            throw new CompletionException(CompletionException.FailureReason.INVALID, EMPTY_UNAME);
        }

        if (null != findKey(devSecInfo)) {
            logger.error(E_DUP);
            throw new CompletionException(CompletionException.FailureReason.INVALID, E_DUP);
        }

        devInfoLst.add(devSecInfo);

        persistDevSecInfoList(devInfoLst);

        updateSnmpEngine(devInfoLst);
        
        // The setup property is written and committed only on the first successful add; later adds
        // skip the commit.
        if (!isSnmpSet) {
            isSnmpSet = true;
            properties.setProperty(SNMP_SET, true);
            properties.commit();
        }
    }

    /**
     * An unknown id throws with reason INVALID. Otherwise the same sequence as add applies:
     * remove, persist, which also updates the repository and notifies other nodes, then push to
     * the engine.
     */
    public void removeDeviceSecurityInfo(String devSecInfoId) {
        SnmpKey dsi = null;
        List<SnmpKey> devInfoLst = getDeviceSecurityInfo();
        for (SnmpKey devInfo : devInfoLst) {
            if (devInfo.getEntryId().equals(devSecInfoId)) {
                dsi = devInfo;
                break;
            }
        }

        if (dsi == null) {

            logger.debug("Delete SNMP entry {} - {}", devSecInfoId, E_NOTFOUND);
            throw new CompletionException(CompletionException.FailureReason.INVALID, E_NOTFOUND);
        }

        devInfoLst.remove(dsi);

        persistDevSecInfoList(devInfoLst);

        updateSnmpEngine(devInfoLst);

    }

    /**
     * The user name is checked before the old entry is looked up. Example: the stored key equals
     * the new one, both with timeout 5 and retries 2, so the method returns without writing; with
     * new retries 3 it continues. Another stored key that equals the new one blocks the update
     * unless its timeout or retries differ.
     */
    public void updateDeviceSecurityInfo(String devSecInfoId, final SnmpKey devSecInfo) {
        List<SnmpKey> devInfoLst = getDeviceSecurityInfo();

        if (devSecInfo.getUserName().isEmpty()) {
            throw new CompletionException(CompletionException.FailureReason.INVALID, EMPTY_UNAME);
        }

        SnmpKey dsi = findKey(devSecInfoId);
        if (dsi == null) {
            logger.debug("Update SNMP entry {} - {}", devSecInfoId, E_NOTFOUND);
            throw new CompletionException(CompletionException.FailureReason.INVALID, E_NOTFOUND);
        }

        if (devSecInfo.equals(dsi)) {
            if (!isTimeoutRetriesChanged(devSecInfo, dsi)) {
                return;
            }
        }

        SnmpKey dupKey = findKey(devSecInfo);
        if (null != dupKey) {
            if (!isTimeoutRetriesChanged(devSecInfo, dupKey)) {
                logger.error(E_DUP);
                throw new CompletionException(CompletionException.FailureReason.INVALID, E_DUP);
            }
        }

        // The replacement is appended at the end, so entry order changes after an update.
        devInfoLst.remove(dsi);
        devInfoLst.add(devSecInfo);

        persistDevSecInfoList(devInfoLst);
        updateSnmpEngine(devInfoLst);

    }

    /**
     * True when either value differs. Timeout and retries of 5 and 2 against 5 and 3 give true; 5
     * and 2 against 5 and 2 give false.
     */
    private boolean isTimeoutRetriesChanged(final SnmpKey devSecInfo, final SnmpKey dsi) {
        int timeOut = devSecInfo.getTimeout();
        int retries = devSecInfo.getRetries();

        if (timeOut != dsi.getTimeout() || retries != dsi.getRetries()) {
            return true;
        }
        return false;
    }

    /**
     * Writes the whole list to the database, then to the repository; the repository is updated
     * only if the database call did not throw. Connection failures map to reason PERSISTENCE,
     * encryption failures to OTHER. The change event is posted only after both writes succeed, and
     * other nodes react to it by re-reading the credentials from the database.
     */
    private void persistDevSecInfoList(List<SnmpKey> secLst) {
        if (secLst == null) {
            throw new IllegalArgumentException("Null cred list");
        }

        try {
            nlDbSvc.replaceAllDeviceSNMPCreds(secLst);
            repo.setDevSecInfoList(secLst);
        } catch (ConnectionException e) {
            logger.error(E_PERSISTENCE + " {}", e.getCause());

            throw new CompletionException(CompletionException.FailureReason.PERSISTENCE, E_PERSISTENCE);
        } catch (GeneralSecurityException e) {
            logger.info(E_ENCRYPT + " {}", e.getCause());

            throw new CompletionException(CompletionException.FailureReason.OTHER, E_ENCRYPT);
        }
        appContext.post(new ConfigChangeEvent(ConfigChangeEvent.Type.NP_UPDATE_SNMP_CONFIG, "Device Sec Updated"));
    }

    /**
     * Null is rejected with IllegalArgumentException; any other list, including an empty one, is
     * handed to the SNMP service as is.
     */
    public void updateSnmpEngine(List<SnmpKey> secLst) {

        if (secLst == null) {
            throw new IllegalArgumentException("Null cred list");
        }

        snmpSvc.registerCredentials(secLst);
    }

    /**
     * Reads the cluster-wide map once it exists and, before activate fetches it, the local
     * repository. A new HashSet is returned, so callers can change it without touching either
     * store.
     */
    @Override
    public Set<NetworkDevice> getDevices() {
        Set<NetworkDevice> devices = new HashSet<>();
        if (null != ndDistMap){
            devices.addAll(ndDistMap.values());
        }else{
            devices.addAll(repo.getDevices());
        }
        return devices;
    }

    /**
     * Same fallback rule as getDevices, applied to datapaths.
     */
    public Set<DataPath> getDataPaths() {
        Set<DataPath> dataPaths = new HashSet<>();
        if (null != dpDistMap){
            dataPaths.addAll(dpDistMap.values());
        }else{
            dataPaths.addAll(repo.getDataPaths());
        }
        
        return dataPaths;
    }

    @Override
    public void addModelChangeListener(ModelChangeListener msl) {
        modelLsnrs.add(msl);
    }

    public void removeModelChangeListener(ModelChangeListener msl) {
        modelLsnrs.remove(msl);
    }

    /**
     * Marks the app enabled in the repository and database, then handles each known datapath that
     * the controller still reports. Its ACL rules are reinstalled with the enable flag true, and
     * then either the DNS divert rule is sent or, for a datapath the repository marks disabled,
     * the disable flows of its disabled VLANs are resent. Rule refresh resumes only after all
     * flows are sent. The return value is true in every case.
     */
    public boolean enableAll() {
        boolean rval = true;

        repo.setAppEnabled();
        nlDbSvc.setGlobalConf(GlobalConfs.APP_DISABLED, "false");

        Set<DataPath> dps = repo.getDataPaths();
        QuarantinePropsInfo quarantinePropsInfo = repo.getQuarantinePropsInfo();

        for (DataPath dp : dps) {
            DataPathId dpid = dp.getDpId();
            DataPathInfo dpi = getDPInfo(dpid);
            // Datapaths the controller no longer knows are skipped without any flow or repository
            // change.
            if (null == dpi) {
                continue;
            }

            OFRuleUtils.updateACLRulesOnDpid(quarantinePropsInfo, dpi, dpi.negotiated(), true, ctlSvc);

            // A datapath the repository marks disabled gets no divert rule; only its per-VLAN
            // disable state is applied again.
            if (!repo.isDisabled(dpid)) {
                enableDp(dp, dpi);
            } else {
                List<Integer> disVlans = repo.getDisabledVlans(dpid);
                if (disVlans.isEmpty()) {
                    continue;
                }

                for (int vlan : disVlans) {
                    disableDp(dpi, vlan);
                }
            }

        }
        msgDispatcher.post(new RuleRefresherUpdateMsg(MsgType.RESUME_RULE_REFRESH));
        return rval;
    }

    /**
     * Rule refresh is suspended before any flows are removed, the reverse of enableAll, which
     * resumes it after sending. Each reachable datapath has its ACL rules updated with the flag
     * false, its DNS divert flows deleted and its mode set to DISABLED in the shared map. The
     * repository's per-datapath disabled state is left unchanged, so a later enableAll can apply
     * the earlier per-datapath choice again. The return value is true in every case.
     */
    public boolean disableAll() {
        boolean rval = true;
        repo.setAppDisabled();
        nlDbSvc.setGlobalConf(GlobalConfs.APP_DISABLED, "true");
        msgDispatcher.post(new RuleRefresherUpdateMsg(MsgType.SUSPEND_RULE_REFRESH));
        Set<DataPath> dps = repo.getDataPaths();
        QuarantinePropsInfo quarantinePropsInfo = repo.getQuarantinePropsInfo();
        for (DataPath dp : dps) {
            DataPathId dpid = dp.getDpId();
            DataPathInfo dpi = getDPInfo(dpid);
            if (dpi == null) {
                continue;
            }

            OFRuleUtils.updateACLRulesOnDpid(quarantinePropsInfo, dpi, dpi.negotiated(), false, ctlSvc);
            disableDp(dpi);
            dp.setCurrentMode(DataPathCurrentMode.DISABLED);
            // Written back so other nodes see the DISABLED mode; the mode is set whatever the flow
            // send results were.
            dpDistMap.put(dpid, dp);
        }
        return rval;
    }

    /**
     * Returns false when the controller has no info for the datapath, and true without sending
     * anything when the repository says it is not disabled. Otherwise the divert rule is sent, and
     * the result is true only if the send succeeded.
     */
    public boolean enable(DataPathId dpid) {
        DataPathInfo dpi = getDPInfo(dpid);
        if (dpi == null) {
            return false;
        }
        if (!repo.isDisabled(dpid)) {
            logger.warn("Datapath to enable [{}] was not disabled", dpid);
            return true;
        }

        // The DNS divert rule goes back through the datapath form, which also sets the inspecting
        // mode; the enabled message carries both, as ThrottleHandler's does.
        DataPath dp = repo.getDataPath(dpid);
        OfmMutableFlowMod divertRule = enableDp(dp, dpi);
        boolean result = divertRule != null;

        if (result) {
            // enableDp has already set the datapath's mode to the SI or OpenFlow inspecting mode
            // it chose, so the message carries that mode.
            DataPathUpdatedRepoMsg msgTosend = DataPathUpdatedRepoMsg.dpEnabled(dpid, dp.getCurrentMode(), DisableReason.USER);
            msgTosend.setDivertRule(divertRule);
            msgDispatcher.post(msgTosend);
        }

        logger.debug("Enable DPID[{}] on IP [{}] result [{}]", dpi, dpi.remoteAddress(), result);
        return result;
    }

    /**
     * Returns false for a datapath unknown to the controller and true with no flows sent when it
     * is already disabled. Otherwise the DNS delete flows are sent, and the send result is
     * returned.
     */
    public boolean disable(DataPathId dpid) {
        DataPathInfo dpi = getDPInfo(dpid);
        if (dpi == null) {
            return false;
        }
        IpAddress ip = dpi.remoteAddress();

        if (repo.isDisabled(dpid)) {
            logger.warn("Datapathid [{}] on IP [{}] already disabled", dpid, ip);
            return true;
        }

        List<OfmMutableFlowMod> deleteDnsFlowMods = OFRuleUtils.createDeleteDnsFlowMods(dpi.negotiated());
        boolean result = false;

        // Every delete mod is sent even after a failure, and the result is overwritten on each
        // pass. With mods that fail, fail, then succeed it ends true; an empty list leaves it
        // false.
        for (OfmMutableFlowMod ofmMutableFlowMod : deleteDnsFlowMods) {
            result = sendFlow((OfmFlowMod) ofmMutableFlowMod.toImmutable(), dpi, "DP disable", NPFlowClassRegistrar.dnsStealClass);
        }
        
        // The repository message is posted only when the last flow mod was sent. The VLAN paths
        // below post theirs regardless of the send result.
        if (result){
            DataPathUpdatedRepoMsg msgTosend = DataPathUpdatedRepoMsg.dpDisabled(dpid, DisableReason.USER);          
            msgDispatcher.post(msgTosend);
        }

        logger.debug("Disable datapath [" + dpid.toString() + "] on IP [{}] result [{}]", dpi.remoteAddress(), result);

        return result;
    }

    /**
     * A datapath the controller does not report counts as not enabled, whatever the repository
     * says.
     */
    public boolean isEnabled(DataPathId dpid) {
        DataPathInfo dpi = getDPInfo(dpid);
        if (dpi == null) {
            return false;
        }
        return !repo.isDisabled(dpid);
    }

    /**
     * Checks run in order: VLAN known to the repository, datapath known to the controller, vid not
     * 0. For example, vid 0 for a VLAN the repository does not know returns false at the first
     * check, without the warning. There is no already-enabled shortcut, so the enable flow is
     * resent on every call.
     */
    public boolean enable(DataPathId dpid, int vid) {
        if (null == repo.getVlan(vid)) {
            return false;
        }

        logger.debug("Enable vlan for dpid {} vid {}", dpid, vid);

        DataPathInfo dpi = getDPInfo(dpid);
        if (dpi == null) {
            return false;
        }

        if (vid == 0) {
            logger.warn("Invalid VID 0 received for enabling, dpid {} ", dpid);
            return false;
        }

        boolean result = enableDp(dpi, vid);

        DataPathUpdatedRepoMsg msgTosend = DataPathUpdatedRepoMsg.dpVlanEnabled(dpid, vid);  
        msgDispatcher.post(msgTosend);
        
        logger.debug("Enable datapath-vlan [" + dpid.toString() + "] VLAN [{}] result [{}]", vid, result);

        return result;
    }

    /**
     * Unlike the VLAN enable, a VLAN the repository already marks disabled returns true early with
     * no flow sent. Vid 0 and datapaths unknown to the controller return false.
     */
    public boolean disable(DataPathId dpid, int vid) {
        if (null == repo.getVlan(vid)) {
            return false;
        }

        DataPathInfo dpi = getDPInfo(dpid);
        if ((dpi == null) || (0 == vid)) {
            return false;
        }

        if (repo.isDisabled(dpid, vid)) {
            logger.warn("Datapathid [{}] on vlan [{}] already disabled", dpid, vid);
            return true;
        }

        boolean result = disableDp(dpi, vid);
        
        DataPathUpdatedRepoMsg msgTosend = DataPathUpdatedRepoMsg.dpVlanDisabled(dpid, vid);          
        msgDispatcher.post(msgTosend);
        
        logger.debug("Disable datapath-vlan [" + dpid.toString() + "] VLAN [{}] result [{}]", vid, result);

        return result;
    }

    /**
     * Vid 0 falls back to the datapath-wide check. Otherwise the disabled entities are read from
     * the database, not the repository; a read failure leaves the entity null and the VLAN is
     * reported as enabled. Example: with an entity listing VLANs 10 and 20, vid 20 gives false and
     * vid 30 gives true.
     */
    public boolean isEnabled(DataPathId dpid, int vid) {
        if (vid == 0) {
            return isEnabled(dpid);
        }

        DisabledEntity de = null;
        try {
            de = nlDbSvc.getDisabledEntities(dpid);
        } catch (ConnectionException e) {
            logger.error("Exception occured while reading disabled entities", e);
        }

        if (de == null) {
            return true;
        }

        return !de.getVlans().contains(vid);
    }

    public Set<DataPathInfo> getAllDataPathInfo() {
        return ctlSvc.getAllDataPathInfo();
    }

    /**
     * With the shared map present, collects the member VLANs of every datapath in it; a VLAN
     * shared by several datapaths appears once when Vlan equality matches them.
     */
    @Override
    public Set<Vlan> getVlans() {
        Set<Vlan> vlans = new HashSet<>();

        if (null != dpDistMap){
            Collection<DataPath> dps = dpDistMap.values();
            for (DataPath dp : dps){
                vlans.addAll(dp.getMemberVlans());
            }
        }else{
            vlans.addAll(repo.getVlans());
        }

        return vlans;
    }

    public MessageDispatcher getDispatcher() {
        return msgDispatcher;
    }

    /**
     * A null id and NotFoundException both give null; callers treat null as a datapath the
     * controller does not know and return early.
     */
    private DataPathInfo getDPInfo(DataPathId dpid) {
        if (dpid == null) {
            return null;
        }

        DataPathInfo dpinfo = null;
        try {
            dpinfo = ctlSvc.getDataPathInfo(dpid);
        } catch (NotFoundException e) {
            logger.error("Error retreiving datapath info for dpid {}", dpid);
        }

        return dpinfo;
    }

    /**
     * Turns the controller send into a boolean for callers. An OpenflowException is logged and
     * also raised as a warning alert; any other exception propagates to the caller.
     */
    private boolean sendFlow(final OfmFlowMod fmod, final DataPathInfo dpinfo, final String rdesc, final FlowClass purpose) {
        DataPathId dpid = dpinfo.dpid();
        IpAddress ipaddr = dpinfo.remoteAddress();

        try {
            ctlSvc.sendFlowMod(fmod, dpid, purpose);
            return true;
        } catch (OpenflowException ex) {
            logger.error("Error sending {} rule for DPID[{}] on IP[{}]", new Object[]{rdesc, dpid, ipaddr});

            publishAlert("Error sending " + rdesc + " rule for DPID[" + dpid + "] on IP[" + ipaddr + "]",
                    Severity.WARNING);
            return false;
        }
    }

    /**
     * Runtime failures while building or sending the flow mod are logged and give false; they do
     * not reach the caller.
     */
    private boolean enableDp(DataPathInfo dpi, int vid) {
        boolean retVal = false;
        try {
            OfmMutableFlowMod fmod = OFRuleUtils.createEnableVlanFlowMod(dpi.negotiated(), vid);
            String desc = "DP Vlan " + vid + " enable";
            retVal = sendFlow((OfmFlowMod) fmod.toImmutable(), dpi, desc, NPFlowClassRegistrar.vlanDisableClass);
        } catch (RuntimeException e) {
            logger.error("Error creating flow mod for enable vlan {} on {} ", new Object[]{vid, dpi.dpid(), e});
        }
        return retVal;
    }

    /** Returns the DNS divert rule sent, or null when sending it failed. */
    private OfmMutableFlowMod enableDp(DataPath dp, DataPathInfo dpi) {
        // SI inspection needs an SI tunnel for the switch's address, a negotiated OpenFlow 1.3
        // session and a non-zero tunnel port. For example, a tunnel with port 0, or any other
        // negotiated version, sends DNS traffic to the controller port in OpenFlow mode instead.
        Tunnel siTunnel = repo.getSItunnelForIP(dpi.remoteAddress());

        BigPortNumber port;
        if ((null != siTunnel) && (dpi.negotiated() == ProtocolVersion.V_1_3) && (siTunnel.port() != 0)) {
            port = BigPortNumber.valueOf(siTunnel.port());
            dp.setCurrentMode(DataPathCurrentMode.INSPECTING_SI);
        } else {
            port = Port.CONTROLLER;
            dp.setCurrentMode(DataPathCurrentMode.INSPECTING_OF);
        }

        // The mode is written to the shared map before the flow is sent, so the map shows the new
        // mode even when the send fails and null is returned.
        dpDistMap.put(dp.getDpId(), dp);

        String desc = "Enable datapath";
        OfmMutableFlowMod fmod = OFRuleUtils.createDnsFlowMod(dpi.negotiated(), port);
        return sendFlow((OfmFlowMod) fmod.toImmutable(), dpi, desc, NPFlowClassRegistrar.dnsStealClass) ? fmod : null;
    }

    /**
     * Same last-result rule as disable(DataPathId): every delete mod is sent, only the final send
     * decides the result, and an empty list gives false.
     */
    private boolean disableDp(DataPathInfo dpi) {
        String desc = "Disable datapath";
        List<OfmMutableFlowMod> deleteDnsFlowMods = OFRuleUtils.createDeleteDnsFlowMods(dpi.negotiated());
        boolean result = false;

        for (OfmMutableFlowMod ofmMutableFlowMod : deleteDnsFlowMods) {
            result = sendFlow((OfmFlowMod) ofmMutableFlowMod.toImmutable(), dpi, desc, NPFlowClassRegistrar.dnsStealClass);
        }

        return result;
    }

    /**
     * Mirrors the VLAN enable path: building or sending problems are logged and give false rather
     * than an exception.
     */
    private boolean disableDp(DataPathInfo dpi, int vid) {
        boolean retVal = false;
        try {
            OfmMutableFlowMod fmod = OFRuleUtils.createDisableVlanFlowMod(dpi.negotiated(), vid);
            String desc = "DP Vlan " + vid + " disable";
            retVal = sendFlow((OfmFlowMod) fmod.toImmutable(), dpi, desc, NPFlowClassRegistrar.vlanDisableClass);
        } catch (RuntimeException e) {
            logger.error("Error creating flow mod for disable vlan {} on {} ", new Object[]{vid, dpi.dpid(), e});
        }
        return retVal;
    }

    /**
     * Removes each tunnel from its switch through SNMP, then drops its entry from the map through
     * the iterator, which avoids a ConcurrentModificationException. A failure on one switch is
     * logged inside removeTunnel and does not stop the loop.
     */
    private void removeSnmpConfigs() {
        Map<IpAddress, Tunnel> tunnels = repo.getSItunnelMap();

        Iterator<Map.Entry<IpAddress, Tunnel>> devices = tunnels.entrySet().iterator();

        while (devices.hasNext()) {
            Tunnel tunnel = devices.next().getValue();
            removeTunnel(tunnel);
            logger.info("Un-Relating SI tunnel from [{}] to local-ip[{}]", tunnel.remoteIp(), tunnel.localIp());
            devices.remove();
        }
    }

    /**
     * A null tunnel or a null driver skips removal without logging. SNMP and other exceptions are
     * logged and not thrown, so callers such as deactivate carry on. The tunnel is identified on
     * the switch by its controller-side address and key.
     */
    private void removeTunnel(Tunnel tunnel) {
        if (null != tunnel) {
            IpAddress localIp = tunnel.localIp();
            IpAddress remoteIp = tunnel.remoteIp();
            int key = tunnel.key();

            try {
                SnmpDriver driver = snmpSvc.getDriver(remoteIp, 1000, 1);
                if (driver != null) {
                    driver.removeSITunnel(localIp, key);
                    logger.info("Successfully removed the SI tunnel for IP [{}]", remoteIp);
                }
            } catch (SnmpException ex) {
                logger.error("Error removing SI tunnel on [{}] : {}", remoteIp, ex.getMessage());
            } catch (Exception e) {
                logger.error("Removing SI tunnel on [{}] failed: {}", remoteIp, e.getMessage());
            }
        }
    }

    @Override
    public void addTunnelListener(TunnelHealthListener tl) {
        tunnelLsnrs.add(tl);
    }

    public void removeTunnelListener(TunnelHealthListener tl) {
        tunnelLsnrs.remove(tl);
    }

    /**
     * Unlike removeTunnel, SNMP failures propagate to the caller; the workers catch them and
     * record them in a result.
     */
    private boolean disableSI(Tunnel toDestroy) throws SnmpException {
        SITunnelConfig siConfiger = SIConfigManager.getInstance(snmpSvc, msgDispatcher);
        return siConfiger.destroyTunnel(toDestroy);
    }

    /**
     * Stores the NIC description, address and MAC in the database, where a failure is only logged,
     * and in the repository. One worker is then submitted per device that is SI-supported, present
     * in the local repository and has SI on. The returned future completes when all workers
     * finish, and a worker that throws contributes null in place of its result, as
     * successfulAsList does.
     */
    public Future<List<Result<NetworkDevice>>> changeTunnelTerminationNic(Triplet<String, IpAddress, MacAddress> nic) {

        try {
            nlDbSvc.setNicInfo(nic.getFirst(), nic.getSecond(), nic.getThird());
        } catch (ConnectionException e) {
            logger.error("Exception occured while persisting nicinfo - {}", e.getCause());
        }

        repo.setNicInfo(nic);
        IpAddress localNic = nic.getSecond();
        // An undetermined address means no fixed NIC: each worker then picks the outgoing
        // interface toward its own device.
        logger.info("Changing Termination IP to [{}]", (localNic.isUndetermined() ? "Default" : localNic));

        List<ListenableFuture<Result<NetworkDevice>>> changeNicTask = new ArrayList<>();

        Set<NetworkDevice> siSupportedDevices = getSISupportedDevices();
        Set<NetworkDevice> devices = repo.getDevices();
        for (NetworkDevice nd : siSupportedDevices) {
            if (devices.contains(nd) && nd.getSiStatus()) {
                changeNicTask.add(listanableExeSrvc.submit(new ChangeTerminationNicWorker(nd, localNic)));
            }
        }

        return Futures.successfulAsList(changeNicTask);
    }
 
    public Triplet<String, IpAddress, MacAddress> getTunnelTerminatingNic() {
        return repo.getNicInfo();
    }

    public boolean getSIStatus() {
        return repo.isSiEnabledGlobally();
    }

    /**
     * Starts the per-device work first, then saves the flag and posts an event. The database write
     * happens before the post, so other nodes, whose ConfigChangeHandler reads the flag back from
     * the database, see the new value. The returned future covers only the work on this node.
     */
    public Future<List<Result<NetworkDevice>>> setGlobalSIStatus(boolean status) {
        Future<List<Result<NetworkDevice>>> siStatusChange = handleSIStatusChange(status);
        setSiGlobalConf(status);
        appContext.post(new ConfigChangeEvent(ConfigChangeEvent.Type.NP_GLOBAL_SI_ENABLE_DISABLE, Boolean.toString(status)));
        return siStatusChange;
    }

    
    /**
     * Sets the repository flag, then submits workers only for SI-supported devices known locally
     * that have SI turned on.
     */
    public Future<List<Result<NetworkDevice>>> handleSIStatusChange(boolean status) {
        repo.setSiGlobalStatus(status);
        if (status) {
            return enableSI();
        } else {
            return disableSI();
        }
    }

    /**
     * An address the repository does not know is ignored. The worker futures are not kept, so
     * outcomes show only in logs and tunnel events.
     */
    public void updateSIStatus(IpAddress ip, MacAddress mac, boolean status) {
        logger.info("Got SI event to update for device [{}] [{}]", ip, status);
        NetworkDevice nd = repo.getNetworkDeviceByIP(ip);
        if (null == nd) {
            return;
        }

        if (status) {
            enableSIForDevice(nd);
        } else {
            disableSIForDevice(nd);
        }
    }

    /**
     * Moves a device's tunnel to a new local address. Steps: resolve the address, return early if
     * the current tunnel already ends there, announce the old tunnel as disabled, create the new
     * tunnel, destroy the old one and announce its removal, then announce the new one. The new
     * tunnel is created before the old one is destroyed, and a creation failure still lets the old
     * tunnel be removed while the result becomes a failure.
     */
    private class ChangeTerminationNicWorker implements Callable<Result<NetworkDevice>> {
        private final NetworkDevice nd;
        private final IpAddress nicIp;

        public ChangeTerminationNicWorker(NetworkDevice nd, IpAddress ip) {
            this.nd = nd;
            this.nicIp = ip;
        }

        @Override
        public Result<NetworkDevice> call() {
            Result<NetworkDevice> result = Result.success(nd);

            IpAddress nicToTerminate = nicIp;
            Tunnel tunnel = repo.getSItunnelForIP(nd.getIpAddress());

            // When no outgoing interface can be found, the old tunnel is announced as disabled but
            // left in place, and a failure tagged NO_TERMINATING_NIC_AVAILABLE is returned.
            if (nicToTerminate.isUndetermined()) {
                nicToTerminate = getOutGoingIp(nd);
                if (null == nicToTerminate) {
                    logger.error("unable to determine termination nic for switch[{}]", nd);

                    SnmpException se = new SnmpException(SnmpError.UNKNOWN_ERROR);
                    se.setConfigError(ConfigError.NO_TERMINATING_NIC_AVAILABLE);

                    if (null != tunnel) {
                        msgDispatcher.post(new TunnelStateChangeEvent(TunnelStateChangeEvent.State.SI_TUNNEL_DISABLED, tunnel));
                    }

                    return Result.failure(nd, se);
                }

            }

            logger.info("Terminating SI tunnels on IP[{}]", nicToTerminate);

            // If the tunnel already ends on the chosen address, the worker returns success without
            // creating, destroying or announcing anything.
            if ((null != tunnel) && tunnel.localIp().equals(nicToTerminate)) {
                logger.info("Tunnel already present for device[{}]", nd);
                return Result.success(nd);
            }

            msgDispatcher.post(new TunnelStateChangeEvent(TunnelStateChangeEvent.State.SI_TUNNEL_DISABLED, tunnel));

            Tunnel newTunnel = null;

            try {
                newTunnel = enableSI(nd.getIpAddress(), nicToTerminate);
            } catch (SnmpException ex) {
                logger.info("Error Creating Tunnel from [{}] to [{}], DPs will be switched to Openflow Mode", nd.getIpAddress(), nicToTerminate);
                ex.setConfigError(ConfigError.SI_Tunnel_Config_Failed);
                result = Result.failure(nd, ex);
            }

            if (null != tunnel) {
                try {
                    disableSI(tunnel);
                } catch (SnmpException ex) {
                    logger.error("Error removing Tunnel from[{}] to [{}]", tunnel.remoteIp(), tunnel.localIp());
                }
                msgDispatcher.post(new TunnelStateChangeEvent(TunnelStateChangeEvent.State.SI_TUNNEL_REMOVED, tunnel));
            }

            // Enabled is posted before created here, the reverse of SIEnableWorker's order.
            if (null != newTunnel) {
                msgDispatcher.post(new TunnelStateChangeEvent(TunnelStateChangeEvent.State.SI_TUNNEL_ENABLED, newTunnel));
                msgDispatcher.post(new TunnelStateChangeEvent(TunnelStateChangeEvent.State.SI_TUNNEL_CREATED, newTunnel));
            }

            return result;
        }

    }

    /**
     * Works from the local repository devices only, while changeTunnelTerminationNic starts from
     * the shared map and then checks the repository.
     */
    private Future<List<Result<NetworkDevice>>> disableSI() {
        List<ListenableFuture<Result<NetworkDevice>>> disableTaskList = new ArrayList<>();

        for (NetworkDevice nd : getLocalSISupportedDevices()) {
            if (nd.getSiStatus()) {
                disableTaskList.add(listanableExeSrvc.submit(new SIDisableWorker(nd)));
            }
        }

        return Futures.successfulAsList(disableTaskList);
    }

    /**
     * Every worker gets the same stored NIC address; an undetermined one makes each worker choose
     * an address per device.
     */
    private Future<List<Result<NetworkDevice>>> enableSI() {
        List<ListenableFuture<Result<NetworkDevice>>> enableTaskList = new ArrayList<>();

        Triplet<String, IpAddress, MacAddress> nicInfo = repo.getNicInfo();
        IpAddress nicIp = (null != nicInfo) ? nicInfo.getSecond() : null;

        for (NetworkDevice nd : getLocalSISupportedDevices()) {
            if (nd.getSiStatus()) {
                enableTaskList.add(listanableExeSrvc.submit(new SIEnableWorker(nd, nicIp)));
            }
        }

        return Futures.successfulAsList(enableTaskList);
    }

    /**
     * Persists the device flag and posts SI_ENABLED through the application context, which
     * SIStatusChangeHandler handles by setting the flag in memory and submitting the worker. A
     * database failure is only logged, so the event is posted anyway.
     */
    public void enableSI(NetworkDevice nd) {
        SIEnableDisableStatus evt = new SIEnableDisableStatus();
        evt.setIp(nd.getIpAddress());
        evt.setMac(nd.getMacAddress());
        evt.setStatus(true);
        try {
            logger.info("Updating device si status as - ture");
            nlDbSvc.updateDeviceSIStatus(true, nd.getMacAddress(), nd.getIpAddress());
        } catch (ConnectionException e) {
            logger.warn("Enable SI status update for device {} is failed {}", nd.getIpAddress(), e.getCause());
        }

        appContext.post(new SIStatusChangeEvent(SIStatusChangeEvent.Type.SI_ENABLED, evt));
    }

    /**
     * Reads the stored NIC info on each call, so a NIC change made earlier applies to the next
     * enable.
     */
    private Future<Result<NetworkDevice>> enableSIForDevice(NetworkDevice nd) {
        Triplet<String, IpAddress, MacAddress> nicInfo = repo.getNicInfo();
        IpAddress nicIp = nicInfo.getSecond();
        return listanableExeSrvc.submit(new SIEnableWorker(nd, nicIp));
    }

    /**
     * Mirror of enableSI(NetworkDevice): the database failure is only logged and SI_DISABLED is
     * still posted.
     */
    public void disableSI(NetworkDevice nd) {
        SIEnableDisableStatus evt = new SIEnableDisableStatus();
        evt.setIp(nd.getIpAddress());
        evt.setMac(nd.getMacAddress());
        evt.setStatus(false);
        try {
            logger.info("Updating device si status as - false");
            nlDbSvc.updateDeviceSIStatus(false, nd.getMacAddress(), nd.getIpAddress());
        } catch (ConnectionException e) {
            logger.warn("Enable SI status update for device {} is failed {}", nd.getIpAddress(), e.getCause());
        }

        appContext.post(new SIStatusChangeEvent(SIStatusChangeEvent.Type.SI_DISABLED, evt));
    }

    private Future<Result<NetworkDevice>> disableSIForDevice(NetworkDevice nd) {
        return listanableExeSrvc.submit(new SIDisableWorker(nd));
    }

    /**
     * An undetermined local address is first resolved per device. On success, CREATED and then
     * ENABLED are posted. SNMP failures come back as results tagged SI_Tunnel_Config_Failed with
     * no events posted.
     */
    private class SIEnableWorker implements Callable<Result<NetworkDevice>> {
        private final NetworkDevice nd;
        private final IpAddress localIp;

        public SIEnableWorker(NetworkDevice nd, IpAddress localIP) {
            this.nd = nd;
            this.localIp = localIP;
        }

        @Override
        public Result<NetworkDevice> call() {
            IpAddress nicToTerminate = localIp;
            if (nicToTerminate.isUndetermined()) {
                nicToTerminate = getOutGoingIp(nd);
                if (null == nicToTerminate) {
                    logger.error("Unable to determine termination Nic for switch[{}]", nd);

                    SnmpException se = new SnmpException(SnmpError.UNKNOWN_ERROR);
                    se.setConfigError(ConfigError.NO_TERMINATING_NIC_AVAILABLE);
                    return Result.failure(nd, se);
                }
            }

            Result<NetworkDevice> result;

            try {
                Tunnel tunnel = enableSI(nd.getIpAddress(), nicToTerminate);

                result = Result.success(nd);

                logger.info("SI from dev:{} to:{} enabled", nd.getIpAddress(), nicToTerminate);

                msgDispatcher.post(new TunnelStateChangeEvent(TunnelStateChangeEvent.State.SI_TUNNEL_CREATED, tunnel));
                msgDispatcher.post(new TunnelStateChangeEvent(TunnelStateChangeEvent.State.SI_TUNNEL_ENABLED, tunnel));

            } catch (SnmpException ex) {

                logger.info("Failed to create Tunnel between remote[{}] and local[{}]", nd.getIpAddress(), nicToTerminate);
                ex.setConfigError(ConfigError.SI_Tunnel_Config_Failed);

                result = Result.failure(nd, ex);
            }

            return result;
        }

    }

    /**
     * A device with no known tunnel yields a failure tagged SI_Tunnel_Remove_Failed and no events.
     * Otherwise DISABLED is posted before the SNMP removal and REMOVED after it, whether or not
     * removal succeeded, so listeners always get the pair.
     */
    private class SIDisableWorker implements Callable<Result<NetworkDevice>> {
        private final NetworkDevice nd;

        public SIDisableWorker(NetworkDevice nd) {
            this.nd = nd;
        }

        @Override
        public Result<NetworkDevice> call() {
            Tunnel toDestroy = repo.getSItunnelForIP(nd.getIpAddress());
            if (null == toDestroy) {
                logger.info("No Tunnel to Disable between switch [{}] and Controller", nd.getIpAddress());

                SnmpException se = new SnmpException(SnmpError.UNKNOWN_ERROR);
                se.setConfigError(ConfigError.SI_Tunnel_Remove_Failed);

                return Result.failure(nd, se);
            }

            msgDispatcher.post(new TunnelStateChangeEvent(TunnelStateChangeEvent.State.SI_TUNNEL_DISABLED, toDestroy));

            Result<NetworkDevice> result;
            try {
                disableSI(toDestroy);
                result = Result.success(nd);
            } catch (SnmpException ex) {
                logger.error("Removing tunnel, from IP[{}] to IP[{}] failed", toDestroy.remoteIp(), toDestroy.localIp());
                ex.setConfigError(ConfigError.SI_Tunnel_Remove_Failed);
                result = Result.failure(nd, ex);
            }
            msgDispatcher.post(new TunnelStateChangeEvent(TunnelStateChangeEvent.State.SI_TUNNEL_REMOVED, toDestroy));
            return result;
        }

    }

    /**
     * A configuration manager is fetched on each call with the current SNMP service and
     * dispatcher; SNMP failures propagate to the workers.
     */
    private Tunnel enableSI(IpAddress remote, IpAddress local)
            throws SnmpException {
        SITunnelConfig siConfiger = SIConfigManager.getInstance(snmpSvc, msgDispatcher);
        return siConfiger.createTunnel(remote, local);
    }

    /**
     * Keeps devices whose manufacturer matches one of two names (case-insensitive), that report SI
     * support and that have at least one connected datapath. Example: a supported device whose two
     * datapaths are both disconnected is left out. Synchronized on this instance, like the local
     * variant and getOutGoingIp.
     */
    public synchronized Set<NetworkDevice> getSISupportedDevices() {

        Set<NetworkDevice> devices = new HashSet<>();
        if (null != ndDistMap){
            devices.addAll(ndDistMap.values());
        }else{
            devices.addAll(repo.getDevices());
        }        

        Set<NetworkDevice> siDevices = new HashSet<>();

        for (NetworkDevice nd : devices) {

            String mfr = nd.getMfr();

            if (!mfr.equalsIgnoreCase("HP") && !mfr.equalsIgnoreCase("Aruba")) {
                continue;
            }

            if (!nd.isSiSupported()) {
                continue;
            }

            boolean isDPConnected = false;
            for (DataPath dp : nd.getDataPaths()) {
                if (dp.isConnected()) {
                    isDPConnected = true;
                    break;
                }
            }

            if (isDPConnected) {
                siDevices.add(nd);
            }
        }
        return siDevices;
    }

    /**
     * Applies the same three filters to repository devices only, ignoring the shared map.
     */
    private synchronized Set<NetworkDevice> getLocalSISupportedDevices() {

        Set<NetworkDevice> devices = repo.getDevices();

        Set<NetworkDevice> siDevices = new HashSet<>();

        for (NetworkDevice nd : devices) {

            String mfr = nd.getMfr();

            if (!mfr.equalsIgnoreCase("HP") && !mfr.equalsIgnoreCase("Aruba")) {
                continue;
            }

            if (!nd.isSiSupported()) {
                continue;
            }

            boolean isDPConnected = false;
            for (DataPath dp : nd.getDataPaths()) {
                if (dp.isConnected()) {
                    isDPConnected = true;
                    break;
                }
            }

            if (isDPConnected) {
                siDevices.add(nd);
            }
        }
        return siDevices;
    }

    /**
     * First tries the interface used to reach the device from the team address, then falls back to
     * the interface bound to the gateway.
     */
    private synchronized IpAddress getOutGoingIp(NetworkDevice nd) {
        UniformPair<IpAddress, MacAddress> localIf = AddressUtils.getOutgoingAddress(nd.getIpAddress(),appContext.getTeamIp());
        if (null != localIf) {
            return localIf.getFirst();
        }

        return AddressUtils.getInterfaceBindedToGateway(appContext.getTeamIp()).getFirst();
    }

    /**
     * Looks in the repository first, then in the database by switch address and datapath MAC; a
     * device found there is cached in the repository. Database errors are logged and leave the
     * device unloaded.
     */
    private void loadDeviceInfo(DataPathInfo dpInfo, DataPathId dpId){
        try {
            NetworkDevice nd = repo.getNetworkDeviceByIP(dpInfo.remoteAddress()); 
            if (null == nd){
                nd = nlDbSvc.findDevice(dpInfo.remoteAddress(), dpId.getMacAddress());
                if (nd != null){
                    repo.addNetWorkDevice(nd);
                }
            }
        } catch (ConnectionException e) {
            logger.error("Error reading device info from DB {}", e);
        }
    }

    /**
     * On acquired ownership, the device is loaded into the repository before InitDataPathMsg is
     * posted; an unknown datapath stops there with an error log. On lost ownership, a recovery
     * REMOVE is posted first, then the disconnect cleanup runs only for a device that was
     * discovered. Other event types are ignored.
     */
    class DevOwnTracker implements DeviceOwnerListener {

        public void ownerChanged(DeviceOwnerEvent event) {
            DataPathId id = event.dataPathId();
            logger.info("Received {} event DPID:{} IP:{}", event.type(), id, event.deviceIp());
            DataPathInfo dpinfo;
            switch (event.type()) {
            case OWNERSHIP_ACQUIRED:
                dpinfo = getDPInfo(id);

                if (null == dpinfo){
                    logger.error("DataPathInfo not found for dpid:{}", id);
                    break;
                }
                loadDeviceInfo(dpinfo, id);
                msgDispatcher.post(new InitDataPathMsg(id, dpinfo));
                break;

            case OWNERSHIP_LOST:
                IpAddress deviceIp = event.deviceIp();
                msgDispatcher.post(new DeviceRecoveryEvent(DeviceRecoveryEvent.RecoveryAction.REMOVE, id));

                NetworkDevice parentDev = repo.getParentDevice(id);
                if (parentDev != null) {
                    handleDataPathDisconnected(id, parentDev, deviceIp);
                } else {
                    logger.warn("The device having dpid -{} was never discovered", id);
                }

                break;

            default:
                break;
            }
        }
    }

    /**
     * The tunnel is removed and the SNMP driver evicted only when isTunelSafeToRemove finds no
     * other connected datapath on the device. The disconnect message is posted in every case,
     * including when cleanup is skipped.
     */
    private void handleDataPathDisconnected(DataPathId id,
            NetworkDevice parentDev, IpAddress deviceIp) {
        if (null != snmpSvc && (null != repo)) {
            boolean isTunnelSafeToRemove = isTunelSafeToRemove(parentDev, id);
            logger.info("Tunnel safe to remove for device[{}] DPID[{}] ? {}", parentDev.getIpAddress(), id, isTunnelSafeToRemove);
            if (isTunnelSafeToRemove) {

                Tunnel tunnel = repo.getSItunnelForIP(parentDev.getIpAddress());
                if (null != tunnel) {
                    removeTunnel(tunnel);
                    logger.info("Un-Relating SI tunnel from [{}] to local-ip[{}]", tunnel.remoteIp(), tunnel.localIp());
                    repo.unrelelateIpSItunnel(parentDev.getIpAddress());
                }
                logger.info("Evicting driver for [{}] ", repo.getParentDevice(id).getIpAddress());
                snmpSvc.evictDriver(repo.getParentDevice(id).getIpAddress());
            }
        }
        logger.info("Posting DpDisconnectedRepoMsg for DPID[{}] IP[{}]", id, deviceIp);
        msgDispatcher.post(new DpDisconnectedRepoMsg(id, deviceIp));
    }

    /**
     * The disconnecting datapath itself is not counted. Example: datapath A disconnecting and B
     * connected gives false; with B also disconnected it gives true. Null arguments give false.
     */
    private boolean isTunelSafeToRemove(NetworkDevice nd, DataPathId dpid) {

        if ((null == nd) || (dpid == null)) {
            logger.warn("Not proceeding with tunnel cleanup as null values received dpid:[{}] nd:[{}]", (null == dpid), (null == nd));
            return false;
        }

        Set<DataPath> dataPaths = nd.getDataPaths();
        boolean safeToRemove = true;

        for (DataPath dp : dataPaths) {
            logger.debug("Datapath details {}", dp.toString());
            if (!dp.getDpId().equals(dpid) && dp.isConnected()) {
                safeToRemove = false;
                break;
            }
        }
        return safeToRemove;
    }

    /**
     * The device is removed only when none of its datapaths is connected. The repository goes
     * first, then the database, where a failure is only logged, so the two stores can then
     * disagree.
     */
    public void removeDevice(NetworkDevice nd) {
        Set<DataPath> dataPaths = nd.getDataPaths();
        boolean safeToRemove = true;
        for (DataPath dp : dataPaths) {
            if (dp.isConnected()) {
                safeToRemove = false;
                break;
            }
        }

        if (safeToRemove) {
            repo.removeNetworkDevice(nd);
            try {
                nlDbSvc.removeDevice(nd);
            } catch (ConnectionException e) {
                logger.error("Exception occured while removing device entry from database - {}", e.getCause());
            }
        }

    }
    
    /**
     * Connected datapaths are left in place; only disconnected ones are removed from the
     * repository.
     */
    public void removeDataPath(DataPath dp){
        if (!dp.isConnected()){
            repo.removeDataPath(dp);
        }
    }

    /**
     * Defaults to true when the database read fails.
     */
    private boolean getSiGlobalConf() {
        boolean siGlobalConf = true;
        try {
            siGlobalConf = nlDbSvc.getSiGlobalConf();
        } catch (ConnectionException e) {
            logger.error("Exception occured while reading global si config - {}", e.getCause());
        }
        logger.debug("Global SI status - {}", siGlobalConf);
        return siGlobalConf;
    }

    /**
     * A database failure is logged and not thrown, so callers carry on with the in-memory value.
     */
    private void setSiGlobalConf(boolean status) {
        logger.debug("Setting Global SI status as - {}", status);

        try {
            nlDbSvc.setSiGlobalConf(status);
        } catch (ConnectionException e) {
            logger.error("Exception occured while add/update global si config - {}", e.getCause());
        }
    }

    private NicInfo getNicInfo() throws ConnectionException {
        NicInfo nicInfo = nlDbSvc.getNicInfo();
        logger.debug("NicInfo - {}", nicInfo.toString());
        return nicInfo;
    }

    private void setNicInfo(String desc, IpAddress nicip, MacAddress nicmac) throws ConnectionException {
        logger.debug("Description: {}, IP: {}, MAC: {}", desc, nicip, nicmac);
        nlDbSvc.setNicInfo(desc, nicip, nicmac);
    }

    /**
     * Old values come from the database, not the repository; when the query fails or returns null,
     * a default-constructed info is used as the old value. Nothing is stored here: the ACL handler
     * receives both old and new values through the posted message and applies the change.
     */
    public synchronized void setQuarantinePropsInfo(QuarantinePropsInfo newQuarantinePropsInfo) {
        logger.info("Setting Quarantine Props");
        QuarantineProps quarantineProps = null;
        QuarantinePropsInfo oldQuarantinePropsInfo;

        try {
            quarantineProps = nlDbSvc.findQuarantineProps();
        } catch (ConnectionException e) {
            logger.error("Exception occured while quering quarantine props from db - {}", e.getCause());
        }

        if (quarantineProps != null) {
            oldQuarantinePropsInfo = new QuarantinePropsInfo(
                    quarantineProps.getBlackListredirectIp(),
                    quarantineProps.getGreyListredirectIp(),
                    quarantineProps.getAllowedIps(),
                    quarantineProps.getResType(),
                    quarantineProps.getServerType(),
                    quarantineProps.getTtl());
        } else {
            logger.debug("Null received from DB.. construct default");
            oldQuarantinePropsInfo = new QuarantinePropsInfo();
        }

        logger.info("OldProps - {} and NewProps - {}", oldQuarantinePropsInfo.toDebugString(), newQuarantinePropsInfo.toDebugString());
        UpdateACLRuleMsg updateACLRuleMsg = new UpdateACLRuleMsg(UpdateACLRuleMsg.Type.QUARANTINE_PROPS_CHANGE, oldQuarantinePropsInfo, newQuarantinePropsInfo);
        appContext.post(updateACLRuleMsg);
    }

    /**
     * Synchronized with setQuarantinePropsInfo, but it returns the repository's value, which the
     * setter itself does not change.
     */
    @Override
    public synchronized QuarantinePropsInfo getQuarantinePropsInfo() {
        return repo.getQuarantinePropsInfo();
    }

    /**
     * DNS_INSPECTION_STATUS parses the payload with Boolean.valueOf, so any text other than a
     * case-insensitive "true", null included, disables everything. DEVICE_VLAN_STATUS acts only
     * for a datapath id the repository knows; a VLAN id selects the per-VLAN call, otherwise the
     * whole datapath changes. ENTIRE_VLAN_STATUS applies the state to every datapath the
     * repository lists for that VLAN. A non-numeric VLAN id throws NumberFormatException out of
     * the handler.
     */
    private class SystemStatusChangeHandler implements MessageHandler<SystemStatusChangeEvent> {

        @Override
        public void handle(SystemStatusChangeEvent msg) {
            SystemStatusChangeEvent.Type type = msg.type();

            switch (type) {
            case DNS_INSPECTION_STATUS:
                Boolean inspectionStatus = Boolean.valueOf(msg.payload());
                if (inspectionStatus) {
                    enableAll();
                } else {
                    disableAll();
                }
                break;
                
            case DEVICE_VLAN_STATUS:
                String deviceId = msg.getDeviceId();
                boolean deviceState = msg.getState();
                String devicevlanId = msg.getVlanId();

                if(!Strings.isNullOrEmpty(deviceId)){
                    
                    DataPath dataPath = repo.getDataPath(DataPathId.valueOf(deviceId));
                    
                    if(null != dataPath){
                       
                        if(deviceState){
                            if(!Strings.isNullOrEmpty(devicevlanId)){
                                enable(DataPathId.valueOf(deviceId),Integer.parseInt(devicevlanId));
                            }
                            else{
                                enable(DataPathId.valueOf(deviceId));
                            }
                            
                        }
                        else{
                            if(!Strings.isNullOrEmpty(devicevlanId)){
                                disable(DataPathId.valueOf(deviceId),Integer.parseInt(devicevlanId));
                            }
                            else{
                                disable(DataPathId.valueOf(deviceId));
                            }
                        }
                    }
                }
                break;
                
            case ENTIRE_VLAN_STATUS:
                boolean vlanState = msg.getState();
                int vlanId = Integer.parseInt(msg.getVlanId());
                List<DataPathId> dpids = repo.getDpidByVlanId(vlanId);
                if(dpids!=null && !dpids.isEmpty()){
                    if(vlanState){
                        for(DataPathId dpid: dpids){
                            enable(dpid,vlanId);
                        }
                    }
                    else{
                        for(DataPathId dpid: dpids){
                            disable(dpid,vlanId);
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
     * Events from the local node are ignored because the posting node has already applied the
     * change. A remote global-SI change reads the flag from the database, true if the read fails,
     * and applies it. A remote SNMP change reloads the credentials and pushes them to the engine
     * and the repository.
     */
    private class ConfigChangeHandler implements MessageHandler<ConfigChangeEvent> {

        @Override
        public void handle(ConfigChangeEvent msg) {
            logger.info("Received event {}", msg);

            Node srcNode = msg.getNode();
            if(!srcNode.isLocal()){
                boolean siGlobalConf;
                List<SnmpKey> devInfo;
                switch (msg.type()) {
                case NP_GLOBAL_SI_ENABLE_DISABLE:
                    siGlobalConf = true;
                    try {
                        siGlobalConf = nlDbSvc.getSiGlobalConf();
                    } catch (ConnectionException conexcp) {
                        logger.info("Exception occured while reading si global conf - {}", conexcp.getCause());
                    }
                    handleSIStatusChange(siGlobalConf);
                    break;

                case NP_UPDATE_SNMP_CONFIG:
                    devInfo = null;
                    try {
                        devInfo = nlDbSvc.getAllDeviceSNMPCred();
                    } catch (ConnectionException e) {
                        logger.info("Exception occured while getting snmp creds - {}", e.getCause());
                    } catch (GeneralSecurityException e) {
                        logger.info("Exception occured while decrypting passwords - {}", e.getCause());
                    }
                    updateSnmpEngine(devInfo);
                    repo.setDevSecInfoList(devInfo);
                    break;
                    
                default:
                    break;

                }
            }
        }

    }

    /**
     * The in-memory device flag is set before the worker is submitted, and the info alert goes out
     * right away, before the worker finishes. An address not in the local cache is logged and
     * ignored.
     */
    private class SIStatusChangeHandler implements MessageHandler<SIStatusChangeEvent> {

        @Override
        public void handle(SIStatusChangeEvent msg) {

            logger.info("Received event {}", msg);

            SIEnableDisableStatus satusMsg = msg.payload();
            NetworkDevice nd = repo.getNetworkDeviceByIP(satusMsg.getIp());

            if (nd == null) {
                logger.warn("Unable to find ND in local cache for enabling/disabling SI");
                return;
            }

            switch (msg.type()) {
            case SI_ENABLED:
                nd.setSiStatus(true);
                enableSIForDevice(nd);
                publishAlert("SI enabled on :"+ nd.getIpAddress(), Severity.INFO);
                break;

            case SI_DISABLED:
                nd.setSiStatus(false);
                disableSIForDevice(nd);
                publishAlert("SI disabled on :"+ nd.getIpAddress(), Severity.INFO);
                break;
                
            default:
                break;
            }
        }
    }

    /**
     * When teamed, returns only the datapaths owned by this controller's address that the
     * controller service still reports. Standalone, returns every datapath the controller service
     * returns.
     */
    private Set<DataPathInfo> getAllLocalDataPathInfos() {
        Set<DataPathInfo> dpinfos = new HashSet<>();
        if (appContext.isTeamed()) {

            List<OwnerState> devicesOwnedByController = devOwnService.ownedByController(sysInfoSvc.getSystem().address());
            for (OwnerState os : devicesOwnedByController) {
                DataPathInfo dpinfo = getDPInfo(os.dataPathId());
                if (null != dpinfo) {
                    dpinfos.add(dpinfo);
                }
            }
        } else {
            dpinfos = ctlSvc.getAllDataPathInfo();
        }

        return dpinfos;
    }
    
    private void setCtlNull() {
        ctlSvc= null;
    }

    /**
     * Healthy only while every listed reference and the repository are non-null. The unbind
     * methods below null a reference when its service goes away, which turns this report critical.
     */
    class DevMgrHealthMonitor implements HealthMonitorable {

        public String id() {
            return HEALTH_ID;
        }

        public Health health() {
            if ((null != ctlSvc) && (null != snmpSvc) && (null != msgDispatcher) && 
                    (null != nlDbSvc) && (null != devOwnService) && (null != appContext) && 
                    (null != sysInfoSvc) && (null != coordSvc) && (null != notificationService) &&
                    (null != repo)) {
                return Health.healthy();
            }
            String healthMsg = "The dependecies for DeviceManagement not satisfied";

            logger.error(healthMsg + ", changing app health to critical");

            return Health.critical(healthMsg);
        }
    }

    /**
     * Posts the same init message that ownership acquisition posts, once for each datapath
     * collected by getAllLocalDataPathInfos after all components have started.
     */
    private class ComponentStartProcessor implements MessageHandler<AllComponentsStartedEvent> {

        @Override
        public void handle(AllComponentsStartedEvent msg) {

            Set<DataPathInfo> dpinfos = getAllLocalDataPathInfos();
            for (DataPathInfo dpinfo : dpinfos) {
                logger.info("Processing already connected datapath {} on {}", dpinfo.dpid(), dpinfo.remoteAddress());
                msgDispatcher.post(new InitDataPathMsg(dpinfo.dpid(), dpinfo));
            }
        }
    }

    private void publishAlert(String message, Severity sev){
        notificationService.alertLog(message, sev);
    }
    
    /**
     * Each bind and unbind pair follows one rule: an unbind clears the field only when it still
     * holds the service being removed, so a late unbind of an old instance does not wipe a newer
     * binding.
     */
    protected void bindCtlSvc(ControllerService ctlSvc){
        this.ctlSvc = ctlSvc;
    }
    
    protected void unbindCtlSvc(ControllerService service){
        if (ctlSvc == service){
            this.ctlSvc = null;
        }
    }
    
    protected void bindDevOwnService(DeviceOwnerService devOwnService){
        this.devOwnService = devOwnService;
    }
    
    protected void unbindDevOwnService(DeviceOwnerService service){
        if (devOwnService == service){
            this.devOwnService = null;
        }
    }
    
    protected void bindSysInfoSvc(SystemInformationService sysInfoSvc){
        this.sysInfoSvc = sysInfoSvc;
    }
    
    protected void unbindSysInfoSvc(SystemInformationService service){
        if (sysInfoSvc == service){
            this.sysInfoSvc = null;
        }
    }
    
    protected void bindHealthSvc(HealthService healthSvc){
        this.healthSvc = healthSvc;
    }
    
    protected void unbindHealthSvc(HealthService service){
        if (healthSvc == service){
            this.healthSvc = null;
        }
    }
    
    protected void bindCoordSvc(CoordinationService coordSvc){
        this.coordSvc = coordSvc;
    }
    
    protected void unbindCoordSvc(CoordinationService service){
        if (coordSvc == service){
            this.coordSvc = null;
        }
    }
    
    protected void bindSnmpSvc(SnmpService snmpSvc){
        this.snmpSvc = snmpSvc;
    }
    
    protected void unbindSnmpSvc(SnmpService service){
        if (snmpSvc == service){
            this.snmpSvc = null;
        }
    }
    
    protected void bindMsgDispatcher(MessageDispatcher msgDispatcher){
        this.msgDispatcher = msgDispatcher;
    }
    
    protected void unbindMsgDispatcher(MessageDispatcher dispatcher){
        if (msgDispatcher == dispatcher){
            this.msgDispatcher = null;
        }
    }
    
    protected void bindNlDbSvc(NorthernLightDbService nlDbSvc){
        this.nlDbSvc = nlDbSvc;
    }
    
    protected void unbindNlDbSvc(NorthernLightDbService service){
        if (nlDbSvc == service){
            this.nlDbSvc = null;
        }
    }
    
    protected void bindAppContext(ApplicationContext appContext){
        this.appContext = appContext;
    }
    
    protected void unbindAppContext(ApplicationContext context){
        if (appContext == context){
            this.appContext = null;
        }
    }
    
    protected void bindNotificationService(NotificationService notificationService){
        this.notificationService = notificationService;
    }
    
    protected void unbindNotificationService(NotificationService service){
        if (notificationService == service){
            this.notificationService = null;
        }
    }

}
