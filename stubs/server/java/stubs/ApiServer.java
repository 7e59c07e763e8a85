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
    private final Map<String, Map<String, String>> forms = new HashMap<>();
    /** Credentials registered so far; the app sends account and password under one name, so one value each. */
    public final List<String> credentials = Collections.synchronizedList(new ArrayList<>());
    /** The password hint last set. */
    public volatile String hint;
    /** Orders by number: the form they were made with, and whether a test has paid them. */
    public final Map<String, Boolean> ordersPaid = Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /** Free VIP the user may claim; only a test grants it. */
    public volatile boolean freeVip;
    /** Lottery chances left; only a test grants them. */
    public volatile int lotteryChances;
    /** The regions and nodes a test has set up, as the node list carries them. */
    public final org.json.JSONArray nodeList = new org.json.JSONArray();
    /** Search suggestions the server knows. */
    public final List<String> suggestions = Collections.synchronizedList(new ArrayList<>());
    /** The newest app version a test has published, if any. */
    public volatile String latestVersion;
    public final List<String> hostSuffixes = Collections.synchronizedList(new ArrayList<>());
    public final StringBuilder rules = new StringBuilder();

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/serverList", ex -> reply(ex, 200, baseUrl()));
        server.createContext("/status", this::status);
        server.createContext("/hostList", ex -> reply(ex, 200, String.join("\n", hostSuffixes)));
        server.createContext("/config", ex -> reply(ex, 200, rules.toString()));
        server.createContext("/login", ex -> {
            String credential = form(ex).get(FIELD);
            answer(ex, credentials.contains(credential) ? 1 : 2, credentials.contains(credential) ? user(credential) : "wrong account or password");
        });
        server.createContext("/register", ex -> {
            String credential = form(ex).get(FIELD);
            boolean fresh = credential != null && !credentials.contains(credential);
            if (fresh) {
                credentials.add(credential);
            }
            answer(ex, fresh ? 1 : 2, fresh ? user(credential) : "account exists");
        });
        server.createContext("/bindPhone", ex -> {
            String password = form(ex).get(FIELD);
            credentials.add(password);
            answer(ex, 1, user(password));
        });
        server.createContext("/thirdPartyLogin", ex -> {
            hint = form(ex).get(FIELD);
            answer(ex, 1, "{}");
        });
        server.createContext("/changePassword", ex -> {
            String value = form(ex).get(FIELD);
            boolean known = value != null && value.equals(hint);
            answer(ex, known ? 1 : 2, known ? "{}" : "hint does not match");
        });
        server.createContext("/userInfo", ex -> {
            String token = form(ex).get(FIELD);
            boolean known;
            synchronized (tokens) {
                known = tokens.containsValue(token);
            }
            answer(ex, known ? 1 : 15, known ? user(token) : "login again");
        });
        server.createContext("/vipInfo", ex -> {
            form(ex);
            boolean granted = freeVip;
            freeVip = false;
            answer(ex, granted ? 1 : 3, "{}");
        });
        server.createContext("/checkUpdate", ex -> {
            form(ex);
            answer(ex, latestVersion != null ? 1 : 2, latestVersion != null ? latestVersion : "no new version");
        });
        server.createContext("/order", ex -> {
            form(ex);
            String number = String.valueOf(ordersPaid.size() + 1);
            ordersPaid.put(number, false);
            answer(ex, 1, baseUrl() + "/page/pay?order=" + number);
        });
        server.createContext("/lotteryCount", ex -> {
            form(ex);
            answer(ex, 1, String.valueOf(lotteryChances));
        });
        server.createContext("/lotteryDraw", ex -> {
            form(ex);
            boolean chance = lotteryChances > 0;
            if (chance) {
                lotteryChances--;
            }
            answer(ex, chance ? 1 : 2, "0");
        });
        server.createContext("/inviteInfo", ex -> {
            form(ex);
            answer(ex, 1, "{}");
        });
        server.createContext("/inviteCode", ex -> {
            form(ex);
            answer(ex, 2, null);
        });
        server.createContext("/withdraw", ex -> {
            form(ex);
            answer(ex, 2, null);
        });
        server.createContext("/search", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String word = query == null ? "" : URLDecoder.decode(query.replaceFirst("^q=", ""), "UTF-8");
            StringBuilder xml = new StringBuilder("<toplevel>");
            for (String s : suggestions) {
                if (s.startsWith(word)) {
                    xml.append("<suggestion data=\"").append(s.replace("\"", "&quot;")).append("\"/>");
                }
            }
            reply(ex, 200, xml.append("</toplevel>").toString());
        });
        server.createContext("/nodeList", ex -> {
            form(ex);
            answer(ex, 1, nodeList.toString());
        });
        server.createContext("/api", ex -> {
            form(ex);
            answer(ex, 2, null);
        });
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

    /** The last form sent to the path. */
    public Map<String, String> lastForm(String path) {
        synchronized (forms) {
            return forms.get(path);
        }
    }

    private String user(String id) {
        try {
            return new JSONObject().put(FIELD, id).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A reply: its code, then on success its data, under the app's names; a failure carries the code alone. */
    private void answer(HttpExchange ex, int code, String data) throws IOException {
        String body = "{" + JSONObject.quote(FIELD) + ":" + code;
        if (code == 1) {
            body += "," + JSONObject.quote(FIELD) + ":" + JSONObject.quote(data);
        }
        reply(ex, 200, body + "}");
    }

    private Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        synchronized (forms) {
            forms.put(ex.getRequestURI().getPath(), form);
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
        answer(ex, 1, user(token));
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
