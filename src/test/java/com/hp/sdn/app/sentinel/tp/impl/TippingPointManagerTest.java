/*
 * Tests the TippingPoint service through the whole application, against a local management server
 * that serves the reputation list from a test resource. Each test launches the application with
 * its own temporary data directory and looks the service up from the Launcher. Settings given to
 * setTpConfig survive stopping and starting the Launcher with the same config map. The server's
 * request count shows whether a start fetched the list. After each test the Launcher stops before
 * the server, and then the directory is removed.
 */
package com.hp.sdn.app.sentinel.tp.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.resolver.Entry;
import com.hp.sdn.app.sentinel.tp.TPResolvableActionEntry;
import com.hp.sdn.app.sentinel.tp.api.TPFiltersService;
import com.hp.sdn.app.sentinel.tp.api.TippingPointService;
import com.hp.sdn.app.sentinel.tp.filter.TPFilter;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;
import com.hp.sdn.launcher.Launcher;
import com.hp.sdn.launcher.TpManagementServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TippingPointManagerTest {

    private Path dir;
    private Map<String, Map<String, Object>> config;
    private TpManagementServer server;
    private TippingPointService tp;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server take any free port; settings() reads it back through
        // server.port(), so the configured address always reaches this server.
        server = new TpManagementServer(0, Paths.get(getClass().getResource("/tp-reputation.json").toURI()),
                "admin", "secret");
        dir = Files.createTempDirectory("sentinel");
        // The component is keyed by class name; pointing data.dir at a fresh directory means each
        // test starts with no saved settings.
        config = Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dir.toString()));
        Launcher.start(config);
        tp = Launcher.service(TippingPointService.class);
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        server.stop();
        // Reverse order visits children before their parent, since File.delete cannot remove a
        // directory that still holds files.
        Files.walk(dir).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
    }

    private TippingPointConfig settings(String password) {
        return new TippingPointConfig("127.0.0.1", server.port(), "admin", password);
    }

    @Test
    public void settingsSurviveRestart() {
        tp.setTpConfig(settings("secret"));
        Launcher.stop();
        Launcher.start(config);
        // The service is looked up again from the restarted Launcher instead of reusing the
        // reference taken before the stop.
        tp = Launcher.service(TippingPointService.class);
        TippingPointConfig read = tp.getTpConfig();
        assertEquals("127.0.0.1", read.getAddress());
        assertEquals(server.port(), read.getPort());
        assertEquals("admin", read.getUserName());
        assertEquals("secret", read.getPassword());
        // The restarted service fetched the list again.
        assertNotNull(tp.findByFQDN("malware.example"));
    }

    @Test
    public void fetchedListFindsListedDomains() {
        tp.setTpConfig(settings("secret"));
        TPEntry.FQDN hit = tp.findByFQDN("malware.example");
        assertEquals(95, hit.score);
        // Lookup ignores case: "Phish.Example" finds the entry stored as phish.example.
        assertEquals("phish.example", tp.findByFQDN("Phish.Example").dName);
        assertNull(tp.findByFQDN("good.example"));
        // The CEF text joins the entry's domain, score and categories with the list version taken
        // from getMetaData.
        assertEquals("domain=malware.example reputationScore=95 categories=Malware,Botnet reputationList=2024.1",
                new TPResolvableActionEntry<>(hit, Entry.Action.DROP, tp.getMetaData()).getCefExtensions().toString());
    }

    @Test
    public void filtersAcceptByScore() {
        TPFiltersService filters = Launcher.service(TPFiltersService.class);
        TPFilter dflt = filters.findFilter("tp-default-filter-id");
        TPFilter minimal = filters.findFilter("tp-minimal-filter-id");
        TPEntry.FQDN medium = new TPEntry.FQDN("medium.example", 50, List.of());
        TPEntry.FQDN high = new TPEntry.FQDN("high.example", 90, List.of());
        // The default filter keeps score 50 and drops 49; the minimal filter keeps 90 and drops
        // 89, so each threshold is inclusive.
        assertEquals(medium, dflt.apply(medium));
        assertNull(dflt.apply(new TPEntry.FQDN("low.example", 49, List.of())));
        assertEquals(high, minimal.apply(high));
        assertNull(minimal.apply(new TPEntry.FQDN("almost.example", 89, List.of())));
    }

    @Test
    public void incompleteSettingsStartNoFetch() {
        // An empty password counts as incomplete settings: after the restart the server has seen 0
        // requests and lookups give null.
        tp.setTpConfig(settings(""));
        Launcher.stop();
        Launcher.start(config);
        assertEquals(0, server.requests());
        assertNull(Launcher.service(TippingPointService.class).findByFQDN("malware.example"));
    }
}
