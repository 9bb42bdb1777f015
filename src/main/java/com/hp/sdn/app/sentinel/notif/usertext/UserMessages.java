/*
 * Holds the fixed event messages; NotificationManager.log writes each constant's id, text and
 * severity as the signature, name and severity fields of a CEF line.
 */
package com.hp.sdn.app.sentinel.notif.usertext;

/**
 * Texts shown to users.
 */
public final class UserMessages {

    private UserMessages() {
    }

    /** Messages of the application's event log, each with its event id and severity (0 to 10). */
    public enum SENTINEL_LOG_MSGS {
        /**
         * Ids run 100 to 103; severity ranges from 3 for a tunnel coming up to 7 for an exceeded
         * threshold.
         */
        SLM_DNS_QUERY_NOTIFICATION(100, 5, "Malicious DNS query"),
        SLM_THRESHOLD_EXCEEDED(101, 7, "End point threshold exceeded"),
        SLM_SI_TUNNEL_UP(102, 3, "Service insertion tunnel up"),
        SLM_SI_TUNNEL_DOWN(103, 6, "Service insertion tunnel down");

        private final int id;
        private final int severity;
        private final String text;

        SENTINEL_LOG_MSGS(int id, int severity, String text) {
            this.id = id;
            this.severity = severity;
            this.text = text;
        }

        public int id() {
            return id;
        }

        public int severity() {
            return severity;
        }

        public String text() {
            return text;
        }
    }
}
