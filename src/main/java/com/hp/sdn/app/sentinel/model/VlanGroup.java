/*
 * Holds a group's VLAN ids as a sorted, read-only set and converts between that set and its
 * comma-separated text form. getVlanIdList writes the text and getSetFromStringVlanId reads it
 * back, so the two round-trip.
 */
package com.hp.sdn.app.sentinel.model;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * A named group of VLAN ids. The ids are stored as text, comma separated ("10,20,30").
 */
public class VlanGroup {

    private final String id;
    private final String name;
    private final Set<Integer> vlans;

    public VlanGroup(String id, String name, Set<Integer> vlans) {
        this.id = id;
        this.name = name;
        // Copying into a TreeSet sorts the ids and drops duplicates, and the unmodifiable wrapper
        // keeps callers from changing the group; a null set throws here.
        this.vlans = Collections.unmodifiableSet(new TreeSet<>(vlans));
    }

    public String uid() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<Integer> getVlans() {
        return vlans;
    }

    /** The VLAN ids as stored: ascending, comma separated. */
    public String getVlanIdList() {
        return vlans.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** Reads the stored form back; null or blank gives an empty set. */
    public static Set<Integer> getSetFromStringVlanId(String vlanIds) {
        Set<Integer> set = new TreeSet<>();
        if (vlanIds != null) {
            // Blank pieces are skipped, so " 30, ,10,10 " gives {10, 30}; a piece that is not a
            // number throws NumberFormatException.
            for (String v : vlanIds.split(",")) {
                if (!v.trim().isEmpty()) {
                    set.add(Integer.valueOf(v.trim()));
                }
            }
        }
        return set;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VlanGroup)) {
            return false;
        }
        VlanGroup g = (VlanGroup) o;
        // Unlike Vlan, equality here includes the id and name as well as the VLAN set.
        return Objects.equals(id, g.id) && Objects.equals(name, g.name) && vlans.equals(g.vlans);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, vlans);
    }

    @Override
    public String toString() {
        return "VlanGroup[" + id + ", " + name + ", " + getVlanIdList() + "]";
    }
}
