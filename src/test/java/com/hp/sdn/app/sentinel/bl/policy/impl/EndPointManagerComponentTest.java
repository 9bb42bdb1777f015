package com.hp.sdn.app.sentinel.bl.policy.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.of.lib.msg.FlowModCommand;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.match.Match;
import com.hp.sdn.app.sentinel.api.dm.DeviceManagement;
import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.ExceptionEndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.HitData;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyType;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils;
import com.hp.sdn.app.sentinel.dm.impl.OFRuleUtils.FLOW_PRIORITES;
import com.hp.sdn.app.sentinel.exceptions.CompletionException;
import com.hp.sdn.app.sentinel.messages.ExceptionEntryEvent;
import com.hp.sdn.app.sentinel.messages.ThresholdChangeEvent;
import com.hp.sdn.app.sentinel.model.ActionTaken;
import com.hp.sdn.app.sentinel.model.EndPointAction;
import com.hp.sdn.app.sentinel.model.ThresholdConfig;
import com.hp.sdn.app.sentinel.model.ThresholdType;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyEntry.AdminState;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.resolver.ExceptionEntry;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Component test of endpoint threshold handling, run on a launcher over a temporary directory,
 * with a local GreenMail SMTP server for notification mail, an event log file and two connected
 * datapaths. Tests tune the two seeded threshold policies, unique threats and queries per second,
 * through the policy catalogue. They then feed DNS hit data through EndPointService and check the
 * flow mods sent to each datapath, the list of disabled endpoints, the mails and the CEF log
 * lines. Every threshold update posts a ThresholdChangeEvent, queued so that each update waits for
 * its own event before the test goes on.
 */
public class EndPointManagerComponentTest {

    /**
     * Ids of the seeded policies: UNIQUE is the unique-threats policy, RATE the queries-per-second
     * policy.
     */
    private static final String UNIQUE = "default-uniq-threat-id";
    private static final String RATE = "default-dns-persec-id";
    private static final ProtocolVersion PV = ProtocolVersion.V_1_3;
    private static final DataPathId DP1 = DataPathId.valueOf("00:00:00:00:00:00:00:01");
    private static final DataPathId DP2 = DataPathId.valueOf("00:00:00:00:00:00:00:02");
    private static final EndPointId A = ep(10), B = ep(11), X = ep(12), Q = ep(13);

    /**
     * Taken at the end of setup; hit timestamps are set relative to it, and backdated hits use
     * values such as now - 58_000.
     */
    private long now;
    private final BlockingQueue<ThresholdChangeEvent> changes = new LinkedBlockingQueue<>();
    private Path dataDir;
    private GreenMail smtp;
    private ControllerService cs;
    private EndPointService eps;
    private PolicyContributor<ThresholdPolicyType> thresholds;

    /** A list entry that a queried domain matched. */
    private record Listed(String getEntry, Entry.DictionaryType getDictionaryType, Entry.Action getAction)
            implements Entry {
        @Override
        public CefExtensions getCefExtensions() {
            return CefExtensions.builder().add("domain", getEntry).build();
        }
    }

    private static EndPointId ep(int n) {
        return new EndPointId(MacAddress.valueOf("00:00:00:00:00:" + n), IpAddress.valueOf("127.0.0." + n));
    }

    @Before
    public void start() throws Exception {
        dataDir = Files.createTempDirectory("sentinel");
        // The SMTP server starts before the launcher so that its port can be written into the mail
        // settings below.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString())));
        ApplicationContext appCtx = Launcher.service(ApplicationContext.class);
        ConfigProperties props = appCtx.config();
        // The notification settings point at the temporary directory and the local SMTP server, so
        // log lines and mails can be read back in the tests.
        props.setProperty("notification.eventlog.file", dataDir.resolve("events.log").toString());
        props.setProperty("notification.mail.server", "127.0.0.1");
        props.setProperty("notification.mail.port", smtp.getSmtp().getPort());
        props.setProperty("notification.mail.recipients", "ops@example.org");
        // Registered before any threshold update, so that threshold() can wait for the event each
        // update posts.
        appCtx.addHandler(ThresholdChangeEvent.class, changes::add);
        cs = Launcher.service(ControllerService.class);
        connect(DP1);
        connect(DP2);
        eps = Launcher.service(EndPointService.class);
        thresholds = Launcher.service(PolicyCatalogService.class).getContributor(ThresholdPolicyType.class);
        now = System.currentTimeMillis();
    }

    @After
    public void stop() throws Exception {
        // the seeded values again: the stand-in database outlives a restart
        threshold(UNIQUE, 25, "blockAndNotify", 60, AdminState.DISABLED);
        // These are the seeded values that the catalogue test asserts: 25 unique threats, 1000
        // queries, blockAndNotify, 60 and DISABLED.
        threshold(RATE, 1000, "blockAndNotify", 60, AdminState.DISABLED);
        Launcher.stop();
        smtp.stop();
        // Files.walk holds the directory open, so the stream is closed by try-with-resources;
        // reverse order deletes children before parents.
        try (Stream<Path> files = Files.walk(dataDir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    private void connect(DataPathId dp) {
        cs.connect(new DataPathInfo(dp, PV, IpAddress.valueOf("127.0.0.2"), "Example Inc.", "Switch", "1.0", "SN1",
                "switch"));
    }

    /** Updates a threshold policy through the catalogue and waits for the change event it posts. */
    private void threshold(String id, int value, String action, int minutes, AdminState state)
            throws InterruptedException {
        PolicyEntry<ThresholdPolicyType> e = thresholds.getPolicyEntry(id);
        // Name, description, type and creation time come from the stored entry, while state,
        // value, action and expiration are replaced.
        thresholds.updateEntry(new ThresholdPolicyEntry(id, e.name(), e.description(), state, e.policyType(),
                true, e.createdAt(), value, action, minutes));
        // Fails the test if no change event arrives within five seconds.
        assertNotNull(changes.poll(5, TimeUnit.SECONDS));
    }

    /** Queries that hit list entries; like the packet handler, the endpoint is looked up first. */
    private void hits(EndPointId ep, DataPathId dp, long ts, Entry.DictionaryType dict, Entry.Action act,
                      String... domains) {
        eps.getEndPoint(ep.mac, ep.ip);
        for (String d : domains) {
            // Each domain becomes one hit with count 1 at time ts, so distinct domains count as
            // distinct threats: with a threshold of 2, three domains breach it and two do not.
            eps.update(new HitData(1, ts, ep, new Listed(d, dict, act), dp));
        }
    }

    /** Queries of domains on no list. */
    private void queries(EndPointId ep, int count) {
        eps.getEndPoint(ep.mac, ep.ip);
        for (int i = 0; i < count; i++) {
            // A null entry is a query that matched no list; all of them carry the same timestamp,
            // so four queries fall within one second and pass a rate threshold of 3.
            eps.update(new HitData(1, now, ep, null, DP1));
        }
    }

    private void malHits(EndPointId ep, DataPathId dp, long ts, String... domains) {
        hits(ep, dp, ts, Entry.DictionaryType.TP_BLACKLIST, Entry.Action.DROP, domains);
    }

    /** The flow mods of that command and priority sent to the datapath for the endpoint's source address. */
    private List<OfmFlowMod> mods(DataPathId dp, FlowModCommand cmd, FLOW_PRIORITES prio, EndPointId ep) {
        // The match is built by the same helper that builds the release rule for this IP and
        // priority, so adds and deletes are compared against one match.
        Match m = ((OfmFlowMod) OFRuleUtils.createDeleteBlockClientFlowMod(PV, ep.ip, null, prio).toImmutable())
                .getMatch();
        return cs.sent(dp).stream().filter(o -> o instanceof OfmFlowMod).map(o -> (OfmFlowMod) o)
                .filter(f -> f.getCommand() == cmd && f.getPriority() == prio.getValue() && f.getMatch().equals(m))
                .collect(Collectors.toList());
    }

    private List<Integer> blocks(DataPathId dp, FLOW_PRIORITES prio, EndPointId ep) {
        // Hard timeouts are in seconds: a one-minute action expiration shows up as 60.
        return mods(dp, FlowModCommand.ADD, prio, ep).stream().map(OfmFlowMod::getHardTimeout)
                .collect(Collectors.toList());
    }

    private boolean released(DataPathId dp, FLOW_PRIORITES prio, EndPointId ep) {
        // True once at least one DELETE_STRICT for that match and priority has been sent.
        return !mods(dp, FlowModCommand.DELETE_STRICT, prio, ep).isEmpty();
    }

    private List<EndPointId> disabled() {
        // Reduced to EndPointId so that the result can be compared with the constants A, B, X and
        // Q.
        return eps.getDisabledEndpoints().stream().map(d -> new EndPointId(d.getMac(), d.getIp()))
                .collect(Collectors.toList());
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 50 ms apart, about five seconds; the final assert makes a condition
        // that never held fail the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> mailSubjects(int count) throws Exception {
        // Waits for at least count mails, then returns the subjects of every mail received so far.
        assertTrue(smtp.waitForIncomingEmail(5000, count));
        return Stream.of(smtp.getReceivedMessages()).map(m -> {
            try {
                // getSubject throws a checked exception, so it is wrapped to pass out of the
                // lambda.
                return m.getSubject();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).collect(Collectors.toList());
    }

    @Test
    public void thresholdPoliciesAreManagedThroughTheCatalogue() throws Exception {
        // loadAll returns an Iterable, hence StreamSupport; entries are keyed by id.
        Map<String, ThresholdPolicyEntry> all = StreamSupport.stream(thresholds.loadAll().spliterator(), false)
                .collect(Collectors.toMap(PolicyEntry::entryId, e -> (ThresholdPolicyEntry) e));
        assertEquals(Map.of(UNIQUE, 25, RATE, 1000), Map.of(UNIQUE, all.get(UNIQUE).getThresholdvalue(),
                RATE, all.get(RATE).getThresholdvalue()));
        assertTrue(all.values().stream().allMatch(e -> e.isDefault() && e.state() == AdminState.DISABLED
                && e.getAction().equals("blockAndNotify") && e.getActionexpirationtime() == 60));
        // Seeded policies can be neither added again nor deleted, so each call must throw
        // UnsupportedOperationException; fail throws an AssertionError, which the catch does not
        // swallow.
        for (Runnable refused : List.<Runnable>of(() -> thresholds.addEntry(all.get(UNIQUE)),
                () -> thresholds.deleteEntry(all.get(UNIQUE)))) {
            try {
                refused.run();
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }

        // The update is decoded from JSON as a client would send it: "quarantine" becomes
        // EndPointAction.QUARANTINE, with value 5 and expiration 10, and the state stays DISABLED,
        // so isEnabled is false.
        thresholds.updateEntry(thresholds.codec().decode("{\"id\":\"" + UNIQUE + "\",\"name\":\"Unique Threats\","
                + "\"description\":\"d\",\"type\":\"threshold\",\"state\":\"DISABLED\",\"isDefault\":true,"
                + "\"createTime\":1,\"thresholdValue\":5,\"action\":\"quarantine\",\"actionExpirationTime\":10}"));
        ThresholdConfig cfg = changes.poll(5, TimeUnit.SECONDS).payload().get(ThresholdType.UNIQUE_THREATS);
        assertEquals(List.of(5, EndPointAction.QUARANTINE, 10, false),
                List.of(cfg.value(), cfg.getAction(), cfg.expiration(), cfg.isEnabled()));
        assertEquals(5, ((ThresholdPolicyEntry) thresholds.getPolicyEntry(UNIQUE)).getThresholdvalue());

        thresholds.markEnabled(all.get(UNIQUE));
        assertTrue(changes.poll(5, TimeUnit.SECONDS).payload().get(ThresholdType.UNIQUE_THREATS).isEnabled());
        // Enabling an entry that is already enabled posts no event; the 300 ms poll expects null.
        thresholds.markEnabled(all.get(UNIQUE));
        assertNull(changes.poll(300, TimeUnit.MILLISECONDS));
        thresholds.markDisabled(all.get(UNIQUE));
        assertFalse(changes.poll(5, TimeUnit.SECONDS).payload().get(ThresholdType.UNIQUE_THREATS).isEnabled());
        assertEquals(AdminState.DISABLED, thresholds.getPolicyEntry(UNIQUE).state());

        try {
            // An unknown id is refused with reason INVALID.
            thresholds.markEnabled(new ThresholdPolicyEntry("no-such-id", "n", "d", AdminState.DISABLED,
                    "threshold", false, 1, 1, "block", 1));
            fail();
        } catch (CompletionException e) {
            assertEquals(CompletionException.FailureReason.INVALID, e.getReason());
        }
    }

    @Test
    public void endpointPassingUniqueThreatsIsBlockedAndReported() throws Exception {
        BlockingQueue<ExceptionEntryEvent> added = new LinkedBlockingQueue<>();
        Launcher.service(ApplicationContext.class).addHandler(ExceptionEntryEvent.class, added::add);
        // X's IP becomes an exception entry; waiting for its event lets the add take effect before
        // any hits are sent.
        Launcher.service(ExceptionEndPointService.class).add(new ExceptionEntry("proxy", X.ip.toShortString()));
        added.poll(5, TimeUnit.SECONDS);
        // With a threshold of 2, A's three domains breach it, B's two do not, and X's three would
        // breach it but X is exempt.
        threshold(UNIQUE, 2, "blockAndNotify", 1, AdminState.ENABLED);
        Entry.DictionaryType tp = Entry.DictionaryType.TP_BLACKLIST;
        hits(X, DP1, now, tp, Entry.Action.DROP_NOTIFY, "x1.example", "x2.example", "x3.example");
        hits(B, DP1, now, tp, Entry.Action.DROP_NOTIFY, "b1.example", "b2.example");
        hits(A, DP1, now, tp, Entry.Action.DROP_NOTIFY, "a1.example", "a2.example", "a3.example");

        // Only A is blocked, for 60 seconds, on the datapath where it queried.
        await(() -> blocks(DP1, FLOW_PRIORITES.BLOCK_PRIO, A).equals(List.of(60))
                && disabled().equals(List.of(A)));
        assertEquals(ActionTaken.BLOCKED, eps.getDisabledEndpoints().get(0).getAction());
        assertTrue(eps.getEndPoint(A.mac, A.ip).isBlocked());
        assertFalse(eps.getEndPoint(B.mac, B.ip).isBlocked() || eps.getEndPoint(X.mac, X.ip).isBlocked());
        assertEquals(List.of(), blocks(DP1, FLOW_PRIORITES.BLOCK_PRIO, B));

        // a mail per malicious query of A and B, and one for A's breach
        assertTrue(mailSubjects(6).contains("Threshold [UNIQUE_THREATS] has been reached."));
        List<String> events = Files.readAllLines(dataDir.resolve("events.log"));
        // Five query lines are A's three and B's two; X's queries are not logged.
        assertEquals(5, events.stream().filter(l -> l.contains("|100|")).count());
        // blockAndNotify is logged as BLOCK_NOTIFY, the expiration in minutes, and the MAC and IP
        // are those of ep(10).
        assertEquals(List.of("CEF:0|SDN|Security|1.0|101|End point threshold exceeded|7|threshold=Unique threats "
                + "thresholdValue=2 thresholdAction=BLOCK_NOTIFY actionExpiration=1 MAC=00:00:00:00:00:10 "
                + "IP=127.0.0.10"), events.stream().filter(l -> l.contains("|101|")).collect(Collectors.toList()));
    }

    @Test
    public void thresholdBranches() throws Exception {
        // Rate threshold 3 with quarantine, unique threshold 1 with notify only: Q's four queries
        // breach the rate, and B's two malicious domains breach unique threats but block nothing.
        threshold(RATE, 3, "quarantine", 1, AdminState.ENABLED);
        threshold(UNIQUE, 1, "notify", 1, AdminState.ENABLED);
        hits(X, DP1, now, Entry.DictionaryType.CUSTOM_GRAYLIST, Entry.Action.DROP, "g1", "g2", "g3");
        malHits(B, DP1, now, "b1", "b2");
        queries(Q, 4);

        // more than 3 queries in a second quarantine Q
        await(() -> blocks(DP1, FLOW_PRIORITES.QUAR_BLOCK_PRIO, Q).equals(List.of(60))
                && disabled().equals(List.of(Q)));
        assertEquals(ActionTaken.QUARANTINED, eps.getDisabledEndpoints().get(0).getAction());
        // B passes the unique threats: notified only; grey-listed hits are no threats
        assertEquals(List.of("Threshold [UNIQUE_THREATS] has been reached."), mailSubjects(1));
        // Cast to EndNode to read its counter of unique hits.
        assertEquals(0, ((EndNode) eps.getEndPoint(X.mac, X.ip)).getUniqueHits());
    }

    @Test
    public void endpointsAreReleasedByHand() throws Exception {
        // A breaches on DP1 with three domains, and its fourth query on DP2 gets a block there
        // too; Q's five queries breach a rate of 4 and get it quarantined.
        threshold(UNIQUE, 2, "block", 1, AdminState.ENABLED);
        threshold(RATE, 4, "quarantine", 1, AdminState.ENABLED);
        malHits(A, DP1, now, "a1", "a2", "a3");
        malHits(A, DP2, now, "a4");
        queries(Q, 5);
        await(() -> blocks(DP2, FLOW_PRIORITES.BLOCK_PRIO, A).size() == 1 && disabled().size() == 2);

        // Note the argument order here is IP then MAC, unlike getEndPoint.
        eps.enableEndPoint(A.ip, A.mac);
        // Release sends a strict delete on both datapaths where A was blocked, and only Q stays
        // disabled.
        await(() -> released(DP1, FLOW_PRIORITES.BLOCK_PRIO, A) && released(DP2, FLOW_PRIORITES.BLOCK_PRIO, A));
        assertEquals(List.of(Q), disabled());
        eps.enableBlockedEndpoints();
        // enableBlockedEndpoints releases Q too, removing its quarantine rule.
        await(() -> released(DP1, FLOW_PRIORITES.QUAR_BLOCK_PRIO, Q));
        assertEquals(List.of(), disabled());
        assertFalse(eps.getEndPoint(A.mac, A.ip).isBlocked() || eps.getEndPoint(Q.mac, Q.ip).isQuarantined());
    }

    @Test
    public void endpointIsReleasedWhenTheBlockExpires() throws Exception {
        threshold(UNIQUE, 2, "block", 1, AdminState.ENABLED);
        // queried 58 s ago, so the one-minute block ends in two seconds
        malHits(A, DP1, now - 58_000, "a1", "a2", "a3");
        malHits(A, DP2, now - 58_000, "a4");
        // The wait is for A's block on DP2, added after the fourth query.
        await(() -> blocks(DP2, FLOW_PRIORITES.BLOCK_PRIO, A).size() == 1);

        // The release is expected within the await window of about five seconds, once the
        // remaining two seconds have run out.
        await(() -> released(DP1, FLOW_PRIORITES.BLOCK_PRIO, A) && released(DP2, FLOW_PRIORITES.BLOCK_PRIO, A));
        assertEquals(List.of(), eps.getDisabledEndpoints());
        assertFalse(eps.getEndPoint(A.mac, A.ip).isBlocked());
    }

    @Test
    public void reconnectReappliesBlocksAndDisconnectClearsLocalState() throws Exception {
        // an Open vSwitch datapath, discovered by the device manager, whose model events drive the restore
        DataPathId dp3 = DataPathId.valueOf("00:00:00:00:00:00:00:03");
        DataPathInfo ovs = new DataPathInfo(dp3, PV, IpAddress.valueOf("127.0.0.3"), "Nicira, Inc.", "Open vSwitch",
                "2.5.0", "SN3", "switch");
        cs.connect(ovs);
        threshold(UNIQUE, 2, "block", 1, AdminState.ENABLED);
        malHits(A, dp3, now, "a1", "a2", "a3");
        await(() -> disabled().equals(List.of(A)));

        // A disconnect clears the endpoint's local blocked state, but A stays in the disabled
        // list.
        cs.disconnect(dp3);
        await(() -> !eps.getEndPoint(A.mac, A.ip).isBlocked());
        assertEquals(List.of(A), disabled());

        cs.connect(ovs);
        // Two adds are expected on dp3: the first block and the one restored on reconnect.
        await(() -> blocks(dp3, FLOW_PRIORITES.BLOCK_PRIO, A).size() == 2);
        // The restored block's hard timeout is the time left, so it lies between 1 and 60 seconds.
        int left = blocks(dp3, FLOW_PRIORITES.BLOCK_PRIO, A).get(1);
        assertTrue(left > 0 && left <= 60);
        await(() -> eps.getEndPoint(A.mac, A.ip).isBlocked());
        // the restored block keeps its end: a breach on another datapath gets the same minute
        malHits(A, DP2, now, "a1", "a2", "a3");
        await(() -> blocks(DP2, FLOW_PRIORITES.BLOCK_PRIO, A).equals(List.of(60)));
    }

    /** Connects an Open vSwitch datapath and waits until the device manager inspects it. */
    private DataPathInfo ovs(DataPathId dp) throws InterruptedException {
        DataPathInfo ovs = new DataPathInfo(dp, PV, IpAddress.valueOf("127.0.0.3"), "Nicira, Inc.", "Open vSwitch",
                "2.5.0", "SN3", "switch");
        cs.connect(ovs);
        DeviceManagement dm = Launcher.service(DeviceManagement.class);
        await(() -> dm.getDataPaths().stream().anyMatch(d -> d.getDpId().equals(dp)
                && d.getCurrentMode() == DataPathCurrentMode.INSPECTING_OF));
        return ovs;
    }

    @Test
    public void reconnectAfterTheBlockRanOutPushesNoBlock() throws Exception {
        DataPathId dp3 = DataPathId.valueOf("00:00:00:00:00:00:00:03");
        DataPathInfo ovs = ovs(dp3);
        threshold(UNIQUE, 2, "block", 1, AdminState.ENABLED);
        // queried 56 s ago: the one-minute block ends while the datapath is away
        malHits(A, dp3, now - 56_000, "a1", "a2", "a3");
        await(() -> disabled().equals(List.of(A)));
        cs.disconnect(dp3);
        // Five seconds outlast the four seconds left of the block (60 - 56).
        Thread.sleep(5000);
        cs.connect(ovs);
        // On reconnect the expired block is dropped from the disabled list, and only the first add
        // is found, so nothing was restored.
        await(() -> disabled().isEmpty());
        assertEquals(1, blocks(dp3, FLOW_PRIORITES.BLOCK_PRIO, A).size());
    }

    @Test
    public void aDeactivatedManagerLeavesReconnectsAlone() throws Exception {
        DataPathId dp3 = DataPathId.valueOf("00:00:00:00:00:00:00:03");
        DataPathInfo ovs = ovs(dp3);
        threshold(UNIQUE, 2, "block", 1, AdminState.ENABLED);
        malHits(A, dp3, now, "a1", "a2", "a3");
        await(() -> disabled().equals(List.of(A)));
        // The component is looked up by class name so that it can be deactivated and activated
        // again in place.
        EndPointManagerComponent c = (EndPointManagerComponent) Launcher.component(
                EndPointManagerComponent.class.getName());
        c.deactivate();
        c.activate();
        cs.disconnect(dp3);
        cs.connect(ovs);
        // the block is restored once, by the new manager alone
        await(() -> blocks(dp3, FLOW_PRIORITES.BLOCK_PRIO, A).size() >= 2);
        // Waiting for at least two adds and then asserting exactly two means a third add, from the
        // deactivated manager, fails the test if it has arrived by the check.
        assertEquals(2, blocks(dp3, FLOW_PRIORITES.BLOCK_PRIO, A).size());
    }
}
