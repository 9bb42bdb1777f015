package com.hp.sdn.app.sentinel.dm.impl;

import com.google.common.collect.ImmutableSet;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.devown.OwnerState;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.model.DataPath;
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
import com.hp.sdn.app.sentinel.model.dt.VirtualizationMode;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Triplet;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedRepository {

    private static final Logger logger = LoggerFactory.
            getLogger(CachedRepository.class.getName());
	
	private static final CachedRepository INSTANCE = new CachedRepository();

    private final ConcurrentHashMap<DataPathId, NetworkDevice> dpidNetDevMap = new ConcurrentHashMap<>(50, 0.9f, 4);
    private final ConcurrentHashMap<DataPathId, List<Integer>> disabledEnt = new ConcurrentHashMap<>(50, 0.9f, 4);
    private final ConcurrentHashMap<Integer, List<DataPathId>> vlanidDpidMap = new ConcurrentHashMap<>(50, 0.9f, 8);
    private final ConcurrentHashMap<IpAddress, Tunnel> ipTunMap = new ConcurrentHashMap<>(50, 0.9f, 8);
    /**
     * Keys pair a switch IP with a vlan id.
     */
    private final ConcurrentHashMap<UniformPair<IpAddress, Integer>, DataPathId> dpidByIpVid = new ConcurrentHashMap<>();
    private final Set<DataPath> dpSet = new HashSet<>();
    private final ConcurrentHashMap<Integer, Vlan> vlans = new ConcurrentHashMap<>(50, 0.9f, 4);
    private final Set<NetworkDevice> netSet = new HashSet<>();
    private final List<SnmpKey> devSecInfoLst = new ArrayList<>();
    private final ConcurrentHashMap<NetworkDevice, SnmpKey> ndDevInfoMap = new ConcurrentHashMap<>(5, 0.9f, 1);
    private final ConcurrentHashMap<MacAddress, VirtualizationMode> hpDevices = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<MacAddress, Boolean> lcDevices = new ConcurrentHashMap<>();
    private final AtomicReference<Triplet<String, IpAddress, MacAddress>> nicInfo = new AtomicReference<>();    
	/**
	 * False until load reads the global setting from the DB.
	 */
	public boolean isSiEnabledGlobally() {
		return siEnabledGlobally.get();
	}

	public void setSiGlobalStatus(boolean siEnabledGlobally) {
		this.siEnabledGlobally.set(siEnabledGlobally);
	}

	public Triplet<String, IpAddress, MacAddress> getNicInfo() {
		return nicInfo.get();
	}

	public void setNicInfo(Triplet<String, IpAddress, MacAddress> nicInfo) {
		this.nicInfo.set(nicInfo);
	}

	/**
	 * Guarded by the synchronized accessors, not by atomics like the other state.
	 */
	private boolean appDisabled = false;    
    private boolean appThrottled = false;
	//initializing to false... filled in when loading from the db
    private final AtomicBoolean siEnabledGlobally = new AtomicBoolean(false);

	private final AtomicReference<QuarantinePropsInfo> quarantinePropsInfo = new AtomicReference<>(new QuarantinePropsInfo());
	
	
    /**
     * Private so that INSTANCE stays the only instance.
     */
    private CachedRepository() {
    }

    public static CachedRepository getInstance() {
    	
        return INSTANCE;
    }

    /* if the datapath is globally disabled remove all the entries corresponding to the set and
     * add a single entry for that datapath in disabled set
     */
    public void setDisabled(final DataPathId dpid) {
        // create a empty list of vlans as the whole datapath is disabled.
        List<Integer> vl = emptyList();
        // An empty list marks the whole datapath disabled. This replaces any vlan list already
        // stored for it.
        disabledEnt.put(dpid, vl);
    }
    public void removeDisabledEntities(DataPathId dpid){
    	if(disabledEnt.containsKey(dpid)){
    		disabledEnt.remove(dpid);
    	}
    	else
    	{
    		logger.warn("Disabled datapath not found in cache for cleanup");
    	}
   }

    /**
     * Adds one vlan to the datapath's disabled list, creating the list on first use; a vlan
     * already listed is not added again. If the datapath held an empty list (whole datapath
     * disabled), the added vlan turns it into a vlan-only entry.
     */
    public synchronized void setDisabled(final DataPathId dpid, final Integer vlanid) {
        if (!disabledEnt.containsKey(dpid)) {
            List<Integer> vl = emptyList();
            vl.add(vlanid);
            disabledEnt.putIfAbsent(dpid, vl);
        } else {
            List<Integer> vl = disabledEnt.get(dpid);
            if (!vl.contains(vlanid))
                vl.add(vlanid);
        }
    }
    
    //remove disabled entity from disable map
    
    public void removeDisabledEntities(final DataPathId dpid, final int vlanid )
    
    {
    	if(disabledEnt.containsKey(dpid))
    	{
    		List<Integer> vl = disabledEnt.get(dpid);
    		// Boxed so the vlan id is removed by value, not used as a list index. An emptied list
    		// would read as the whole datapath disabled, so the key goes with its last vlan.
    		if (vl.remove(Integer.valueOf(vlanid)) && vl.isEmpty())
    			disabledEnt.remove(dpid);
    	}
    	else 
    	{
    		logger.warn("Disabled vlan not found in cache for cleanup");
    	}
    }

    public void setEnabled(final DataPathId dpid) {
        disabledEnt.remove(dpid);
    }

    public void setEnabled(final DataPathId dpid, int vlanid) {
        List<Integer> vl = disabledEnt.get(dpid);
        if (null != vl) {
            // Integer.valueOf makes this List.remove(Object). remove(int) would treat the vlan id
            // as an index.
            vl.remove(Integer.valueOf(vlanid));
            // The key has to go once the last vlan is removed. Otherwise the empty list left
            // behind would read as the whole datapath being disabled.
            if (vl.isEmpty())
                disabledEnt.remove(dpid);
        }
    }

    public boolean isDisabled(DataPathId dpid, int vlanid) {
        boolean res = false;
        if (disabledEnt.containsKey(dpid)) {
            List<Integer> vl = disabledEnt.get(dpid);
            if (vl.contains(vlanid))
                res = true;
        }
        return res;
    }

    public boolean isDisabled(final DataPathId dpid) {
        // An empty list marks the whole datapath as disabled. A non-empty list names only the
        // disabled vlans, so a datapath that has only vlan entries is not reported as disabled
        // here.
        return disabledEnt.containsKey(dpid) && disabledEnt.get(dpid).isEmpty();
    }

    public synchronized boolean isAppDisabled() {
        return appDisabled;
    }
    /*Marks the app as disabled*/
    public synchronized void setAppDisabled() {
        this.appDisabled = true;
    }

    public synchronized boolean isAppThrottled() {
    	return appThrottled;
    }
    
    public synchronized void setAppThrottled(boolean val) {
    	appThrottled = val;
    }

	/*Marks the app as enabled*/
	public synchronized void setAppEnabled() {
		this.appDisabled = false;
	}

	// returns the list of disabled vlans for the given datapath 
	public List<Integer> getDisabledVlans(DataPathId dpid) {
		return disabledEnt.get(dpid);
	}
    
    public void addNetWorkDevice(NetworkDevice nd) {
        synchronized (netSet) {
            // HashSet.add keeps an existing equal element, so remove it first to store this
            // instance in its place.
            netSet.remove(nd);
            netSet.add(nd);
        }
    }
    public void removeNetworkDevice(NetworkDevice nd){
    	//remove existing datapaths
    	if(getDevices().contains(nd))
    	{
    		Set<DataPath> dpSet = nd.getDataPaths();
    		// Datapaths are removed first, while their dpid-to-device mappings still exist, since
    		// removeDataPath reads them.
    		for(DataPath dp: dpSet)
    		{
    			removeDataPath(dp);
    		}
			// remove tunnel association for the given device
			unrelelateIpSItunnel(nd.getIpAddress());
			// remove the device entry from ndDevInfoMap
			removeNdDevInfoMapEntry(nd);
			// remove network device from netSet
			synchronized (netSet) {
				netSet.remove(nd);
			}
    	}
    	else 
    	{
    		logger.warn("Network Device not found in cache for cleanup");
    	}	
    }

    public void addDataPath(DataPath dp) {
        synchronized (dpSet) {
            // Remove first so an equal datapath already stored is replaced by this instance.
            dpSet.remove(dp);
            dpSet.add(dp);
        }
    }
    
          
    public void removeDataPath(DataPath dp){
    	// The parent device has to be looked up before unrelateDpidNetDev below removes the dpid
    	// mapping, because its IP forms the ip/vlan keys that are dropped.
    	NetworkDevice nd = getParentDevice(dp.getDpId());
    	if(getDataPaths().contains(dp)){
    		//Identify the member vlans of the datapth
    		Set<Vlan> memberVlans = dp.getMemberVlans();
    		for(Vlan v: memberVlans){
    			UniformPair<IpAddress, Integer> pair = new UniformPair<IpAddress, Integer>(nd.getIpAddress(), v.getVlanId());
    			unrelateIpVidToDpid(pair);
    			/*Remove all the associated vlans.. For the specific vlan..if the vlan is associated with other data paths 
    			 * associations... the delete attemp will be ignored*/ 
    			removeVlan(v, dp);
    		}
    		/* search in disabled entities, if the current datapath entry has VlanDisabled or DatapathDisabled entry*/
    		if(dp.getCurrentMode() == DataPathCurrentMode.DISABLED)
    				removeDisabledEntities(dp.getDpId());
    		unrelateDpidNetDev(dp.getDpId());
    		synchronized (dpSet) {
    			dpSet.remove(dp);
    		}
    	}
    	else
    	{
    		logger.warn("Datapath not found in cache for cleanup");
    	}
    	
    	
    	
    }
    
    public Set<Vlan> getEligibleVlanforDeletion(DataPath dp){
    	//from the dp identify the member vlans and then check in "vlansdpid" map.. 
    	//if all vlans are associated with only this dpid... then vlan can be removed
    	Set<Vlan> elVlans = new HashSet<Vlan>();
    	Set<Vlan> memberVlans = dp.getMemberVlans();
		logger.info("Member vlans of the given dp - {} are - {}", dp.getDpId(), memberVlans.toString());
		for (Vlan v : memberVlans) {
			// Side effect: this datapath is taken out of each member vlan's dpid list before that
			// list is inspected, so a vlan no other datapath holds is left with an empty list.
			unrelateVlanidToDpid(v.getVlanId(), dp.getDpId());
			List<DataPathId> dpList = vlanidDpidMap.get(v.getVlanId());
			if (dpList != null && dpList.isEmpty()) {
				elVlans.add(v);
			} else {
				logger.info("VLAN - {} is not eligible for deletion", v.getVlanId());
			}
		}
		return elVlans;
    }

    /**
     * Adds a Vlan if it does not yet exist.  Else return false
     *
     * @param v Vlan to add
     */
    public boolean addVlan(final Vlan v) {
    	// returns null if success so tests for a null value and converts to boolean
    	return vlans.putIfAbsent(v.getVlanId(), v) == null;
    }
    
    public Vlan getVlan(Integer vlanId){
    	return vlans.get(vlanId);
    	
    }

    /**
     * Removes a vlan
     *
     * @param v Vlan to remove
     */
    void removeVlan(Vlan v, DataPath dpath) {
        // ConcurrentHashMap.contains tests values, not keys, so this matches the Vlan object
        // itself by equals.
        if (vlans.contains(v)) {
        	
            // check if vlan has association with any other data paths
        	List<DataPathId> dpList = vlanidDpidMap.get(v.getVlanId());
			// The vlan is dropped only when no other datapath holds it (on disconnect this one has
			// already left the list). Its vlan-level disabled entry and its vlan-to-dpid list go
			// with it.
			if (dpList != null && dpList.stream().allMatch(dpath.getDpId()::equals)) {
				List<Integer> disabledVlans = disabledEnt.get(dpath.getDpId());
				if (disabledVlans != null && disabledVlans.contains(v.getVlanId()))
					removeDisabledEntities(dpath.getDpId(), v.getVlanId());
				removeVlanidToDpidrelation(v.getVlanId());
				vlans.remove(v.getVlanId());
			} else {
				logger.info("Vlan has associations with other datapaths.. cant remove");
			}
        }
        else {
        	logger.warn("Vlan not found in cache for cleanup");
        }
    }

    boolean addDevSecInfo(final SnmpKey dSecInfo) {
        synchronized (devSecInfoLst) {
            return devSecInfoLst.add(dSecInfo);
        }
    }

    public void relateDpidNetDev(DataPathId dpid, NetworkDevice netDev) {
        dpidNetDevMap.put(dpid, netDev);
    }

    public void unrelateDpidNetDev(DataPathId dpid) {
        dpidNetDevMap.remove(dpid);
    }
    
    //Returns the Datapath given the datapathid
    //datapathId is a constant value during its lifetime
    public DataPath getDataPath(DataPathId dpid){
    	//First get the NetworkDevice from dpidNetDevMap using the dpid. Then get all the datapaths of this ND.
    	//Finally return the datapath whose dpid matches the given dpid. (match each one of them)
    	// possibility of null return
    	NetworkDevice nd = dpidNetDevMap.get(dpid);
    	// Returns null when the dpid has no parent device, or when that device lists no datapath
    	// with this id.
    	if(null==nd){
    		return null;
    	}
    	Set<DataPath> dps = nd.getDataPaths();
    	DataPath retDp = null;
    	for(DataPath dp:dps){
    		if(dpid.equals(dp.getDpId())){
    			retDp = dp;
    			break;
    		}
    	}
    	return retDp;
    }
    
    //returns the Network device parent of this virtual device on the given datapath 
    //Does return a null also... 
    public NetworkDevice getParentDevice(DataPathId dpid){
    	return dpidNetDevMap.get(dpid);
    }
    
    //Tunnel associated with the given IP
    //Does return a null also.. i.e.. no tunnel known for the switch with the given IP
    public Tunnel getSItunnelForIP(IpAddress ip){
    	return ipTunMap.get(ip);
    }

	public void relateIpSItunnel(IpAddress ip, Tunnel tun) {
		ipTunMap.put(ip, tun);
	}

	public void unrelelateIpSItunnel(IpAddress ip) {
		logger.debug("Removed tunnel association for switch {}", ip);
		ipTunMap.remove(ip);
	}
	
	// returns the whole map for tunnels
	public Map<IpAddress, Tunnel> getSItunnelMap(){
		// Returns the live map, not a copy. Callers see later changes and can make their own.
		return ipTunMap;
	}
    
    //The below methods relates ipvid to dpid
    public void relateIpVidToDpid(UniformPair<IpAddress, Integer> ipvid, DataPathId dpid){
    	dpidByIpVid.put(ipvid, dpid);
    }
    
    public void unrelateIpVidToDpid(UniformPair<IpAddress, Integer> ipvid){
    	dpidByIpVid.remove(ipvid);
    }
    
    public DataPathId getDataPathIdForIpVid(UniformPair<IpAddress, Integer> ipvid){
    	return dpidByIpVid.get(ipvid);
    }
    
    //Returns an abstracted immutable set of global vlans
    public Set<Vlan> getVlans() {
        // Snapshot of the values at call time. Later additions and removals are not reflected.
        return ImmutableSet.copyOf(vlans.values());
    }

    public Map<Integer, Vlan> getVlanMap() {
        // Read-only view that still reflects later changes to the cache.
        return Collections.unmodifiableMap(vlans);
    }

    //Returns an abstracted immutable set of global datapaths
    public Set<DataPath> getDataPaths() {
        synchronized (dpSet) {
            return ImmutableSet.copyOf(dpSet);
        }
    }

    //Returns an abstracted immutable set of global network devices
    public Set<NetworkDevice> getDevices() {
        synchronized (netSet) {
            return ImmutableSet.copyOf(netSet);
        }
    }
    public void updateNdDevInfoMap(NetworkDevice nd, SnmpKey dInfo){
    	ndDevInfoMap.put(nd, dInfo);
    }

    public SnmpKey getDevInfoForNd(NetworkDevice nd){
    	return ndDevInfoMap.get(nd);
    }
    public void removeNdDevInfoMapEntry(NetworkDevice nd){
    	ndDevInfoMap.remove(nd);
    }
    //Returns the single instance of this class and populates it from the DB.
    public static CachedRepository load(NorthernLightDbService nldbSvc, final DeviceOwnerService devOwnService, ApplicationContext appContext, SystemInformationService sysInfoSvc) {
        // Always the same singleton: load fills it in place and returns it.
        CachedRepository repo = getInstance();
        // Without the DB service the instance is returned unchanged.
        if (nldbSvc == null) {
            logger.error("Unable to Bind to DB service");
            return repo;
        }
        List<NetworkDevice> ndList = null;
        try {
        	
        	// Load credential from db and set device credential list
        	List<SnmpKey> devInfo = nldbSvc.getAllDeviceSNMPCred();
        	logger.debug("Found [{}] device security credentials ", devInfo);
        	repo.setDevSecInfoList(devInfo);
        	
        	// Set Quarantine properties into the repository
			QuarantinePropsInfo quarPropsInfo = null;
			final QuarantineProps quarantineProps = nldbSvc
					.findQuarantineProps();
			if (quarantineProps != null) {
				quarPropsInfo = new QuarantinePropsInfo(
						quarantineProps.getBlackListredirectIp(),
						quarantineProps.getGreyListredirectIp(),
						quarantineProps.getAllowedIps(),
						quarantineProps.getResType(),
						quarantineProps.getServerType(),
						quarantineProps.getTtl());
			} else {
				logger.warn("Quarantine properties are not set..");
				quarPropsInfo = new QuarantinePropsInfo();
			}
			repo.setQuarantinePropsInfo(quarPropsInfo);
			
			// Set the Nic info into the repository
			NicInfo nic = nldbSvc.getNicInfo();
			
			Triplet<String, IpAddress, MacAddress> nicInf = Triplet.valueOf(nic.getDesc(), nic.getIp(), nic.getMac());
			
			repo.setNicInfo(nicInf);
            
			//GLobal SI Status
			repo.setSiGlobalStatus(nldbSvc.getSiGlobalConf());
			
			// set the disabled entities in respective data structures
			List<DisabledEntity> disabledEntities = nldbSvc.getAllDisabledEntities();
			if(disabledEntities!=null && !disabledEntities.isEmpty()){
				for(DisabledEntity de: disabledEntities){
					DataPathId dpid = de.getDpid();
					// Entries without a dpid, or whose dpid prints as empty, are skipped.
					if((dpid != null) && !(dpid.toString().equals(""))){
						List<Integer> vlans = de.getVlans();
						// A non-empty vlan list disables only those vlans. A null or empty list
						// disables the whole datapath.
						if(vlans != null && !vlans.isEmpty()){
						for(Integer v: vlans){
							repo.setDisabled(dpid,v);
						
						}
					} else {
						repo.setDisabled(dpid);
					}
				}
					
			}
			}
			
			//set Global app disabled state
			String appStatus = nldbSvc.getGlobalConf(GlobalConfs.APP_DISABLED);
			// A null or empty value leaves the current app state unchanged. Boolean.valueOf gives
			// true only for "true", ignoring case, so any other text enables the app.
			if (null != appStatus && !appStatus.equals("")) {
				if (Boolean.valueOf(appStatus)) {
					repo.setAppDisabled();
				} else {
					repo.setAppEnabled();
				}
			}
            ndList = nldbSvc.loadAllDevices();
           
        } catch (ConnectionException e) {
            logger.error("Exception occured while loading devices from db - {}", e.getCause());
        } catch (GeneralSecurityException e) {
            logger.info("Exception occured while decrypting passwords - {}", e.getCause());
        }
        // ndList is still null when a caught exception stopped the block before loadAllDevices.
        // Settings applied before the failure are kept.
        if(ndList == null) {
            logger.error("LoadallDevices returned null");
            return repo;
        }
        // When teamed, only devices whose IP matches a device owned by this controller are cached.
        // A device matched by several owner states is added once per match, which addNetWorkDevice
        // absorbs by replacing the equal entry.
        if (appContext.isTeamed()) {
        	/* Retrieve all the devices that owned by current controller*/
        	List<OwnerState> devicesOwnedByController = devOwnService.ownedByController(sysInfoSvc.getSystem().address());
        	for(OwnerState os : devicesOwnedByController){
        		for(NetworkDevice nd : ndList){
        			if(os.deviceIp().equals(nd.getIpAddress())){
        				logger.info("Device with ip - {} is owned by this controller", nd.getIpAddress());
                		repo.addNetWorkDevice(nd);
        			}
        		}
        	}
        }
        else
        {
        	for (NetworkDevice nd : ndList) {
                repo.addNetWorkDevice(nd);
           }
        }
        return repo;
    }

    public List<SnmpKey> getDevSecInfoList(){
        // Callers get a copy taken under the lock, so later changes to the cache do not show up in
        // it.
        List<SnmpKey> dInfoList = new ArrayList<>(3);
        synchronized(devSecInfoLst)
        {
            dInfoList.addAll(devSecInfoLst);
        }
        return dInfoList;
    }

    public void setDevSecInfoList(List<SnmpKey> dInfoList){
    	synchronized(devSecInfoLst)
        {
    		// A null list is ignored and the current credentials are kept. Otherwise the contents
    		// are replaced under the same lock that readers take.
    		if(dInfoList != null){
        	devSecInfoLst.clear();
        	devSecInfoLst.addAll(dInfoList);
    		}
        	}
    	
    }
    
    private static <T> ArrayList<T> emptyList() {
        return new ArrayList<T>();
    }
    
    public NetworkDevice getNetworkDeviceByIP(IpAddress ip) {
    	NetworkDevice result = null;
    	// Get all the NetworkDevice 
    	Set<NetworkDevice> netDevSet = getDevices();
    	// Go through each ND
    	for (NetworkDevice nd : netDevSet)
    	{
    		// Get IP Address for current ND
    		if (nd.getIpAddress().equals(ip))
    		{
    			result = nd;
    			break;
    		}
    	}
    	return result;
    }

	public QuarantinePropsInfo getQuarantinePropsInfo() {
		return quarantinePropsInfo.get();
	}

	public void setQuarantinePropsInfo(
			QuarantinePropsInfo quarantinePropsInfo) {
		this.quarantinePropsInfo.set(quarantinePropsInfo);
	}
	
	public void addHpDeviceMac(MacAddress mac, VirtualizationMode mode) {
		// The first mode recorded for a MAC is kept; later calls with another mode do not change
		// it.
		hpDevices.putIfAbsent(mac, mode);  
	}
	
	public void removeHpDeviceMac(MacAddress mac) {
		hpDevices.remove(mac);  
	}
	
	public boolean isHpDevice(MacAddress mac) {
	   return	hpDevices.containsKey(mac);  
	}
	
	public VirtualizationMode getModeByMacForHPDevice(MacAddress mac) {
		return hpDevices.get(mac);
	}
	
	public void addLcDeviceMac(MacAddress mac) {
		// The map is used as a set; only the presence of the key matters.
		lcDevices.putIfAbsent(mac, true);  
	}
	
	public void removeLcDeviceMac(MacAddress mac) {
		lcDevices.remove(mac);  
	}
	
	public boolean isLcDevice(MacAddress mac) {
	  return	 lcDevices.containsKey(mac);
	}
	
	public synchronized void relateVlanidToDpid(int vlanid, DataPathId dpid){
		// Creates the vlan's dpid list on first use. A dpid is listed at most once.
		if (!vlanidDpidMap.containsKey(vlanid)) {
            List<DataPathId> dp = emptyList();
            dp.add(dpid);
            vlanidDpidMap.putIfAbsent(vlanid, dp);
        } else {
        	List<DataPathId> dp = vlanidDpidMap.get(vlanid);
            if (!dp.contains(dpid))
                dp.add(dpid);
        }
	
	}
	public synchronized void unrelateVlanidToDpid(int vlanid, DataPathId dpid){
		if (vlanidDpidMap.containsKey(vlanid)) {
            List<DataPathId> dp = vlanidDpidMap.get(vlanid);
            // An emptied list stays in the map; removeVlanidToDpidrelation drops the key.
            dp.remove(dpid);
        }
		else {
			logger.warn("Datapath is not related to the given vlanid");
		}
	}
	public void removeVlanidToDpidrelation(int vlanid){
		if (vlanidDpidMap.containsKey(vlanid)) {
            vlanidDpidMap.remove(vlanid);
        }
		else {
			logger.warn("Vlanid not found in vlanidDpidMap");
		}
	}
	
	public List<DataPathId> getDpidByVlanId(Integer vid){
		return vlanidDpidMap.get(vid);
	}

}
