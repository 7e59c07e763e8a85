package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the app's API server, which can't be had: a small HTTP server on 127.0.0.1 that keeps its
 * own state (guest accounts by device, the host list, the rules file) and answers the paths RequestParams
 * names, in the form the app reads. The app reads every reply field under the same hidden (empty) name, so
 * a JSON reply carries that one name, as the app has it. It grants no VIP time and takes no payment.
 */
public class ApiServer {
    /** The app's name for every reply field: hidden, so empty. */
    public static final String FIELD = "";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String> tokens = new HashMap<>();
    public final List<String> hostSuffixes = Collections.synchronizedList(new ArrayList<>());
    public final StringBuilder rules = new StringBuilder();

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/serverList", ex -> reply(ex, 200, baseUrl()));
        server.createContext("/status", this::status);
        server.createContext("/hostList", ex -> reply(ex, 200, String.join("\n", hostSuffixes)));
        server.createContext("/config", ex -> reply(ex, 200, rules.toString()));
        server.createContext("/", ex -> reply(ex, 404, ""));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** "METHOD path" of every request so far, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** A guest account per device: the same device gets the same token back. */
    private void status(HttpExchange ex) throws IOException {
        Map<String, String> form = form(ex);
        String device = form.getOrDefault("device", "");
        String token;
        synchronized (tokens) {
            token = tokens.computeIfAbsent(device, d -> UUID.randomUUID().toString());
        }
        try {
            JSONObject user = new JSONObject().put(FIELD, token);
            JSONObject reply = new JSONObject().put(FIELD, 1).put(FIELD, user.toString());
            reply(ex, 200, reply.toString());
        } catch (JSONException e) {
            reply(ex, 500, e.toString());
        }
    }

    private void reply(HttpExchange ex, int code, String body) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
