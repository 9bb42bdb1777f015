/*
 * Exercises service-insertion tunnels between dm and the switch agents. Enabling SI writes a
 * tunnel row on the agent, moves the datapath to INSPECTING_SI and points the DNS divert at port
 * 1. When heartbeats to a TunnelPeer go unanswered, the datapath drops back to INSPECTING_OF and
 * the divert points at the controller. settings() shrinks the heartbeat interval, timeout and
 * retry values so these changes land within the await windows. Further tests cover a peer that
 * connects again, a new tunnel termination NIC, the retry rule for declaring a tunnel down, and a
 * heartbeat manager that is started again.
 */
package com.hp.sdn.app.sentinel.dm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.api.transport.TunnelStateChangeEvent.State;
import com.hp.sdn.app.sentinel.messages.TunnelHeartBeatMsg;
import com.hp.sdn.app.sentinel.messages.TunnelHeartBeatMsg.TunnelHealth;
import com.hp.sdn.app.sentinel.model.NetworkDevice;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.snmp.SnmpUtils;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.tuple.Triplet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServiceInsertionTest extends DeviceTestBase {

    /**
     * Remote-address entry of tunnel row 1 on the switch agent.
     */
    private static final String TUNNEL_1 = SnmpUtils.SI_TUNNEL_REMOTE + ".1";
    private static final MacAddress NO_MAC = MacAddress.valueOf("00:00:00:00:00:00");

    @Override
    protected Map<String, Map<String, Object>> settings() {
        // Small interval, timeout and retry values keep heartbeat verdicts well within the
        // five-second polls used below.
        return Map.of(TunnelHeartbeatManager.class.getName(), Map.of("tunnel.heartbeat.interval", 100,
                "tunnel.heartbeat.timeout", 50, "tunnel.heartbeat.retry", 4));
    }

    private NetworkDevice device(DataPathInfo dp) {
        // Matches the device by management address; get() throws if no device with that address is
        // known.
        return dm.getDevices().stream().filter(d -> d.getIpAddress().equals(dp.remoteAddress())).findFirst().get();
    }

    /** The output of the last DNS divert rule sent to the datapath. */
    private String divertOutput(DataPathInfo dp) {
        // Keeps only the flow mods that contain DIVERT, takes the last one and extracts the word
        // after OUTPUT:, for example "1" for the tunnel port or the controller port's name.
        List<String> mods = cs.sent(dp.dpid()).stream().map(Object::toString).filter(m -> m.contains(DIVERT)).toList();
        return mods.get(mods.size() - 1).replaceAll(".*OUTPUT:(\\w+).*", "$1");
    }

    @Test
    public void siTunnelCarriesInspectionWhileHeartbeatsComeBack() throws Exception {
        List<State> events = new CopyOnWriteArrayList<>();
        dm.addTunnelListener(e -> events.add(e.getTunnelState()));
        // SI starts off globally, so the datapath connects without a tunnel, as the null TUNNEL_1
        // entry confirms; get() waits for the returned result.
        dm.setGlobalSIStatus(false).get();
        DataPathInfo dp = hp(3);
        connect(dp);
        assertNull(agent(3).get(TUNNEL_1));
        try (TunnelPeer peer = new TunnelPeer()) {
            dm.setGlobalSIStatus(true).get();
            dm.enableSI(device(dp));
            await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_SI);
            assertEquals(IpAddress.LOOPBACK_IPv4, agent(3).get(TUNNEL_1));
            assertTrue(events.contains(State.SI_TUNNEL_CREATED));
            // With SI active, the divert rule sends traffic out port 1 instead of to the
            // controller.
            assertEquals("1", divertOutput(dp));

            await(() -> peer.beats(dp.remoteAddress()) > 2);
            // With echo off, heartbeats go unanswered, so the datapath falls back to OpenFlow
            // inspection and the divert output becomes the controller port; turning echo back on
            // restores SI.
            peer.echo = false;
            await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_OF);
            assertEquals(Port.CONTROLLER.toString(), divertOutput(dp));
            peer.echo = true;
            await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_SI);

            dm.disableSI(device(dp));
            // Disabling SI must remove tunnel row 1 and raise SI_TUNNEL_REMOVED before the mode
            // returns to INSPECTING_OF.
            await(() -> agent(3).get(TUNNEL_1) == null && events.contains(State.SI_TUNNEL_REMOVED));
            await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_OF);
        }
    }

    @Test
    public void heartbeatsReachAPeerThatConnectsAgain() throws Exception {
        dm.setGlobalSIStatus(true).get();
        DataPathInfo dp = hp(6);
        connect(dp);
        try (TunnelPeer peer = new TunnelPeer()) {
            dm.enableSI(device(dp));
            await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_SI);
            await(() -> peer.beats(dp.remoteAddress()) > 2);
        }
        // Closing the first peer stops the replies and drops the datapath to INSPECTING_OF;
        // heartbeats keep going and reach the second peer, which brings SI back.
        await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_OF);
        try (TunnelPeer peer = new TunnelPeer()) {
            await(() -> peer.beats(dp.remoteAddress()) > 0);
            await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_SI);
        }
    }

    @Test
    public void tunnelTerminatingNicIsChangedAndReadBack() throws Exception {
        dm.setGlobalSIStatus(true).get();
        DataPathInfo dp = hp(4);
        connect(dp);
        dm.enableSI(device(dp));
        await(() -> device(dp).getSiStatus());

        // The finally block restores the default NIC, so later tests see the original tunnel
        // endpoint even if an assertion fails.
        Triplet<String, IpAddress, MacAddress> nic = Triplet.valueOf("lo", IpAddress.valueOf("127.0.0.2"), NO_MAC);
        try {
            dm.changeTunnelTerminationNic(nic).get().forEach(r -> assertNull(r.getError()));
            assertEquals(nic, dm.getTunnelTerminatingNic());
            // Changing the NIC moves the tunnel to row 2 with the new remote address and removes
            // row 1.
            assertEquals(IpAddress.valueOf("127.0.0.2"), agent(4).get(SnmpUtils.SI_TUNNEL_REMOTE + ".2"));
            assertNull(agent(4).get(TUNNEL_1));
        } finally {
            dm.changeTunnelTerminationNic(Triplet.valueOf("default", IpAddress.UNDETERMINED_IPv4, NO_MAC)).get();
        }
    }

    @Test
    public void tunnelIsDownOnlyAfterRetryHeartbeatsInARowGoUnanswered() throws Exception {
        DataPathInfo dp = hp(5);
        BlockingQueue<TunnelHealth> verdicts = new LinkedBlockingQueue<>();
        // Only verdicts for this datapath's tunnel are queued, so heartbeats to other switches
        // can't disturb the sequence below.
        Launcher.service(MessageDispatcher.class).addMsgHandler(TunnelHeartBeatMsg.class, m -> {
            if (m.getTunnel().remoteIp().equals(dp.remoteAddress())) {
                verdicts.add(m.getTunnelHealth());
            }
        });
        dm.setGlobalSIStatus(true).get();
        connect(dp);
        try (TunnelPeer peer = new TunnelPeer()) {
            peer.every = 2;
            dm.enableSI(device(dp));
            // The first verdict is Tunnel_Down, before any reply has arrived; Tunnel_Up follows
            // once the peer answers.
            assertEquals(TunnelHealth.Tunnel_Down, verdicts.poll(5, TimeUnit.SECONDS));
            assertEquals(TunnelHealth.Tunnel_Up, verdicts.poll(5, TimeUnit.SECONDS));
            // every second heartbeat answered, fewer than 4 unanswered in a row: it stays up
            assertNull(verdicts.poll(1500, TimeUnit.MILLISECONDS));
            peer.echo = false;
            assertEquals(TunnelHealth.Tunnel_Down, verdicts.poll(5, TimeUnit.SECONDS));
            // After the down verdict, no second verdict arrives within half a second while the
            // silence lasts.
            assertNull(verdicts.poll(500, TimeUnit.MILLISECONDS));
            peer.every = 1;
            peer.echo = true;
            assertEquals(TunnelHealth.Tunnel_Up, verdicts.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void aManagerStartedAgainHandlesEachSwitchOnce() throws Exception {
        TunnelHeartbeatManager thm = (TunnelHeartbeatManager) Launcher.component(TunnelHeartbeatManager.class.getName());
        // Deactivating and then activating the manager again must still lead to exactly one divert
        // flow mod for a newly connected datapath.
        thm.deActivate();
        thm.activate(Map.of());
        dm.setGlobalSIStatus(true).get();
        DataPathInfo dp = hp(7);
        connect(dp);
        assertEquals(1, cs.sent(dp.dpid()).stream().filter(m -> m.toString().contains(DIVERT)).count());
    }
}
