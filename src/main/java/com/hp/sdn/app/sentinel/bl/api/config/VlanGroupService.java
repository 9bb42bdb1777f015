package com.hp.sdn.app.sentinel.bl.api.config;

import com.hp.sdn.app.sentinel.model.VlanGroup;

import java.util.List;

/**
 * Named groups of VLANs that policies refer to by id. Each VLAN is in at most one group; the
 * computed group {@code default-id} ("Internal") holds the discovered VLANs no group holds.
 */
public interface VlanGroupService {

    /** The stored groups, then the computed default group. */
    List<VlanGroup> loadAll();

    /** The group of that id (the computed one for {@code default-id}), or null. */
    VlanGroup findById(String id);

    /** The stored group of that name, or null. */
    VlanGroup findByName(String name);

    /** Adds a group; its VLANs leave the other groups. */
    void add(VlanGroup entry);

    /** Replaces a stored group; its VLANs leave the other groups. */
    void update(VlanGroup entry);

    /** Deletes a stored group; an unknown id is ignored. */
    void delete(String id);
}
