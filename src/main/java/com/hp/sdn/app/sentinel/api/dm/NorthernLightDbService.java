package com.hp.sdn.app.sentinel.api.dm;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.app.sentinel.model.DisabledEntity;
import com.hp.sdn.app.sentinel.model.GlobalConfs;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.NicInfo;
import com.hp.sdn.app.sentinel.model.QuarantineProps;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * The device database: switches, SNMP credentials, quarantine answer settings, the controller
 * NIC, the global service-insertion switch, disabled datapaths/VLANs and global settings.
 */
public interface NorthernLightDbService {

    List<NetworkDevice> loadAllDevices() throws ConnectionException;

    NetworkDevice findDevice(IpAddress ip, MacAddress mac) throws ConnectionException;

    NetworkDevice findOrCreateDevice(IpAddress ip, MacAddress mac) throws ConnectionException;

    NetworkDevice updateDevice(NetworkDevice nd) throws ConnectionException;

    boolean removeDevice(NetworkDevice nd) throws ConnectionException;

    boolean updateDeviceSIStatus(boolean status, MacAddress mac, IpAddress ip) throws ConnectionException;

    /** Replaces every stored credential by the given ones; passwords are stored encrypted. */
    List<SnmpKey> replaceAllDeviceSNMPCreds(List<SnmpKey> secInfos)
            throws ConnectionException, GeneralSecurityException;

    List<SnmpKey> getAllDeviceSNMPCred() throws ConnectionException, GeneralSecurityException;

    void updateQuarantineProps(QuarantinePropsInfo quarantinePropsInfo) throws ConnectionException;

    QuarantineProps findQuarantineProps() throws ConnectionException;

    /** This node's NIC record, created with placeholder values on first read. */
    NicInfo getNicInfo() throws ConnectionException;

    void setNicInfo(String desc, IpAddress nicip, MacAddress nicmac) throws ConnectionException;

    /** The global service-insertion status, created as true on first read. */
    boolean getSiGlobalConf() throws ConnectionException;

    void setSiGlobalConf(boolean status) throws ConnectionException;

    DisabledEntity createDisabledEntity(DataPathId dpid, List<Integer> vlans) throws ConnectionException;

    List<DisabledEntity> getAllDisabledEntities() throws ConnectionException;

    void updateDisabledEntity(DisabledEntity de) throws ConnectionException;

    boolean removeDisabledEntity(DisabledEntity de) throws ConnectionException;

    /** The first disabled entity of the datapath, or null. */
    DisabledEntity getDisabledEntities(DataPathId dpid) throws ConnectionException;

    void setGlobalConf(GlobalConfs confname, String confvalue);

    String getGlobalConf(GlobalConfs confname);
}
