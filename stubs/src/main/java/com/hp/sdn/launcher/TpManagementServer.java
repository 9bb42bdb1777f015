/*
 * Stand-in for the TippingPoint management server, the outside system that the application
 * fetches its DNS reputation list from. It serves the list kept in a file over HTTP, behind basic
 * authentication, on a loopback port, and counts the requests it receives.
 */
package com.hp.sdn.launcher;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves GET /reputation/dns with the content of a file, to the one user it knows.
 */
public final class TpManagementServer {

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    /** Starts serving {@code listFile} on 127.0.0.1:{@code port} (0: any free port). */
    public TpManagementServer(int port, Path listFile, String user, String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        HttpContext list = server.createContext("/reputation/dns", exchange -> {
            byte[] body = Files.readAllBytes(listFile);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        list.getFilters().add(Filter.beforeHandler("count", exchange -> requests.incrementAndGet()));
        list.setAuthenticator(new BasicAuthenticator("tp") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many requests arrived, with or without valid credentials. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: port, list file, user, password. */
    public static void main(String[] args) throws IOException {
        new TpManagementServer(Integer.parseInt(args[0]), Paths.get(args[1]), args[2], args[3]);
    }
}
