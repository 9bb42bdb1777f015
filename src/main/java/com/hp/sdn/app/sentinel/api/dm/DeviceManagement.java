package com.hp.sdn.app.sentinel.api.dm;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.transport.TunnelHealthListener;
import com.hp.sdn.app.sentinel.data.Result;
import com.hp.sdn.app.sentinel.model.DataPath;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.model.SnmpKey;
import com.hp.sdn.app.sentinel.model.Vlan;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Triplet;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * The switches this application manages: the SNMP credentials used to discover them, the model
 * of devices, datapaths and VLANs, DNS inspection on or off per application, datapath or VLAN,
 * service insertion (GRE tunnels to the controller), and the quarantine answer settings.
 */
public interface DeviceManagement {

    /** The stored SNMPv3 credentials (at most three). */
    List<SnmpKey> getDeviceSecurityInfo();

    /** Adds a credential; a fourth, an empty user name or a duplicate: CompletionException INVALID. */
    void addDeviceSecurityInfo(SnmpKey devSecInfo);

    /** Replaces the credential of that id; unknown id, empty user name or duplicate: INVALID. */
    void updateDeviceSecurityInfo(String devSecInfoId, SnmpKey devSecInfo);

    /** Removes the credential of that id; unknown id: INVALID. */
    void removeDeviceSecurityInfo(String devSecInfoId);

    Set<NetworkDevice> getDevices();

    Set<DataPath> getDataPaths();

    Set<Vlan> getVlans();

    /** The datapaths connected to the controller. */
    Set<DataPathInfo> getAllDataPathInfo();

    void addModelChangeListener(ModelChangeListener listener);

    void removeModelChangeListener(ModelChangeListener listener);

    void addTunnelListener(TunnelHealthListener listener);

    void removeTunnelListener(TunnelHealthListener listener);

    /** Inspects DNS on every datapath again. */
    boolean enableAll();

    /** Stops inspecting DNS on every datapath. */
    boolean disableAll();

    boolean enable(DataPathId dpid);

    boolean disable(DataPathId dpid);

    boolean isEnabled(DataPathId dpid);

    boolean enable(DataPathId dpid, int vid);

    boolean disable(DataPathId dpid, int vid);

    boolean isEnabled(DataPathId dpid, int vid);

    QuarantinePropsInfo getQuarantinePropsInfo();

    /** Stores the settings and updates the ACL rules of the datapaths. */
    void setQuarantinePropsInfo(QuarantinePropsInfo info);

    /** Whether service insertion is on for the whole team. */
    boolean getSIStatus();

    /** Switches service insertion on or off for the whole team; the outcome per local device. */
    Future<List<Result<NetworkDevice>>> setGlobalSIStatus(boolean status);

    void enableSI(NetworkDevice nd);

    void disableSI(NetworkDevice nd);

    void updateSIStatus(IpAddress ip, MacAddress mac, boolean status);

    /** The devices that can take a service-insertion tunnel and have a datapath connected. */
    Set<NetworkDevice> getSISupportedDevices();

    /** The controller NIC the tunnels end on: description, address and MAC. */
    Triplet<String, IpAddress, MacAddress> getTunnelTerminatingNic();

    /** Moves the tunnels to another controller NIC; the outcome per local device. */
    Future<List<Result<NetworkDevice>>> changeTunnelTerminationNic(Triplet<String, IpAddress, MacAddress> nic);

    /** Forgets a device none of whose datapaths is connected. */
    void removeDevice(NetworkDevice nd);

    /** Forgets a datapath that is not connected. */
    void removeDataPath(DataPath dp);

    MessageDispatcher getDispatcher();
}
