// Stand-in for the controller's flow-class registration (com.hp.of.ctl): describes a flow class
// and registers it with the controller.
package com.hp.of.ctl;

import com.hp.of.ctl.prio.FlowClass;
import com.hp.of.lib.match.OxmFieldType;

import java.util.Arrays;
import java.util.List;

public class FlowClassRegistrator {

    final String id;
    final String password;
    final String description;
    List<OxmFieldType> fields = List.of();
    FlowClass.ActionClass actions;

    public FlowClassRegistrator(String id, String password, String description) {
        this.id = id;
        this.password = password;
        this.description = description;
    }

    public FlowClassRegistrator fields(OxmFieldType[] fields) {
        this.fields = Arrays.asList(fields);
        return this;
    }

    public FlowClassRegistrator actions(FlowClass.ActionClass actions) {
        this.actions = actions;
        return this;
    }

    public FlowClass register(ControllerService cs) {
        return cs.registerFlowClass(this);
    }
}
