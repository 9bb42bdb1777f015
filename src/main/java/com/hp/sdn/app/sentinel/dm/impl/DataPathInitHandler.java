/*
 * Handles a datapath-initialisation message: after checking that both the datapath id and its info
 * are present, it applies ACL rules built from the shared repository's current quarantine
 * properties, then posts a discovery message for the same datapath to the dispatcher and logs the
 * device's description fields.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.messages.DiscoverDataPathMsg;
import com.hp.sdn.app.sentinel.messages.InitDataPathMsg;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.msg.MessageHandler;
import com.hp.util.ip.IpAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPathInitHandler implements MessageHandler<InitDataPathMsg> {
	private static final Logger LOG = LoggerFactory.getLogger(DataPathInitHandler.class.getName());
	private final MessageDispatcher md;
	private final ControllerService cs;
	/**
	 * Shared singleton, so the quarantine properties read in handle are whatever was last set
	 * there, including values loaded from the database.
	 */
	CachedRepository repo;

	public DataPathInitHandler(final MessageDispatcher md, final ControllerService cs) {
		this.md = md;
		this.cs = cs;
		this.repo = CachedRepository.getInstance();
	}


    @Override
    public void handle(final InitDataPathMsg msg) {

        final DataPathId dpid = msg.getDpid();
        final DataPathInfo dpinfo = msg.getDpinfo();

        // Either value missing ends handling before any rule update or discovery request is made.
        if (null == dpid || null == dpinfo) {
            LOG.error("NULL dpid:{} or dpinfo:{} returning", dpid, dpinfo);
            return;
        }

		// push the quarantine ACL rules to the newly connected datapath
		OFRuleUtils.updateACLRulesOnDpid(repo.getQuarantinePropsInfo(), dpinfo,
				dpinfo.negotiated(), true, cs);

		final IpAddress ip = dpinfo.remoteAddress();

        //Request discovery of the new datapath
        md.post(new DiscoverDataPathMsg(dpid));

        LOG.info("Configuring DPID:{} IP:{} PV:{} Mfr:{} HwDesc:{} SwDesc:{} Ser:{} DTN:{}",
                dpid, ip, dpinfo.negotiated(), dpinfo.manufacturerDescription(),
                dpinfo.hardwareDescription(), dpinfo.softwareDescription(), dpinfo.serialNumber(), dpinfo.deviceTypeName());

    }
}
