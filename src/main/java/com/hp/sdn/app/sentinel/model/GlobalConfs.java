package com.hp.sdn.app.sentinel.model;

/**
 * Names of the application-wide settings kept in the globalconf table.
 */
public enum GlobalConfs {
    APP_DISABLED
}
