package com.hp.sdn.app.sentinel.model;

/** Smallest version for CachedRepository (issue 5b writes the full type). */
public interface Tunnel {
}
