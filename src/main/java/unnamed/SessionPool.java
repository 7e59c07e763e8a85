/*
 * Maps each node connection to its flows by 16-bit session id, so a frame arriving on a connection
 * can find its flow. Request.register and markSent keep it in step with Request's key map;
 * SocketWorker reads it on the return path and drops a connection's whole map when that connection
 * is reset.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The flows of each node connection, by session id, for the return path. */
public class SessionPool {
    private static final Map<Connection, Map<Short, Request>> sessions = new ConcurrentHashMap<>();

    public static void put(Connection connection, Request request) {
        // The inner map is created once per connection; a second flow with the same id replaces
        // the first.
        sessions.computeIfAbsent(connection, c -> new ConcurrentHashMap<>()).put(request.sessionId, request);
    }

    public static Request get(Connection connection, short sessionId) {
        Map<Short, Request> map = sessions.get(connection);
        return map == null ? null : map.get(sessionId);
    }

    public static Map<Short, Request> of(Connection connection) {
        Map<Short, Request> map = sessions.get(connection);
        // A connection without a map gets a fresh empty map that is not stored, so iterating it
        // does nothing and anything added to it is lost.
        return map == null ? new ConcurrentHashMap<>() : map;
    }

    public static void remove(Request request) {
        if (request.connection != null) {
            Map<Short, Request> map = sessions.get(request.connection);
            if (map != null) {
                map.remove(request.sessionId, request);
            }
        }
    }

    public static void remove(Connection connection) {
        sessions.remove(connection);
    }

    public static void clear() {
        sessions.clear();
    }
}
