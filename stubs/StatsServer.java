/*
 * Stand-in for the game's stats server, which can't be had here. It is not the real server: a small
 * working replacement, written from what Alarm and Register send, that keeps its rows in memory.
 * On /statsServer.php, task=add stores a row (deviceId, name, lastseen, review) and answers {done};
 * task=setLastSeen sets lastseen on the rows with that name and answers {done}, or an error text
 * when no row has it. Each change is printed.
 *
 * Alone: java stubs/StatsServer.java 8099   (then -Dstats.server=http://127.0.0.1:8099)
 * Tests start it in-process with StatsServer.start(0) on a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatsServer {
    /** The stored rows, each with the keys deviceId, name, lastseen and review. */
    public final List<Map<String, String>> rows = Collections.synchronizedList(new ArrayList<>());
    /** Every query received, in order. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;

    private StatsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/statsServer.php", this::handle);
        server.start();
    }

    public static StatsServer start(int port) throws IOException {
        return new StatsServer(port);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        requests.add(query);
        String body = answer(query);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(Map<String, String> query) {
        String task = String.valueOf(query.get("task"));
        String name = query.get("name");
        if (task.equals("add")) {
            Map<String, String> row = new LinkedHashMap<>();
            for (String key : new String[] {"deviceId", "name", "lastseen", "review"}) {
                row.put(key, query.get(key));
            }
            rows.add(row);
            System.out.println("stats server: added " + row);
            return "{done}";
        }
        if (task.equals("setLastSeen")) {
            int changed = 0;
            synchronized (rows) {
                for (Map<String, String> row : rows) {
                    if (row.get("name").equals(name)) {
                        row.put("lastseen", query.get("lastSeen"));
                        changed++;
                    }
                }
            }
            if (changed == 0) {
                return "error: no row named " + name;
            }
            System.out.println("stats server: lastseen of " + name + " set to " + query.get("lastSeen")
                    + " on " + changed + " row(s)");
            return "{done}";
        }
        return "error: unknown task " + task;
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        StatsServer stub = start(Integer.parseInt(args[0]));
        System.out.println("stats server stand-in listening on " + stub.address() + "/statsServer.php");
    }
}
