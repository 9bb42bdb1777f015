/*
 * Converts priority white list policies to and from JSON with one shared Jackson mapper. encode
 * casts the policy to PriorityWhiteListPolicyEntry, writes its scalar fields flat, and writes the
 * downstream switches as an array of short address strings. decode reads the same keys and parses
 * each array element back into an IpAddress.
 */
package com.hp.sdn.app.sentinel.bl.api.policy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.util.ip.IpAddress;
import com.hp.util.json.JsonCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Priority white list policies as JSON objects: id, name, description, type, state, isDefault,
 * createTime, vlanGroupId, priorityWhiteListId, scheduleId, pcp, dscp and downStreamSwitches
 * (an array of addresses).
 */
public class PriorityWhiteListPolicyCodec implements JsonCodec<PolicyEntry<PriorityWhiteListPolicy>> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String encode(PolicyEntry<PriorityWhiteListPolicy> policy) {
        // A PolicyEntry of any other class fails here with ClassCastException.
        PriorityWhiteListPolicyEntry e = (PriorityWhiteListPolicyEntry) policy;
        ObjectNode n = MAPPER.createObjectNode().put("id", e.entryId()).put("name", e.name())
                .put("description", e.description()).put("type", e.policyType()).put("state", e.state().name())
                .put("isDefault", e.isDefault()).put("createTime", e.createdAt())
                .put("vlanGroupId", e.getVlanGroupId()).put("priorityWhiteListId", e.getPriorityWhiteListId())
                .put("scheduleId", e.getScheduleId()).put("pcp", e.getPcp()).put("dscp", e.getDscp());
        ArrayNode switches = n.putArray("downStreamSwitches");
        // Each address is written in its short text form, the same text decode later passes to
        // IpAddress.valueOf.
        e.getDownStreamSwitches().forEach(ip -> switches.add(ip.toShortString()));
        return n.toString();
    }

    /** An unknown state throws IllegalArgumentException, text that is not JSON UncheckedIOException. */
    @Override
    public PolicyEntry<PriorityWhiteListPolicy> decode(String json) {
        JsonNode n;
        try {
            n = MAPPER.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // A HashSet, so the switches come back in no fixed order; entry equality compares them as
        // a set, so order does not matter there.
        Set<IpAddress> switches = new HashSet<>();
        // Without a downStreamSwitches key, path() returns a missing node, which has no elements,
        // so the set stays empty.
        n.path("downStreamSwitches").forEach(ip -> switches.add(IpAddress.valueOf(ip.asText())));
        // A missing pcp or dscp decodes as 0 through asInt.
        return new PriorityWhiteListPolicyEntry(n.path("id").asText(), n.path("name").asText(),
                n.path("description").asText(), PolicyEntry.AdminState.valueOf(n.path("state").asText()),
                n.path("type").asText(), n.path("isDefault").asBoolean(), n.path("createTime").asLong(),
                n.path("vlanGroupId").asText(), n.path("priorityWhiteListId").asText(),
                n.path("scheduleId").asText(), n.path("pcp").asInt(), n.path("dscp").asInt(), switches);
    }
}
