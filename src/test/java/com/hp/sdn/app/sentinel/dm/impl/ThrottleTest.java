package com.hp.sdn.app.sentinel.dm.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.Meter;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.app.sentinel.api.dm.ModelChangeEvent;
import com.hp.sdn.app.sentinel.api.transport.ThrottleService;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.msg.MessageDispatcher;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.transport.impl.ThrottleManager;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.pkt.Codec;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class ThrottleTest extends DeviceTestBase {

    static {
        System.setProperty("sdn.throttle.limit", "3");
    }

    private ThrottleService throttle;
    private Meter total;

    @Override
    protected Map<String, Map<String, Object>> settings() {
        return Map.of(ThrottleManager.class.getName(), Map.of("rate.threshold", 2000, "tolerance.threshold", 2,
                "rate.monitor.interval", 200, "cooldown.interval", 1500));
    }

    private void start() {
        throttle = Launcher.service(ThrottleService.class);
        total = Launcher.service(ApplicationContext.class).metricRegistry()
                .meter("com.hp.sdn.app.sentinel.statistics.total");
    }

    /** Marks {@code n} DNS packets every 50 ms (so 4 n in each 200 ms poll) for {@code millis}, or until throttled. */
    private void traffic(int n, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end
                && !throttle.isAppThrottled(); Thread.sleep(50)) {
            total.mark(n);
        }
    }

    private boolean alerted(Severity severity, String text) {
        return Launcher.service(AlertService.class).getAlerts().stream()
                .anyMatch(a -> a.severity() == severity && a.description().startsWith(text));
    }

    @Test
    public void dnsRateOverThresholdThrottlesTheTopTalkersUntilTheCooldown() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try (TunnelPeer peer = new TunnelPeer()) {
            ConfigProperties props = Launcher.service(ApplicationContext.class).config();
            props.setProperty("notification.mail.server", "127.0.0.1");
            props.setProperty("notification.mail.port", smtp.getSmtp().getPort());
            props.setProperty("notification.mail.recipients", "ops@example.org");
            start();
            DataPathInfo dp = ovs(1);
            connect(dp);
            peer.query(dp.remoteAddress());
            await(() -> !Launcher.service(TransportService.class).getRankingProvider().getTotalRankings().isEmpty());

            long before = System.currentTimeMillis();
            traffic(1000, 5000);
            await(() -> mode(dp) == DataPathCurrentMode.DISABLED);
            assertEquals(Set.of(), flows(dp, DIVERT));
            assertTrue(throttle.isAppThrottled());
            assertEquals(1, throttle.throttleCount());
            assertTrue(throttle.lastThrottleTime() >= before);
            assertTrue(alerted(Severity.CRITICAL, "Application experiencing traffic congestion"));
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            assertEquals("NetworkProtector application, congestion notification",
                    smtp.getReceivedMessages()[0].getSubject());

            await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_OF);
            assertEquals(1, flows(dp, DIVERT).size());
            assertTrue(alerted(Severity.INFO, "Congestion wait timeout expired"));
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void throttlingNeedsTheThresholdPassedInToleranceConsecutivePolls() throws Exception {
        start();
        total.mark(5000);
        traffic(300, 1000);
        assertEquals(0, throttle.throttleCount());
        traffic(1000, 5000);
        assertEquals(1, throttle.throttleCount());
        assertTrue(throttle.isAppThrottled());
    }

    @Test
    public void throttlerEventThrottlesTheDeviceUntilTheDelay() throws Exception {
        DataPathInfo dp = ovs(2);
        connect(dp);
        ((OFThrottleBroker) Launcher.component(OFThrottleBroker.class.getName())).listener.throttle_time_out = 1;
        byte[] query = Codec.encode(TunnelPeer.query());
        await(() -> {
            cs.deliverPacketIn(dp.dpid(), BigPortNumber.valueOf(1), query);
            return mode(dp) == DataPathCurrentMode.DISABLED;
        });
        assertEquals(Set.of(), flows(dp, DIVERT));
        await(() -> mode(dp) == DataPathCurrentMode.INSPECTING_OF);
        assertEquals(1, flows(dp, DIVERT).size());
    }

    @Test
    public void aStopOfAnEarlierThrottleLeavesALaterOneRunning() throws Exception {
        DataPathInfo dp = ovs(3);
        connect(dp);
        ((OFThrottleBroker) Launcher.component(OFThrottleBroker.class.getName())).listener.throttle_time_out = 2;
        byte[] query = Codec.encode(TunnelPeer.query());
        BooleanSupplier throttled = () -> {
            cs.deliverPacketIn(dp.dpid(), BigPortNumber.valueOf(1), query);
            return mode(dp) == DataPathCurrentMode.DISABLED;
        };
        await(throttled);
        long first = System.currentTimeMillis();
        // the user enables, disables and enables the datapath, and it is throttled again a second later
        assertTrue(dm.enable(dp.dpid()));
        await(() -> dm.isEnabled(dp.dpid()));
        assertTrue(dm.disable(dp.dpid()));
        await(() -> !dm.isEnabled(dp.dpid()));
        assertTrue(dm.enable(dp.dpid()));
        await(() -> dm.isEnabled(dp.dpid()));
        Thread.sleep(1000);
        await(throttled);
        long second = System.currentTimeMillis();
        Thread.sleep((first + second) / 2 + 2000 - System.currentTimeMillis());
        assertEquals(DataPathCurrentMode.DISABLED, mode(dp));
    }

    @Test
    public void aDeactivatedBrokerNoLongerHandlesModelChanges() throws Exception {
        OFThrottleBroker broker = (OFThrottleBroker) Launcher.component(OFThrottleBroker.class.getName());
        broker.deActivate();
        DataPathInfo dp = ovs(4);
        Set<ModelChangeEvent.Reason> seen = ConcurrentHashMap.newKeySet();
        Launcher.service(MessageDispatcher.class).addMsgHandler(ModelChangeEvent.class, e -> seen.add(e.getReason()));
        connect(dp);
        await(() -> seen.contains(ModelChangeEvent.Reason.DATAPATH_INSPECTING));
        assertEquals(Set.of(), broker.monitoringDevices);
        broker.activate();
    }
}
