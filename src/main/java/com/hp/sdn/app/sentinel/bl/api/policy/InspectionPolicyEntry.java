package com.hp.sdn.app.sentinel.bl.api.policy;

import com.hp.sdn.app.sentinel.policy.BasicPolicyEntry;

import java.util.Objects;

/**
 * A DNS inspection policy: for one VLAN group and schedule, the black, grey and white custom
 * lists and the TippingPoint filter that apply, and the action on a hit (a resolver Entry.Action's
 * stored form: "notify", "drop" or "dropAndNotify"). Two policies are equal when these parameters
 * are, whatever their id, name, description, state and times.
 */
public class InspectionPolicyEntry extends BasicPolicyEntry<DnsInspectionPolicy> {

    private final String vlangrpid;
    private final String blacklistid;
    private final String greylistid;
    private final String repdvfilterid;
    private final String whitelistid;
    private final String scheduleid;
    private final String action;
    private long updateTime;

    public InspectionPolicyEntry(String id, String name, String description, AdminState state, String type,
                                 boolean isDefault, long createTime, String vlangrpid, String blacklistid,
                                 String greylistid, String repdvfilterid, String whitelistid, String scheduleid,
                                 String action) {
        super(id, name, description, state, type, isDefault, createTime);
        this.vlangrpid = vlangrpid;
        this.blacklistid = blacklistid;
        this.greylistid = greylistid;
        this.repdvfilterid = repdvfilterid;
        this.whitelistid = whitelistid;
        this.scheduleid = scheduleid;
        this.action = action;
    }

    /**
     * The policy the application ships with: the default VLAN group, the default whitelist and
     * TippingPoint filter, always in force, dropping and notifying hits.
     */
    public static InspectionPolicyEntry defaultInspectionPolicy() {
        return new InspectionPolicyEntry("default-dns-inspection-id", "Default", "Default DNS inspection policy",
                AdminState.ENABLED, new DnsInspectionPolicy().typeId(), true, System.currentTimeMillis(),
                "default-id", "", "", "tp-default-filter-id", "default-whitelist-id", "default-always-uid",
                "dropAndNotify");
    }

    /** The last change, ms since the epoch. */
    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public String getVlanGroupId() {
        return vlangrpid;
    }

    public String getBlackListId() {
        return blacklistid;
    }

    public String getGreyListId() {
        return greylistid;
    }

    public String getRepdvFilterId() {
        return repdvfilterid;
    }

    public String getWhiteListId() {
        return whitelistid;
    }

    public String getScheduleId() {
        return scheduleid;
    }

    public String getActions() {
        return action;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InspectionPolicyEntry)) {
            return false;
        }
        InspectionPolicyEntry p = (InspectionPolicyEntry) o;
        return Objects.equals(vlangrpid, p.vlangrpid) && Objects.equals(blacklistid, p.blacklistid)
                && Objects.equals(greylistid, p.greylistid) && Objects.equals(repdvfilterid, p.repdvfilterid)
                && Objects.equals(whitelistid, p.whitelistid) && Objects.equals(scheduleid, p.scheduleid)
                && Objects.equals(action, p.action);
    }

    @Override
    public int hashCode() {
        return Objects.hash(vlangrpid, blacklistid, greylistid, repdvfilterid, whitelistid, scheduleid, action);
    }

    @Override
    public String toString() {
        return entryId() + " (" + name() + ") " + state() + " group=" + vlangrpid + " black=" + blacklistid
                + " grey=" + greylistid + " white=" + whitelistid + " filter=" + repdvfilterid + " schedule=" + scheduleid
                + " action=" + action;
    }
}
