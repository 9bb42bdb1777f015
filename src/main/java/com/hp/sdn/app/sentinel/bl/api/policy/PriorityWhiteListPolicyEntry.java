package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.policy.BasicPolicyEntry;
import com.hp.util.ip.IpAddress;

import java.util.Objects;
import java.util.Set;

/**
 * A priority white list policy: the VLAN group, the custom list (of type PriorityWhiteList) and
 * the schedule it refers to by id, the DSCP and PCP values its traffic is marked with, and the
 * downstream switches that mark the answers too. Two policies are equal when these parameters
 * are, whatever their id, name and state.
 */
public class PriorityWhiteListPolicyEntry extends BasicPolicyEntry<PriorityWhiteListPolicy> {

    private final String vlanGroupId;
    private final String priorityWhiteListId;
    private final String scheduleId;
    private final Integer pcp;
    private final Integer dscp;
    private final Set<IpAddress> downStreamSwitches;

    public PriorityWhiteListPolicyEntry(String id, String name, String description, AdminState state, String type,
                                        boolean isDefault, long createTime, String vlanGroupId,
                                        String priorityWhiteListId, String scheduleId, Integer pcp, Integer dscp,
                                        Set<IpAddress> downStreamSwitches) {
        super(id, name, description, state, type, isDefault, createTime);
        this.vlanGroupId = vlanGroupId;
        this.priorityWhiteListId = priorityWhiteListId;
        this.scheduleId = scheduleId;
        this.pcp = pcp;
        this.dscp = dscp;
        this.downStreamSwitches = downStreamSwitches;
    }

    public String getVlanGroupId() {
        return vlanGroupId;
    }

    public String getPriorityWhiteListId() {
        return priorityWhiteListId;
    }

    public String getScheduleId() {
        return scheduleId;
    }

    public Integer getPcp() {
        return pcp;
    }

    public Integer getDscp() {
        return dscp;
    }

    public Set<IpAddress> getDownStreamSwitches() {
        return downStreamSwitches;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PriorityWhiteListPolicyEntry)) {
            return false;
        }
        PriorityWhiteListPolicyEntry e = (PriorityWhiteListPolicyEntry) o;
        return Objects.equals(vlanGroupId, e.vlanGroupId) && Objects.equals(priorityWhiteListId, e.priorityWhiteListId)
                && Objects.equals(scheduleId, e.scheduleId) && Objects.equals(pcp, e.pcp)
                && Objects.equals(dscp, e.dscp) && Objects.equals(downStreamSwitches, e.downStreamSwitches);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vlanGroupId, priorityWhiteListId, scheduleId, pcp, dscp, downStreamSwitches);
    }

    @Override
    public String toString() {
        return name() + "[" + entryId() + ", " + state() + ", list " + priorityWhiteListId + ", group "
                + vlanGroupId + ", schedule " + scheduleId + ", dscp " + dscp + ", pcp " + pcp + ", downstream "
                + downStreamSwitches + "]";
    }
}
