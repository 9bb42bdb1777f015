/*
 * Renders an end point as one notification line giving its MAC and IP.
 */
package com.hp.sdn.app.sentinel.notif;

import com.hp.sdn.app.sentinel.model.dt.EndPointId;

/**
 * A notification attribute naming an end point.
 */
public class AttributeEndPoint {

    private final EndPointId id;

    public AttributeEndPoint(EndPointId id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Notification.addAttribute adds this text as one body line.
        return "End point: MAC " + id.mac() + ", IP " + id.ip();
    }
}
