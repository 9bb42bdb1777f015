/*
 * Stores the application's network devices, SNMP credentials, quarantine properties, NIC info, a
 * global status flag, disabled entities and global settings through one DAO per kind. Each DAO is
 * built in activate from the keyspace supplied by the bound KeyspaceProviderService. The public
 * methods delegate to these DAOs, so activate must have completed before any of them is called,
 * because the DAO fields stay null until then. The NIC info row is keyed by the system id read at
 * activation, while the status flag lives under a fixed key. getNicInfo and getSiGlobalConf write
 * and return a default record the first time theirs is missing, so neither returns null.
 */
package com.hp.sdn.app.sentinel.dm.nd.impl;

import com.google.common.base.Throwables;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.bl.dao.impl.DeviceSNMPCredDao;
import com.hp.sdn.app.sentinel.bl.dao.impl.DisabledEntitiesDao;
import com.hp.sdn.app.sentinel.bl.dao.impl.GlobalConfDao;
import com.hp.sdn.app.sentinel.bl.dao.impl.NetworkDeviceDao;
import com.hp.sdn.app.sentinel.bl.dao.impl.NicInfoDao;
import com.hp.sdn.app.sentinel.bl.dao.impl.QuarantinePropsDao;
import com.hp.sdn.app.sentinel.bl.dao.impl.SiGlobalConfDao;
import com.hp.sdn.app.sentinel.model.DisabledEntity;
import com.hp.sdn.app.sentinel.model.GlobalConfs;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.NicInfo;
import com.hp.sdn.app.sentinel.model.QuarantineProps;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.model.SiGlobalConf;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.dt.VirtualizationMode;
import com.hp.sdn.app.sentinel.svcs.app.KeyspaceProviderService;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.security.GeneralSecurityException;
import java.util.List;
import java.util.UUID;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for all Northern light CRUD operations
 */
@Component
@Service
public class NorthernLightDbManager
        implements NorthernLightDbService {

    /**
     * Assigned only in activate, like the other DAO fields below; until then every method that
     * delegates to them cannot work.
     */
    private NetworkDeviceDao                    deviceDao;
    private DeviceSNMPCredDao                   snmpCredsDao;
    private QuarantinePropsDao                  quarantinePropsDao;
    private NicInfoDao                          nicInfoDao;
    private SiGlobalConfDao                     siGlobalConfDao;
    private DisabledEntitiesDao                 disabledEntitiesDao;
    private GlobalConfDao                       globalConfDao;

    /**
     * System id taken from SystemInformationService at activation; it is the key of the single NIC
     * info row that getNicInfo and setNicInfo read and write.
     */
    private String                              nicInfoDbId;
    private static final String                 defaultNicDesc = "default";
    /**
     * Fixed key of the row holding the flag read by getSiGlobalConf and written by
     * setSiGlobalConf.
     */
    private static final String                 siGlobalConfDbId = "SiGlobalStatus";
    private static final Logger                 logger = LoggerFactory.getLogger(NorthernLightDbManager.class.getName());

    /**
     * Volatile because the dynamic policy lets the framework rebind or clear this field from its
     * own threads while the component is running.
     */
    @Reference(name = "KeyspaceProviderService", referenceInterface = KeyspaceProviderService.class,
            policy = ReferencePolicy.DYNAMIC,  cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile KeyspaceProviderService    kspcProvider;

    @Reference(name = "SystemInformationService", referenceInterface = SystemInformationService.class,
            policy = ReferencePolicy.DYNAMIC,  cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile SystemInformationService           sysInfoSvc;

    /**
     * Runs after both mandatory references are bound. A ConnectionException fails the activation.
     */
    @Activate
    protected void activate() {

        try {

            // Each DAO is given the keyspace returned by its own call to the provider.
            deviceDao = new NetworkDeviceDao( kspcProvider.get() );
            snmpCredsDao = new DeviceSNMPCredDao( kspcProvider.get() );
            quarantinePropsDao = new QuarantinePropsDao( kspcProvider.get() );
            nicInfoDao = new NicInfoDao( kspcProvider.get() );
            siGlobalConfDao = new SiGlobalConfDao( kspcProvider.get() );
            disabledEntitiesDao = new DisabledEntitiesDao( kspcProvider.get() );
            globalConfDao = new GlobalConfDao( kspcProvider.get() );

            // Read once here, so the NIC info methods keep using this id for the component's
            // lifetime.
            nicInfoDbId = sysInfoSvc.getSystem().getId().getValue().toString();
        } catch (ConnectionException e) {
            logger.error("Exception occured while instantiating database", e);
            Throwables.propagate(e);
        }
    }

    @Override
    public List<NetworkDevice> loadAllDevices() throws ConnectionException {


        return deviceDao.findAll();

    }

    @Override
    public NetworkDevice findDevice(IpAddress ip, MacAddress mac) throws ConnectionException {


        // Devices are keyed by the MAC's string form plus the IP's short string form;
        // findOrCreateDevice and removeDevice use the same pair, so the formats must stay in step.
        return deviceDao.find( mac.toString(), ip.toShortString() );

    }

    @Override
    public NetworkDevice findOrCreateDevice(IpAddress ip, MacAddress mac) throws ConnectionException {


        NetworkDevice device;

        device = deviceDao.find( mac.toString(), ip.toShortString() );
        if( device != null ) return device;


        // Not found: the new device gets a random UUID id, empty strings for the two text fields,
        // UNKNOWN virtualization and an empty manufacturer, and it is inserted before being
        // returned, so a later call with the same pair finds it.
        device = new NetworkDevice( UUID.randomUUID().toString(), ip, mac, "", "", VirtualizationMode.UNKNOWN );
        device.setMfr( "" );

        deviceDao.insert( device );

        return device;

    }

    @Override
    public NetworkDevice updateDevice(final NetworkDevice nd) throws ConnectionException {


        // The returned device is whatever the DAO's update produces for nd.
        return deviceDao.update( nd );

    }

    @Override
    public boolean removeDevice(final NetworkDevice nd) throws ConnectionException  {


        // Deletes by the same MAC and short-IP strings that findDevice looks up, and returns the
        // DAO's result.
        return deviceDao.delete( nd.getMacAddress().toString(), nd.getIpAddress().toShortString() );

    }

    @Override
    public List<SnmpKey> replaceAllDeviceSNMPCreds(List<SnmpKey> secInfos)
            throws ConnectionException,GeneralSecurityException {

        // Any stored credentials are deleted first, so a null or empty list leaves none stored;
        // the caller's list is returned as it was passed in.
        if (snmpCredsDao.findAll().size()>0){
            snmpCredsDao.deleteAll();
        }

        if (secInfos != null && !secInfos.isEmpty()) {

            for(SnmpKey secInfo : secInfos) {

                snmpCredsDao.insert(secInfo);
            }
        }

        return secInfos;

    }

    @Override
    public List<SnmpKey> getAllDeviceSNMPCred() throws ConnectionException,GeneralSecurityException {

        return snmpCredsDao.findAll();
    }

    @Override
    public void updateQuarantineProps(final QuarantinePropsInfo quarantinePropsInfo)
            throws ConnectionException {

        // The whole quarantine property set is written in one DAO call and read back as one object
        // by findQuarantineProps.
        quarantinePropsDao.update( quarantinePropsInfo );
    }

    @Override
    public QuarantineProps findQuarantineProps() throws ConnectionException {

        return quarantinePropsDao.findAll();
    }

    @Override
    public NicInfo getNicInfo() throws ConnectionException {

        // Looks up the row keyed by this system's id.
        NicInfo nicInfo = nicInfoDao.find( nicInfoDbId );

        if(nicInfo != null) {

            logger.debug("NicInfo already exists ..");
            return nicInfo;
        }

        logger.debug("NicInfo not found in db with dbid - {}",nicInfoDbId);
        // First read for this system: the default description, undetermined IPv4 and zero MAC are
        // both written and returned, so later calls find the stored row.
        nicInfo = new NicInfo( nicInfoDbId, defaultNicDesc, IpAddress.UNDETERMINED_IPv4, MacAddress.valueOf("00:00:00:00:00:00"));
        nicInfoDao.update(nicInfoDbId, defaultNicDesc, IpAddress.UNDETERMINED_IPv4, MacAddress.valueOf("00:00:00:00:00:00"));
        logger.debug("Successfully created the NicInfo");

        return nicInfo;

    }

    @Override
    public void setNicInfo(final String desc, final IpAddress nicip, final MacAddress nicmac)
            throws ConnectionException {

        // Overwrites this system's NIC row; getNicInfo then returns these values.
        nicInfoDao.update(nicInfoDbId, desc, nicip, nicmac);
    }

    @Override
    public boolean getSiGlobalConf() throws ConnectionException {

        SiGlobalConf siGlobalConf = siGlobalConfDao.find( siGlobalConfDbId );

        if(siGlobalConf != null) {

            logger.debug("SiGlobalConf already exists ..");
            return siGlobalConf.getStatus();
        }

        logger.debug("SiGlobalConf not found in db with dbid - {}",siGlobalConfDbId);
        // A missing flag defaults to true and is stored, so the first read on a fresh store
        // returns true.
        siGlobalConf = new SiGlobalConf(siGlobalConfDbId, true);
        siGlobalConfDao.update(siGlobalConfDbId, true);
        logger.debug("Successfully created the SiGlobalConf");

        return siGlobalConf.getStatus();

    }

    @Override
    public void setSiGlobalConf(final boolean status) throws ConnectionException {

        // The same update call getSiGlobalConf uses to create the row, so this works whether or
        // not the row exists yet.
        siGlobalConfDao.update(siGlobalConfDbId, status);
    }

    @Override
    public DisabledEntity createDisabledEntity(final DataPathId dpid, final List<Integer> vlans)
            throws ConnectionException {
        // A new entity gets a random UUID id and is stored through update, the same call
        // updateDisabledEntity uses.
        final DisabledEntity de = new DisabledEntity(UUID.randomUUID().toString(), dpid, vlans);

        disabledEntitiesDao.update(de);

        return de;
    }

    @Override
    public List<DisabledEntity> getAllDisabledEntities() throws ConnectionException {

        // Returns every stored entity; getDisabledEntities filters this same list.
        return disabledEntitiesDao.findAll();
    }

    @Override
    public void updateDisabledEntity(final DisabledEntity de) throws ConnectionException {

        disabledEntitiesDao.update(de);
    }

    @Override
    public boolean removeDisabledEntity(final DisabledEntity de) throws ConnectionException {

        // Removal goes by id only, so de's other fields need not match the stored row.
        return disabledEntitiesDao.delete(de.getId());
    }

    @Override
    public DisabledEntity getDisabledEntities(final DataPathId dpid) throws ConnectionException {
        // Linear scan over the full stored list on each call; returns the first entity whose dpid
        // equals the given one, or null when none matches.
        DisabledEntity disEnt = null;
        final List<DisabledEntity> allDes = disabledEntitiesDao.findAll();
        for (DisabledEntity de : allDes) {
            if ( de.getDpid().equals( dpid ) ) {
                disEnt = de;
                break;
            }
        }

        return disEnt;
    }

    @Override
    public void setGlobalConf(final GlobalConfs confname, final String confvalue) {
        // Unlike the other writers here, this declares no ConnectionException.
        globalConfDao.update( confname, confvalue );
    }

    @Override
    public String getGlobalConf(final GlobalConfs confname) {
        return globalConfDao.find( confname );
    }

    @Override
    public boolean updateDeviceSIStatus(final boolean status, final MacAddress mac, final IpAddress ip)
            throws ConnectionException {
        // The device row is located by mac and ip, and the DAO's boolean result is returned as is.
        return deviceDao.updateSIStatus(status, mac, ip);
    }

    protected void bindKeyspaceProviderService(KeyspaceProviderService kspcProvider) {
        this.kspcProvider = kspcProvider;
    }

    protected void unbindKeyspaceProviderService(KeyspaceProviderService service) {
        // Clears the field only when the departing service is the one held, so a replacement bound
        // before the old one is unbound is not lost.
        if (kspcProvider == service) {
            kspcProvider = null;
        }
    }

    protected void bindSystemInformationService(SystemInformationService sysInfoSvc) {
        this.sysInfoSvc = sysInfoSvc;
    }

    protected void unbindSystemInformationService(SystemInformationService service) {
        // Same identity check as in unbindKeyspaceProviderService.
        if (sysInfoSvc == service) {
            sysInfoSvc = null;
        }
    }

}
