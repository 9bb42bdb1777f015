/*
 * Converts inspection policy entries to and from JSON text with one shared Jackson mapper. encode
 * builds a single flat object from the entry's getters. decode reads the same keys back and builds
 * the entry through its constructor. It then sets the update time, which the constructor does not
 * take.
 */
package com.hp.sdn.app.sentinel.bl.api.policy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.util.json.JsonCodec;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * DNS inspection policies as JSON objects: id, name, description, type, state, isDefault,
 * createTime, updateTime, vlanGroupId, blackListId, greyListId, repdvFilterId, whiteListId,
 * scheduleId and action.
 */
public class InspectionPolicyCodec implements JsonCodec<InspectionPolicyEntry> {

    /**
     * Jackson's ObjectMapper can be shared across threads once configured; this one keeps its
     * defaults, so every call reuses it.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String encode(InspectionPolicyEntry e) {
        return MAPPER.createObjectNode().put("id", e.entryId()).put("name", e.name())
                .put("description", e.description()).put("type", e.policyType()).put("state", e.state().name())
                .put("isDefault", e.isDefault()).put("createTime", e.createdAt())
                .put("updateTime", e.getUpdateTime()).put("vlanGroupId", e.getVlanGroupId())
                .put("blackListId", e.getBlackListId()).put("greyListId", e.getGreyListId())
                .put("repdvFilterId", e.getRepdvFilterId()).put("whiteListId", e.getWhiteListId())
                .put("scheduleId", e.getScheduleId()).put("action", e.getActions()).toString();
    }

    /** An unknown state throws IllegalArgumentException, text that is not JSON UncheckedIOException. */
    @Override
    public InspectionPolicyEntry decode(String json) {
        JsonNode n;
        try {
            n = MAPPER.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Absent keys do not fail, because path() yields a missing node: text fields become "",
        // isDefault false and createTime 0. A missing state becomes "", and valueOf then throws.
        InspectionPolicyEntry e = new InspectionPolicyEntry(n.path("id").asText(), n.path("name").asText(),
                n.path("description").asText(), PolicyEntry.AdminState.valueOf(n.path("state").asText()),
                n.path("type").asText(), n.path("isDefault").asBoolean(), n.path("createTime").asLong(),
                n.path("vlanGroupId").asText(), n.path("blackListId").asText(), n.path("greyListId").asText(),
                n.path("repdvFilterId").asText(), n.path("whiteListId").asText(), n.path("scheduleId").asText(),
                n.path("action").asText());
        // This is set after construction because the constructor has no update-time argument; JSON
        // without updateTime gives 0.
        e.setUpdateTime(n.path("updateTime").asLong());
        return e;
    }
}
