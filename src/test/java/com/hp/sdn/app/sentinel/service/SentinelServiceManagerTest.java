/*
 * Runs the whole application through the launcher on top of DeviceTestBase, which supplies cs,
 * h3c, connect, flows and DIVERT. The first test connects a switch and sets up a blacklist,
 * greylist, VLAN group and enabled DNS inspection policy. It checks the event bus, then sends DNS
 * queries in as packet-ins, checks the answers and what went back to the switch, reads statistics
 * and a report, and stops the application. The second test checks that the Guice injector supplies
 * a data store service whose context has a keyspace.
 */
package com.hp.sdn.app.sentinel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.app.sentinel.api.transport.PacketContext;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ReportService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.DnsInspectionPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.InspectionPolicyEntry;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.dm.impl.DeviceTestBase;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.model.CustomListMetaData.ListType;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyEntry.AdminState;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;
import com.hp.util.persistence.DataStoreService;
import com.hp.util.persistence.cassandra.DataStoreContext;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Udp;
import com.hp.util.tuple.Pair;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The whole application through the launcher: a switch, a blacklist, DNS queries, statistics, a report. */
public class SentinelServiceManagerTest extends DeviceTestBase {

    /**
     * The transport listener adds each handled packet context here; ask takes one per query.
     */
    private final BlockingQueue<PacketContext> handled = new LinkedBlockingQueue<>();

    private Packet ask(DataPathInfo sw, String name) throws InterruptedException {
        Packet query = new Packet(new Ethernet.Builder().srcAddr(MacAddress.valueOf("02:00:00:00:00:01"))
                .dstAddr(MacAddress.valueOf("02:00:00:00:00:99")).vlanId(VlanId.valueOf(10)).build(),
                new Ip.Builder().srcAddr(IpAddress.valueOf("10.0.0.1")).dstAddr(IpAddress.valueOf("10.0.0.53")).build(),
                new Udp.Builder().srcPort(PortNumber.valueOf(40000)).dstPort(PortNumber.valueOf(53)).build(),
                new Dns.Builder().txId(7).recurDesired(true).query(name, Dns.RecordType.A).build());
        cs.deliverPacketIn(sw.dpid(), BigPortNumber.valueOf(3), Codec.encode(query));
        return handled.poll(5, TimeUnit.SECONDS).getResponsePacket();
    }

    @Test
    public void wholeApplicationStartsInspectsReportsAndStops() throws Exception {
        assertTrue(SentinelServiceManager.isActive());
        DataPathInfo sw = h3c(1, 10);
        connect(sw);
        // Connecting the switch installs exactly one DIVERT flow.
        assertEquals(1, flows(sw, DIVERT).size());

        CustomListConfigService lists = Launcher.service(CustomListConfigService.class);
        lists.addCustomList(new CustomListMetaData("bl-e2e", "e2e", ListType.Blacklist, ""),
                List.of(Pair.valueOf("bad.example", true)));
        lists.addCustomList(new CustomListMetaData("gl-e2e", "e2e", ListType.Greylist, ""), List.of());
        Launcher.service(VlanGroupService.class).add(new VlanGroup("vg-e2e", "e2e", Set.of(10)));
        // The enabled policy ties the VLAN group, the blacklist, the greylist and the named
        // default ids together, with action "drop".
        Launcher.service(PolicyCatalogService.class).getContributor(DnsInspectionPolicy.class).addEntry(
                new InspectionPolicyEntry("e2e", "e2e", "", AdminState.ENABLED, "dnsinspection", false,
                        System.currentTimeMillis(), "vg-e2e", "bl-e2e", "gl-e2e", "tp-default-filter-id",
                        "default-whitelist-id", "default-always-uid", "drop"));
        BlockingQueue<Object> bus = new LinkedBlockingQueue<>();
        // Posting a String and receiving it back shows that the event bus delivers events to
        // handlers.
        Launcher.service(ApplicationContext.class).addHandler(String.class, bus::add);
        Launcher.service(ApplicationContext.class).post("reloaded");
        assertEquals("reloaded", bus.poll(5, TimeUnit.SECONDS));

        // Registered only after setup, so the queue sees only the queries sent by ask.
        Launcher.service(TransportService.class).addPacketListener(handled::add);
        Packet answer = ask(sw, "bad.example");
        assertTrue(((Dns) answer.get(ProtocolId.DNS)).toDebugString().contains("NXDOMAIN"));
        assertNull(ask(sw, "good.example"));
        List<?> outs = cs.sent(sw.dpid());
        assertTrue(outs.get(outs.size() - 1) instanceof OfmPacketOut);
        assertTrue(outs.get(outs.size() - 1).toString().contains("actions=[OUTPUT:" + Port.NORMAL + "]"));

        long now = System.currentTimeMillis();
        // A window of one minute on either side of now holds the single blocked query.
        UniformPair<String, Long> top = Launcher.service(StatisticsService.class)
                .getMaliciousDomains(now - 60_000, now + 60_000).iterator().next();
        assertEquals("bad.example", top.getFirst());
        assertEquals(1L, (long) top.getSecond());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR, -1);
        UniformPair<String, File> report = Launcher.service(ReportService.class).getReport("topMaliciousDns", start,
                Calendar.getInstance(), QueryInterval.hour, "table", "none");
        assertTrue(report.getSecond().length() > 0);
        // delete returns true only if the report file existed.
        assertTrue(report.getSecond().delete());

        // Stopping inside the test lets it check that the manager reports itself inactive
        // afterwards.
        Launcher.stop();
        assertFalse(SentinelServiceManager.isActive());
    }

    @Test
    public void guiceHandsOutTheDataStoreService() {
        assertNotNull(SentinelGuice.getInjector().getInstance(
                Key.get(new TypeLiteral<DataStoreService<DataStoreContext>>() {})).getContext().getKeyspace());
    }
}
