package com.hp.sdn.app.sentinel.notif;

import com.hp.sdn.Severity;
import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.notif.usertext.UserMessages;

/**
 * Tells people what the application does: alerts in the controller's alert log, mail, and
 * CEF-formatted event log lines.
 */
public interface NotificationService {

    /** Records an alert of the given severity in the controller's alert log. */
    void alertLog(String message, Severity severity);

    /** Mails the configured recipients; nothing is sent when no mail server is set. */
    void sendMail(String subject, String body);

    /**
     * Mails the notification, unless the same notification was mailed within the throttle
     * interval.
     */
    void sendThrottled(Notification notification);

    /** Writes one CEF event line for the message, carrying the extensions, to the event log. */
    void log(UserMessages.SENTINEL_LOG_MSGS message, CefExtensions... extensions);
}
