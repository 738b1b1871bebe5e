/*
 * Stand-in for the game's lobby server, which cannot be had: a small HTTP server on this machine
 * that keeps players and scores in memory and answers what NetworkClient asks. Run it with
 * "java stubs/lobby/Lobby.java PORT"; the JAD's Lobby-URL points the game at it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Lobby {
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, List<String[]>> saved = new HashMap<>();
    private final Map<String, List<String[]>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        Lobby lobby = new Lobby();
        server.createContext("/", lobby::handle);
        server.start();
        System.out.println("Lobby on http://localhost:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, List<String>> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                q.computeIfAbsent(kv[0], k -> new ArrayList<>())
                        .add(URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
            }
        }
        String answer = answer(exchange.getRequestURI().getPath(), q);
        System.out.println(exchange.getRequestURI() + " -> " + answer.replace('\n', ' '));
        byte[] body = answer.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, List<String>> q) {
        String name = first(q, "name");
        switch (path) {
            case "/ping":
                return "OK\n";
            case "/user":
                List<String[]> mine = saved.get(name);
                return mine == null || mine.isEmpty() ? "OK\n" : "OK\nhs=" + top(mine) + "\n";
            case "/login":
                if (!codes.containsKey(name)) return "ERR Unknown player " + name + "\n";
                if (!codes.get(name).equals(first(q, "code"))) return "ERR Wrong code\n";
                return "OK\n";
            case "/register":
                if (name.isEmpty() || codes.containsKey(name)) return "ERR Name " + name + " is taken\n";
                codes.put(name, first(q, "code"));
                return "OK\n";
            case "/scores":
                return "OK\nhs=" + top(tables.getOrDefault(first(q, "game"), new ArrayList<>())) + "\n";
            case "/submit":
                // Each record is "level,time,dif,startTime"; the game sends its score as dif.
                for (String record : q.getOrDefault("record", new ArrayList<>())) {
                    String[] entry = {name, record.split(",")[2]};
                    tables.computeIfAbsent(first(q, "game"), k -> new ArrayList<>()).add(entry);
                    saved.computeIfAbsent(name, k -> new ArrayList<>()).add(entry);
                }
                return "OK\n";
            default:
                return "ERR Unknown call " + path + "\n";
        }
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> values = q.get(key);
        return values == null ? "" : values.get(0);
    }

    /** The five best entries, highest first, as "name:score" joined by ','. */
    private static String top(List<String[]> entries) {
        List<String[]> sorted = new ArrayList<>(entries);
        sorted.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < sorted.size() && i < 5; i++) {
            out.append(i > 0 ? "," : "").append(sorted.get(i)[0]).append(':').append(sorted.get(i)[1]);
        }
        return out.toString();
    }
}
