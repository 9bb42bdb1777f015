package com.hp.sdn.app.sentinel.api.user;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The users whose actions are audited.
 */
public interface AuditUserService {

    /** Adds a user; a user already listed is ignored. */
    void addUser(String user);

    /** The users, as a JSON array of names. */
    JsonNode getAuditUsers();
}
