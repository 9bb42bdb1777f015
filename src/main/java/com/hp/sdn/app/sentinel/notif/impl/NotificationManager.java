/*
 * Routes notifications to three outlets: alerts go straight to the controller's alert service,
 * mail is queued on a single-thread executor so callers never wait on SMTP and mails leave in
 * request order, and CEF lines are appended to the configured file or logged when none is set.
 * sendThrottled filters repeats before delegating to sendMail. activate must run first, since it
 * creates the executor.
 */
package com.hp.sdn.app.sentinel.notif.impl;

import com.hp.sdn.Severity;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.notif.Notification;
import com.hp.sdn.app.sentinel.notif.NotificationConfig;
import com.hp.sdn.app.sentinel.notif.NotificationService;
import com.hp.sdn.app.sentinel.notif.usertext.UserMessages;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the application's notifications: alerts to the controller's alert log, mail through the
 * SMTP server that {@link NotificationConfig} names (sent in order on one thread, so that a slow
 * server holds up no caller), and CEF event lines to the event log file it names.
 */
@Component(immediate = true, metatype = true)
@Service
public class NotificationManager implements NotificationService {

    private static final Logger log = LoggerFactory.getLogger(NotificationManager.class);

    /**
     * Seconds, 300 unless configured; modified turns it into throttleMillis, so 300 gives 300000.
     */
    @Property(name = "throttle.interval", intValue = 300,
            description = "Seconds during which a repeated notification is not mailed again.")
    static final String THROTTLE_INTERVAL = "throttle.interval";

    private static final String ORIGIN = "com.hp.sdn.app.sentinel";
    private static final String CEF_HEADER = "CEF:0|SDN|Security|1.0|";
    private static final String MAIL_TIMEOUT_MS = "10000";

    @Reference
    private volatile NotificationConfig config;

    @Reference
    private volatile AlertService alerts;

    /** When each notification still within the throttle interval was mailed. */
    private final Map<String, Long> mailed = new HashMap<>();
    private volatile long throttleMillis;
    /**
     * Created in activate and shut down in deactivate; its one thread sends every mail.
     */
    private ExecutorService mailer;

    @Activate
    protected void activate(Map<String, Object> props) {
        mailer = Executors.newSingleThreadExecutor(r -> new Thread(r, "sen-mail"));
        modified(props);
    }

    @Modified
    protected void modified(Map<String, Object> props) {
        // A missing or non-numeric value makes parseInt throw NumberFormatException.
        throttleMillis = 1000L * Integer.parseInt(String.valueOf(props.get(THROTTLE_INTERVAL)));
    }

    @Deactivate
    protected void deactivate() {
        mailer.shutdown();
    }

    @Override
    public void alertLog(String message, Severity severity) {
        alerts.post(severity, ORIGIN, message);
    }

    @Override
    public void sendMail(String subject, String body) {
        String server = config.getMailServer();
        List<String> to = config.getMailRecipients();
        // The server reads as null when unset or blank and the recipients as an empty list, so
        // either case skips mail.
        if (server == null || to.isEmpty()) {
            log.debug("No mail server or recipients set, mail '{}' not sent", subject);
            return;
        }
        int port = config.getMailPort();
        String from = config.getMailSender();
        // Settings are read on the caller's thread, so a queued mail keeps the values in force
        // when it was requested.
        mailer.execute(() -> send(server, port, from, to, subject, body));
    }

    private void send(String server, int port, String from, List<String> to, String subject, String body) {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", server);
        props.setProperty("mail.smtp.port", Integer.toString(port));
        // Caps connecting and each read at 10 seconds, so a dead server holds the mail thread only
        // that long.
        props.setProperty("mail.smtp.connectiontimeout", MAIL_TIMEOUT_MS);
        props.setProperty("mail.smtp.timeout", MAIL_TIMEOUT_MS);
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(from));
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", to)));
            msg.setSubject(subject);
            msg.setText(body);
            msg.setSentDate(new Date());
            Transport.send(msg);
            log.debug("Mail '{}' sent to {}", subject, to);
        } catch (MessagingException e) {
            // The caller has already returned, so a failure shows only in this log.
            log.error("Sending mail '{}' through {}:{} failed", subject, server, port, e);
        }
    }

    @Override
    public void sendThrottled(Notification notification) {
        // Repeats are matched on title plus body; a null title becomes the text null here.
        String key = notification.title() + "\n" + notification.body();
        long now = System.currentTimeMillis();
        synchronized (mailed) {
            // Purges expired times first, an entry expiring once now minus sent reaches the
            // interval: at 300000 ms, a mail at 0 blocks a repeat at 120000 but not at 300000.
            mailed.values().removeIf(sent -> now - sent >= throttleMillis);
            // putIfAbsent tests and records in one step under the lock, so of two identical
            // concurrent calls only one passes; the time is kept even if no mail then goes out.
            if (mailed.putIfAbsent(key, now) != null) {
                log.debug("Notification '{}' mailed less than {} ms ago, not sent again",
                        notification.title(), throttleMillis);
                return;
            }
        }
        sendMail(notification.title(), notification.body());
    }

    @Override
    public void log(UserMessages.SENTINEL_LOG_MSGS message, CefExtensions... extensions) {
        // SLM_SI_TUNNEL_UP with no extensions gives CEF:0|SDN|Security|1.0|102|Service insertion
        // tunnel up|3| and several extensions are joined by single spaces.
        String line = CEF_HEADER + message.id() + "|" + message.text() + "|" + message.severity() + "|"
                + Arrays.stream(extensions).map(String::valueOf).collect(Collectors.joining(" "));
        String file = config.getEventLogFile();
        if (file == null) {
            log.info(line);
            return;
        }
        // Locking this instance keeps concurrent lines whole; the file is opened, created when
        // missing, appended to and closed per call, and a write failure is only logged.
        synchronized (this) {
            try (Writer out = Files.newBufferedWriter(Paths.get(file), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                out.write(line + System.lineSeparator());
            } catch (IOException e) {
                log.error("Writing event '{}' to {} failed", line, file, e);
            }
        }
    }
}
