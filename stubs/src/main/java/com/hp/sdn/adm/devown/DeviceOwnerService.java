// Stand-in for the controller's device-ownership service (com.hp.sdn.adm.devown). This controller
// is the only node, so it owns every datapath connected to the ControllerService stand-in: a
// connect fires OWNERSHIP_ACQUIRED and a disconnect OWNERSHIP_LOST to the listeners.
package com.hp.sdn.adm.devown;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.util.ip.IpAddress;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class DeviceOwnerService {

    private final ControllerService cs;
    private final SystemInformationService sysInfo;
    private final List<DeviceOwnerListener> listeners = new CopyOnWriteArrayList<>();

    public DeviceOwnerService(ControllerService cs, SystemInformationService sysInfo) {
        this.cs = cs;
        this.sysInfo = sysInfo;
        cs.addConnectionListener((info, connected) -> {
            DeviceOwnerEvent e = new DeviceOwnerEvent(connected ? DeviceOwnerEvent.Type.OWNERSHIP_ACQUIRED
                    : DeviceOwnerEvent.Type.OWNERSHIP_LOST, info.dpid(), info.remoteAddress());
            listeners.forEach(l -> l.ownerChanged(e));
        });
    }

    public void addListener(DeviceOwnerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DeviceOwnerListener listener) {
        listeners.remove(listener);
    }

    /** Whether this controller owns the datapath: whether it is connected. */
    public boolean isOwner(DataPathId dpid) {
        return cs.getAllDataPathInfo().stream().anyMatch(i -> i.dpid().equals(dpid));
    }

    /** The datapaths the controller at {@code address} owns: all connected ones for this node. */
    public List<OwnerState> ownedByController(IpAddress address) {
        if (!sysInfo.getSystem().address().equals(address)) {
            return List.of();
        }
        return cs.getAllDataPathInfo().stream().map(i -> new OwnerState(i.dpid(), i.remoteAddress()))
                .collect(Collectors.toList());
    }
}
