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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the app's API server, which can't be had: a small HTTP server on 127.0.0.1 that keeps its
 * own state (guest tokens, accounts, the security hint, orders, invite codes, a balance and its withdrawals,
 * lottery chances, nodes, the published version) and answers the paths RequestParams names, in the form the
 * app reads. The app sends and reads every field under the same hidden (empty) name, so a form carries one
 * value and a JSON reply that one name, as the app has it. It grants no VIP time or lottery chance and takes
 * no payment unless a test sets it.
 */
public class ApiServer {
    /** The app's name for every form and reply field: hidden, so empty. */
    public static final String FIELD = "";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Map<String, String>> forms = new HashMap<>();
    private final Random random = new Random();
    /** Guest tokens handed out by the status request. */
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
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
    /** The invite code of each token that asked for its invite info, and the codes redeemed. */
    private final Map<String, String> inviteCodes = Collections.synchronizedMap(new HashMap<>());
    private final Set<String> redeemed = Collections.synchronizedSet(new HashSet<>());
    /** The promotion income that may be withdrawn, in cents; only a test sets it. */
    public volatile int balanceCents;
    /** The withdrawals taken, by the value their form carried. */
    public final List<String> withdrawals = Collections.synchronizedList(new ArrayList<>());
    /** The regions and nodes a test has set up, as the node list carries them. */
    public final org.json.JSONArray nodeList = new org.json.JSONArray();
    /** Search suggestions the server knows. */
    public final List<String> suggestions = Collections.synchronizedList(new ArrayList<>());
    /** The newest app version a test has published, if any. */
    public volatile String latestVersion;

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/serverList", ex -> reply(ex, 200, baseUrl()));
        server.createContext("/status", ex -> {
            String token = form(ex).get(FIELD);
            if (token == null || !tokens.contains(token)) {
                token = UUID.randomUUID().toString();
                tokens.add(token);
            }
            answer(ex, 1, object(token));
        });
        server.createContext("/login", ex -> {
            String credential = form(ex).get(FIELD);
            answer(ex, credentials.contains(credential) ? 1 : 2, credentials.contains(credential) ? object(credential) : "wrong account or password");
        });
        server.createContext("/register", ex -> {
            String credential = form(ex).get(FIELD);
            boolean fresh = credential != null && !credentials.contains(credential);
            if (fresh) {
                credentials.add(credential);
            }
            answer(ex, fresh ? 1 : 2, fresh ? object(credential) : "account exists");
        });
        // changing the password: the form carries the new one, taken when an account exists and it is new
        server.createContext("/changePassword", ex -> {
            String password = form(ex).get(FIELD);
            boolean taken = password != null && !credentials.isEmpty() && !credentials.contains(password);
            if (taken) {
                credentials.add(password);
            }
            answer(ex, taken ? 1 : 2, taken ? null : "no account, or the same password");
        });
        // the security question: the form carries the answer, kept as the hint when an account exists
        server.createContext("/passwordHint", ex -> {
            String secret = form(ex).get(FIELD);
            boolean account = !credentials.isEmpty() || !tokens.isEmpty();
            if (account) {
                hint = secret;
            }
            answer(ex, account ? 1 : 2, account ? null : "no account");
        });
        // a forgotten password: the form carries the new one, taken once a security question is set
        server.createContext("/resetPassword", ex -> {
            String password = form(ex).get(FIELD);
            boolean reset = hint != null && password != null;
            if (reset) {
                credentials.add(password);
            }
            answer(ex, reset ? 1 : 2, reset ? null : "no security question set");
        });
        server.createContext("/userInfo", ex -> {
            String token = form(ex).get(FIELD);
            boolean known = tokens.contains(token);
            answer(ex, known ? 1 : 15, known ? object(token) : "login again");
        });
        server.createContext("/vipInfo", ex -> {
            form(ex);
            boolean granted = freeVip;
            freeVip = false;
            answer(ex, granted ? 1 : 3, "{}");
        });
        server.createContext("/checkUpdate", ex -> {
            form(ex);
            answer(ex, 1, object(latestVersion == null ? "" : latestVersion));
        });
        server.createContext("/order", ex -> {
            form(ex);
            String number = String.valueOf(ordersPaid.size() + 1);
            ordersPaid.put(number, false);
            answer(ex, 1, baseUrl() + "/page/pay?order=" + number);
        });
        server.createContext("/lotteryCount", ex -> {
            form(ex);
            answer(ex, 1, object(lotteryChances));
        });
        server.createContext("/lotteryDraw", ex -> {
            form(ex);
            boolean chance = lotteryChances > 0;
            if (chance) {
                lotteryChances--;
            }
            answer(ex, chance ? 1 : 2, object(1 + random.nextInt(6)));
        });
        server.createContext("/inviteInfo", ex -> {
            String token = form(ex).get(FIELD);
            boolean known = tokens.contains(token);
            answer(ex, known ? 1 : 15, known ? object(inviteCodes.computeIfAbsent(token,
                    t -> Integer.toString(100000 + random.nextInt(900000), 36).toUpperCase())) : "login again");
        });
        server.createContext("/inviteCode", ex -> {
            String code = form(ex).get(FIELD);
            boolean valid = inviteCodes.containsValue(code) && redeemed.add(code);
            answer(ex, valid ? 1 : 2, valid ? "{}" : "unknown or used invite code");
        });
        server.createContext("/withdraw", ex -> {
            String value = form(ex).get(FIELD);
            boolean covered = balanceCents > 0;
            if (covered) {
                withdrawals.add(value);
            }
            answer(ex, covered ? 1 : 2, covered ? "{}" : "nothing to withdraw");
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
        // the pages behind the API (income, withdrawals, circle) name their action under the hidden name:
        // it answers the records it keeps, the withdrawals taken
        server.createContext("/api", ex -> {
            form(ex);
            List<String> records = new ArrayList<>();
            synchronized (withdrawals) {
                for (String w : withdrawals) {
                    records.add(object(w));
                }
            }
            answer(ex, 1, "[" + String.join(",", records) + "]");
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

    /** A JSON object with the value under the app's one field name. */
    private static String object(Object value) {
        try {
            return new JSONObject().put(FIELD, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A reply: its code, then on success its data, under the app's names; a failure, and a success whose
     * reader takes the code alone (password change, security question, reset), carry the code alone.
     */
    private void answer(HttpExchange ex, int code, String data) throws IOException {
        String body = "{" + JSONObject.quote(FIELD) + ":" + code;
        if (code == 1 && data != null) {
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

    private void reply(HttpExchange ex, int code, String body) throws IOException {
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
