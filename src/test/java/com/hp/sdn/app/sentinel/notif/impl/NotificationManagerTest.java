/*
 * Each test starts the launched application on a temporary data directory, takes the notification
 * service and the live config properties from it, and removes the directory afterwards. The tests
 * check three paths. An alert is recorded by AlertService with its severity. Mail reaches an
 * in-process GreenMail SMTP server only after a mail server is set, and a repeated throttled
 * notification is not sent again. A CEF event line is written to the configured log file. Setting
 * properties on the shared ConfigProperties changes how the service sends, so each property is set
 * before the call that depends on it.
 */
package com.hp.sdn.app.sentinel.notif.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hp.sdn.Severity;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.config.ConfigProperties;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;
import com.hp.sdn.app.sentinel.notif.AttributeEndPoint;
import com.hp.sdn.app.sentinel.notif.Notification;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.notif.usertext.UserMessages.SENTINEL_LOG_MSGS;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;
import com.hp.sdn.launcher.Launcher;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NotificationManagerTest {

    /**
     * Its MAC and IP appear in the expected mail body and the expected CEF line.
     */
    private static final EndPointId HOST = new EndPointId(MacAddress.valueOf("00:11:22:33:44:55"),
            IpAddress.valueOf("127.0.0.9"));

    private Path dataDir;
    private NotificationService notif;
    private ConfigProperties props;

    @Before
    public void start() throws Exception {
        dataDir = Files.createTempDirectory("sentinel");
        Launcher.start(Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", dataDir.toString())));
        notif = Launcher.service(NotificationService.class);
        props = Launcher.service(ApplicationContext.class).config();
    }

    @After
    public void stop() throws Exception {
        Launcher.stop();
        try (Stream<Path> files = Files.walk(dataDir)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    @Test
    public void alertIsLoggedWithItsSeverity() {
        notif.alertLog("Packet daemon not running", Severity.CRITICAL);
        assertTrue(Launcher.service(AlertService.class).getAlerts().stream().anyMatch(
                a -> a.severity() == Severity.CRITICAL && a.description().equals("Packet daemon not running")));
    }

    @Test
    public void mailReachesTheServerOnlyWhenSetAndNotRepeated() throws Exception {
        // Port 0 lets GreenMail bind any free port; the real port is read back from the running
        // server.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            props.setProperty(NotificationConfigManager.MAIL_PORT, smtp.getSmtp().getPort());
            props.setProperty(NotificationConfigManager.MAIL_RECIPIENTS, "ops@example.org");
            notif.sendMail("unsent", "no server is set yet");
            props.setProperty(NotificationConfigManager.MAIL_SERVER, "127.0.0.1");
            Notification n = new Notification();
            n.addAttribute("Threshold reached", Notification.AttributeId.title);
            n.addAttribute(new AttributeEndPoint(HOST), Notification.AttributeId.endPoint);
            // The same notification is passed twice; only one mail with its title must arrive.
            notif.sendThrottled(n);
            notif.sendThrottled(n);
            notif.sendMail("Congestion", "throttling started");

            // Mail goes out in order on one thread: the last one arriving second shows that the
            // first (which a mail client would send to this machine's port) and the repeat were
            // not sent.
            assertTrue(smtp.waitForIncomingEmail(5000, 2));
            MimeMessage[] got = smtp.getReceivedMessages();
            // Subjects are checked in arrival order. getSubject throws a checked exception, which
            // a lambda cannot pass on, so it is wrapped as unchecked.
            assertEquals(List.of("Threshold reached", "Congestion"), Arrays.stream(got).map(m -> {
                try {
                    return m.getSubject();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.toList()));
            // The title attribute became the subject and the endPoint attribute became the body
            // text.
            assertEquals("End point: MAC 00:11:22:33:44:55, IP 127.0.0.9", GreenMailUtil.getBody(got[0]).trim());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            smtp.stop();
        }
    }

    @Test
    public void thresholdEventLineCarriesItsExtensions() throws Exception {
        Path log = dataDir.resolve("events.log");
        // The log is placed inside the data directory so the teardown deletes it.
        props.setProperty(NotificationConfigManager.EVENT_LOG_FILE, log.toString());
        notif.log(SENTINEL_LOG_MSGS.SLM_THRESHOLD_EXCEEDED,
                CefExtensions.builder().add("threshold", "DNS per second").add("thresholdValue", 20)
                        .add("note", "a=b").build(),
                CefExtensions.builder().add("MAC", HOST.mac()).add("IP", HOST.ip()).build());
        // The header fields are followed by the extensions of both builders in the order they were
        // added, separated by spaces. The '=' in "a=b" is escaped as a backslash and '=', as CEF
        // requires; in Java source this is written as "a\\=b".
        assertEquals(List.of("CEF:0|SDN|Security|1.0|101|End point threshold exceeded|7|threshold=DNS per second "
                + "thresholdValue=20 note=a\\=b MAC=00:11:22:33:44:55 IP=127.0.0.9"), Files.readAllLines(log));
    }
}
