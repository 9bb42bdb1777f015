// Stand-in for the controller's REST client service (com.hp.sdn.misc.ServiceRest): calls a
// controller node's REST API over HTTP. Every node serves it at http://<node address>:<port>/,
// the port being the one of this node's REST container (setting "sdn.rest.port", alike on all nodes).
package com.hp.sdn.misc;

import com.hp.sdn.launcher.RestContainer;
import com.hp.util.ip.IpAddress;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.UUID;

public class ServiceRest {

    private final HttpClient http = HttpClient.newHttpClient();
    private final RestContainer container;

    public ServiceRest(RestContainer container) {
        this.container = container;
    }

    /** Opens a session on the REST API and returns its token (the container asks for one, not which). */
    public String login() {
        return UUID.randomUUID().toString();
    }

    /** The address of a REST path on the given node. */
    @Deprecated
    public URI uri(IpAddress address, String path) {
        return URI.create("http://" + address.toShortString() + ":" + container.port() + "/" + path);
    }

    public ResponseData get(String token, URI uri) {
        return send(token, HttpRequest.newBuilder(uri).GET());
    }

    public ResponseData post(String token, URI uri, byte[] data) {
        return send(token, HttpRequest.newBuilder(uri).POST(BodyPublishers.ofByteArray(data)));
    }

    public ResponseData put(String token, URI uri, byte[] data) {
        return send(token, HttpRequest.newBuilder(uri).PUT(BodyPublishers.ofByteArray(data)));
    }

    public ResponseData delete(String token, URI uri) {
        return send(token, HttpRequest.newBuilder(uri).DELETE());
    }

    private ResponseData send(String token, HttpRequest.Builder request) {
        try {
            var reply = http.send(request.header(RestContainer.TOKEN, token)
                    .header("Content-Type", "application/json").build(), BodyHandlers.ofInputStream());
            return new ResponseData(reply.statusCode(), reply.body());
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("REST call failed: " + request.build().uri(), e);
        }
    }
}
