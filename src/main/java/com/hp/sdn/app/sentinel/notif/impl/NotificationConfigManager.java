/*
 * Maps each NotificationConfig getter to one configuration key, with defaults for port and sender
 * and null standing for an unset server or event log file; nothing is cached, each call asks the
 * application context anew.
 */
package com.hp.sdn.app.sentinel.notif.impl;

import com.hp.sdn.app.sentinel.notif.NotificationConfig;
import com.hp.sdn.app.sentinel.svcs.app.ApplicationContext;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

/**
 * The notification settings, read from the application's properties on each use, so that a
 * change applies to the next notification.
 */
@Component(immediate = true)
@Service
public class NotificationConfigManager implements NotificationConfig {

    static final String MAIL_SERVER = "notification.mail.server";
    static final String MAIL_PORT = "notification.mail.port";
    static final String MAIL_SENDER = "notification.mail.sender";
    static final String MAIL_RECIPIENTS = "notification.mail.recipients";
    static final String EVENT_LOG_FILE = "notification.eventlog.file";

    @Reference
    private volatile ApplicationContext appCtx;

    @Override
    public String getMailServer() {
        return value(MAIL_SERVER);
    }

    @Override
    public int getMailPort() {
        // Default 25; the value is trimmed, and a non-numeric setting makes parseInt throw
        // NumberFormatException to the caller.
        return Integer.parseInt(appCtx.config().getString(MAIL_PORT, "25").trim());
    }

    @Override
    public String getMailSender() {
        // Unlike the other settings, this one is not trimmed.
        return appCtx.config().getString(MAIL_SENDER, "security@localhost");
    }

    /** The comma-separated recipients setting, as a list. */
    @Override
    public List<String> getMailRecipients() {
        // A setting of "a@x, ,b@y" yields [a@x, b@y]; an unset one yields an empty list.
        return Arrays.stream(appCtx.config().getString(MAIL_RECIPIENTS, "").split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    @Override
    public String getEventLogFile() {
        return value(EVENT_LOG_FILE);
    }

    private String value(String key) {
        String value = appCtx.config().getString(key, "").trim();
        // Blank and unset both read as null, which callers take as not configured.
        return value.isEmpty() ? null : value;
    }
}
