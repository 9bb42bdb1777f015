package com.hp.sdn.app.sentinel.messages;

import com.hp.sdn.app.sentinel.model.VlanGroup;

import java.util.Map;
import java.util.Set;

/**
 * A VLAN group change posted to the team: the group, its previous version (null when new), and
 * the other groups that lost VLANs to it, with the VLANs each lost.
 */
public class VlanGroupPortableEvent {

    /** What happened to the group. */
    public enum Type { VG_ADDED, VG_MODIFIED, VG_DELETED }

    private final Type type;
    private final VlanGroup payload;
    private final VlanGroup originalGroup;
    private final Map<VlanGroup, Set<Integer>> modifiedGroups;

    public VlanGroupPortableEvent(Type type, VlanGroup payload, VlanGroup originalGroup,
                                  Map<VlanGroup, Set<Integer>> modifiedGroups) {
        this.type = type;
        this.payload = payload;
        this.originalGroup = originalGroup;
        this.modifiedGroups = modifiedGroups;
    }

    public Type type() {
        return type;
    }

    public VlanGroup payload() {
        return payload;
    }

    public VlanGroup getOriginalGroup() {
        return originalGroup;
    }

    public Map<VlanGroup, Set<Integer>> getModifiedGroups() {
        return modifiedGroups;
    }

    @Override
    public String toString() {
        return "VlanGroupPortableEvent[" + type + " " + payload + " lost " + modifiedGroups + "]";
    }
}
