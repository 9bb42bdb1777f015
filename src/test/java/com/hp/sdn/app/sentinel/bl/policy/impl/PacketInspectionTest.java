/*
 * Drives DNS inspection end to end: DNS queries from lab hosts on VLAN 10 are delivered to a
 * connected switch as packet-ins or through a GRE tunnel connection. Each test checks the answer
 * sent back against one built by OFRuleUtils, or checks that the query was let through. Black,
 * grey and white lists, a VLAN group and a policy are set up only once and stay for later tests,
 * so any test that changes them puts them back. Reputation lookups go to a management server
 * started once per class from a JSON file, and statistics and metrics are read back to check
 * counting. Changes posted to the application bus are applied asynchronously, so tests call
 * flush() before asking again.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.codahale.metrics.Meter;

import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.BufferId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.OfmPacketOut;
import com.hp.of.lib.msg.OpenflowMessage;
import com.hp.of.lib.msg.Port;
import com.hp.sdn.app.sentinel.api.transport.PacketContext;
import com.hp.sdn.app.sentinel.api.transport.TransportService;
import com.hp.sdn.app.sentinel.bl.api.config.CustomListConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.HolidaysConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.ScheduleConfigService;
import com.hp.sdn.app.sentinel.bl.api.config.VlanGroupService;
import com.hp.sdn.app.sentinel.bl.api.policy.DnsInspectionPolicy;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPoint;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.InspectionPolicyEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyType;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.dm.impl.DeviceTestBase;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.model.CustomListMetaData;
import com.hp.sdn.app.sentinel.model.CustomListMetaData.ListType;
import com.hp.sdn.app.sentinel.model.Days;
import com.hp.sdn.app.sentinel.model.HolidayInfo;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo;
import com.hp.sdn.app.sentinel.model.QuarantinePropsInfo.ResponseType;
import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.model.VlanGroup;
import com.hp.sdn.app.sentinel.net.GREPacket;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyEntry.AdminState;
import com.hp.sdn.app.sentinel.stats.FullEndPointInfo;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.launcher.Launcher;
import com.hp.sdn.launcher.TpManagementServer;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.EthernetType;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.PortNumber;
import com.hp.util.ip.VlanId;
import com.hp.util.pkt.Codec;
import com.hp.util.pkt.Dns;
import com.hp.util.pkt.Ethernet;
import com.hp.util.pkt.Gre;
import com.hp.util.pkt.Ip;
import com.hp.util.pkt.Packet;
import com.hp.util.pkt.ProtocolId;
import com.hp.util.pkt.Udp;
import com.hp.util.tuple.Pair;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PacketInspectionTest extends DeviceTestBase {

    /**
     * PERMITTED is what ask() and text() return when the query is let through rather than
     * answered. ALWAYS is the schedule id used for policies that apply at all times.
     */
    private static final String PERMITTED = "permitted", ALWAYS = "default-always-uid";
    private static final BigPortNumber PORT = BigPortNumber.valueOf(3);
    private static final MacAddress SERVER = MacAddress.valueOf("02:00:00:00:00:99");
    private static final GREPacket TUNNEL = new GREPacket(new Ethernet.Builder().srcAddr(SERVER).dstAddr(SERVER).build(),
            new Ip.Builder().srcAddr(IpAddress.valueOf("127.0.0.2")).dstAddr(IpAddress.LOOPBACK_IPv4).build(),
            new Gre.Builder().protoType(EthernetType.valueOf(0x6558)).key(1).build(), null);
    private static TpManagementServer tpServer;

    /**
     * Each packet context the transport service handled, in order; ask() takes one per query.
     */
    private final BlockingQueue<PacketContext> handled = new LinkedBlockingQueue<>();
    /**
     * Every String posted to the bus, so flush() can see its own marker come back.
     */
    private final BlockingQueue<String> bus = new LinkedBlockingQueue<>();
    private final DataPathInfo sw = ovs(1);
    private PolicyContributor<DnsInspectionPolicy> policies;
    private StatisticsService stats;

    @BeforeClass
    public static void startTp() throws Exception {
        // Port 0 lets the server pick a free port; setUp passes tpServer.port() to the
        // TippingPoint configuration.
        tpServer = new TpManagementServer(0, Paths.get(PacketInspectionTest.class.getResource("/tp-reputation.json")
                .toURI()), "admin", "secret");
    }

    @AfterClass
    public static void stopTp() {
        tpServer.stop();
    }

    /** A switch, and once per class (the stand-in database keeps them) lists, a VLAN group and a policy. */
    @Before
    public void setUp() throws Exception {
        connect(sw);
        Launcher.service(TransportService.class).addPacketListener(handled::add);
        Launcher.service(ApplicationContext.class).addHandler(String.class, bus::add);
        policies = Launcher.service(PolicyCatalogService.class).getContributor(DnsInspectionPolicy.class);
        stats = Launcher.service(StatisticsService.class);
        // The VLAN group serves as the marker that the shared lists and policy already exist.
        if (Launcher.service(VlanGroupService.class).findById("vg-lab") == null) {
            Launcher.service(TippingPointService.class)
                    .setTpConfig(new TippingPointConfig("127.0.0.1", tpServer.port(), "admin", "secret"));
            list("bl-1", ListType.Blacklist, "bad.example", "*.evil.example", "both.example", "greyblack.example",
                    "-off.example");
            list("gl-1", ListType.Greylist, "grey.example", "greyblack.example");
            list("wl-1", ListType.Whitelist, "both.example");
            Launcher.service(VlanGroupService.class).add(new VlanGroup("vg-lab", "lab", Set.of(10)));
            policies.addEntry(policy("lab", "bl-1", ALWAYS, "drop"));
        }
        // Waits for the setup changes posted to the bus before a test sends its first query.
        flush();
    }

    /** A custom list; a domain written "-name" is switched off. */
    private static void list(String id, ListType type, String... domains) {
        // Each domain becomes a pair of its name and an enabled flag, for example "-off.example"
        // becomes ("off.example", false) and "bad.example" becomes ("bad.example", true).
        Launcher.service(CustomListConfigService.class).addCustomList(new CustomListMetaData(id, id, type, ""),
                Stream.of(domains).map(d -> Pair.valueOf(d.substring(d.startsWith("-") ? 1 : 0), !d.startsWith("-")))
                        .collect(Collectors.toList()));
    }

    private static InspectionPolicyEntry policy(String name, String black, String sched, String action) {
        // Every policy made here uses the lab VLAN group, grey list gl-1, white list wl-1 and the
        // same filter id; only the name, black list, schedule and action vary.
        return new InspectionPolicyEntry(name, name, "", AdminState.ENABLED, "dnsinspection", false,
                System.currentTimeMillis(), "vg-lab", black, "gl-1", "tp-default-filter-id", "wl-1", sched, action);
    }

    /** Waits until the bus has handled every message posted so far. */
    private void flush() throws InterruptedException {
        // Handlers run in the order messages were posted, so once this marker arrives every
        // earlier change has been handled.
        Launcher.service(ApplicationContext.class).post("flush");
        assertEquals("flush", bus.poll(5, TimeUnit.SECONDS));
    }

    private static Packet query(String name, int host) {
        // Host n sets the last part of both the MAC and the IP address, so n must be a single
        // digit for the MAC text to stay valid.
        return new Packet(new Ethernet.Builder().srcAddr(MacAddress.valueOf("02:00:00:00:00:0" + host))
                .dstAddr(SERVER).vlanId(VlanId.valueOf(10)).build(),
                new Ip.Builder().srcAddr(IpAddress.valueOf("10.0.0." + host)).dstAddr(IpAddress.valueOf("10.0.0.53")).build(),
                new Udp.Builder().srcPort(PortNumber.valueOf(40000)).dstPort(PortNumber.valueOf(53)).build(),
                new Dns.Builder().txId(7).recurDesired(true).query(name, Dns.RecordType.A).build());
    }

    /** The answer as dig shows it, as read from its wire form. */
    private static String text(Packet answer) {
        // Encoding and then decoding gives the answer in its wire form, so expected and actual
        // answers compare the same way. A null answer means the query was let through.
        return answer == null ? PERMITTED
                : ((Dns) Codec.decode(Codec.encode(answer)).get(ProtocolId.DNS)).toDebugString();
    }

    /** The answer to a blocked query under the current quarantine settings. */
    private Packet dropped(String name, int host, boolean grey) {
        // NXDOMAIN gives an empty answer. REDIRECT answers with the grey or black redirect
        // address. Both use the configured TTL.
        QuarantinePropsInfo q = dm.getQuarantinePropsInfo();
        return q.getResType() == ResponseType.REDIRECT ? OFRuleUtils.dnsRedirectResponse(query(name, host),
                grey ? q.getGreyListredirectIp() : q.getBlackListredirectIp(), q.getTtl())
                : OFRuleUtils.dnsNxResponse(query(name, host), q.getTtl());
    }

    private String blocked(String name, int host) {
        return text(dropped(name, host, false));
    }

    private List<OpenflowMessage> packetOuts() {
        // Only packet-outs count; other messages sent to the switch are ignored.
        return cs.sent(sw.dpid()).stream().filter(m -> m instanceof OfmPacketOut).collect(Collectors.toList());
    }

    /** Host n's query as a packet-in: the answer sent to the switch, PERMITTED (NORMAL) or null (none). */
    private String ask(String name, int host) throws Exception {
        // The count before delivery shows whether this query caused a new packet-out.
        int before = packetOuts().size();
        byte[] frame = Codec.encode(query(name, host));
        cs.deliverPacketIn(sw.dpid(), PORT, frame);
        // Waits for the handler to finish with this packet, so the packet-outs it sent are already
        // recorded.
        PacketContext ctx = handled.poll(5, TimeUnit.SECONDS);
        List<OpenflowMessage> outs = packetOuts();
        // No new packet-out means the query was neither answered nor forwarded, which is the case
        // for a blocked endpoint.
        if (outs.size() == before) {
            return null;
        }
        Packet answer = ctx.getResponsePacket();
        // A let-through query must leave as a NORMAL packet-out that carries the original frame.
        // An answered one must be the answer injected in reply to the packet-in.
        assertEquals(answer == null ? OFRuleUtils.packetOutNormal(ProtocolVersion.V_1_3, PORT, Port.NORMAL,
                BufferId.NO_BUFFER).data(frame).toImmutable() : OFRuleUtils.injectPacket(ctx.srcEvent(), answer),
                outs.get(outs.size() - 1));
        return text(answer);
    }

    private void answers(ResponseType type) {
        // The two addresses are the redirect targets for grey and black list hits, and 30 is the
        // TTL used in answers.
        QuarantinePropsInfo q = new QuarantinePropsInfo(IpAddress.valueOf("192.0.2.1"), IpAddress.valueOf("192.0.2.2"),
                Set.of(), type, QuarantinePropsInfo.ServerType.INTERNAL, 30);
        dm.setQuarantinePropsInfo(q);
        // The settings are applied asynchronously, so this waits until they read back as set
        // before answers are compared.
        await(() -> dm.getQuarantinePropsInfo().toDebugString().equals(q.toDebugString()));
    }

    private static FullEndPointInfo host(int n) {
        return new FullEndPointInfo(IpAddress.valueOf("10.0.0." + n), MacAddress.valueOf("02:00:00:00:00:0" + n),
                10, "lab");
    }

    private static <T> List<T> all(Iterable<T> items) {
        // A sequential stream over any Iterable, since loadAll and the timeline return Iterables
        // rather than lists.
        return StreamSupport.stream(items.spliterator(), false).collect(Collectors.toList());
    }

    @Test
    public void queriesAreAnsweredOrPermittedAndCounted() throws Exception {
        long t0 = System.currentTimeMillis();
        Meter total = Launcher.service(ApplicationContext.class).metricRegistry()
                .meter("com.hp.sdn.app.sentinel.statistics.total");
        // The meter is shared across tests, so only the increase from this value is checked.
        long total0 = total.getCount();
        answers(ResponseType.NXDOMAIN);
        assertEquals(blocked("bad.example", 1), ask("bad.example", 1));
        assertEquals(blocked("malware.example", 1), ask("malware.example", 1));
        assertEquals(PERMITTED, ask("spam.example", 1)); // below the filter's score
        assertEquals(PERMITTED, ask("good.example", 1));
        answers(ResponseType.REDIRECT);
        // In REDIRECT mode a grey-listed name is answered with the grey redirect address, not the
        // black one.
        assertEquals(text(dropped("grey.example", 1, true)), ask("grey.example", 1));
        assertEquals(blocked("bad.example", 1), ask("bad.example", 1));
        // list precedence: white before black, grey before black; a switched-off domain is not listed
        assertEquals(PERMITTED, ask("both.example", 1));
        assertEquals(text(dropped("greyblack.example", 1, true)), ask("greyblack.example", 1));
        assertEquals(blocked("www.evil.example", 1), ask("www.evil.example", 1));
        assertEquals(PERMITTED, ask("off.example", 1));

        long now = System.currentTimeMillis();
        // Every query is counted, whatever its result: the ten ask calls above add ten.
        assertEquals(total0 + 10, total.getCount());
        // bad.example was blocked twice. A wildcard hit is counted under its list pattern. Grey
        // and white list hits are not counted as malicious.
        assertEquals(List.of(new UniformPair<>("bad.example", 2L), new UniformPair<>("*.evil.example", 1L),
                new UniformPair<>("malware.example", 1L)), stats.getMaliciousDomains(t0, now));
        assertEquals(List.of(new UniformPair<>("Botnet", 1L), new UniformPair<>("Malware", 1L)), stats.getThreats(t0, now));
        assertEquals(List.of(new UniformPair<>(host(1), 10L)), stats.getTopTalkers(t0, now));
        assertEquals(List.of(new UniformPair<>(host(1), 4L)), stats.getMaliciousByEndPointsSummary(t0, now));
        assertEquals(4L, all(stats.getMaliciousDNSRequestsTimeline(t0, now, QueryInterval.hour)).stream()
                .mapToLong(UniformPair::getSecond).sum());
    }

    @Test
    public void tunnelQueriesAreAnsweredOnTheirConnection() throws Exception {
        // Frames on this connection are length-prefixed: a four-byte big-endian length from
        // writeInt, then the frame, and each reply is read back the same way.
        try (Socket peer = new Socket(InetAddress.getLoopbackAddress(), 32390)) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            DataInputStream in = new DataInputStream(peer.getInputStream());
            for (String name : List.of("bad.example", "good.example")) {
                byte[] frame = TUNNEL.encode(query(name, 3));
                out.writeInt(frame.length);
                out.write(frame);
                byte[] back = new byte[in.readInt()];
                in.readFully(back);
                // A permitted query comes back unchanged, and a blocked one comes back as the
                // NXDOMAIN or redirect answer inside the same tunnel headers.
                assertArrayEquals(name.equals("good.example") ? frame : TUNNEL.encode(dropped(name, 3, false)), back);
            }
        }
    }

    @Test
    public void policiesAreManagedThroughTheCatalogue() throws Exception {
        PolicyEntry<DnsInspectionPolicy> dflt = all(policies.loadAll()).stream().filter(PolicyEntry::isDefault)
                .findFirst().get();
        // The default policy can be neither deleted nor disabled.
        refused(() -> policies.deleteEntry(dflt));
        refused(() -> policies.markDisabled(dflt));
        // This is refused while bl-2 does not exist yet and its name differs from "lab" only in
        // case.
        refused(() -> policies.addEntry(policy("LAB", "bl-2", ALWAYS, "drop")));
        // Same VLAN group, lists and schedule as the lab policy.
        refused(() -> policies.addEntry(policy("copy", "bl-1", ALWAYS, "drop")));

        list("bl-2", ListType.Blacklist, "extra.example");
        InspectionPolicyEntry extra = policy("extra", "bl-2", ALWAYS, "drop");
        policies.addEntry(extra);
        // The catalogue holds the built-in Default policy, the shared lab policy and the new one.
        assertEquals(Set.of("Default", "lab", "extra"),
                all(policies.loadAll()).stream().map(PolicyEntry::name).collect(Collectors.toSet()));
        flush();
        assertEquals(blocked("extra.example", 4), ask("extra.example", 4));
        policies.markDisabled(extra);
        flush();
        assertEquals(PERMITTED, ask("extra.example", 4));
        policies.markEnabled(extra);
        flush();
        assertEquals(blocked("extra.example", 4), ask("extra.example", 4));
        // With action "notify" the matching query is let through instead of answered.
        policies.updateEntry(policy("extra", "bl-2", ALWAYS, "notify"));
        flush();
        assertEquals(PERMITTED, ask("extra.example", 4));
        policies.deleteEntry(extra);
        assertEquals(null, policies.getPolicyEntry("extra"));
    }

    private static void refused(Runnable change) {
        try {
            change.run();
            fail("expected a refusal");
        } catch (CompletionException e) {
            // Only a CompletionException with reason INVALID counts as a refusal; any other
            // exception escapes and fails the test.
            assertEquals(CompletionException.FailureReason.INVALID, e.getReason());
        }
    }

    /** Updates the lab policy to a new schedule: every day but those left out, on holidays or not. */
    private void labSchedule(String id, boolean onHolidays, Days... leftOut) throws Exception {
        EnumSet<Days> days = EnumSet.allOf(Days.class);
        // Removing the days left out from all days leaves the days on which the schedule applies.
        days.removeAll(List.of(leftOut));
        // Date and time limits wide enough to cover any test run; the booleans passed with
        // onHolidays are the same in every schedule made here.
        Launcher.service(ScheduleConfigService.class).add(new ScheduleInfo(id, id, "", new LocalDate(2000, 1, 1),
                new LocalDate(9999, 12, 31), new LocalTime(0, 0), new LocalTime(23, 59), true, true, onHolidays,
                true, days));
        policies.updateEntry(policy("lab", "bl-1", id, "drop"));
        flush();
    }

    @Test
    public void schedulesAndHolidaysDecideWhetherEntriesApply() throws Exception {
        // Leaving out today means the lab policy does not apply now, so bad.example is let
        // through.
        labSchedule("not-today", true, Days.dayFromIsoDay(LocalDate.now().getDayOfWeek()));
        assertEquals(PERMITTED, ask("bad.example", 5));
        // With no day left out the policy applies today, as long as today is not a holiday.
        labSchedule("no-holidays", false);
        assertEquals(blocked("bad.example", 5), ask("bad.example", 5));
        HolidaysConfigService holidays = Launcher.service(HolidaysConfigService.class);
        // A holiday dated now turns off the no-holidays schedule.
        holidays.add(new HolidayInfo("today", "today", System.currentTimeMillis()));
        flush();
        assertEquals(PERMITTED, ask("bad.example", 5));
        // The lab policy and its data are shared with later tests, so the holiday is removed and
        // the ALWAYS schedule restored.
        holidays.delete("today");
        policies.updateEntry(policy("lab", "bl-1", ALWAYS, "drop"));
    }

    @Test
    public void quarantinedAndBlockedEndpointsAreAnsweredOrBlocked() throws Exception {
        PolicyContributor<ThresholdPolicyType> thresholds = Launcher.service(PolicyCatalogService.class)
                .getContributor(ThresholdPolicyType.class);
        try {
            // Host 6 is quarantined and host 7 blocked, each after one malicious query.
            for (int n : List.of(6, 7)) {
                // a first malicious query passes a unique-threat threshold of 0
                thresholds.updateEntry(new ThresholdPolicyEntry("default-uniq-threat-id", "unique", "",
                        AdminState.ENABLED, "threshold", true, 0, 0, n == 6 ? "quarantine" : "block", 60));
                flush();
                ask("bad.example", n);
                EndPoint ep = Launcher.service(EndPointService.class).getEndPoint(
                        MacAddress.valueOf("02:00:00:00:00:0" + n), IpAddress.valueOf("10.0.0." + n));
                // The endpoint's state is changed asynchronously, so this waits for it.
                await(() -> n == 6 ? ep.isQuarantined() : ep.isBlocked());
                // A quarantined host gets the blocked answer even for a good name. A blocked host
                // gets no packet-out at all, so ask returns null.
                assertEquals(n == 6 ? blocked("good.example", n) : null, ask("good.example", n));
            }
        } finally {
            // Puts back the shared threshold entry, disabled, so later tests are not quarantined.
            thresholds.updateEntry(new ThresholdPolicyEntry("default-uniq-threat-id", "unique", "",
                    AdminState.DISABLED, "threshold", true, 0, 25, "blockAndNotify", 60));
        }
    }

    @Test
    public void handlerModeAndStatisticsFollowTheComponentProperties() throws Exception {
        String pim = PacketInspectionManager.class.getName();
        // NORMAL lets even a black-listed name through, and DROP answers even a good name as
        // blocked.
        Launcher.modify(pim, Map.of("handler.mode", "NORMAL"));
        assertEquals(PERMITTED, ask("bad.example", 8));
        Launcher.modify(pim, Map.of("handler.mode", "DROP"));
        assertEquals(blocked("good.example", 8), ask("good.example", 8));
        // With statistics off, the query is handled but not counted for the host.
        Launcher.modify(pim, Map.of("handler.mode", "FULL", "stat.enabled", false));
        long t0 = System.currentTimeMillis();
        ask("bad.example", 8);
        assertEquals(List.of(), stats.getTopTalkers(t0, System.currentTimeMillis()));
        Launcher.modify(pim, Map.of("stat.enabled", true));
        ask("bad.example", 8);
        // t0 still comes before the uncounted query, so a count of 1 shows only the query made
        // with statistics on was recorded.
        assertEquals(List.of(new UniformPair<>(host(8), 1L)), stats.getTopTalkers(t0, System.currentTimeMillis()));
    }

    @Test
    public void deactivationUnregistersThePolicies() {
        ((PacketInspectionManager) Launcher.component(PacketInspectionManager.class.getName())).deactivate();
        assertNull(Launcher.service(PolicyCatalogService.class).getContributor(DnsInspectionPolicy.class));
    }
}
