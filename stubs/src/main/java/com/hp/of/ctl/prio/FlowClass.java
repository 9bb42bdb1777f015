// Stand-in for the controller's flow-class registry (com.hp.of.ctl.prio): a registered class of
// flows an application may install, with the match fields it uses and what it does with packets.
package com.hp.of.ctl.prio;

import com.hp.of.lib.match.OxmFieldType;

import java.util.List;

public final class FlowClass {

    /** What the flows of a class do with the packets they match. */
    public enum ActionClass { STEAL, FORWARD, DROP, PROCESS }

    private final String id;
    private final String description;
    private final List<OxmFieldType> fields;
    private final ActionClass actions;

    public FlowClass(String id, String description, List<OxmFieldType> fields, ActionClass actions) {
        this.id = id;
        this.description = description;
        this.fields = List.copyOf(fields);
        this.actions = actions;
    }

    @Override
    public String toString() {
        return id + " " + fields + " " + actions + " (" + description + ")";
    }
}
