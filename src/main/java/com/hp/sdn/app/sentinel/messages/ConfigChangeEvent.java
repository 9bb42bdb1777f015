package com.hp.sdn.app.sentinel.messages;

import com.hp.util.dcord.Node;

/**
 * A team-wide setting changed on the node that posted it: the SNMP credentials or the global
 * service-insertion switch (payload "true" or "false"). The other nodes read it back.
 */
public class ConfigChangeEvent implements TeamMessage {

    /** Which setting changed. */
    public enum Type { NP_UPDATE_SNMP_CONFIG, NP_GLOBAL_SI_ENABLE_DISABLE }

    private final Type type;
    private final String payload;
    private Node node;

    public ConfigChangeEvent(Type type, String payload) {
        this.type = type;
        this.payload = payload;
    }

    public Type type() {
        return type;
    }

    public String payload() {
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

    @Override
    public String toString() {
        return "ConfigChangeEvent[" + type + " " + payload + "]";
    }
}
