// Stand-in for the controller's alert severity (com.hp.sdn.Severity).
package com.hp.sdn;

/** Severity of an alert in the controller's alert log. */
public enum Severity {
    INFO, WARNING, CRITICAL
}
