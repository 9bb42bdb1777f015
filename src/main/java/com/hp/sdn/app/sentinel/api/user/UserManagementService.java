package com.hp.sdn.app.sentinel.api.user;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * The application's users, their roles and their tenant in the identity service (Keystone), and the
 * copy of user changes to the other controller nodes. Users and replies are JSON text.
 */
public interface UserManagementService {

    /** The tenant's users as a JSON array, each with its "accountType" (role) and "username". */
    String listUsers() throws Exception;

    /** One user as {"user": {...}}. */
    String getUser(String id) throws IOException;

    /** Creates a user with the role named in roleValue and returns its id. */
    String addUser(String userInfo, String roleValue) throws Exception;

    /** Changes a user's fields and/or its "role"; returns the id. */
    String patchUser(String userID, String userInfo) throws Exception;

    /** Deletes a user; an empty string on success, else the identity service's error. */
    String deleteUser(String userid) throws Exception;

    /** The id of the application's tenant, or null. */
    String listTenants() throws Exception;

    /** Every role of the identity service, as a JSON array. */
    JsonNode listRoles() throws Exception;

    /** Deletes a tenant; an empty string on success, else the identity service's error. */
    String deleteTenant(String id) throws Exception;

    /**
     * Creates the user on every other active node; the user JSON may name its "role". Call the
     * cluster methods before changing the local user: the user is found by name on this node.
     */
    String createUserInCluster(String userInfo) throws Exception;

    /** Deletes this node's user (by id) from every other active node, found there by name. */
    String deleteUserFromCluster(String userid) throws Exception;

    /** Applies the change to this node's user (by id) on every other active node. */
    String patchUserInCluster(String userid, String userInfo) throws Exception;
}
