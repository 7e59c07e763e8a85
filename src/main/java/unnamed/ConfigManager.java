package unnamed;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/** The tunnel's open node connections, by node address. */
public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private volatile BlockingQueue packetQueue;

    public static ConfigManager getInstance() {
        return instance;
    }

    /** The queue of packets to the TUN device, while the tunnel runs. */
    public void setPacketQueue(BlockingQueue queue) {
        packetQueue = queue;
    }

    public Connection findConnection(String key) {
        Connection connection = connections.get(key);
        if (connection != null && !connection.isOpen()) {
            connections.remove(key, connection);
            return null;
        }
        return connection;
    }

    public void putConnection(String key, Connection connection) {
        connections.put(key, connection);
    }

    /** A flow over a node is done; the connection stays for the others. */
    public void releaseRequest(Request request) {
        Request.markSent(request);
    }

    /** Closes every connection, with the flows on it. */
    public void clear() {
        for (Connection connection : connections.values()) {
            if (packetQueue != null) {
                SocketWorker.resetConnection(connection, packetQueue);
            } else {
                connection.close();
            }
        }
        connections.clear();
    }

    /** New settings: connections open from now on use them. */
    public void reload() {
        clear();
    }
}
