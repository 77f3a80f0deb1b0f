// Stand-in for the Telescope service, which can't be had here: a small in-memory server for the
// client's tests, its README commands and its example. It stores what it is sent, per requesting
// app id, and answers from what it stored.
package com.jalnelin.columbus.telescope.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class TelescopeStandIn {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Per requesting app id, then "tasks" or "events", the stored entities by id, in the order created.
     */
    private final Map<String, Map<String, Map<String, ObjectNode>>> apps = new HashMap<>();
    private long lastId;

    /**
     * Takes the port as its first argument, 8080 when none is given, and runs until stopped.
     */
    public static void main(String[] args) throws Exception {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Telescope stand-in listening on http://localhost:" + server.getAddress().getPort());
        Thread.currentThread().join();
    }

    /**
     * Starts a stand-in on localhost; port 0 takes a free one, which getAddress() tells.
     */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        TelescopeStandIn standIn = new TelescopeStandIn();
        server.createContext("/2/applications/", exchange -> {
            try {
                standIn.handle(exchange);
            } catch (RuntimeException | IOException e) {
                answer(exchange, 400, JSON.createObjectNode().put("error", e.toString()).toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // "", "2", "applications", app, "tasks" or "events", [id]
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.length < 5 || path.length > 6 || !path[4].equals("tasks") && !path[4].equals("events")) {
            answer(exchange, 404, "{}");
            return;
        }
        boolean tasks = path[4].equals("tasks");
        String single = tasks ? "task" : "event";
        Map<String, ObjectNode> store = apps.computeIfAbsent(path[3], app -> new HashMap<>())
                .computeIfAbsent(path[4], kind -> new LinkedHashMap<>());
        ObjectNode result = JSON.createObjectNode();
        if (path.length == 5 && method.equals("POST")) {
            ObjectNode entity = (ObjectNode) JSON.readTree(exchange.getRequestBody());
            String id = Long.toString(++lastId);
            store.put(id, entity.put("id", id));
            result.set(single, entity);
        } else if (path.length == 5 && method.equals("GET")) {
            Stream<ObjectNode> found = store.values().stream().filter(tasks
                    ? startsWithin(first(query, "from"), first(query, "to"))
                    : matches(first(query, "type"), query.getOrDefault("taskId", List.of())));
            result.putArray(path[4]).addAll(found
                    .skip(Long.parseLong(first(query, "offset")))
                    .limit(Long.parseLong(first(query, "limit")))
                    .map(entity -> tasks ? entity : entity.deepCopy().without("payload"))
                    .toList());
        } else if (store.containsKey(path[5]) && method.equals("GET")) {
            ObjectNode entity = store.get(path[5]);
            boolean withPayload = tasks || query.getOrDefault("annotations", List.of()).contains("payload");
            result.set(single, withPayload ? entity : entity.deepCopy().without("payload"));
        } else if (store.containsKey(path[5]) && method.equals("PUT")) {
            ObjectNode update = (ObjectNode) JSON.readTree(exchange.getRequestBody());
            result.set(single, store.get(path[5]).setAll(update.put("id", path[5])));
        } else {
            answer(exchange, 404, "{}");
            return;
        }
        answer(exchange, 200, JSON.writeValueAsString(result));
    }

    private static Predicate<ObjectNode> startsWithin(String from, String to) {
        Instant earliest = from == null ? null : Instant.parse(from);
        Instant latest = to == null ? null : Instant.parse(to);
        return task -> {
            if (earliest == null && latest == null) {
                return true;
            }
            Instant start = task.hasNonNull("start") ? Instant.parse(task.get("start").asText()) : null;
            return start != null && (earliest == null || !start.isBefore(earliest))
                    && (latest == null || !start.isAfter(latest));
        };
    }

    private static Predicate<ObjectNode> matches(String type, List<String> taskIds) {
        return event -> (type == null || type.equals(event.path("type").asText()))
                && (taskIds.isEmpty() || taskIds.contains(event.path("taskId").asText()));
    }

    private static String first(Map<String, List<String>> query, String name) {
        return query.containsKey(name) ? query.get(name).get(0) : null;
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.computeIfAbsent(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8), name -> new ArrayList<>())
                    .add(nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
