package com.hp.sdn.app.sentinel.svcs.app;

/**
 * The jobs of a scheduled policy: apply at the schedule's start, remove at its end, remove once
 * when the policy ends, update once when it changes.
 */
public enum TriggerType {
    APPLY_TRIGGER, REMOVE_TRIGGER, END_TRIGGER, UPDATE_TRIGGER
}
