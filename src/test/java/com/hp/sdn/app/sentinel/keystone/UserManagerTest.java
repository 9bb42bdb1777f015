/*
 * Tests user management against a local KeystoneServer, which reads its address, port and admin
 * token from an auth.properties file encrypted with the master key. Class setup chooses the temp
 * directory, the master key path, the auth file and one Keystone port for all tests. Each test
 * rewrites that file, starts Keystone, and starts the launcher on a new data directory. The tests
 * cover adding, patching and deleting users, tenants and roles, and copying users to a second node
 * run in a child JVM. They also cover uninstall, a wrong admin token, and threads left behind by a
 * failed copy. @After clears the cluster properties that some tests set.
 */
package com.hp.sdn.app.sentinel.keystone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.app.sentinel.api.user.UserManagementService;
import com.hp.sdn.launcher.KeystoneServer;
import com.hp.sdn.launcher.Launcher;
import com.hp.sdn.misc.ServiceRest;
import com.hp.util.ip.IpAddress;
import com.hp.util.security.EncryptedProperties;
import com.hp.util.security.MasterKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.StreamSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserManagerTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String ANN = "{\"name\":\"ann\",\"password\":\"pw\",\"email\":\"ann@example.com\",\"enabled\":true}";
    private static Path dir;
    private static File auth;
    private static int keystonePort;
    private Map<String, Map<String, Object>> config;
    private KeystoneServer keystone;
    private UserManagementService users;

    @BeforeClass
    public static void settings() throws Exception {
        dir = Files.createTempDirectory("keystone");
        auth = dir.resolve("auth.properties").toFile();
        // Set once for the class, before any settings file is written with MasterKey.key().
        System.setProperty("sdn.master.key", dir.resolve("master.key").toString());
        System.setProperty("com.hp.sdn.admin.auth", auth.toString());
        // The port is found free by binding port 0 once, then reused by every test's Keystone.
        keystonePort = freePort();
    }

    @AfterClass
    public static void clean() throws Exception {
        try (var files = Files.walk(dir)) {
            // Reverse order deletes children before their directories.
            files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete);
        }
    }

    @Before
    public void start() throws Exception {
        // Written again before every test, because badAdminTokenIsRefused overwrites it with a
        // wrong token.
        writeSettings(auth, keystonePort, "admin-secret");
        keystone = KeystoneServer.start(auth.toString());
        config = Map.of("com.hp.sdn.app.sentinel.svcs.app.impl.ApplicationContextManager",
                Map.of("data.dir", Files.createTempDirectory(dir, "data").toString()));
        restart();
    }

    @After
    public void stop() {
        Launcher.stop();
        keystone.close();
        // Cleared so that later tests run as a single node.
        System.clearProperty("sdn.cluster.nodes");
        System.clearProperty("sdn.rest.port");
    }

    private void restart() {
        Launcher.stop();
        Launcher.start(config);
        users = Launcher.service(UserManagementService.class);
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            // The socket closes on return, so the port is free again but could be taken by
            // something else before use.
            return s.getLocalPort();
        }
    }

    private static void writeSettings(File file, int port, String token) throws Exception {
        EncryptedProperties p = new EncryptedProperties(MasterKey.key());
        p.setProperty("ServerVIP", "127.0.0.1");
        p.setProperty("ServerPort", String.valueOf(port));
        p.setProperty("AdminToken", token);
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, null);
        }
    }

    /** The user named so in a JSON array of users, by its "username" (Keystone's name). */
    private static JsonNode user(String list, String username) throws Exception {
        // Returns null when no user has that username, which lets tests assert a deletion.
        return StreamSupport.stream(JSON.readTree(list).spliterator(), false)
                .filter(u -> u.get("username").asText().equals(username)).findFirst().orElse(null);
    }

    private static List<String> roleNames(JsonNode roles) {
        return StreamSupport.stream(roles.spliterator(), false).map(r -> r.get("name").asText()).toList();
    }

    @Test
    public void addPatchAndDeleteUsers() throws Exception {
        // Starts with no users.
        assertEquals("[]", users.listUsers());
        String ann = users.addUser(ANN, "nwprotector-admin");
        String bob = users.addUser(ANN.replace("ann", "bob"), "nwprotector-user");
        String list = users.listUsers();
        // addUser returns the id that listUsers shows for the user.
        assertEquals(ann, user(list, "ann").get("id").asText());
        assertEquals("nwprotector-admin", user(list, "ann").get("accountType").asText());
        assertEquals("nwprotector-user", user(list, "bob").get("accountType").asText());
        assertEquals("bob@example.com", JSON.readTree(users.getUser(bob)).get("user").get("email").asText());

        // After a start, a patch with a role comes first and must still find the tenant.
        restart();
        users.patchUser(bob, "{\"name\":\"rob\",\"email\":\"rob@example.com\",\"role\":\"nwprotector-admin\"}");
        // A successful delete answers with an empty string.
        assertEquals("", users.deleteUser(ann));
        list = users.listUsers();
        assertEquals(1, JSON.readTree(list).size());
        assertEquals("rob@example.com", user(list, "rob").get("email").asText());
        assertEquals("nwprotector-admin", user(list, "rob").get("accountType").asText());
    }

    @Test
    public void listTenantsAndRolesThenDeleteTenant() throws Exception {
        users.listUsers();
        String tenant = users.listTenants();
        assertNotNull(tenant);
        assertTrue(roleNames(users.listRoles()).containsAll(List.of("nwprotector-user", "nwprotector-admin")));
        assertEquals("", users.deleteTenant(tenant));
        // Once the tenant is deleted, listTenants gives null.
        assertNull(users.listTenants());
    }

    @Test
    public void userChangesReachTheOtherNode() throws Exception {
        String carol = "{\"name\":\"carol\",\"password\":\"pw\",\"email\":\"carol@example.com\",\"role\":\"nwprotector-user\"}";
        // One node: nothing to copy to.
        String local = users.addUser(ANN, "nwprotector-user");
        // With one node every cluster call answers with an empty string.
        assertEquals("", users.createUserInCluster(carol));
        assertEquals("", users.patchUserInCluster(local, "{\"email\":\"x@example.com\"}"));
        assertEquals("", users.deleteUserFromCluster(local));

        int restPort = freePort();
        System.setProperty("sdn.cluster.nodes", "127.0.0.1,127.0.0.2");
        System.setProperty("sdn.rest.port", String.valueOf(restPort));
        // The restart makes this launcher take up the two-node settings.
        restart();
        File authB = dir.resolve("auth-b.properties").toFile();
        // Node B gets its own Keystone on another free port, with its own token.
        writeSettings(authB, freePort(), "admin-secret-b");
        Process nodeB = null;
        try (KeystoneServer keystoneB = KeystoneServer.start(authB.toString())) {
            nodeB = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                    System.getProperty("java.class.path"), "-Dsdn.system.address=127.0.0.2",
                    "-Dsdn.cluster.nodes=127.0.0.1,127.0.0.2", "-Dsdn.rest.port=" + restPort,
                    "-Dsdn.master.key=" + System.getProperty("sdn.master.key"),
                    "-Dcom.hp.sdn.admin.auth=" + authB, Launcher.class.getName())
                    .directory(dir.toFile()).redirectErrorStream(true)
                    .redirectOutput(dir.resolve("node-b.log").toFile()).start();
            // Waits until node B accepts connections on the REST port before copying to it.
            awaitPort("127.0.0.2", restPort);

            users.createUserInCluster(carol);
            // The local copy is added without the role field, and its id is used for the patch and
            // delete below.
            String carolHere = users.addUser(carol.replace(",\"role\":\"nwprotector-user\"", ""), "nwprotector-user");
            // The user created in the cluster call is visible on node B with its role.
            assertEquals("nwprotector-user", user(usersOfB(), "carol").get("accountType").asText());
            users.patchUserInCluster(carolHere, "{\"email\":\"c@example.com\",\"role\":\"nwprotector-admin\"}");
            JsonNode carolB = user(usersOfB(), "carol");
            assertEquals("c@example.com", carolB.get("email").asText());
            assertEquals("nwprotector-admin", carolB.get("accountType").asText());
            users.deleteUserFromCluster(carolHere);
            assertNull(user(usersOfB(), "carol"));
        } finally {
            if (nodeB != null) {
                // The child is stopped and awaited, so it has exited before the class cleanup
                // deletes its files.
                nodeB.destroy();
                nodeB.waitFor();
            }
        }
    }

    private static String usersOfB() throws Exception {
        ServiceRest rest = Launcher.service(ServiceRest.class);
        @SuppressWarnings("deprecation")
        var uri = rest.uri(IpAddress.valueOf("127.0.0.2"), "networkprotector/v1.1/user");
        // Logs in, fetches node B's user list over REST, and returns its "users" array as JSON
        // text for user() to search.
        return JSON.readTree(rest.get(rest.login(), uri).data()).get("users").toString();
    }

    private static void awaitPort(String host, int port) throws Exception {
        // Retries every 200 ms and throws the last IOException once 60 s have passed.
        for (long end = System.currentTimeMillis() + 60_000; ; Thread.sleep(200)) {
            try (Socket s = new Socket(host, port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @Test
    public void uninstallRemovesUsersRolesAndTenant() throws Exception {
        String ann = users.addUser(ANN, "nwprotector-user");
        // Uninstall followed by a restart must leave no tenant, no roles with the prefix, and no
        // user.
        Launcher.service(AppService.class).uninstall();
        restart();
        assertNull(users.listTenants());
        assertTrue(roleNames(users.listRoles()).stream().noneMatch(r -> r.startsWith("nwprotector")));
        // An unknown user comes back as JSON with an "error" field rather than an exception.
        assertTrue(JSON.readTree(users.getUser(ann)).has("error"));
    }

    @Test
    public void badAdminTokenIsRefused() throws Exception {
        writeSettings(auth, keystonePort, "wrong");
        // The restart makes the launcher read the settings with the wrong token.
        restart();
        assertThrows(Exception.class, users::listUsers);
    }

    @Test
    public void copyToAnotherNodeLeavesNoThreads() throws Exception {
        System.setProperty("sdn.cluster.nodes", "127.0.0.1,127.0.0.2");
        System.setProperty("sdn.rest.port", String.valueOf(freePort()));
        restart();
        // A snapshot of the threads before the copy attempt, so only threads created by it are
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // nothing answers at the other node
        assertThrows(Exception.class, () -> users.createUserInCluster(ANN));
        // Waits up to 5 s for every new thread whose name starts with "pool-", the Executors
        // default naming, to end; the assertion fails once the time is up.
        for (long end = System.currentTimeMillis() + 5000; Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }
}
