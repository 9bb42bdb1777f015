package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.resolver.Entry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A VLAN group with the TippingPoint filters that the enabled policies apply to it, in the order
 * they were added.
 */
public class VlanGroupEntry {

    private final String vgid;
    private final String name;
    private final List<TpFilterEntry> filters = new ArrayList<>();

    public VlanGroupEntry(String vgid, String name) {
        this.vgid = vgid;
        this.name = name;
    }

    public String getVlanGroupId() {
        return vgid;
    }

    public String getName() {
        return name;
    }

    public Collection<TpFilterEntry> filters() {
        return filters;
    }

    public void addFilterId(String filterId, TpFilterEntry filter) {
        filters.add(filter);
    }

    /** The action of the first filter of that id, or null. */
    public Entry.Action getAction(String filterId) {
        for (TpFilterEntry f : filters) {
            if (f.filterid().equals(filterId)) {
                return f.getAction();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "group=" + vgid + " (" + name + ") " + filters;
    }
}
