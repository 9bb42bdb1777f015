package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.OpenflowException;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.adm.devown.DeviceOwnerService;
import com.hp.sdn.adm.devown.OwnerState;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.messages.UpdateACLRuleMsg;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.util.dcord.Node;
import com.hp.util.ip.IpAddress;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class will apply/remove the ACL rule 
 * as and when a configuration is ready.
 *
 */

public class ACLRuleUpdateHandler implements MessageHandler<UpdateACLRuleMsg> {
	
	
	/** The logger. */
	private static final Logger logger = LoggerFactory.getLogger(ACLRuleUpdateHandler.class.getName());
	
	
	/** The controller service. */
	private final ControllerService ctrlSvc;
	
	
	/** The application context */
	private final ApplicationContext appCtx;
	
	
	/** Device Ownership service **/
	private final DeviceOwnerService devOwnService;
	
	
	/** SystemInfoService **/
	private final SystemInformationService sysInfoSvc;
	
	
	/** NorthernLightDbService **/
	private final NorthernLightDbService nlDbSvc;

	/** Source node from which this msg has arrived */
	private Node srcNode = null;

	
	
	/**
	 * Instantiates a new ACL rule update handler.
	 *
	 * @param ctrlSvc the controller service object
	 * @param appCtx the application context
	 * @param devOwnService DeviceOwnerService object
	 * @param sysInfoSvc SystemInfoSvc object
	 * @param nlDbSvc NDBSvc object
	 */
	public ACLRuleUpdateHandler(ControllerService ctrlSvc, ApplicationContext appCtx, DeviceOwnerService devOwnService,
				SystemInformationService sysInfoSvc, NorthernLightDbService nlDbSvc) {
		this.ctrlSvc = ctrlSvc;
		this.appCtx = appCtx;
		this.devOwnService = devOwnService;
		this.sysInfoSvc = sysInfoSvc;
		this.nlDbSvc = nlDbSvc;
	
	}

	
	/**
	 * Pushes the ACL changes to the datapaths first, then stores the new props in the cache. Only
	 * a message whose node is local also writes them to the database, so each change is persisted
	 * once and not by every node that receives it.
	 */
	@Override
	public void handle(UpdateACLRuleMsg msg) {
		logger.info("Received event {}", msg);
		
		CachedRepository repo = CachedRepository.getInstance();
		QuarantinePropsInfo newQuarantinePropsInfo = msg.getNewQuarantinePropsInfo();
		
		updateACLRulesForAllDps(msg.getOldQuarantinePropsInfo(), msg.getNewQuarantinePropsInfo());
		
		// Updating the Quarantine Props Info in Cached Repo.
		repo.setQuarantinePropsInfo(newQuarantinePropsInfo);

		// Saving the Quarantine Props Info in Northern Light Db.
		srcNode = msg.getNode();
		// A message with no node never reaches the database; only the cache and the flow rules are
		// updated.
		if(null != srcNode && srcNode.isLocal()){
			try {
				nlDbSvc.updateQuarantineProps(newQuarantinePropsInfo);
			} catch (ConnectionException e) {
				// A failed database write is only logged. The cache and the switches already hold
				// the new props, so they can differ from what is stored.
				logger.error("Exception occured while findorcreate quarantine props from db - {}", e.getCause());
			}
		}
	}

	
	/**
	 * Works out which IPs need an ACL rule added or removed between the old and new props, then
	 * sends those changes to every datapath this controller owns.
	 */
	private void updateACLRulesForAllDps(QuarantinePropsInfo oldQuarantinePropsInfo, 
			QuarantinePropsInfo newQuarantinePropsInfo) {
		Set<IpAddress> ipaddressAdded = new HashSet<IpAddress>();
		Set<IpAddress> ipaddressRemoved = new HashSet<IpAddress>();
		logger.debug("Updating the ACL rules ..");
		logger.debug("Old Quarantine props - {}", oldQuarantinePropsInfo.toDebugString());
		logger.debug("New Quarantine props - {}", newQuarantinePropsInfo.toDebugString());
		// Falls back to loopback if the host address cannot be resolved. Any redirect IP equal to
		// this host's address is never added or removed, because it gets no ACL rule.
		String address = "127.0.0.1";
		IpAddress localHostIp = IpAddress.valueOf(address);
		try {
			address = InetAddress.getLocalHost().getHostAddress();
			localHostIp = IpAddress.valueOf(address);
		} catch (UnknownHostException e) {
			logger.warn("Unable to retrive localhost ip address");
		}
		
		// Going from REDIRECT to NXDOMAIN drops both old redirect IPs. An NXDOMAIN to NXDOMAIN
		// change leaves the redirect rules alone.
		if(newQuarantinePropsInfo.getResType().equals(QuarantinePropsInfo.ResponseType.NXDOMAIN) && 
				oldQuarantinePropsInfo.getResType().equals(QuarantinePropsInfo.ResponseType.REDIRECT)) {
			// the ACL rules for the old redirect IPs must be removed.
			IpAddress blackListredirectIp = oldQuarantinePropsInfo.getBlackListredirectIp();
			IpAddress greyListredirectIp =  oldQuarantinePropsInfo.getGreyListredirectIp();
			
			if(!blackListredirectIp.equals(localHostIp)) {
				ipaddressRemoved.add(blackListredirectIp);
			}
			
			if(!greyListredirectIp.equals(localHostIp)) {
				ipaddressRemoved.add(greyListredirectIp);
			}
		}
		
		if(newQuarantinePropsInfo.getResType().equals(QuarantinePropsInfo.ResponseType.REDIRECT)) {
			if(oldQuarantinePropsInfo.getResType().equals(QuarantinePropsInfo.ResponseType.NXDOMAIN)) {
				// the ACL rules for the new redirect IPs can be added.
				IpAddress blackListredirectIp = newQuarantinePropsInfo.getBlackListredirectIp();
				IpAddress greyListredirectIp =  newQuarantinePropsInfo.getGreyListredirectIp();
				
				if(!blackListredirectIp.equals(localHostIp)) {
					ipaddressAdded.add(blackListredirectIp);
				}
				
				if(!greyListredirectIp.equals(localHostIp)) {
					ipaddressAdded.add(greyListredirectIp);
				}
			}
			
			// For REDIRECT to REDIRECT, only a redirect IP that changed is swapped. An unchanged
			// IP keeps its rule.
			if(oldQuarantinePropsInfo.getResType().equals(QuarantinePropsInfo.ResponseType.REDIRECT)) {
				IpAddress oldBlackListredirectIp = oldQuarantinePropsInfo.getBlackListredirectIp();
				IpAddress newBlackListredirectIp = newQuarantinePropsInfo.getBlackListredirectIp();
				
				if(!oldBlackListredirectIp.equals(newBlackListredirectIp)) {
					if(!oldBlackListredirectIp.equals(localHostIp)) {
						ipaddressRemoved.add(oldBlackListredirectIp);
					}
					
					if(!newBlackListredirectIp.equals(localHostIp)) {
						ipaddressAdded.add(newBlackListredirectIp);
					}
				}
				
				IpAddress oldGreyListredirectIp = oldQuarantinePropsInfo.getGreyListredirectIp();
				IpAddress newGreyListredirectIp = newQuarantinePropsInfo.getGreyListredirectIp();
				
				if(!oldGreyListredirectIp.equals(newGreyListredirectIp)) {
					if(!oldGreyListredirectIp.equals(localHostIp)) {
						ipaddressRemoved.add(oldGreyListredirectIp);
					}
					
					if(!newGreyListredirectIp.equals(localHostIp)) {
						ipaddressAdded.add(newGreyListredirectIp);
					}
				}
			}
		}
		
		
		// Allowed-IP diff: with old {A, B} and new {B, C}, C is added and A is removed, while B is
		// left alone.
		Set<IpAddress> oldACLList = oldQuarantinePropsInfo.getAllowedIps();
		Set<IpAddress> newACLList = newQuarantinePropsInfo.getAllowedIps();
		
		logger.debug("oldACLList - {}", oldACLList);
		logger.debug("newACLList - {}", newACLList);
		
		for(IpAddress newACLIp : newACLList) {
			if(!oldACLList.contains(newACLIp)) {
				// This means we must apply ACL rule for this
				// IP address.
				ipaddressAdded.add(newACLIp);
			}
		}
		
		for(IpAddress oldACLIp : oldACLList) {
			if(!newACLList.contains(oldACLIp)) {
				// This means we have to remove ACL rule for this IP address.
				ipaddressRemoved.add(oldACLIp);
			}
		}
		logger.debug("Ip's added - {}", ipaddressAdded);
		logger.debug("Ip's removed - {}", ipaddressRemoved);
		
		// An IP that lands in both sets, such as an old black-list IP reused as the new grey-list
		// IP, keeps its rule.
		ipaddressRemoved.removeAll(ipaddressAdded);
		Set<DataPathInfo> pathInfos = getAllLocalDataPathInfos();
		for(DataPathInfo dpinfo : pathInfos) {
			for(IpAddress ipadded : ipaddressAdded) {
				// A failed flow mod is logged inside apply and remove, so one bad datapath does
				// not stop the others.
				applyACLRule(dpinfo, dpinfo.negotiated(), ipadded);
			}
			for(IpAddress ipremoved: ipaddressRemoved) {
				removeACLRule(dpinfo, dpinfo.negotiated(), ipremoved);
			}
		}
		ipaddressAdded.clear();
		ipaddressRemoved.clear();
	}

	
	private void applyACLRule(DataPathInfo dpinfo, ProtocolVersion pv, IpAddress allowedIp) {
		OfmMutableFlowMod addACLFmod = OFRuleUtils.createACLRuleFlowMod(pv, allowedIp);
		DataPathId dpid = dpinfo.dpid();
		try {
			ctrlSvc.sendFlowMod((OfmFlowMod) addACLFmod.toImmutable(), dpid, 
					NPFlowClassRegistrar.aclClass);
		} catch (OpenflowException ope) {
			logger.error("Exception occured while pushing flowmod for DPID [{}]", dpid, ope);
		}
	}
	
	
	private void removeACLRule(DataPathInfo dpinfo, ProtocolVersion pv, IpAddress allowedIp) {
		OfmMutableFlowMod removeACLFmod = OFRuleUtils.createDeleteACLRuleFlowMod(pv, allowedIp);
		DataPathId dpid = dpinfo.dpid();
		try {
			ctrlSvc.sendFlowMod((OfmFlowMod) removeACLFmod.toImmutable(), dpid, 
					NPFlowClassRegistrar.aclClass);
		} catch (OpenflowException ope) {
			logger.error("Exception removing ACL rule for DPID [{}]", dpid, ope);
		}
	}
	
	
	
	/**
	 * 
	 * Get the list of Datapath only belonging to this controller 
	 * 
	 * @return the data path infos owned by this controller
	 */
	public Set<DataPathInfo> getAllLocalDataPathInfos() {
		Set<DataPathInfo> dpinfos = new HashSet<DataPathInfo>();
		// When teamed, only the datapaths this controller owns are included, so each switch gets
		// its rules from one controller. When not teamed, every datapath the controller knows
		// about is included.
		if(appCtx.isTeamed()) {
			List<OwnerState> devicesOwnedByController = devOwnService.ownedByController(sysInfoSvc.getSystem().address());
			for(OwnerState os : devicesOwnedByController) {
				DataPathInfo dpinfo = ctrlSvc.getDataPathInfo(os.dataPathId());
				dpinfos.add(dpinfo);
			}
		} else {
			dpinfos = ctrlSvc.getAllDataPathInfo();
		}
		
		return dpinfos;
	}
	
	
}
