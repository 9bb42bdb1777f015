/*
 * Drives the application through a global disable and enable, a disable and enable of one
 * datapath, and a disable of one VLAN that must outlast a restart. Along the way it checks the
 * stored APP_DISABLED setting, the command sent to the rule refresher and the divert and VLAN
 * flows left on two connected datapaths. A handler on the MessageDispatcher copies the type of
 * each RuleRefresherUpdateMsg into a queue, and the test takes those types off the queue in the
 * order they were posted.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.dm.NorthernLightDbService;
import com.hp.sdn.app.sentinel.messages.MsgType;
import com.hp.sdn.app.sentinel.messages.RuleRefresherUpdateMsg;
import com.hp.sdn.app.sentinel.model.GlobalConfs;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.launcher.Launcher;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EnableDisableTest extends DeviceTestBase {

    /**
     * A LinkedBlockingQueue lets the dispatcher handler add message types while the test waits for
     * them with a timeout; types come out in the order they were posted.
     */
    private final BlockingQueue<MsgType> refresher = new LinkedBlockingQueue<>();

    /**
     * Waits up to five seconds and returns null on timeout, so a missing message fails the next
     * assertEquals instead of hanging the test.
     */
    private MsgType nextRefresherCommand() throws InterruptedException {
        return refresher.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void applicationDatapathAndVlanAreDisabledAndEnabled() throws Exception {
        NorthernLightDbService db = Launcher.service(NorthernLightDbService.class);
        // Registered before disableAll is called, so the SUSPEND_RULE_REFRESH message it posts
        // can't be missed.
        Launcher.service(MessageDispatcher.class).addMsgHandler(RuleRefresherUpdateMsg.class,
                m -> refresher.add(m.getMessageType()));
        DataPathInfo a = ovs(1);
        DataPathInfo b = h3c(2, 10, 20);
        connect(a, b);

        assertTrue(dm.disableAll());
        assertEquals("true", db.getGlobalConf(GlobalConfs.APP_DISABLED));
        assertEquals(MsgType.SUSPEND_RULE_REFRESH, nextRefresherCommand());
        // Disabling everything must leave no divert flow on either datapath; enabling must put
        // back exactly one on each.
        assertEquals(Set.of(), flows(a, DIVERT));
        assertEquals(Set.of(), flows(b, DIVERT));
        assertEquals(DataPathCurrentMode.DISABLED, mode(b));
        assertTrue(dm.enableAll());
        assertEquals("false", db.getGlobalConf(GlobalConfs.APP_DISABLED));
        assertEquals(MsgType.RESUME_RULE_REFRESH, nextRefresherCommand());
        assertEquals(1, flows(a, DIVERT).size());
        assertEquals(1, flows(b, DIVERT).size());

        // a datapath disabled and enabled again is inspected again
        assertTrue(dm.disable(a.dpid()));
        // The per-datapath mode change is awaited rather than asserted at once, because it is only
        // seen some time after disable returns.
        await(() -> mode(a) == DataPathCurrentMode.DISABLED);
        assertFalse(dm.isEnabled(a.dpid()));
        assertEquals(Set.of(), flows(a, DIVERT));
        assertTrue(dm.enable(a.dpid()));
        await(() -> mode(a) == DataPathCurrentMode.INSPECTING_OF);
        assertEquals(1, flows(a, DIVERT).size());

        // a VLAN is disabled, stays disabled over a restart, and is enabled
        assertTrue(dm.disable(b.dpid(), 10));
        await(() -> !dm.isEnabled(b.dpid(), 10));
        // While VLAN 10 is disabled, b carries exactly one VLAN rule matching VLAN_VID=10.
        assertEquals(1, flows(b, VLAN_RULE + " match=[ETH_TYPE=IPv4, VLAN_VID=10,").size());
        restart();
        connect(a, b);
        // The same single VLAN 10 rule must come back after the restart and reconnect, which shows
        // the disabled state was kept; VLAN 20 on the same datapath stays enabled.
        await(() -> flows(b, VLAN_RULE + " match=[ETH_TYPE=IPv4, VLAN_VID=10,").size() == 1);
        assertTrue(dm.isEnabled(b.dpid(), 20));
        assertTrue(dm.enable(b.dpid(), 10));
        await(() -> dm.isEnabled(b.dpid(), 10));
        // Once VLAN 10 is enabled again, no VLAN rule for any VLAN is left on b.
        assertEquals(Set.of(), flows(b, VLAN_RULE));
    }
}
