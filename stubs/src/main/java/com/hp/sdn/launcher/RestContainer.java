/*
 * Stand-in for the controller's web container: serves the application's JAX-RS resources (the
 * registered services whose classes carry @Path) at http://<this node's address>:<port>/ through
 * Jersey on the JDK's HTTP server. The port is the setting "sdn.rest.port" (default: any free port).
 */
package com.hp.sdn.launcher;

import com.hp.util.ip.IpAddress;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.util.Collection;

import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * The REST API of one controller node; a request without a session token is refused.
 */
public final class RestContainer {

    /** The request header that carries the session token. */
    public static final String TOKEN = "X-Auth-Token";

    private final IpAddress address;
    private final int port;
    private HttpServer server;

    RestContainer(IpAddress address, int port) {
        this.address = address;
        this.port = port;
    }

    void start(Collection<Object> resources) {
        ResourceConfig config = new ResourceConfig().registerInstances(resources.toArray())
                .register((ContainerRequestFilter) request -> {
                    if (request.getHeaderString(TOKEN) == null) {
                        request.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
                    }
                });
        server = JdkHttpServerFactory.createHttpServer(
                URI.create("http://" + address.toShortString() + ":" + port + "/"), config);
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The port the container listens on. */
    public int port() {
        return server == null ? port : server.getAddress().getPort();
    }
}
