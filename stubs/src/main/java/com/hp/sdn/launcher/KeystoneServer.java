/*
 * Stand-in for the Keystone identity service (a sign-in service outside the controller): a small
 * HTTP server keeping tenants, users, roles and the roles of users on tenants in memory, speaking the
 * part of the Keystone v2.0 admin API that the application's UserManager calls. Every request must
 * carry the admin token in X-Auth-Token. As Keystone's v2.0 API does, a user's name is also shown as
 * "username" and taken from "username" when "name" is not given, and a trailing slash is dropped;
 * other paths are taken as they come.
 */
package com.hp.sdn.launcher;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.util.security.EncryptedProperties;
import com.hp.util.security.MasterKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keystone v2.0 admin API, in memory, on the address, port and admin token of a settings file.
 */
public final class KeystoneServer implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern ID = Pattern.compile("(?<=/)[0-9a-f]{32}(?=/|$)");

    private final Map<String, ObjectNode> tenants = new LinkedHashMap<>();
    private final Map<String, ObjectNode> users = new LinkedHashMap<>();
    private final Map<String, ObjectNode> roles = new LinkedHashMap<>();
    /** Role ids per "tenantId/userId". */
    private final Map<String, Set<String>> grants = new HashMap<>();
    private final String adminToken;
    private final HttpServer server;

    /** A refused request: its status and Keystone's error title. */
    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final String title;

        Failure(int code, String title, String message) {
            super(message);
            this.code = code;
            this.title = title;
        }
    }

    private KeystoneServer(String host, int port, String adminToken) throws IOException {
        this.adminToken = adminToken;
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/v2.0/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in on ServerVIP:ServerPort with the AdminToken of the settings file (encrypted
     * with the master key, as the controller keeps it); a missing key takes UserManager's default.
     */
    public static KeystoneServer start(String settingsFile) throws IOException {
        EncryptedProperties settings = new EncryptedProperties(MasterKey.key());
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        return new KeystoneServer(settings.getProperty("ServerVIP", "localhost"),
                Integer.parseInt(settings.getProperty("ServerPort", "35357")),
                settings.getProperty("AdminToken", "ADMIN"));
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status;
        JsonNode reply;
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if (!adminToken.equals(ex.getRequestHeaders().getFirst("X-Auth-Token"))) {
                throw new Failure(401, "Unauthorized", "The request you have made requires authentication.");
            }
            String path = ex.getRequestURI().getPath().substring("/v2.0/".length()).replaceFirst("(?<=.)/$", "");
            List<String> ids = new ArrayList<>();
            Matcher m = ID.matcher(path);
            while (m.find()) {
                ids.add(m.group());
            }
            synchronized (this) {
                reply = route(ex.getRequestMethod() + " " + m.replaceAll("*"), ids,
                        body.length == 0 ? null : JSON.readTree(body));
            }
            status = reply == null ? 204 : 200;
        } catch (Failure f) {
            status = f.code;
            reply = JSON.createObjectNode().set("error", JSON.createObjectNode()
                    .put("message", f.getMessage()).put("code", f.code).put("title", f.title));
        }
        byte[] out = reply == null ? new byte[0] : JSON.writeValueAsBytes(reply);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Runs one call; null means 204 No Content. */
    private JsonNode route(String call, List<String> ids, JsonNode body) {
        switch (call) {
            case "GET tenants":
                return wrap("tenants", JSON.valueToTree(tenants.values()));
            case "POST tenants":
                return wrap("tenant", create(tenants, body.get("tenant")));
            case "DELETE tenants/*":
                find(tenants, ids.get(0), "tenant");
                tenants.remove(ids.get(0));
                grants.keySet().removeIf(k -> k.startsWith(ids.get(0) + "/"));
                return null;
            case "GET tenants/*/users": {
                String t = ids.get(0);
                find(tenants, t, "tenant");
                List<JsonNode> members = new ArrayList<>();
                users.forEach((id, u) -> {
                    if (!grants.getOrDefault(t + "/" + id, Set.of()).isEmpty()
                            || t.equals(u.path("tenantId").asText())) {
                        members.add(shown(u));
                    }
                });
                return wrap("users", JSON.valueToTree(members));
            }
            case "GET tenants/*/users/*/roles":
                return wrap("roles", JSON.valueToTree(grant(ids).stream().map(roles::get).toList()));
            case "PUT tenants/*/users/*/roles/OS-KSADM/*":
                grant(ids).add(find(roles, ids.get(2), "role").get("id").asText());
                return wrap("role", roles.get(ids.get(2)));
            case "DELETE tenants/*/users/*/roles/OS-KSADM/*":
                if (!grant(ids).remove(ids.get(2))) {
                    throw new Failure(404, "Not Found", "Could not find role: " + ids.get(2));
                }
                return null;
            case "POST users":
                return wrap("user", shown(create(users, named(body.get("user")))));
            case "GET users/*":
                return wrap("user", shown(find(users, ids.get(0), "user")));
            case "PUT users/*": {
                ObjectNode user = find(users, ids.get(0), "user");
                ObjectNode changes = named(body.get("user")).without("id");
                unique(users, changes, ids.get(0));
                user.setAll(changes);
                return wrap("user", shown(user));
            }
            case "DELETE users/*":
                find(users, ids.get(0), "user");
                users.remove(ids.get(0));
                grants.keySet().removeIf(k -> k.endsWith("/" + ids.get(0)));
                return null;
            case "GET OS-KSADM/roles":
                return wrap("roles", JSON.valueToTree(roles.values()));
            case "POST OS-KSADM/roles":
                return wrap("role", create(roles, body.get("role")));
            case "DELETE OS-KSADM/roles/*":
                find(roles, ids.get(0), "role");
                roles.remove(ids.get(0));
                grants.values().forEach(g -> g.remove(ids.get(0)));
                return null;
            default:
                throw new Failure(404, "Not Found", "The resource could not be found.");
        }
    }

    /** The role ids of the user ids[1] on the tenant ids[0], both of which must exist. */
    private Set<String> grant(List<String> ids) {
        find(tenants, ids.get(0), "tenant");
        find(users, ids.get(1), "user");
        return grants.computeIfAbsent(ids.get(0) + "/" + ids.get(1), k -> new LinkedHashSet<>());
    }

    private static ObjectNode create(Map<String, ObjectNode> store, JsonNode fields) {
        unique(store, fields, null);
        String id = UUID.randomUUID().toString().replace("-", "");
        ObjectNode made = ((ObjectNode) fields.deepCopy()).put("id", id);
        store.put(id, made);
        return made;
    }

    /** Names are unique within a kind. */
    private static void unique(Map<String, ObjectNode> store, JsonNode fields, String self) {
        String name = fields.path("name").asText(null);
        for (ObjectNode o : store.values()) {
            if (name != null && name.equals(o.get("name").asText()) && !o.get("id").asText().equals(self)) {
                throw new Failure(409, "Conflict", "Conflict occurred attempting to store " + name);
            }
        }
    }

    private static ObjectNode find(Map<String, ObjectNode> store, String id, String kind) {
        ObjectNode o = store.get(id);
        if (o == null) {
            throw new Failure(404, "Not Found", "Could not find " + kind + ": " + id);
        }
        return o;
    }

    /** A user as replies show it: without the password, with the name also as "username". */
    private static JsonNode shown(ObjectNode user) {
        return user.deepCopy().<ObjectNode>without("password").put("username", user.path("name").asText());
    }

    /** A user as given, its "username" taken as its name when it has none. */
    private static ObjectNode named(JsonNode user) {
        ObjectNode u = (ObjectNode) user;
        if (!u.has("name") && u.has("username")) {
            u.set("name", u.get("username"));
        }
        return u.without("username");
    }

    private static JsonNode wrap(String key, JsonNode value) {
        return JSON.createObjectNode().set(key, value);
    }
}
