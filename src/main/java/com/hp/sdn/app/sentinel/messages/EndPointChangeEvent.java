package com.hp.sdn.app.sentinel.messages;

import com.hp.util.dcord.Node;

/**
 * Posted to the team when endpoints are released by hand: one endpoint (the payload is the
 * Pair of its IP and MAC address) or all of them (no payload). It carries the node it was posted
 * on.
 */
public class EndPointChangeEvent implements TeamMessage {

    public enum Type {
        ENDPOINT_RELEASE, ENDPOINT_RELEASE_ALL
    }

    private final Type type;
    private final Object payload;
    private Node node;

    public EndPointChangeEvent(Type type, Object payload) {
        this.type = type;
        this.payload = payload;
    }

    public Enum<?> type() {
        return type;
    }

    public Object payload() {
        return payload;
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public void setNode(Node node) {
        this.node = node;
    }
}
