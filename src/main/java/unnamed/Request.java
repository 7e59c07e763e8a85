/*
 * Represents one app flow and keeps two indexes of live flows: a static map by flow key, and
 * SessionPool's per-connection map by session id. register adds to both and markSent takes the
 * flow out of both; each removal only drops this exact object, so a newer flow registered under
 * the same key stays. The fields hold the flow's sequence and acknowledgement numbers, its state
 * and its destination.
 */
package unnamed;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/** One flow of the app through the tunnel: a TCP connection or a UDP exchange, keyed by its addresses and ports. */
public class Request {
    private static final Map<String, Request> requests = new ConcurrentHashMap<>();

    public enum RequestState {RETRYING, WAITING, IDLE, FINISHED, FAILED, CONNECTED, STREAMING, CLOSING}

    public String key;
    public String target;
    public short sessionId;
    public Connection connection;
    public Packet packet;
    public RequestState phase;
    public boolean direct;
    public boolean handshakeSent;
    public boolean local;
    public boolean streaming;
    public boolean closing;
    public long sendSeq;
    public long expectedSeq;
    public long lastAck;
    public InetAddress address;
    public int destPort;
    public BlockingQueue queue;

    public Request(String key, int sessionId, long seq, long expectedSeq, long ack, Connection connection, Packet packet) {
        this.key = key;
        // The id is cut to 16 bits, the size of the session id in frames: 65537 becomes 1.
        this.sessionId = (short) sessionId;
        this.expectedSeq = expectedSeq;
        this.lastAck = ack;
        this.sendSeq = seq ^ 0x5deece66L;
        this.connection = connection;
        this.packet = packet;
        // packet must not be null; its isLocal result decides whether SocketWorker writes data and
        // control packets back to the TUN queue for this flow.
        this.local = packet.isLocal();
    }

    public Request(String key, Connection connection, Packet packet, boolean direct) {
        // Without a connection the session id is 0, and sequence, expected sequence and ack all
        // start from 0.
        this(key, connection == null ? 0 : connection.nextSessionId(), 0, 0, 0, connection, packet);
        this.direct = direct;
    }

    public static void register(String key, Request request) {
        requests.put(key, request);
        // A flow without a connection goes only into the key map.
        if (request.connection != null) {
            SessionPool.put(request.connection, request);
        }
    }

    public static void registerDirect(String key, Request request) {
        register(key, request);
    }

    public static Request find(String key) {
        return requests.get(key);
    }

    /** The flow is done: it is forgotten. */
    public static void markSent(Request request) {
        // The two-argument remove drops the entry only while the key still maps to this request.
        requests.remove(request.key, request);
        SessionPool.remove(request);
    }

    /** Ends a flow that went straight to its destination. */
    public void closeDirect() {
        markSent(this);
        if (connection != null) {
            connection.close();
        }
    }

    public static void cleanup() {
        // Clears only the key map; SessionPool keeps its entries until it is cleared on its own.
        requests.clear();
    }
}
