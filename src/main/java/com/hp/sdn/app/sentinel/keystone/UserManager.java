/*
 * Manages the Keystone v2.0 identity data behind this application: a tenant named "sentinel", the
 * roles "nwprotector-admin" and "nwprotector-user", and the users placed on that tenant. It also
 * copies user changes to the other active cluster nodes. activate reads the server address, port,
 * admin token and optional truststore from an encrypted properties file and builds the base URL.
 * Every Keystone call then goes through getHttpResponse with the admin token in the X-Auth-Token
 * header. The tenant id and both role ids are cached in instance fields that several methods read
 * and overwrite, so call order matters. The cluster methods send one REST request per remote node
 * through parallel Request tasks and throw if any reply lacks the expected status.
 */
package com.hp.sdn.app.sentinel.keystone;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.system.SystemInformationService;
import com.hp.sdn.app.Application;
import com.hp.sdn.app.sentinel.api.user.UserManagementService;
import com.hp.sdn.app.sentinel.utils.IOUtils;
import com.hp.sdn.misc.ResponseData;
import com.hp.sdn.misc.ServiceRest;
import com.hp.util.dcord.ClusterService;
import com.hp.util.dcord.CoordinationService;
import com.hp.util.dcord.Node;
import com.hp.util.ip.IpAddress;
import com.hp.util.security.EncryptedProperties;
import com.hp.util.security.MasterKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.core.Response;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonProcessingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
@Component
@Service
public final class UserManager implements UserManagementService {
    private static final Logger LOG = LoggerFactory.getLogger(UserManager.class);

    /**
     * ServiceRest client used for requests to other cluster nodes, both for the fan-out tasks in
     * Request and for user lookups. With the DYNAMIC policy it may be swapped while the component
     * runs, so the field is volatile and is read again on each use.
     */
    @Reference(name = "ServiceRest", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile ServiceRest restClient = null;
    /**
     * Gives the local system's address, so deleteUserFromCluster and patchUserInCluster can read a
     * user name from this node's own user endpoint.
     */
    @Reference(name = "SystemInformationService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile SystemInformationService systemInfoSvc = null;
    /**
     * Read only in activate, to obtain clusterService.
     */
    @Reference(name = "CoordinationService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile CoordinationService coordinationService = null;

    /**
     * STATIC policy: replacing this service deactivates and reactivates the component rather than
     * rebinding in place. deactivate asks it for the application's state.
     */
    @Reference(name = "AppService", referenceInterface = AppService.class, policy = ReferencePolicy.STATIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    volatile AppService appSvc;

    /**
     * Set in activate and never rebound. It supplies the active node set for the three cluster
     * methods.
     */
    ClusterService clusterService;

    /**
     * Path of the encrypted properties file that holds the Keystone settings. A JVM system
     * property can override it, and it is read once, when the class loads.
     */
    private static final String SHARED_SECRET_CONFIG = System.getProperty(
            "com.hp.sdn.admin.auth",
            "/opt/sdn/virgo/repository/usr/com.hp.sdn.adm.auth.impl.AuthenticationManager.properties");
    /**
     * Base URL ending in "/v2.0/", built by activate. It stays null until activate has run, so
     * every request URL assumes activation happened first.
     */
    private String KEYSTONE_AUTH_URL;
    /**
     * Name of the header that carries the admin token. The header-logging loops also compare
     * against it to mask that header's value.
     */
    private static final String KEYSTONE_AUTH = "X-Auth-Token";
    /**
     * Role that patchUser keeps when it strips a user's other roles.
     */
    private static final String MEMBER_ROLE_NAME = "_member_";
    /**
     * The two role names addTenant creates, addUser chooses between and cleanKeyStone deletes.
     */
    private static final String SENTINEL_ADMIN = "nwprotector-admin";
    private static final String SENTINEL_USER = "nwprotector-user";
    /**
     * Fallbacks for ServerVIP, ServerPort and AdminToken. They are used when the properties file
     * lacks those keys or cannot be loaded.
     */
    private static final String DEFAULT_KEYSTONE_SERVER = "localhost";
    private static final String DEFAULT_KEYSTONE_PORT = "35357";
    private static final String DEFAULT_ADMIN_TOKEN = "ADMIN";
    /**
     * Application id whose lifecycle state deactivate checks before cleaning Keystone.
     */
    private static final String APP_ID = "com.hp.sdn.app.networkprotector";
    /**
     * Id of the Keystone tenant named "sentinel". listTenants, listUsers and addUser fill it, and
     * a successful deleteTenant clears it. patchUser looks it up before a role change, since it is
     * null after a start until one of those methods has run.
     */
    private String tenantId;
    /**
     * Cached role ids. addTenant sets both from the roles it creates, and addUser refreshes them
     * from the full role list before it picks one.
     */
    private String roleIdUser;
    private String roleIdAdmin;
    /**
     * Kept as text for URL building. getHttpResponse parses it as an int for the HTTPS scheme, so
     * in secure mode it must be numeric.
     */
    private String serverPort;
    private String serverIP;
    private String adminToken;
    /**
     * Truststore path and password read from the properties. A non-null path alone turns on HTTPS
     * in activate, and getHttpResponse then also needs TruststorePass, because it calls
     * toCharArray on the password.
     */
    private String trustStoreLocation;
    private String trustPass;
    /**
     * Set only by activate. It decides whether getHttpResponse builds a TLS-configured client or a
     * plain one.
     */
    private boolean isSecure = false;

    /**
     * Factory for a new DefaultHttpClient. The overload taking a connection manager is used for
     * HTTPS, so the client picks up the registered TLS scheme.
     */
    static class HttpManager {
        public static HttpClient getHttpClient() {
            return new DefaultHttpClient();
        }

        public static HttpClient getHttpClient(BasicClientConnectionManager cm) {
            return new DefaultHttpClient(cm);
        }

    }

    @Activate
    protected void activate() {
        // coordinationService is a mandatory reference, so it is bound by the time activate runs.
        clusterService = coordinationService.getClusterService();

        // Get Keystone admin tokens from properties file
        EncryptedProperties encProps = new EncryptedProperties(MasterKey.key());
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(SHARED_SECRET_CONFIG);
            encProps.load(inputStream);
            // The explicit close covers the success path. The finally block closes the stream
            // again quietly, which also covers the case where the open or the load throws before
            // this line.
            inputStream.close();
        } catch (IOException e) {
            LOG.error("Not able to load AuthenticationManager.properties");
        } finally {
            IOUtils.closeQuietly(inputStream);
        }

        // Get Keystone ServerIP, Port, and Admin Token
        serverIP = encProps.getProperty("ServerVIP", DEFAULT_KEYSTONE_SERVER);
        serverPort = encProps.getProperty("ServerPort", DEFAULT_KEYSTONE_PORT);
        adminToken = encProps.getProperty("AdminToken", DEFAULT_ADMIN_TOKEN);
        trustStoreLocation = encProps.getProperty("Truststore");
        trustPass = encProps.getProperty("TruststorePass");
        // The Truststore entry alone chooses the scheme. ServerVIP and ServerPort are used the
        // same way in both branches.
        if (trustStoreLocation != null) {
            KEYSTONE_AUTH_URL = "https://" + serverIP + ":" + serverPort
                    + "/v2.0/";
            isSecure = true;
        } else {
            KEYSTONE_AUTH_URL = "http://" + serverIP + ":" + serverPort
                    + "/v2.0/";
        }
    }

    /**
     * Runs on every deactivation, but Keystone is cleaned only when the application is being
     * uninstalled, so a plain restart keeps users, roles and tenant. A cleanup failure is logged
     * and not rethrown, so deactivation still finishes.
     */
    @Deactivate
    protected void deactivate() {
        Application.State appState = appSvc.state(APP_ID);
        if (appState == Application.State.UNINSTALLING) {
            try {
                cleanKeyStone();
            } catch (Exception e) {
                LOG.error("Exception while keystone cleanup,: {}" + e);
            }
        }
    }

    /**
     * Fetches one Keystone user by id and returns its JSON text with the keys "username" and
     * "name" swapped by keyExchange. Every failure, including an unreachable server, is caught and
     * logged and yields null, so the declared exceptions do not reach the caller.
     */
    public String getUser(String id) throws ClientProtocolException,
            IOException {
        // To Query a user base on user id in keystone
        HttpGet userRequest = new HttpGet(KEYSTONE_AUTH_URL + "/users/" + id);

        HttpResponse response = null;
        // Giving response the admin token for admin access at keystone
        userRequest.addHeader(new BasicHeader(KEYSTONE_AUTH, adminToken));
        String responseAsString = null;
        String responseReturn = null;

        try {
            response = getHttpResponse(userRequest);
            responseAsString = EntityUtils.toString(response.getEntity());
            // Key Swap is necessary return name of user
            responseReturn = keyExchange(responseAsString, "username", "name");
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
        }
        return responseReturn;

    }

    // Returns the sentinel Tenant ID value or null if it is not found
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    public String listTenants() throws Exception {

        JsonNode parsedJsonTenants = null;
        ObjectMapper mapper = new ObjectMapper();

        String responseAsStringTenant = null;
        // Get request to retrieve all tenants in keystone
        HttpUriRequest requestTenant = new HttpGet(KEYSTONE_AUTH_URL
                + "tenants");
        // Giving response the admin token for admin access at keystone
        requestTenant.addHeader(new BasicHeader(KEYSTONE_AUTH, adminToken));
        try {

            HttpResponse httpResponse = getHttpResponse(requestTenant);
            responseAsStringTenant = EntityUtils.toString(httpResponse
                    .getEntity());

            parsedJsonTenants = mapper.readTree(responseAsStringTenant);

            // A reply without a "tenants" array, such as an error body, makes get return null. The
            // elements call then throws a NullPointerException, which is logged and rethrown.
            JsonNode tenants = parsedJsonTenants.get("tenants");

            Iterator<JsonNode> fields = tenants.elements();
            JsonNode tenant;
            while (fields.hasNext()) {
                tenant = fields.next();
                String tenantName = tenant.get("name").asText();
                if (tenantName.equals("sentinel")) {
                    tenantId = tenant.get("id").asText();
                    break;
                }
            }
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }
        return tenantId;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    public String listUsers() throws Exception {

        JsonNode parsedJsonUsers = null;
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode usersReturnNode = mapper.createArrayNode();

        String responseUserRoles = null;
        {

            try {
                tenantId = listTenants();

                // addTenant also creates both sentinel roles and caches their ids. The tenant id
                // is then read from the "tenant" object in its reply.
                if (tenantId == null) {
                    // Creating Tenant here.
                    String tenantInfo = "{\"name\":\"sentinel\", \"description\":\"Sentinel Tenant\", \"enabled\":true}";
                    String reply = addTenant("{\"tenant\":" + tenantInfo + "}");

                    parsedJsonUsers = mapper.readTree(reply);
                    JsonNode tenantIdJson = parsedJsonUsers.get("tenant");
                    tenantId = tenantIdJson.get("id").asText();
                    LOG.debug("tenant ID: {}", tenantId);
                }

                // Get request to retrieve all users of the tenant in keystone
                HttpUriRequest requestUserRoles = new HttpGet(KEYSTONE_AUTH_URL
                        + "tenants/" + tenantId + "/users");
                // Giving response the admin token for admin access at keystone
                requestUserRoles.addHeader(new BasicHeader(KEYSTONE_AUTH,
                        adminToken));

                HttpResponse httpResponse = getHttpResponse(requestUserRoles);
                String usersResponseAsStringTenant = EntityUtils
                        .toString(httpResponse.getEntity());

                parsedJsonUsers = mapper.readTree(usersResponseAsStringTenant);

                JsonNode usersNode = parsedJsonUsers.get("users");
                Iterator<JsonNode> fields = usersNode.elements();
                while (fields.hasNext()) {
                    JsonNode user = fields.next();
                    String thisUserId = user.get("id").textValue();

                    HttpUriRequest requestUserRolesForUser = new HttpGet(
                            KEYSTONE_AUTH_URL + "tenants/" + tenantId
                                    + "/users/" + thisUserId + "/roles");
                    requestUserRolesForUser.addHeader(new BasicHeader(
                            KEYSTONE_AUTH, adminToken));
                    try {
                        httpResponse = getHttpResponse(requestUserRolesForUser);

                        responseUserRoles = EntityUtils.toString(httpResponse
                                .getEntity());

                        LOG.debug("response User Roles: {}", responseUserRoles);
                    } catch (Exception e) {
                        LOG.error("Exception: {}", e);
                        throw e;
                    }

                    parsedJsonUsers = mapper.readTree(responseUserRoles);
                    JsonNode rolesNode = parsedJsonUsers.get("roles");
                    // Each role whose name passes the filter overwrites accountType, so with two
                    // matching roles the last one in Keystone's order wins. A user with no
                    // matching role gets no accountType field at all.
                    for (JsonNode role : rolesNode) {
                        String name = role.get("name").asText();
                        // only roles containing "protector" (as in
                        // "nwprotector-admin" and "nwprotector-user") or
                        // "sdn" are reported as the account type
                        if (!name.contains("protector") && !name.contains("sdn")) {
                            continue;
                        }

                        ((ObjectNode) user).put("accountType",
                                role.get("name"));
                    }
                    // The user node is added even when none of its roles matched.
                    usersReturnNode.add(user);
                }
            } catch (Exception e) {
                LOG.error("Exception: {}", e);
                throw e;
            }
        }
        LOG.debug("usersReturnNode: {}", usersReturnNode.toString());
        String userReturnString = usersReturnNode.toString();
        // replaceAll works on the whole serialized text as a regular expression. Every occurrence
        // of "role", in keys and values alike, becomes "accountType".
        String replaceRole = userReturnString.replaceAll("role",
                "accountType");
        // The final swap exchanges every "username" and "name" in the text. cleanKeyStone reads
        // the "name" key from this output.
        return keyExchange(replaceRole, "username", "name");
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    public String addUser(String userInfo, String roleValue) throws Exception {

        String userInfoString = null;

        ObjectMapper mapper = new ObjectMapper();
        String thisUserId = null;

        String roleResponseAsString = null;

        String usersResponseAsString = null;

        // First get tenant id for the created tenant
        tenantId = listTenants();

        // Create tenant if it does not exist in keystone
        if (tenantId == null) {
            String tenantInfo = "{\"name\":\"sentinel\", \"description\":\"Sentinel Tenant\", \"enabled\":true}";
            String reply = addTenant("{\"tenant\":" + tenantInfo + "}");
            JsonNode parsedJsonUsers = null;
            try {
                parsedJsonUsers = mapper.readTree(reply);
            } catch (Exception e) {
                LOG.error("Exception: {}", e);
                throw e;
            }
            JsonNode tenantIdJson = parsedJsonUsers.get("tenant");
            tenantId = tenantIdJson.get("id").asText();
            LOG.debug("tenant ID: {}", tenantId);
        }

        HttpPost postRequest = new HttpPost(KEYSTONE_AUTH_URL + "users");

        try {
            // userInfo must be one JSON object. Wrapping it lets the parser read it as the "user"
            // member, and the ObjectNode cast then needs an object there. For example
            // {"name":"bob","password":"pw"} is posted as
            // {"user":{"name":"bob","password":"pw","tenantId":"<tenant id>"}}.
            JsonNode JsonUserFields = mapper.readTree("{\"user\":" + userInfo
                    + "}");

            JsonNode userBase = JsonUserFields.get("user");
            ((ObjectNode) userBase).put("tenantId", tenantId);
            ((ObjectNode) JsonUserFields).put("user", userBase);
            userInfoString = userBase.toString();
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }
        try {
            postRequest
                    .setEntity(new StringEntity("{\"user\":" + userInfoString
                            + "}"));
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }
        postRequest.setHeader("Content-Type", "application/json");
        postRequest.addHeader(new BasicHeader(KEYSTONE_AUTH, adminToken));

        HttpUriRequest request = postRequest;
        Header[] headerFields = request.getAllHeaders();
        // toString on the request gives its request line, not the JSON entity.
        String body = request.toString();
        LOG.debug("Body: {}", body);
        LOG.debug("Role for User: {}", roleValue);
        for (Header headerField : headerFields) {
            // the admin token is not written to the log
            String headerValue = KEYSTONE_AUTH.equals(headerField.getName()) ? "****" : headerField.getValue();
            LOG.debug(headerField.getName() + ": " + headerValue);
        }
        // Add the user
        try {

            HttpResponse httpResponse = getHttpResponse(request);
            usersResponseAsString = EntityUtils
                    .toString(httpResponse.getEntity());

            JsonNode JsonUserFields = mapper.readTree(usersResponseAsString);
            JsonNode userBase = JsonUserFields.get("user");
            // Reads the id from Keystone's "user" object. A reply without one, such as an error
            // body, makes get return null, and the resulting NullPointerException is logged and
            // rethrown.
            thisUserId = userBase.get("id").textValue();

            LOG.debug("This User Id: {}", thisUserId);
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }

        // Get the roles for admin and user
        HttpGet postGetRoleRequest = new HttpGet(KEYSTONE_AUTH_URL
                + "OS-KSADM/roles");
        postGetRoleRequest.addHeader(new BasicHeader(KEYSTONE_AUTH, adminToken));
        HttpResponse httpResponse = null;
        try {
            httpResponse = getHttpResponse(postGetRoleRequest);
            roleResponseAsString = EntityUtils
                    .toString(httpResponse.getEntity());

            LOG.debug("After roleResponseAsString. {}", roleResponseAsString);

            JsonNode JsonRoleFields = mapper.readTree(roleResponseAsString);
            JsonNode roleBase = JsonRoleFields.get("roles");
            Iterator<JsonNode> rolesFields = roleBase.elements();
            // Both checks run for every role. When the first one matches, thisRoleName already
            // holds the role id before the second comparison. If a role is missing from the list,
            // its cached field keeps its earlier value.
            while (rolesFields.hasNext()) {
                JsonNode role = rolesFields.next();
                String thisRoleName = role.get("name").asText();
                if (thisRoleName.equals(SENTINEL_ADMIN)) {
                    thisRoleName = role.get("id").asText();
                    roleIdAdmin = thisRoleName;
                    LOG.debug("Admin Role: {}", thisRoleName);
                }
                if (thisRoleName.equals(SENTINEL_USER)) {
                    thisRoleName = role.get("id").asText();
                    roleIdUser = thisRoleName;
                    LOG.debug("User Role: {}", thisRoleName);
                }
            }

        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }
        String selectedRoleId = null;
        // Select the role id for user or admin
        if (roleValue.contains(SENTINEL_USER)) {
            selectedRoleId = roleIdUser;
        }
        if (roleValue.contains(SENTINEL_ADMIN)) {
            selectedRoleId = roleIdAdmin;
        }
        LOG.debug("Selected Role ID: {}", selectedRoleId);

        // Grants the role on the tenant through the OS-KSADM extension path:
        // tenants/{tenant}/users/{user}/roles/OS-KSADM/{role}.
        HttpPut putAdminRoleRequest = new HttpPut(KEYSTONE_AUTH_URL
                + "tenants/" + tenantId + "/users/" + thisUserId
                + "/roles/OS-KSADM/" + selectedRoleId);
        putAdminRoleRequest.setHeader("Content-Type", "application/json");
        putAdminRoleRequest
                .addHeader(new BasicHeader(KEYSTONE_AUTH, this.adminToken));
        try {
            httpResponse = getHttpResponse(putAdminRoleRequest);

            LOG.error("Http Status code "
                    + httpResponse.getStatusLine().getStatusCode());
            roleResponseAsString = EntityUtils
                    .toString(httpResponse.getEntity());
            LOG.debug("After Response. {}", roleResponseAsString);

            // Re-reads the user's roles after the grant. The reply is only logged, and the method
            // returns the new user id whatever it says.
            String url = KEYSTONE_AUTH_URL + "tenants/" + tenantId + "/users/"
                    + thisUserId + "/roles";
            LOG.debug("GET url {}", url);
            HttpGet getRoleForUser = new HttpGet(url);
            getRoleForUser.setHeader("Content-Type", "application/json");
            getRoleForUser.addHeader("X-Auth-Token", adminToken);
            httpResponse = getHttpResponse(getRoleForUser);
            String roleResponse = EntityUtils
                    .toString(httpResponse.getEntity());
            LOG.debug("Role response {}", roleResponse);
            return thisUserId;

        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }

    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    public String createUserInCluster(String userInfo) throws Exception {
        Set<Node> nodes = clusterService.getActiveNodes();

        // One thread per remote node: the active set minus the local node. For example, 3 active
        // nodes give 2 threads and 2 requests; a single node gets a pool of one, left unused.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, nodes.size() - 1));
        CompletionService<ResponseData> completionService = new ExecutorCompletionService<ResponseData>(executor);

        String BASE_PATH = "networkprotector/v1.1/user";
        for (Node n : nodes) {
            if (n.isLocal()) {
                continue;
            }
            @SuppressWarnings("deprecation")
            URI uri = restClient.uri(n.getHost().address(), BASE_PATH);
            // The body is encoded as UTF-8 bytes. The remote node handles creation through its own
            // user endpoint.
            completionService.submit(new Request(uri, HttpMethode.POST, userInfo.getBytes("UTF-8")));
        }
        // The submitted requests still run; the pool's threads end once they are done.
        executor.shutdown();
        boolean status = true;
        // Example: with 3 active nodes, 2 results are taken. A single-node cluster takes none and
        // returns at once.
        for (int i = 0; i < nodes.size() - 1; i++) {
            ResponseData resp = completionService.take().get();
            if (resp.status() != Response.Status.CREATED.getStatusCode()) {
                status = false;
            }
        }
        if (!status) {
            throw new Exception("Server Error while adding user");
        }
        // An empty string means every remote node answered 201.
        return "";
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    public String deleteUserFromCluster(String userid) throws Exception {
        Set<Node> nodes = clusterService.getActiveNodes();

        String userNameToDelete = getUserNameFromUserId(systemInfoSvc.getSystem().address(), userid);

        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, nodes.size() - 1));
        CompletionService<ResponseData> completionService = new ExecutorCompletionService<ResponseData>(executor);

        for (Node n : nodes) {
            if (n.isLocal()) {
                continue;
            }
            // Each node is asked separately, since the id sent to a node comes from that node's
            // own user list. A name missing there yields null from the lookup.
            String userIdToDelete = getUserIdFromUserName(n.getHost().address(), userNameToDelete);
            String BASE_PATH = "networkprotector/v1.1/user/" + userIdToDelete;
            @SuppressWarnings("deprecation")
            URI uri = restClient.uri(n.getHost().address(), BASE_PATH);
            completionService.submit(new Request(uri, HttpMethode.DELETE));
        }
        executor.shutdown();
        boolean status = true;
        for (int i = 0; i < nodes.size() - 1; i++) {
            ResponseData resp = completionService.take().get();
            if (resp.status() != Response.Status.NO_CONTENT.getStatusCode()) {
                status = false;
            }
        }
        if (!status) {
            throw new Exception("Server Error while deleting user");
        }
        return "";
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    public String patchUserInCluster(String userid, String userInfo) throws Exception {
        Set<Node> nodes = clusterService.getActiveNodes();

        String userNameToDelete = getUserNameFromUserId(systemInfoSvc.getSystem().address(), userid);

        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, nodes.size() - 1));
        CompletionService<ResponseData> completionService = new ExecutorCompletionService<ResponseData>(executor);

        for (Node n : nodes) {
            if (n.isLocal()) {
                continue;
            }
            String userIdToDelete = getUserIdFromUserName(n.getHost().address(), userNameToDelete);
            String BASE_PATH = "networkprotector/v1.1/user/" + userIdToDelete;
            @SuppressWarnings("deprecation")
            URI uri = restClient.uri(n.getHost().address(), BASE_PATH);
            completionService.submit(new Request(uri, HttpMethode.PUT, userInfo.getBytes("UTF-8")));
        }
        executor.shutdown();
        boolean status = true;
        for (int i = 0; i < nodes.size() - 1; i++) {
            ResponseData resp = completionService.take().get();
            if (resp.status() != Response.Status.ACCEPTED.getStatusCode()) {
                status = false;
            }
        }
        if (!status) {
            throw new Exception("Server Error while updating user in keystone");
        }
        return "";
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    public String deleteUser(String userid) throws Exception {

        String usersResponseAsString = null;

        HttpUriRequest request = new HttpDelete(KEYSTONE_AUTH_URL + "users/"
                + userid);

        request.addHeader(new BasicHeader(KEYSTONE_AUTH, this.adminToken));

        try {
            LOG.debug(request.toString());
            HttpResponse httpResponse = getHttpResponse(request);

            // Returning before the entity is read means success bodies are never parsed.
            if (httpResponse.getStatusLine().getStatusCode() < 400) {
                return "";
            }

            usersResponseAsString = EntityUtils.toString(httpResponse
                    .getEntity());
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }

        return usersResponseAsString;
    }

    /**
     * Reads the user list from the node at address through ServiceRest and returns the "username"
     * of the entry whose "id" equals userId, or null if none matches. Read or parse failures are
     * logged and also give null.
     */
    public String getUserNameFromUserId(IpAddress address, String userId) {
        String username = null;
        String BASE_PATH = "networkprotector/v1.1/user";

        @SuppressWarnings("deprecation")
        URI uri = restClient.uri(address, BASE_PATH);
        ResponseData resp = restClient.get(restClient.login(), uri);
        try {
            String data = new String(resp.data(), "UTF-8");
            ObjectMapper mapper = new ObjectMapper();
            JsonNode parsedJsonUsers = mapper.readTree(data);

            JsonNode userJson = parsedJsonUsers.get("users");
            Iterator<JsonNode> fields = userJson.elements();
            JsonNode user;
            while (fields.hasNext()) {
                user = fields.next();
                String thisUserId = user.get("id").asText();
                if (userId.equals(thisUserId)) {
                    username = user.get("username").asText();
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error("Exception: {}", e);
        } catch (JsonProcessingException e) {
            LOG.error("Exception: {}", e);
        } catch (IOException e) {
            LOG.error("Exception: {}", e);
        }

        return username;
    }

    /**
     * Counterpart of getUserNameFromUserId. It scans the same user list at address for a matching
     * "username" and returns that entry's "id", or null when absent or on a read or parse failure.
     */
    public String getUserIdFromUserName(IpAddress address, String userName) {
        String userid = null;
        String BASE_PATH = "networkprotector/v1.1/user";

        @SuppressWarnings("deprecation")
        URI uri = restClient.uri(address, BASE_PATH);
        ResponseData resp = restClient.get(restClient.login(), uri);
        try {
            String data = new String(resp.data(), "UTF-8");
            ObjectMapper mapper = new ObjectMapper();
            JsonNode parsedJsonUsers = mapper.readTree(data);

            JsonNode userJson = parsedJsonUsers.get("users");
            Iterator<JsonNode> fields = userJson.elements();
            JsonNode user;
            while (fields.hasNext()) {
                user = fields.next();
                String thisUserName = user.get("username").asText();
                if (userName.equals(thisUserName)) {
                    userid = user.get("id").asText();
                    break;
                }
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error("Exception: {}", e);
        } catch (JsonProcessingException e) {
            LOG.error("Exception: {}", e);
        } catch (IOException e) {
            LOG.error("Exception: {}", e);
        }

        return userid;
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    // Patch User with Role: admin=nwprotector-admin,
    // user=nwprotector-user
    public String patchUser(String userID, String userInfo) throws Exception {

        HttpResponse httpResponse = null;
        String roleResponseAsString = null;

        String usersResponseAsString = null;

        ObjectMapper mapper = new ObjectMapper();

        // Text tests, not JSON ones. "role" or "," anywhere in the text, including inside a value,
        // count. A comma is taken to mean there are fields besides the role.
        if (!userInfo.contains("role") || userInfo.contains(",")) {
            // Change user's information except role

            HttpPut putRequest = new HttpPut(KEYSTONE_AUTH_URL + "users/"
                    + userID);

            String userInfoToPost = userInfo;
            if (userInfo.contains("role")) {
                // The role is handled by phase two through role grants, so it is removed from the
                // body posted as the user.
                JsonNode parsedUser = mapper.readTree(userInfo);
                ((ObjectNode) parsedUser).remove("role");
                userInfoToPost = parsedUser.toString();
            }

            putRequest.setEntity(new StringEntity("{\"user\":" + userInfoToPost
                    + "}"));
            putRequest.setHeader("Content-Type", "application/json");
            putRequest.addHeader(new BasicHeader(KEYSTONE_AUTH, adminToken));
            putRequest.addHeader("-X", "PUT");

            HttpUriRequest request = putRequest;
            Header[] headerFields = request.getAllHeaders();
            String body = request.toString();
            LOG.debug("Body: {}", body);

            for (int e = 0; e < headerFields.length; e++) {
                // the admin token is not written to the log
                String headerValue = KEYSTONE_AUTH.equals(headerFields[e].getName()) ? "****"
                        : headerFields[e].getValue();
                LOG.debug(headerFields[e].getName() + ": "
                        + headerValue);
            }
            String thisUserId = null;
            try {

                httpResponse = getHttpResponse(request);
                usersResponseAsString = EntityUtils.toString(httpResponse
                        .getEntity());
                LOG.debug("Reply from PUT to change user: {}",
                        usersResponseAsString);

                JsonNode JsonUserFields = mapper
                        .readTree(usersResponseAsString);
                JsonNode userBase = JsonUserFields.get("user");
                // The id from the reply is only logged. The method still returns the userID it was
                // given.
                thisUserId = userBase.get("id").textValue();

                LOG.debug("User Id: {}", thisUserId);
            } catch (Exception e) {
                LOG.error("Exception: {}", e);
                throw e;
            }

            LOG.debug("Tenant Id: {}", this.tenantId);
        }

        if (userInfo.contains("role")) {

            ObjectMapper mapperRole = new ObjectMapper();

            JsonNode parsedJsonRoles = null;
            try {
                parsedJsonRoles = mapperRole.readTree(userInfo);
            } catch (Exception e) {
                LOG.error("Exception: {}", e);
                throw e;
            }
            String roleName = parsedJsonRoles.get("role").asText();
            // Re-resolves the sentinel tenant id before it is used in the role URLs.
            tenantId = listTenants();

            // A GET of the user's current roles on the tenant.
            HttpGet getUserRolesRequest = new HttpGet(KEYSTONE_AUTH_URL
                    + "tenants/" + this.tenantId + "/users/" + userID
                    + "/roles/");
            getUserRolesRequest.setHeader("Content-Type", "application/json");
            getUserRolesRequest.addHeader(new BasicHeader(KEYSTONE_AUTH,
                    this.adminToken));

            try {
                httpResponse = getHttpResponse(getUserRolesRequest);
                roleResponseAsString = EntityUtils.toString(httpResponse
                        .getEntity());

                LOG.debug("After Response. {}", roleResponseAsString);
            } catch (Exception e) {
                LOG.error("Exception: {}", e);
                throw e;
            }

            ObjectMapper mapperAdmin = new ObjectMapper();

            JsonNode parsedAdminJsonRoles = null;
            try {
                parsedAdminJsonRoles = mapperAdmin
                        .readTree(roleResponseAsString);
            } catch (Exception e) {
                LOG.error("Exception: {}", e);
                throw e;
            }

            JsonNode roleAdminIdJson = parsedAdminJsonRoles.get("roles");
            LOG.debug("After roleAdminIdJson.");

            Iterator<JsonNode> fields = roleAdminIdJson.elements();
            while (fields.hasNext()) {
                JsonNode role = fields.next();
                String thisRoleName = role.get("name").asText();

                LOG.debug("This role: {}", thisRoleName);

                // The target role and "_member_" are left in place, and each other role is deleted
                // one request at a time.
                if (roleName.equals(thisRoleName)
                        || thisRoleName.equals(MEMBER_ROLE_NAME)) {
                    continue;
                } else {
                    String otherUserRole = role.get("id").asText();
                    LOG.debug("Deleting User Role: {}", otherUserRole);

                    HttpDelete deleteRoleRequest = new HttpDelete(
                            KEYSTONE_AUTH_URL + "tenants/" + this.tenantId
                                    + "/users/" + userID + "/roles/OS-KSADM/"
                                    + otherUserRole);
                    deleteRoleRequest.addHeader(new BasicHeader(KEYSTONE_AUTH,
                            this.adminToken));
                    try {
                        httpResponse = getHttpResponse(deleteRoleRequest);

                        // A failing removal stops the whole update here, so the target role is not
                        // added.
                        if (httpResponse.getStatusLine().getStatusCode() >= 400) {
                            roleResponseAsString = EntityUtils
                                    .toString(httpResponse.getEntity());

                            LOG.debug("After Response. {}",
                                    roleResponseAsString);
                            return usersResponseAsString;
                        }
                    } catch (Exception e) {
                        LOG.error("Exception: {}", e);
                        throw e;
                    }
                }
            }

            try {
                HttpGet getRoleRequest = new HttpGet(KEYSTONE_AUTH_URL
                        + "OS-KSADM/roles");
                getRoleRequest.addHeader("X-Auth-Token", adminToken);
                httpResponse = getHttpResponse(getRoleRequest);

                String roles = EntityUtils.toString(httpResponse.getEntity());
                JsonNode rolesJson = mapper.readTree(roles);
                // Looks up the target role's id by name among all Keystone roles and grants the
                // first match. If no role has that name, nothing is granted and userID is still
                // returned.
                Iterator<JsonNode> rolesItr = rolesJson.get("roles").elements();
                JsonNode role;
                while (rolesItr.hasNext()) {
                    role = rolesItr.next();
                    if (role.get("name").asText().equals(roleName)) {
                        String roleToAdd = role.get("id").asText();
                        LOG.debug("Adding user role: {}", roleToAdd);
                        HttpPut putRoleRequest = new HttpPut(KEYSTONE_AUTH_URL
                                + "tenants/" + this.tenantId + "/users/"
                                + userID + "/roles/OS-KSADM/" + roleToAdd);
                        putRoleRequest.addHeader("X-Auth-Token", adminToken);
                        httpResponse = getHttpResponse(putRoleRequest);
                        HttpEntity responseEntity = httpResponse.getEntity();
                        if (responseEntity != null) {
                            LOG.debug("After add role response. {}",
                                    EntityUtils.toString(responseEntity));
                        }
                        break;
                    }
                }

            } catch (Exception e) {
                LOG.error("Exception: {}", e);
                throw e;
            }

        }

        return userID;

    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    private String addTenant(String tenantInfo) throws Exception {

        String tenantsResponseAsString = null;

        ObjectMapper mapper = new ObjectMapper();

        LOG.error(tenantInfo);
        HttpPost postRequest = new HttpPost(KEYSTONE_AUTH_URL + "tenants");

        try {
            postRequest.setEntity(new StringEntity(tenantInfo));
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;

        }

        postRequest.setHeader("Content-Type", "application/json");
        postRequest.addHeader(new BasicHeader(KEYSTONE_AUTH, adminToken));

        HttpUriRequest request = postRequest;
        Header[] headerFields = request.getAllHeaders();
        String body = request.toString();
        LOG.debug(body);
        LOG.debug(tenantInfo);
        for (int e = 0; e < headerFields.length; e++) {
            // the admin token is not written to the log
            String headerValue = KEYSTONE_AUTH.equals(headerFields[e].getName()) ? "****"
                    : headerFields[e].getValue();
            LOG.debug(headerFields[e].getName() + ": "
                    + headerValue);
        }
        try {
            HttpResponse httpResponse = getHttpResponse(request);
            tenantsResponseAsString = EntityUtils
                    .toString(httpResponse.getEntity());
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }

        LOG.debug("Response from add tenant: {}", tenantsResponseAsString);

        // The second request reuses the postRequest and request variables for a fresh POST. The
        // tenant reply text is kept for the return value.
        postRequest = new HttpPost(KEYSTONE_AUTH_URL + "OS-KSADM/roles");
        postRequest.setHeader("Content-Type", "application/json");
        postRequest.addHeader(new BasicHeader(KEYSTONE_AUTH, adminToken));

        request = postRequest;
        String roleResponseString = null;
        try {
            postRequest
                    .setEntity(new StringEntity(
                            "{\"role\": {\"name\" : \"nwprotector-user\"}}"));
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;

        }
        HttpResponse httpResponse = null;
        try {

            httpResponse = getHttpResponse(request);
            roleResponseString = EntityUtils
                    .toString(httpResponse.getEntity());

            LOG.debug("Response from creating sentinel user role: {}",
                    roleResponseString);
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }

        JsonNode parsedJsonRoles = null;
        try {
            parsedJsonRoles = mapper.readTree(roleResponseString);
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }

        JsonNode roleIdJson = parsedJsonRoles.get("role");
        // The id comes from the created role in Keystone's reply and is cached for addUser.
        roleIdUser = roleIdJson.get("id").asText();
        LOG.debug("role-user ID: {}", roleIdUser);

        postRequest = new HttpPost(KEYSTONE_AUTH_URL + "OS-KSADM/roles");
        postRequest.setHeader("Content-Type", "application/json");
        postRequest.addHeader(new BasicHeader(KEYSTONE_AUTH, adminToken));

        request = postRequest;
        String roleResponseAdminString = null;
        try {
            postRequest
                    .setEntity(new StringEntity(
                            "{\"role\": {\"name\" : \"nwprotector-admin\"}}"));

        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;

        }
        try {

            httpResponse = getHttpResponse(request);
            roleResponseAdminString = EntityUtils.toString(httpResponse
                    .getEntity());

        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }

        ObjectMapper mapperAdmin = new ObjectMapper();

        JsonNode parsedAdminJsonRoles = null;
        try {
            parsedAdminJsonRoles = mapperAdmin.readTree(roleResponseAdminString);
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }

        JsonNode roleAdminIdJson = parsedAdminJsonRoles.get("role");
        roleIdAdmin = roleAdminIdJson.get("id").asText();
        LOG.debug("role-user ID: {}", roleIdAdmin);

        return tenantsResponseAsString;
    }

    /**
     * Removes everything this component put in Keystone, in this order: all tenant users, then the
     * two sentinel roles, then the tenant. listUsers creates the tenant and roles if they are
     * missing, so the later steps always find something to delete.
     */
    public void cleanKeyStone() throws Exception {
        // remove all users
        String userJson = listUsers();

        ObjectMapper mapper = new ObjectMapper();
        // listUsers returns a JSON array, so elements iterates over the users themselves.
        JsonNode parsedJsonUsers = mapper.readTree(userJson);

        Iterator<JsonNode> users = parsedJsonUsers.elements();
        while (users.hasNext()) {
            JsonNode user = users.next();
            String name = user.get("name").asText();
            String id = user.get("id").asText();
            String role = user.get("accountType").asText();
            LOG.warn("Deleting user with details: name :{}, id:{}, role:{}",
                    name, id, role);
            // deleteUser returns an error body instead of throwing on a failed status, so one
            // failed deletion does not stop the loop.
            deleteUser(id);
        }

        // remove sentinel roles: nwprotector-admin, nwprotector-user
        JsonNode rolesJson = listRoles();
        // Only roles named exactly "nwprotector-admin" or "nwprotector-user" are deleted. All
        // other roles are left in place.
        Iterator<JsonNode> roles = rolesJson.elements();
        while (roles.hasNext()) {
            JsonNode role = roles.next();
            String roleName = role.get("name").asText();
            String roleId = role.get("id").asText();
            if (SENTINEL_ADMIN.equals(roleName)
                    || SENTINEL_USER.equals(roleName)) {
                LOG.info("delete role with name {}, and id {}", roleName, roleId);
                deleteRole(roleId);
            }
        }

        // remove sentinel tenant
        tenantId = listTenants();
        LOG.info("deleting tenant with id {}", tenantId);
        deleteTenant(tenantId);
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC_CATCH_EXCEPTION", justification = "Exceptions are returned through Future")
    public JsonNode listRoles() throws Exception {
        HttpGet postGetRoleRequest = new HttpGet(KEYSTONE_AUTH_URL
                + "OS-KSADM/roles");
        postGetRoleRequest.addHeader(new BasicHeader(KEYSTONE_AUTH, adminToken));

        ObjectMapper mapper = new ObjectMapper();
        try {
            HttpResponse httpResponse = getHttpResponse(postGetRoleRequest);
            String roleResponseAsString = EntityUtils.toString(
                    httpResponse.getEntity());
            LOG.debug("After roleResponseAsString. {}", roleResponseAsString);

            JsonNode JsonRoleFields = mapper.readTree(roleResponseAsString);
            return JsonRoleFields.get("roles");
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }
    }

    /**
     * Deletes one role by id. It returns true on every path, so cleanKeyStone goes on to the next
     * role and the tenant whatever the outcome.
     */
    private boolean deleteRole(String roleId) throws Exception {
        HttpUriRequest request = new HttpDelete(KEYSTONE_AUTH_URL
                + "/OS-KSADM/roles/" + roleId);

        request.addHeader(new BasicHeader(KEYSTONE_AUTH, this.adminToken));

        try {
            LOG.debug(request.toString());
            HttpResponse httpResponse = getHttpResponse(request);

            if (httpResponse.getStatusLine().getStatusCode() < 400) {
                return true;
            }
            return true;
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            return true; // failures are ignored so the cleanup can continue
        }
    }

    /**
     * Deletes the tenant of the given id. A status below 400 returns an empty string and clears
     * the stored tenantId. Otherwise the Keystone error body is returned rather than thrown.
     */
    public String deleteTenant(String id) throws Exception {

        String usersResponseAsString = null;
        HttpUriRequest request = new HttpDelete(KEYSTONE_AUTH_URL + "tenants/"
                + id);
        request.addHeader(new BasicHeader(KEYSTONE_AUTH, this.adminToken));
        try {
            LOG.debug(request.toString());
            HttpResponse httpResponse = getHttpResponse(request);

            if (httpResponse.getStatusLine().getStatusCode() < 400) {
                // listTenants never resets the field when no tenant matches. Clearing it here is
                // what lets listUsers and addUser see null and create a new tenant later.
                tenantId = null;
                return "";
            }
            usersResponseAsString = EntityUtils
                    .toString(httpResponse.getEntity());
        } catch (Exception e) {
            LOG.error("Exception: {}", e);
            throw e;
        }

        return usersResponseAsString;
    }

    /**
     * Swaps every occurrence of key1 and key2 in the text through the placeholder "temp1". The
     * three steps must run in this order, or the second replacement would also hit the text just
     * produced by the first. Example with key1 "username" and key2 "name":
     * {"name":"a","username":"b"} becomes {"name":"a","temp1":"b"}, then
     * {"username":"a","temp1":"b"}, then {"username":"a","name":"b"}. The arguments are regular
     * expressions, and the swap applies to values as well as keys.
     */
    private String keyExchange(String full, String key1, String key2) {
        String exchanged = null;
        exchanged = full.replaceAll(key1, "temp1");
        exchanged = exchanged.replaceAll(key2, key1);
        exchanged = exchanged.replaceAll("temp1", key2);
        return exchanged;
    }

    /**
     * get the identity EndPoints
     *
     * @return URI for identity interface
     */
    public String identityEndpoints() {
        return KEYSTONE_AUTH_URL;
    }

    /**
     * Builds a new client for each call and executes the request, leaving it to the caller to read
     * the entity. In secure mode, the truststore file is loaded from disk on every call and turned
     * into trust managers for a TLS context. Only an "https" scheme on serverPort is registered,
     * so every URL must use https on that port.
     */
    private HttpResponse getHttpResponse(HttpUriRequest request)
            throws Exception {
        HttpClient httpClient;
        if (isSecure) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            FileInputStream instream = new FileInputStream(new File(
                    trustStoreLocation));
            try {
                // trustPass must be non-null here. A Truststore entry without TruststorePass in
                // the properties makes toCharArray throw.
                keyStore.load(instream, trustPass.toCharArray());
            } finally {
                instream.close();

            }
            TrustManagerFactory trustFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustFactory.init(keyStore);

            TrustManager[] trustManagers = trustFactory.getTrustManagers();

            SSLContext sslcontext = SSLContext.getInstance("TLS");
            // No key managers are passed, so the client presents no certificate of its own. The
            // trust managers come from the loaded truststore.
            sslcontext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sf = new SSLSocketFactory(sslcontext);

            Scheme httpsScheme = new Scheme("https",
                    Integer.parseInt(serverPort), sf);

            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(httpsScheme);
            BasicClientConnectionManager cm = new BasicClientConnectionManager(
                    schemeRegistry);

            httpClient = HttpManager.getHttpClient(cm);
        } else {
            httpClient = HttpManager.getHttpClient();
        }
        return httpClient.execute(request);
    }

    protected void bindServiceRest(ServiceRest restClient) {
        this.restClient = restClient;
    }

    /**
     * The field is cleared only if the departing service is the one currently held. A replacement
     * bound before the old one's unbind is then kept.
     */
    protected void unbindServiceRest(ServiceRest rest) {
        if (restClient == rest) {
            restClient = null;
        }
    }

    /**
     * Same bind and conditional unbind pattern as the ServiceRest pair.
     */
    protected void bindSystemInformationService(
            SystemInformationService systemInfoSvc) {
        this.systemInfoSvc = systemInfoSvc;
    }

    protected void unbindSystemInformationService(SystemInformationService service) {
        if (systemInfoSvc == service) {
            systemInfoSvc = null;
        }
    }

    /**
     * Same pattern. Rebinding this service does not refresh clusterService, which activate already
     * read.
     */
    protected void bindCoordinationService(CoordinationService coordinationService) {
        this.coordinationService = coordinationService;
    }

    protected void unbindCoordinationService(CoordinationService service) {
        if (coordinationService == service) {
            coordinationService = null;
        }
    }

    /**
     * Same pattern for the statically bound AppService.
     */
    protected void bindAppService(AppService appSvc) {
        this.appSvc = appSvc;
    }

    protected void unbindAppService(AppService service) {
        if (appSvc == service) {
            appSvc = null;
        }
    }

    /**
     * The methods a Request can carry. call dispatches only on POST, DELETE and PUT.
     */
    enum HttpMethode {
        GET,
        POST,
        DELETE,
        PUT;
    }

    /**
     * One REST call to a remote node, run on a pool thread by the cluster methods. As an inner
     * class it reads the enclosing restClient when the call runs rather than when the task is
     * built.
     */
    public class Request implements Callable<ResponseData> {
        private URI uri;
        private HttpMethode methode;
        /**
         * Request body bytes. It stays null for DELETE, which uses the two-argument constructor.
         */
        private byte[] data = null;

        public Request(URI uri, HttpMethode methode) {
            this.uri = uri;
            this.methode = methode;
        }

        public Request(URI uri, HttpMethode methode, byte[] data) {
            this.uri = uri;
            this.methode = methode;
            this.data = data;
        }

        @Override
        public ResponseData call() throws Exception {
            ResponseData resp = null;
            if (methode == HttpMethode.POST) {
                resp = restClient.post(restClient.login(), uri, data);
            } else if (methode == HttpMethode.DELETE) {
                resp = restClient.delete(restClient.login(), uri);
            } else if (methode == HttpMethode.PUT) {
                resp = restClient.put(restClient.login(), uri, data);
            }
            return resp;
        }
    }
}
