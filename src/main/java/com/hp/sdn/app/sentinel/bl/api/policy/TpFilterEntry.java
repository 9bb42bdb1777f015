package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.model.ScheduleInfo;
import com.hp.sdn.app.sentinel.resolver.Entry;

/**
 * A TippingPoint filter as one policy applies it to a VLAN group: the policy's schedule and
 * action.
 */
public class TpFilterEntry {

    private final boolean enabled;
    private final ScheduleInfo sched;
    private final Entry.Action action;
    private final String filterId;

    public TpFilterEntry(boolean enabled, ScheduleInfo sched, Entry.Action action, String filterId) {
        this.enabled = enabled;
        this.sched = sched;
        this.action = action;
        this.filterId = filterId;
    }

    /** True when the filter is off or its schedule has ended. */
    public boolean isScheduleInValid(long ts) {
        return !enabled || sched.hasExpired();
    }

    public ScheduleInfo getSched() {
        return sched;
    }

    public String filterid() {
        return filterId;
    }

    public Entry.Action getAction() {
        return action;
    }

    @Override
    public String toString() {
        return "filter=" + filterId + " action=" + action + " schedule=" + sched.getId() + " enabled=" + enabled;
    }
}
