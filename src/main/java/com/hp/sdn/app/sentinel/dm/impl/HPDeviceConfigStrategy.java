/*
 * Builds the description of an HP datapath from SNMP sysDescr and the controller's datapath info.
 * The firmware release parsed from sysDescr drives the rest: how VLANs are chosen and the
 * virtualization mode set in getVlans, which modes and channels are advertised, and whether a
 * service-insertion GRE tunnel is attempted. The shared CachedRepository singleton records the
 * device MAC with its virtualization mode and supplies NIC info, the global SI flag, known devices
 * and existing tunnels. getVlans must run before the MAC is recorded, since it is what sets the
 * virtualization mode. Tunnel setup runs last and is skipped for switches reached over OOBM.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.dm.SnmpService;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.model.DpInfo;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.model.VlanInfo;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedChannels;
import com.hp.sdn.app.sentinel.model.dt.DataPathSupportedModes;
import com.hp.sdn.app.sentinel.model.dt.FailureMode;
import com.hp.sdn.app.sentinel.model.dt.TunnelStatus;
import com.hp.sdn.app.sentinel.model.dt.VirtualizationMode;
import com.hp.sdn.app.sentinel.net.AddressUtils;
import com.hp.sdn.app.sentinel.snmp.SnmpDriver;
import com.hp.sdn.app.sentinel.snmp.SnmpException;
import com.hp.sdn.app.sentinel.snmp.SysDescr;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Triplet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HPDeviceConfigStrategy implements DeviceConfigStrategy {

	private static final Logger logger = LoggerFactory
			.getLogger(HPDeviceConfigStrategy.class.getName());

	/**
	 * A DPID whose VLAN field equals this value (4096) is treated as aggregate mode by
	 * inAggregateMode.
	 */
	private static final int AGGREGATE_VID = 0x1000;
	private static final CachedRepository repo = CachedRepository.getInstance();

	/**
	 * Model numbers matched against the parsed sysDescr field; a listed model never gets service
	 * insertion, even on firmware that supports tunnels.
	 */
	private static final String[] SI_NOTSUPPORTED_MODELS = { "J8693A",
			"J8692A", "J9473A", "J9472A", "J9471A", "J9470A", "J9311A",
			"J9310A", "J9452A", "J9451A", "J9265A", "J9264A", "J9263A",
			"J8992A" };

	private static final List<String> siNotSupportingDevs = Arrays
			.asList(SI_NOTSUPPORTED_MODELS);

	@Override
	public DeviceVendor vendor() {
		return DeviceVendor.HP;
	}

	@Override
	public DpInfo configure(DataPathInfo dpinfo, SnmpService svc,
			ControllerService cs, ApplicationContext appCtx)
			throws SnmpException {
		// A null input yields a null result rather than an exception, so callers must handle null.
		if (null == dpinfo) {
			logger.error("NULL dpinfo while trying to configure device skipping");
			return null;
		}
		DataPathId dpid = dpinfo.dpid();
		IpAddress remoteIp = dpinfo.remoteAddress();
		DpInfo dpi = new DpInfo();
		SnmpDriver sdrv = svc.getDriver(remoteIp, true);
		SysDescr sdesc = SysDescr.parse(sdrv.getSysDescr());
		logger.info("Parsed SNMP sysdescr IP:{} DPID:{} PV:{} {}",
				dpinfo.remoteAddress(), dpid, dpinfo.negotiated()
						.toDisplayString(), sdesc);
		// When sysDescr cannot be parsed, a substitute is built from the controller's hardware and
		// software descriptions, so later getters still have an object to read.
		if (null == sdesc) {
			// we will fill DPInfo with parts of it.
			sdesc = new SysDescr(dpinfo.hardwareDescription(), "",
					dpinfo.softwareDescription());

		}
		String jNumber = sdesc.getJnum();
		dpi.setModel(sdesc.getModel());
		logger.debug("manufacturer name is: "
				+ dpinfo.manufacturerDescription());
		dpi.setVendor(dpinfo.manufacturerDescription());
		dpi.setFirmwareVersion(sdesc.getFwver());
		dpi.setDevSecInfo(sdrv.getDeviceSecInfo());
		// The release is chosen from the firmware string and selects both the VLAN strategy and
		// the capability set below.
		FirmwareRelease fr = FirmwareRelease.getRelease(sdesc.getFwver());

		logger.debug("Device {} is running on {} fw revision", remoteIp, fr.toString());

		dpi.addVlans(getVlans(sdrv, dpi, dpid, fr));
		
		// Runs after getVlans so the repository stores the virtualization mode that call decided.
		repo.addHpDeviceMac(dpid.getMacAddress(), dpi.getVirtMode());

		boolean isConnectedViaOOBM = sdrv.isOOBM();
		// SI needs all three: firmware with tunnel support, a model not in the excluded list, and
		// a non-OOBM connection.
		boolean isSupportingSI = FirmwareRelease.isTunnelSupported(sdesc
				.getFwver())
				&& (!siNotSupportingDevs.contains(jNumber))
				&& (!isConnectedViaOOBM);
		// COLORADO gets inspect and normal over OpenFlow; MEMPHIS adds audit and the mirror
		// channel; the three later releases add the SI channel when supported. An unknown release
		// gets no modes or channels but still has its SI flag set below.
		switch (fr) {

		case COLORADO:
			dpi.addSupportedModes(DataPathSupportedModes.INSPECT);
			dpi.addSupportedModes(DataPathSupportedModes.NORMAL);
			dpi.addSupportedChannels(DataPathSupportedChannels.OPEN_FLOW);
			dpi.setFailMode(FailureMode.UNKNOWN);
			break;

		case MEMPHIS:
			dpi.addSupportedModes(DataPathSupportedModes.INSPECT);
			dpi.addSupportedModes(DataPathSupportedModes.NORMAL);
			dpi.addSupportedModes(DataPathSupportedModes.AUDIT);
			dpi.addSupportedChannels(DataPathSupportedChannels.OPEN_FLOW);
			dpi.addSupportedChannels(DataPathSupportedChannels.MIRROR);
			dpi.setFailMode(FailureMode.UNKNOWN);
			break;

		case NASHVILLE:
		case ORLANDO:
		case PORTLAND:
			dpi.addSupportedModes(DataPathSupportedModes.INSPECT);
			dpi.addSupportedModes(DataPathSupportedModes.NORMAL);
			dpi.addSupportedModes(DataPathSupportedModes.AUDIT);
			dpi.addSupportedChannels(DataPathSupportedChannels.OPEN_FLOW);
			dpi.addSupportedChannels(DataPathSupportedChannels.MIRROR);
			if (isSupportingSI) {
				dpi.addSupportedChannels(DataPathSupportedChannels.SERVICE_INSERTION);
			}
			break;

		default:
			logger.warn("Unsupported firmware version");
			break;

		}
		dpi.setSiTunnelSupported(isSupportingSI);

		logger.debug("Device [{}] supports SI tunnel [{}]", remoteIp,
				isSupportingSI);

		// Over OOBM no tunnel setup is attempted, and the tunnel status stays unset.
		if (!isConnectedViaOOBM) {
			configureTunnels(dpi, remoteIp, fr, sdrv, appCtx);

		}
		return dpi;
	}

	/**
	 * Gives up early when SI is globally off, when the device already has an SI tunnel (marked
	 * created), or when a known device has SI turned off. An unknown device proceeds. The local
	 * end is the configured NIC address if it is determined. Otherwise it is the outgoing address
	 * toward the switch, then the interface bound to the gateway.
	 */
	private void configureTunnels(DpInfo dpi, IpAddress remoteIp,
			FirmwareRelease fr, SnmpDriver sdrv, ApplicationContext appCtx) {
		IpAddress localIp = null;
		Triplet<String, IpAddress, MacAddress> nicInfo = repo.getNicInfo();
		
		boolean siStatus = repo.isSiEnabledGlobally();

		logger.debug("SI Enabled globally : [{}]", siStatus);
		
		logger.debug("Global Tunnel Terminating Address [{}]", null == nicInfo.getSecond()
				|| nicInfo.getSecond().isUndetermined() ? "Default" : nicInfo.getSecond());

		NetworkDevice nd = repo.getNetworkDeviceByIP(remoteIp);

		if (!siStatus) {
			logger.info("SI is globally disabled.. not creating tunnel");
			return;
		} else if (null != nd) {
			// SI is globally enabled here
			Tunnel tunnel = repo.getSItunnelForIP(nd.getIpAddress());

			// An existing tunnel is reported as created and not rebuilt.
			if (null != tunnel) {
				logger.info(
						"Tunnel[{}] between remote[{}] and local[{}] already exists",
						tunnel.key(), tunnel.remoteIp(), tunnel.localIp());

				dpi.setTunnelStatus(TunnelStatus.TUNNEL_CREATED);
				return;
			} else {
				if(!nd.getSiStatus()){
					return;
				}
			}
		}

		if (null == nicInfo.getSecond()
				|| nicInfo.getSecond().isUndetermined()) {
			UniformPair<IpAddress, MacAddress> lintf = AddressUtils
					.getOutgoingAddress(remoteIp, appCtx.getTeamIp());
			if (null == lintf) {
				lintf = AddressUtils.getInterfaceBindedToGateway(appCtx
						.getTeamIp());
			}
			if (null != lintf)
				localIp = lintf.getFirst();

		} else {
			localIp = nicInfo.getSecond();
		}
		// Without a local address no tunnel is built, and the tunnel status stays unset.
		if (null == localIp) {
			logger.warn(
					"Unable to find local interface for switch {} - Tunnels might not be established",
					remoteIp);
			return;
		}
		TunnelFactory tf = new TunnelFactory(localIp, remoteIp, fr, sdrv);
		fillTunnels(tf, dpi, remoteIp);

	}

	private boolean inAggregateMode(DataPathId dpid) {

		return (dpid.getVid().toInt() == AGGREGATE_VID);
	}

	/**
	 * Returns the VLANs the device is treated as covering, and sets the virtualization mode as a
	 * side effect.
	 */
	private List<VlanInfo> getVlans(SnmpDriver sdrv, DpInfo dpi,
			DataPathId dpid, FirmwareRelease fr) throws SnmpException {
		List<VlanInfo> vilist = sdrv.getVlans();

		switch (fr) {
		case COLORADO:
		case MEMPHIS:
		case NASHVILLE:
		case ORLANDO:

			// For these releases the mode comes from the DPID alone: VID 4096 gives AGGREGATE,
			// anything else VIRTUALIZED.
			dpi.setVirtMode(inAggregateMode(dpid) ? VirtualizationMode.AGGREGATE
					: VirtualizationMode.VIRTUALIZED);

			return getVlansUsingDpid(vilist, dpi.getVirtMode(), dpid);

		// PORTLAND asks the switch itself whether this is an aggregate instance, instead of
		// reading the DPID.
		case PORTLAND:
			// For portland we will fetch member VLANS if configuration is
			// not aggregate mode
			dpi.setVirtMode(sdrv.checkIfAggregateInstance() ? VirtualizationMode.AGGREGATE
					: VirtualizationMode.VIRTUALIZED);

			if (dpi.getVirtMode().equals(VirtualizationMode.AGGREGATE)) {
				return vilist;
			}

			List<VlanInfo> memberVlans = getVlansUsingMemberVlanOid(sdrv,
					vilist, dpid);
			
			// More than one member VLAN means MULTIVLAN; e.g. members 5 and 7 give MULTIVLAN, a
			// single member stays VIRTUALIZED, and no members give an empty list.
			if (memberVlans != null && !memberVlans.isEmpty() && memberVlans.size() > 1) {
				dpi.setVirtMode(VirtualizationMode.MULTIVLAN);
			}

			return memberVlans;

		default:
			return vilist;
		}

	}

	/**
	 * In aggregate mode the full list is returned. Otherwise only the VLAN whose ID equals the
	 * DPID's VID is kept, e.g. VID 10 over VLANs 1, 10, 20 gives [10]. No match gives an empty
	 * list.
	 */
	private List<VlanInfo> getVlansUsingDpid(List<VlanInfo> vilist,
			VirtualizationMode vmode, DataPathId dpid) {
		List<VlanInfo> retList = new ArrayList<>();

		if (vmode == VirtualizationMode.AGGREGATE) {
			return vilist;
		}

		int vid = dpid.getVid().toInt();
		for (VlanInfo v : vilist) {
			if (v.getVlanId() == vid) {
				retList.add(v);
				break;
			}
		}

		return retList;
	}

	/**
	 * Keeps the switch's VLAN order: VLANs 1, 5, 7 with members [7, 5] give [5, 7]. Members absent
	 * from the list are dropped, and a member repeated in the SNMP result adds the VLAN once per
	 * repetition.
	 */
	private List<VlanInfo> getVlansUsingMemberVlanOid(SnmpDriver sdrv,
			List<VlanInfo> vilist, DataPathId dpid) throws SnmpException {
		List<VlanInfo> retList = new ArrayList<>();
		List<Integer> memberVlans = sdrv.getMemberVlans(dpid);

		for (VlanInfo v : vilist) {
			for (Integer memberVlan : memberVlans) {
				if (v.getVlanId() == memberVlan.intValue()) {
					retList.add(v);
				}
			}
		}

		return retList;
	}

	/**
	 * With tunnel-capable firmware the factory builds the GRE tunnel over SNMP. An SNMP failure is
	 * logged and recorded as TUNNEL_CREATION_FAILED rather than thrown. Without support, the
	 * repository's SI tunnel association for the switch IP is removed.
	 */
	private DpInfo fillTunnels(TunnelFactory factory, DpInfo dpi,
			IpAddress remoteIp) {
		FirmwareRelease fw = factory.getFw();
		if (fw.isTunnelSupported()) {
			try {

				dpi.setGreTunnel(factory.getGRETunnel());
				dpi.setTunnelStatus(TunnelStatus.TUNNEL_CREATED);

			} catch (SnmpException se) {
				logger.error("Exception creating GRE Tunnel: {}", se);
				dpi.setTunnelStatus(TunnelStatus.TUNNEL_CREATION_FAILED);
			}
		} else {
			// This is a case when SI is enabled but not supported by the
			// provided switch
			repo.unrelelateIpSItunnel(remoteIp);
		}
		return dpi;
	}

}
