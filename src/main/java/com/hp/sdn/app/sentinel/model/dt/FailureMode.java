package com.hp.sdn.app.sentinel.model.dt;

/**
 * What a datapath does when it loses its controller.
 */
public enum FailureMode {
    FAIL_STANDALONE, FAIL_SECURE, UNKNOWN
}
