/*
 * Downloads the reputation list from the configured TippingPoint server and hands it to the
 * TPDBService in one update. fetch builds the URI through listUri, adds a Basic Authorization
 * header and sends the GET with 10-second timeouts. It rejects any status but 200, parses the JSON
 * body into a category-id map and a list of TPEntry.FQDN, and passes both to tpDb.update. A
 * failure before that call leaves the database untouched.
 */
package com.hp.sdn.app.sentinel.tp.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.sdn.app.sentinel.model.TippingPointConfig;
import com.hp.sdn.app.sentinel.tp.api.TPDBService;
import com.hp.sdn.app.sentinel.tp.api.TPProtocolService;
import com.hp.sdn.app.sentinel.tp.protocol.MetaData;
import com.hp.sdn.app.sentinel.tp.protocol.TPEntry;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the DNS reputation list from the TippingPoint management server: an HTTP GET of
 * {@value #LIST_PATH} with basic authentication, answered with a JSON document
 * <pre>
 * {"version": "...", "categories": {"1": "Malware", ...},
 *  "dns": [{"name": "bad.example", "score": 95, "categories": [1]}, ...]}
 * </pre>
 */
@Component
@Service
public class TPProtocolManager implements TPProtocolService {

    private static final Logger LOG = LoggerFactory.getLogger(TPProtocolManager.class);

    static final String LIST_PATH = "/reputation/dns";
    /**
     * Used for both the connect and the socket read timeout, so a server that sends nothing ends
     * the fetch with an IOException after 10 seconds.
     */
    private static final int TIMEOUT_MS = 10000;

    @Reference
    private volatile TPDBService tpDb;

    private final ObjectMapper mapper = new ObjectMapper();

    @Override
    public void fetch(TippingPointConfig config) throws IOException {
        HttpGet get = new HttpGet(listUri(config));
        // The credential is the user name and the password joined by a colon, then UTF-8 encoded
        // and Base64 encoded, as Basic authentication requires.
        String user = config.getUserName() + ":" + config.getPassword();
        get.setHeader(HttpHeaders.AUTHORIZATION,
                "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).build();
        // A new client is built for each fetch; try-with-resources closes the response and then
        // the client, also when parsing throws.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(timeouts).build();
             CloseableHttpResponse rsp = client.execute(get)) {
            int status = rsp.getStatusLine().getStatusCode();
            // Checked before the body is read, so an error page is never parsed as a list.
            if (status != 200) {
                throw new IOException("Reputation list request to " + get.getURI() + " answered " + status);
            }
            JsonNode list = mapper.readTree(rsp.getEntity().getContent());
            Map<Integer, String> categories = new HashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = list.path("categories").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> c = it.next();
                // Category keys are JSON field names and must parse as integers; a non-numeric key
                // throws NumberFormatException out of fetch, and update is not reached.
                categories.put(Integer.valueOf(c.getKey()), c.getValue().asText());
            }
            List<TPEntry.FQDN> entries = new ArrayList<>();
            // path never returns null, so a missing dns array iterates as empty and update gets no
            // entries; a missing or non-numeric score or category id reads as 0.
            for (JsonNode e : list.path("dns")) {
                List<Integer> ids = new ArrayList<>();
                e.path("categories").forEach(id -> ids.add(id.asInt()));
                entries.add(new TPEntry.FQDN(e.path("name").asText(), e.path("score").asInt(), ids));
            }
            LOG.info("Fetched {} reputation entries from {}", entries.size(), get.getURI());
            tpDb.update(new MetaData(list.path("version").asText(), categories), entries);
        }
    }

    private static URI listUri(TippingPointConfig config) throws IOException {
        try {
            return new URIBuilder().setScheme("http").setHost(config.getAddress()).setPort(config.getPort())
                    .setPath(LIST_PATH).build();
        } catch (URISyntaxException e) {
            throw new IOException("Invalid TippingPoint server address " + config.getAddress(), e);
        }
    }
}
