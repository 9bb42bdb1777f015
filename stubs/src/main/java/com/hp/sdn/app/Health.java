// Stand-in for the controller's application health value (com.hp.sdn.app): healthy, or critical
// with a reason.
package com.hp.sdn.app;

public final class Health {

    /** How healthy. */
    public enum Status { HEALTHY, CRITICAL }

    private static final Health HEALTHY = new Health(Status.HEALTHY, null);

    private final Status status;
    private final String reason;

    private Health(Status status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    public static Health healthy() {
        return HEALTHY;
    }

    public static Health critical(String reason) {
        return new Health(Status.CRITICAL, reason);
    }

    public Status status() {
        return status;
    }

    @Override
    public String toString() {
        return reason == null ? status.toString() : status + ": " + reason;
    }
}
