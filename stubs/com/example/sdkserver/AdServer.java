/*
 * Stand-in for the ad server (proxy.sdkserver.example) that DGService asks for ads: a plain HTTP
 * server on 127.0.0.1. GET /service answers JSON with "serv" (a new identifier each time), "html" (a
 * small page naming the pub, app, place and cat it was asked for) and "rotation" (a setting, 0 by
 * default); GET /click is counted. The app reaches it through the JVM settings
 * http.proxyHost=127.0.0.1 and http.proxyPort=getPort(); DGService's URL stays.
 */
package com.example.sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    private final HttpServer server;
    private final List<String> serviceQueries = new CopyOnWriteArrayList<>();
    private final List<String> clickQueries = new CopyOnWriteArrayList<>();
    private volatile int rotation = 0;
    private volatile String answer = null;

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/service", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            serviceQueries.add(query);
            reply(exchange, answer != null ? answer : ad(parse(query), serviceQueries.size()));
        });
        server.createContext("/click", exchange -> {
            clickQueries.add(exchange.getRequestURI().getRawQuery());
            reply(exchange, "{}");
        });
        server.start();
    }

    private String ad(Map<String, String> query, int number) {
        String html = String.format("<html><body>ad %d for pub %s app %s place %s cat %s</body></html>",
                number, query.get("pub"), query.get("app"), query.get("place"), query.get("cat"));
        return String.format("{\"serv\":\"serv%d\",\"html\":\"%s\",\"rotation\":\"%d\"}", number, html, rotation);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), pair.substring(eq + 1).replaceAll("[^\\w.-]", ""));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Seconds after which the app is to ask again; 0 asks for no rotation. */
    public void setRotation(int seconds) {
        rotation = seconds;
    }

    /** Answers /service with this body instead of an ad; null gives ads again. */
    public void setAnswer(String body) {
        answer = body;
    }

    public List<String> getServiceQueries() {
        return serviceQueries;
    }

    public List<String> getClickQueries() {
        return clickQueries;
    }

    public void stop() {
        server.stop(0);
    }
}
