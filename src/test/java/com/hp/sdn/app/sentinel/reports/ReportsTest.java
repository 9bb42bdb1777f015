/*
 * Each test starts the launched application on a temporary data directory and asks ReportService
 * for PDF reports. The tests read each report back as text with PDFBox and search it for expected
 * rows or titles. Statistics are fed by calling StatisticsService as the packet handler would, at
 * fixed times within the one-day START to END window. Other tests build a quarantine report after
 * a threshold policy disables an end point, and a licence compliance report from sampled data. The
 * last test checks that the report cache keeps only the newest reports, both on disk and in
 * reports.json. Report files are written outside the data directory, so they are tracked in
 * written and deleted separately.
 */
package com.hp.sdn.app.sentinel.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.ProtocolVersion;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.bl.api.config.ReportService;
import com.hp.sdn.app.sentinel.bl.api.policy.EndPointService;
import com.hp.sdn.app.sentinel.bl.api.policy.HitData;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyEntry;
import com.hp.sdn.app.sentinel.bl.api.policy.ThresholdPolicyType;
import com.hp.sdn.app.sentinel.collections.UniformPair;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.lic.impl.LicensingManager;
import com.hp.sdn.app.sentinel.messages.ThresholdChangeEvent;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.policy.PolicyCatalogService;
import com.hp.sdn.app.sentinel.policy.PolicyContributor;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.sdn.app.sentinel.policy.PolicyEntry.AdminState;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.stats.QueryInterval;
import com.hp.sdn.app.sentinel.stats.StatisticsService;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ReportsTest {

    /**
     * ep(n) gives MAC 00:00:00:00:00:n and IP 127.0.0.n; A is 10 and B is 11.
     */
    private static final EndPointId A = ep(10), B = ep(11);
    private static final DataPathId DP = DataPathId.valueOf("00:00:00:00:00:00:00:01");
    /**
     * The three-argument GregorianCalendar constructor sets midnight in the default time zone, so
     * the window spans exactly one day.
     */
    private static final Calendar START = new GregorianCalendar(2024, Calendar.MARCH, 4);
    private static final Calendar END = new GregorianCalendar(2024, Calendar.MARCH, 5);

    private Path dataDir;
    private ReportService reports;
    private final List<File> written = new ArrayList<>();

    /** A custom blacklist entry that a query hit. */
    private record Listed(String getEntry) implements Entry {
        @Override
        public DictionaryType getDictionaryType() {
            return DictionaryType.CUSTOM_BLACKLIST;
        }

        @Override
        public Action getAction() {
            return Action.DROP;
        }

        @Override
        public CefExtensions getCefExtensions() {
            return CefExtensions.builder().build();
        }
    }

    /**
     * n is appended as text, so it must have two digits to form a valid MAC octet.
     */
    private static EndPointId ep(int n) {
        return new EndPointId(MacAddress.valueOf("00:00:00:00:00:" + n), IpAddress.valueOf("127.0.0." + n));
    }

    @Before
    public void start() throws Exception {
        dataDir = Files.createTempDirectory("sentinel");
        // the PDF reader's font cache goes with the test's files
        System.setProperty("pdfbox.fontcache", dataDir.toString());
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString())));
        reports = Launcher.service(ReportService.class);
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        written.forEach(File::delete);
        try (Stream<Path> files = Files.walk(dataDir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /** Records queries as the packet handler does: counted, then each one's entry (null when none). */
    private static void query(StatisticsService stats, long ts, EndPointId ep, Entry entry, int times) {
        // Each query counts one total. It also counts malicious and dropped when an entry hit, or
        // normal when none did, and is then recorded with count 1 against the end point.
        for (int i = 0; i < times; i++) {
            stats.incrementTotal(ts);
            if (entry != null) {
                stats.incrementMalicious();
                stats.incrementDrop();
            } else {
                stats.incrementNormal();
            }
            stats.update(ts, entry, 1, "lab", ep);
        }
    }

    private static long at(int hour, int minute) {
        // The clone keeps the shared static START unchanged.
        Calendar c = (Calendar) START.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    /** The report's text; its file is deleted after the test. */
    private String text(UniformPair<String, File> report) throws Exception {
        // The file is recorded before the assertion, so it is still deleted if the assertion
        // fails.
        written.add(report.getSecond());
        // The report's name plus ".pdf" gives its file under /tmp.
        assertEquals(new File("/tmp/" + report.getFirst() + ".pdf"), report.getSecond());
        try (PDDocument doc = PDDocument.load(report.getSecond())) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private String report(String type, String reportType, String graphType) throws Exception {
        // Every report in this helper uses the hourly interval over the whole START to END window.
        return text(reports.getReport(type, START, END, QueryInterval.hour, reportType, graphType));
    }

    @Test
    public void statisticsReportsShowTheRecordedQueries() throws Exception {
        StatisticsService stats = Launcher.service(StatisticsService.class);
        Entry bad = new TPResolvableActionEntry<>(new TPEntry.FQDN("bad.example", 90, List.of(1)),
                Entry.Action.DROP, new MetaData("1", Map.of(1, "Botnet")));
        // Traced: the 10:00 hour has 4 normal and 3 blocked queries from A, which gives 7 total
        // and 3 blocked. The 11:00 hour has 2 blocked and 1 normal from B, which gives 3 and 2.
        // Only bad's metadata names a category, so categories shows just "Botnet 3".
        query(stats, at(10, 15), A, null, 4);
        query(stats, at(10, 20), A, bad, 3);
        query(stats, at(11, 5), B, new Listed("evil.example"), 2);
        query(stats, at(11, 6), B, null, 1);

        // Hour row labels are expected in the default locale's short date-time format, for the
        // start of each hour.
        DateFormat time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        String ten = time.format(new Date(at(10, 0))), eleven = time.format(new Date(at(11, 0)));
        Map<String, List<String>> rows = Map.of(
                "totalDns", List.of(ten + " 7", eleven + " 3"),
                "blockedDns", List.of(ten + " 3", eleven + " 2"),
                "topMaliciousDns", List.of("bad.example 3", "evil.example 2"),
                "totalMaliciousDns", List.of("bad.example 3", "evil.example 2"),
                "totalMaliciousEndHost", List.of("127.0.0.10 3", "127.0.0.11 2"),
                "topTalkers", List.of("127.0.0.10 7", "127.0.0.11 3"),
                "categories", List.of("Botnet 3"));
        String nl = System.lineSeparator();
        for (Map.Entry<String, List<String>> e : rows.entrySet()) {
            String text = report(e.getKey(), "table", "none");
            // Rows are wrapped in line separators so that they only match as whole, consecutive
            // lines.
            assertTrue(e.getKey() + ":" + text, text.contains(nl + String.join(nl, e.getValue()) + nl));
        }

        UniformPair<String, File> line = reports.getReport("totalDns", START, END, QueryInterval.hour, "graph", "line");
        // The name joins the type, the start and end millis, the interval, the report type and the
        // graph type with dashes.
        assertEquals("totalDns-" + START.getTimeInMillis() + "-" + END.getTimeInMillis() + "-hour-graph-line",
                line.getFirst());
        assertTrue(text(line).contains("Total DNS Requests"));
        assertTrue(report("blockedDns", "graph", "bar").contains("Total Blocked DNS Requests"));
        assertTrue(report("categories", "graph", "pie").contains("Threat Types"));
        // a type without a data branch
        assertTrue(report("totalIpv4", "table", "none").contains("No data available with given parameters."));
    }

    @Test
    public void quarantinedUsersReportListsTheDisabledEndpoints() throws Exception {
        // Collects ThresholdChangeEvents, so the test knows when the changed policy has taken
        // effect.
        BlockingQueue<ThresholdChangeEvent> changes = new LinkedBlockingQueue<>();
        Launcher.service(ApplicationContext.class).addHandler(ThresholdChangeEvent.class, changes::add);
        // Connects a switch so that the hits below can name DP as their data path.
        Launcher.service(ControllerService.class).connect(new DataPathInfo(DP, ProtocolVersion.V_1_3,
                IpAddress.valueOf("127.0.0.2"), "Example Inc.", "Switch", "1.0", "SN1", "switch"));
        PolicyContributor<ThresholdPolicyType> thresholds =
                Launcher.service(PolicyCatalogService.class).getContributor(ThresholdPolicyType.class);
        PolicyEntry<ThresholdPolicyType> rate = thresholds.getPolicyEntry("default-dns-persec-id");
        // Replaces the default DNS-per-second entry. It keeps the entry's id, name, description,
        // type and creation time, but is enabled with the new settings and the "quarantine"
        // action.
        thresholds.updateEntry(new ThresholdPolicyEntry(rate.entryId(), rate.name(), rate.description(),
                AdminState.ENABLED, rate.policyType(), true, rate.createdAt(), 3, "quarantine", 1));
        // Waits up to 5 seconds; hits sent before the change is applied would be judged by the old
        // settings.
        assertNotNull(changes.poll(5, TimeUnit.SECONDS));
        EndPointService eps = Launcher.service(EndPointService.class);
        eps.getEndPoint(B.mac, B.ip);
        // Four hits for B in quick succession.
        for (int i = 0; i < 4; i++) {
            eps.update(new HitData(1, System.currentTimeMillis(), B, null, DP));
        }
        // Polls at most 100 times at 50 ms, about 5 seconds, for B to be disabled.
        for (int i = 0; i < 100 && eps.getDisabledEndpoints().isEmpty(); i++) {
            Thread.sleep(50);
        }

        UniformPair<String, File> report = reports.getQuarantinedUsersReport();
        assertEquals("quarantinedUsers", report.getFirst());
        // The row shows the IP, then the MAC, then the status.
        assertTrue(text(report).contains("127.0.0.11 00:00:00:00:00:11 QUARANTINED"));
    }

    @Test
    public void licenceComplianceReportListsTheSamples() throws Exception {
        Calendar from = Calendar.getInstance();
        LicensingService lic = Launcher.service(LicensingService.class);
        lic.registerEndPoint(A);
        lic.registerEndPoint(B);
        Launcher.modify(LicensingManager.class.getName(), Map.of("compliance.sample.interval", 1));
        // The upper bound of Long.MAX_VALUE finds a sample taken at any time after from; the loop
        // waits about 5 seconds at most.
        for (int i = 0; i < 50 && lic.getLicComplDao().getRange(from.getTimeInMillis(), Long.MAX_VALUE).isEmpty(); i++) {
            Thread.sleep(100);
        }

        UniformPair<String, File> report = reports.getLicenseComplianceReport(from, Calendar.getInstance());
        // The end time's millis follow the prefix, which is why only the start of the name is
        // checked.
        assertTrue(report.getFirst().startsWith("licenseCompliance-" + from.getTimeInMillis() + "-"));
        // A licensed quantity of 0, an actual quantity of 2 (A and B), then the status.
        assertTrue(text(report).contains(" 0 2 Non-Compliant"));
    }

    @Test
    public void reportCacheKeepsTheLatestReports() throws Exception {
        // Limits the cache to two reports, so the third report made below evicts the first.
        Launcher.modify(Reports.class.getName(), Map.of(Reports.REPORT_CACHE_PROPERTY, 2));
        List<UniformPair<String, File>> made = new ArrayList<>();
        for (String type : new String[] {"totalDns", "blockedDns", "topTalkers"}) {
            made.add(reports.getReport(type, START, END, QueryInterval.day, "table", "none"));
            written.add(made.get(made.size() - 1).getSecond());
        }
        // Evicting a report deletes its file as well as its cache entry.
        assertFalse(made.get(0).getSecond().exists());
        assertNull(Reports.getCachedReport(made.get(0).getFirst()));
        assertEquals(made.get(1).getSecond(), Reports.getCachedReport(made.get(1).getFirst()));
        // The modification time shows the next request reuses the file rather than rewriting it.
        // That request asks for graph type "line" instead of "none" and still gets the same table
        // file.
        long modified = made.get(2).getSecond().lastModified();
        assertEquals(made.get(2).getSecond(), reports.getReport("topTalkers", START, END, QueryInterval.day,
                "table", "line").getSecond());
        assertEquals(modified, made.get(2).getSecond().lastModified());
        // reports.json in the data directory lists the cached names oldest first; whitespace is
        // stripped before comparing.
        assertEquals("[\"" + made.get(1).getFirst() + "\",\"" + made.get(2).getFirst() + "\"]",
                Files.readString(dataDir.resolve("reports.json")).replaceAll("\\s", ""));
        // A name with a path prefix or a ".pdf" suffix does not resolve to a cached file.
        assertNull(Reports.getCachedReport("../tmp/" + made.get(2).getFirst()));
        assertNull(Reports.getCachedReport(made.get(2).getFirst() + ".pdf"));
    }
}
