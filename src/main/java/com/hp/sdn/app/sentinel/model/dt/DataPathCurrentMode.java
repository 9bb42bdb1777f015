package com.hp.sdn.app.sentinel.model.dt;

/** Smallest version for CachedRepository (issue 5b writes the full type). */
public enum DataPathCurrentMode {
    DISABLED
}
