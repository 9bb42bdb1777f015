/*
 * Carries a datapath state change for the device repository. Each static factory sets the subtype
 * and fills only the fields that subtype uses: a disable reason for disable, mode and reason for
 * enable, and one VLAN id for each VLAN case. Fields left unset stay null, or an empty VLAN list.
 * Mode and divert rule can be set after construction, so the message can still change until it is
 * handed on.
 */
package com.hp.sdn.app.sentinel.messages;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.msg.OfmFlowMod;
import com.hp.of.lib.msg.OfmMutableFlowMod;
import com.hp.sdn.app.sentinel.model.DisableReason;
import com.hp.sdn.app.sentinel.model.dt.DataPathCurrentMode;

import java.util.ArrayList;
import java.util.List;

/**
 * A datapath, or one VLAN of it, was disabled, enabled or put into an inspecting mode; an enabled
 * or inspecting datapath carries its mode and the DNS divert rule sent to it.
 */
public class DataPathUpdatedRepoMsg extends RepositoryMessage {

    /**
     * Starts empty, and each VLAN factory adds exactly one id; getVlans returns this list itself,
     * so callers can add more.
     */
    private final List<Integer> vlans = new ArrayList<>();
    private DisableReason disableReason;
    private DataPathCurrentMode mode;
    private OfmFlowMod divertRule;

    /**
     * Leaves every optional field unset; subtypes without a factory, such as DATAPATH_INSPECTING,
     * can only be built here and filled through the setters.
     */
    public DataPathUpdatedRepoMsg(MsgType type, DataPathId dpid) {
        super(type, dpid);
    }

    public static DataPathUpdatedRepoMsg dpDisabled(DataPathId dpid, DisableReason reason) {
        DataPathUpdatedRepoMsg m = new DataPathUpdatedRepoMsg(MsgType.DATAPATH_DISABLED, dpid);
        m.disableReason = reason;
        return m;
    }

    public static DataPathUpdatedRepoMsg dpEnabled(DataPathId dpid, DataPathCurrentMode mode, DisableReason reason) {
        DataPathUpdatedRepoMsg m = new DataPathUpdatedRepoMsg(MsgType.DATAPATH_ENABLED, dpid);
        m.mode = mode;
        m.disableReason = reason;
        return m;
    }

    public static DataPathUpdatedRepoMsg dpVlanDisabled(DataPathId dpid, int vid) {
        DataPathUpdatedRepoMsg m = new DataPathUpdatedRepoMsg(MsgType.DATAPATH_VLAN_DISABLED, dpid);
        m.vlans.add(vid);
        return m;
    }

    public static DataPathUpdatedRepoMsg dpVlanEnabled(DataPathId dpid, int vid) {
        DataPathUpdatedRepoMsg m = new DataPathUpdatedRepoMsg(MsgType.DATAPATH_VLAN_ENABLED, dpid);
        m.vlans.add(vid);
        return m;
    }

    public List<Integer> getVlans() {
        return vlans;
    }

    public DisableReason getDisableReason() {
        return disableReason;
    }

    public DataPathCurrentMode getMode() {
        return mode;
    }

    public void setMode(DataPathCurrentMode mode) {
        this.mode = mode;
    }

    public OfmFlowMod getDivertRule() {
        return divertRule;
    }

    /** Keeps an immutable copy of the rule. */
    public void setDivertRule(OfmMutableFlowMod rule) {
        // A null rule fails here with NullPointerException, so this setter cannot clear the rule.
        this.divertRule = (OfmFlowMod) rule.toImmutable();
    }
}
