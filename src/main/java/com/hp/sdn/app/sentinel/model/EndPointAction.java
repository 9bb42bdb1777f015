package com.hp.sdn.app.sentinel.model;

/**
 * Smallest version for CefExtensionFactory (issue 8 writes the full type): what is done to an
 * endpoint that passes a threshold.
 */
public enum EndPointAction {
    BLOCK, BLOCK_NOTIFY, QUARANTINE, QUARANTINE_NOTIFY, NOTIFY
}
