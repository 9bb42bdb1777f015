// Stand-in for the controller's SNMP library (com.hp.util.snmp.command): why an SNMP command
// failed.
package com.hp.util.snmp.command;

public enum SnmpError {
    /** Any other failure (socket, encoding). */
    UNKNOWN_ERROR,
    /** No answer within the timeout and retries. */
    TIMEOUT,
    /** The agent answered with a report: unknown user, wrong digest or key. */
    AUTHENTICATION_ERROR,
    /** The agent answered with an error status (noAccess, notWritable, ...). */
    RESPONSE_PDU_ERROR,
    /** The agent has no such object or instance. */
    NO_SUCH_OBJECT
}
