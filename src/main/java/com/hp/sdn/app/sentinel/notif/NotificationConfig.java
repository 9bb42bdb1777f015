package com.hp.sdn.app.sentinel.notif;

import java.util.List;

/**
 * The settings of the notification service: the mail server, sender and recipients, and the file
 * that event log lines go to.
 */
public interface NotificationConfig {

    /** The SMTP server's host name or address, or null when no mail is to be sent. */
    String getMailServer();

    int getMailPort();

    String getMailSender();

    List<String> getMailRecipients();

    /** The file that event log lines are appended to, or null to write them to the application log. */
    String getEventLogFile();
}
