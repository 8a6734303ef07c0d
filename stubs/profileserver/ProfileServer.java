// Replacement for the SDK's profile server (a game server, not rebuilt here), run on this machine:
// keeps tags in memory per player and per character and answers the list.
//   POST /tags?playerId=P[&characterId=C]&tag=T   adds T to the list (once)
//   GET  /tags?playerId=P[&characterId=C]         {"tags":[...]} in the order they were added
// Start: java stubs/profileserver/ProfileServer.java [port]   (port 18790, as res/xml/nmconfiguration.xml says)
package profileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ProfileServer {
    private final Map<String, Set<String>> tags = new HashMap<>();
    private final HttpServer server;

    private ProfileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/tags", this::handle);
        server.start();
    }

    public static ProfileServer start(int port) throws IOException {
        return new ProfileServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String playerId = query.get("playerId");
        if (playerId == null) {
            send(exchange, 400, "{\"error\":\"playerId is required\"}");
            return;
        }
        String owner = playerId + "/" + query.getOrDefault("characterId", "");
        Set<String> list = tags.computeIfAbsent(owner, k -> new LinkedHashSet<>());
        if (exchange.getRequestMethod().equals("POST") && query.containsKey("tag")) {
            list.add(query.get("tag"));
            send(exchange, 200, "{}");
        } else if (exchange.getRequestMethod().equals("GET")) {
            StringBuilder json = new StringBuilder("{\"tags\":[");
            for (String tag : list) {
                if (json.charAt(json.length() - 1) != '[')
                    json.append(',');
                json.append('"').append(tag.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            send(exchange, 200, json.append("]}").toString());
        } else {
            send(exchange, 400, "{\"error\":\"unknown request\"}");
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18790;
        start(port);
        System.out.println("profile server on http://localhost:" + port);
    }
}
