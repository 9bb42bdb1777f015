/*
 * Builds CEF extension key/value sets for event reporting from an endpoint id, a threshold
 * configuration, both together, or a tunnel. Each static overload starts a fresh CefExtensions
 * builder, adds fixed keys in a set order and builds it, so every call returns a new set and no
 * state is shared between calls.
 */
package com.hp.sdn.app.sentinel.bl.policy.impl;

import com.hp.sdn.app.sentinel.arcsight.base.CefExtensions;
import com.hp.sdn.app.sentinel.model.ThresholdConfig;
import com.hp.sdn.app.sentinel.model.Tunnel;
import com.hp.sdn.app.sentinel.model.dt.EndPointId;

public class CefExtensionFactory {
    /**
     * Private so the class is used only through its static methods.
     */
    private CefExtensionFactory() {
    }

    public static CefExtensions cefFor(EndPointId id) {
        return CefExtensions.builder()
                .add("MAC", id.mac())
                .add("IP", id.ip())
                .build();
    }

    public static CefExtensions cefFor(ThresholdConfig cfg) {
        return CefExtensions.builder()
                .add("threshold", cfg.type().name)
                .add("thresholdValue", cfg.value())
                .add("thresholdAction", cfg.getAction())
                .add("actionExpiration", cfg.expiration())
                .build();
    }

    /**
     * Adds the same four threshold keys as the single-config overload, then MAC and IP, so one
     * event carries both the rule and the endpoint.
     */
    public static CefExtensions cefFor(ThresholdConfig cfg, EndPointId id) {
        return CefExtensions.builder()
                .add("threshold", cfg.type().name)
                .add("thresholdValue", cfg.value())
                .add("thresholdAction", cfg.getAction())
                .add("actionExpiration", cfg.expiration())
                .add("MAC", id.mac())
                .add("IP", id.ip())
                .build();
    }

    public static CefExtensions cefFor(Tunnel tunnel) {
        return CefExtensions.builder()
                .add("sourceEndPoint", tunnel.localIp())
                .add("destinationEndPont", tunnel.remoteIp())
                .add("tunnelPort", tunnel.port())
                .build();
    }
}
