/*
 * Each test starts the launched application on a fresh temporary data directory, takes the
 * licensing service from it, and stops the application and deletes the directory afterwards. The
 * tests check that no licence is reported, and that a compliance sample counts distinct registered
 * end points against a licensed quantity of zero.
 */
package com.hp.sdn.app.sentinel.lic.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.sdn.app.sentinel.lic.LicenseComplianceDao;
import com.hp.sdn.app.sentinel.lic.LicensingService;
import com.hp.sdn.app.sentinel.model.LicenseComplianceData;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LicensingManagerTest {

    private Path dataDir;
    private LicensingService lic;

    @Before
    public void start() throws Exception {
        dataDir = Files.createTempDirectory("sentinel");
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString())));
        lic = Launcher.service(LicensingService.class);
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        try (Stream<Path> files = Files.walk(dataDir)) {
            // Files.walk lists a directory before its contents, so the reverse sort puts the
            // deepest paths first and deletes each directory only after it is empty.
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void controllerRefusesTheLicence() {
        assertFalse(lic.isLicensed());
    }

    @Test
    public void distinctEndPointsAreSampledAsNonCompliant() throws Exception {
        long start = System.currentTimeMillis();
        EndPointId a = new EndPointId(MacAddress.valueOf("00:00:00:00:00:0a"), IpAddress.valueOf("127.0.0.10"));
        lic.registerEndPoint(a);
        lic.registerEndPoint(EndPointId.valueOf(a.mac(), a.ip()));
        lic.registerEndPoint(new EndPointId(MacAddress.valueOf("00:00:00:00:00:0b"), IpAddress.valueOf("127.0.0.11")));
        // The interval is set only after all registrations, so the first sample already sees both
        // end points.
        Launcher.modify(LicensingManager.class.getName(), Map.of(LicensingManager.SAMPLE_INTERVAL, 1));

        LicenseComplianceDao dao = lic.getLicComplDao();
        List<LicenseComplianceData> samples = List.of();
        // Polls at most 50 times at 100 ms, about 5 seconds; if no sample appears by then, get(0)
        // below throws.
        for (int i = 0; i < 50 && samples.isEmpty(); i++) {
            Thread.sleep(100);
            samples = dao.getRange(start, System.currentTimeMillis());
        }
        LicenseComplianceData s = samples.get(0);
        assertTrue(s.getTime() >= start);
        assertEquals(0, (int) s.getLicenseQuantity());
        assertEquals(2, (int) s.getactualLicenseQuantity());
        assertEquals(LicenseComplianceData.NON_COMPLIANT, s.getComplianceStatus());
        // A range that ends just before the test started must hold no sample.
        assertTrue(dao.getRange(start - 60000, start - 1).isEmpty());
    }
}
