/*
 * Converts threshold policies to and from JSON with one shared Jackson mapper. encode casts to
 * ThresholdPolicyEntry and writes every field as one flat object; decode reads the same keys into
 * a new entry.
 */
package com.hp.sdn.app.sentinel.bl.api.policy;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.sdn.app.sentinel.policy.PolicyEntry;
import com.hp.util.json.JsonCodec;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Threshold policies as JSON objects: id, name, description, type, state, isDefault, createTime,
 * thresholdValue, action and actionExpirationTime.
 */
public class ThresholdPolicyCodec implements JsonCodec<PolicyEntry<ThresholdPolicyType>> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String encode(PolicyEntry<ThresholdPolicyType> policy) {
        // Any other PolicyEntry class throws ClassCastException here.
        ThresholdPolicyEntry e = (ThresholdPolicyEntry) policy;
        // The state goes out as its enum name, which is the form AdminState.valueOf reads back in
        // decode.
        return MAPPER.createObjectNode().put("id", e.entryId()).put("name", e.name())
                .put("description", e.description()).put("type", e.policyType()).put("state", e.state().name())
                .put("isDefault", e.isDefault()).put("createTime", e.createdAt())
                .put("thresholdValue", e.getThresholdvalue()).put("action", e.getAction())
                .put("actionExpirationTime", e.getActionexpirationtime()).toString();
    }

    /** An unknown state throws IllegalArgumentException, text that is not JSON UncheckedIOException. */
    @Override
    public PolicyEntry<ThresholdPolicyType> decode(String json) {
        JsonNode n;
        try {
            n = MAPPER.readTree(json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Absent keys fall back through path(): thresholdValue and actionExpirationTime become 0,
        // text fields "", and isDefault false. An absent state gives "", and valueOf then throws.
        return new ThresholdPolicyEntry(n.path("id").asText(), n.path("name").asText(),
                n.path("description").asText(), PolicyEntry.AdminState.valueOf(n.path("state").asText()),
                n.path("type").asText(), n.path("isDefault").asBoolean(), n.path("createTime").asLong(),
                n.path("thresholdValue").asInt(), n.path("action").asText(), n.path("actionExpirationTime").asInt());
    }
}
