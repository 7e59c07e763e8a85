package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicInteger;

/** A TCP connection from the tunnel: to a node, carrying many flows by session id, or straight to one flow's destination. */
public class Connection {
    public static final int MTU = 1500;
    public static final int CONNECT_TIMEOUT = 5000;

    public interface OnClientCloseListener {
        void onClose(Request request);
    }

    public final String key;
    public final boolean viaNode;
    public final SocketChannel channel;
    public final AtomicInteger sessionCounter = new AtomicInteger(new java.util.Random().nextInt(0x8000));
    public volatile boolean closed;
    public volatile boolean handshakeDone;
    public volatile OnClientCloseListener closeListener;
    public byte[] token;
    /** Bytes read from the channel that do not yet make a whole frame. */
    public final ByteBuffer inbound = ByteBuffer.allocate(BufferPool.SIZE * 2);

    public Connection(String key, boolean viaNode) throws IOException {
        this.key = key;
        this.viaNode = viaNode;
        this.channel = SocketChannel.open();
    }

    public short nextSessionId() {
        return (short) sessionCounter.incrementAndGet();
    }

    public boolean isOpen() {
        return !closed && channel.isOpen();
    }

    public boolean isConnected() {
        return channel.isConnected();
    }

    public Socket getSocket() {
        return channel.socket();
    }

    public void connect(InetSocketAddress address) throws IOException {
        channel.socket().connect(address, CONNECT_TIMEOUT);
        channel.socket().setTcpNoDelay(true);
        channel.configureBlocking(false);
    }

    /** The connection's first flow: it takes the counter's session id. */
    public void bind(Request request) {
        request.sessionId = nextSessionId();
        request.connection = this;
        SessionPool.put(this, request);
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public void setOnClientCloseListener(OnClientCloseListener listener) {
        this.closeListener = listener;
    }

    /** Writes the buffer whole; for a TCP flow, the app's bytes up to seq are then acknowledged. */
    public void send(ByteBuffer buffer, long seq, Request request) {
        try {
            synchronized (channel) {
                while (buffer.hasRemaining() && !closed) {
                    if (channel.write(buffer) == 0) {
                        Thread.sleep(1);
                    }
                }
            }
            if (request != null && request.packet.isTcp()) {
                request.expectedSeq = seq;
            }
        } catch (IOException | InterruptedException e) {
            close();
        } finally {
            BufferPool.release(buffer);
        }
    }

    public void close() {
        closed = true;
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }
}
