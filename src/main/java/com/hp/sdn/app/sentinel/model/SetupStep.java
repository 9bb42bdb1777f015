package com.hp.sdn.app.sentinel.model;

/**
 * How far the setup wizard has come: nothing set, TippingPoint settings saved, SNMP credentials
 * saved.
 */
public enum SetupStep {
    NOT_CONFIGURED, TIPPING_POINT, SNMP
}
