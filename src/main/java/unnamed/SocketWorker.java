/*
 * Runs the return half of the tunnel on the service's write selector until running is cleared or
 * the service has no selector. Each round drains the event queue, registering connected sockets
 * for reading and acting on sent and closed events, then waits up to 100 ms and reads each
 * readable connection. Node connections carry length-prefixed frames split by session id; direct
 * connections feed their flows straight. deliver cuts the bytes into pooled buffers with header
 * room and hands them to PacketDispatcher for the TUN queue.
 */
package unnamed;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

/**
 * The return path of TCP connections: takes the dispatcher's events, reads the node and direct sockets on the
 * service's write selector, and turns what arrives into packets for the TUN queue.
 */
public class SocketWorker implements Runnable {
    public final BlockingQueue toTun;
    public final Queue events;
    public final LchaService service;
    public volatile boolean running = true;

    public SocketWorker(BlockingQueue toTun, Queue events, LchaService service) {
        this.toTun = toTun;
        this.events = events;
        this.service = service;
    }

    /** The connection failed or was dropped: every flow on it is reset and it is closed. */
    public static void resetConnection(Connection connection, BlockingQueue toTun) {
        if (connection == null) {
            return;
        }
        // The connection is closed first; then each local flow gets a control packet on the TUN
        // queue, every flow leaves both indexes, and finally the connection's map goes.
        connection.close();
        // The inner map is a ConcurrentHashMap, so markSent can remove from it while this loop
        // iterates.
        for (Request request : SessionPool.of(connection).values()) {
            if (request.local) {
                PacketDispatcher.sendControl(toTun, request, (byte) 0x14, BufferPool.acquire(), 0);
            }
            Request.markSent(request);
        }
        SessionPool.remove(connection);
    }

    @Override
    public void run() {
        while (running) {
            // Fetched each round; a null selector ends the worker.
            Selector selector = service.getWriteSelector();
            if (selector == null) {
                return;
            }
            try {
                handleEvents(selector);
                selector.select(100);
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (key.isValid() && key.isReadable()) {
                        read(key);
                    }
                }
            } catch (Throwable e) {
                DebugLog.logError(e);
            }
        }
    }

    private void handleEvents(Selector selector) throws ClosedChannelException {
        Registration event;
        while ((event = (Registration) events.poll()) != null) {
            Request request = event.request;
            int code = event.event;
            // The event is recycled as soon as its fields are copied, so another thread may reuse
            // it before the request is handled.
            Registration.RegistrationHandler.recycle(event);
            Connection connection = request.connection;
            if (connection == null) {
                continue;
            }
            // A connection is registered once, only when open and connected, with itself attached
            // so read can find it.
            if (connection.isOpen() && connection.isConnected() && connection.channel.keyFor(selector) == null) {
                connection.channel.register(selector, SelectionKey.OP_READ, connection);
            }
            // Event 5 answers a local flow; event 4 tears down the whole connection with all its
            // flows; other events only lead to the registration above.
            if (code == 5 && request.local) {
                PacketDispatcher.sendControl(toTun, request, (byte) 0x10, BufferPool.acquire(), 0);
            } else if (code == 4) {
                resetConnection(connection, toTun);
            }
        }
    }

    private void read(SelectionKey key) throws IOException {
        Connection connection = (Connection) key.attachment();
        ByteBuffer in = connection.inbound;
        int n;
        try {
            // A read error counts as end of stream: n = -1 runs the close path below after what is
            // buffered has been parsed.
            n = connection.channel.read(in);
        } catch (IOException e) {
            n = -1;
        }
        if (connection.viaNode) {
            in.flip();
            // A frame is handled only when its 2-byte length and every byte it counts are
            // buffered: with 10 bytes held and a length of 12, 10 < 14, so the loop waits for
            // more.
            while (in.remaining() >= 2 && in.remaining() >= 2 + (in.getShort(in.position()) & 0xffff)) {
                int length = in.getShort() & 0xffff;
                int end = in.position() + length;
                byte type = in.get();
                short sessionId = in.getShort();
                Request request = SessionPool.get(connection, sessionId);
                if (request != null && type == PacketBuilder.DATA) {
                    // The length counts type, session id and body, so the body is what lies
                    // between here and end: a length of 7 leaves 4 body bytes.
                    deliver(request, in, end - in.position());
                } else if (request != null && type == PacketBuilder.CLOSE && request.local) {
                    PacketDispatcher.sendControl(toTun, request, (byte) 0x11, BufferPool.acquire(), 0);
                    request.phase = Request.RequestState.CLOSING;
                }
                // Jumping to end skips unknown types, frames of flows no longer in the pool, and
                // anything deliver left.
                in.position(end);
            }
            // compact moves a partial frame to the buffer's start so the next read completes it.
            in.compact();
        } else {
            in.flip();
            Map<Short, Request> flows = SessionPool.of(connection);
            for (Request request : flows.values()) {
                deliver(request, in, in.remaining());
            }
            // Direct connections have no framing, so everything read is dropped after delivery.
            in.clear();
        }
        if (n < 0) {
            key.cancel();
            for (Request request : SessionPool.of(connection).values()) {
                if (connection.viaNode && request.connection.closeListener != null) {
                    request.connection.closeListener.onClose(request);
                }
                if (request.local) {
                    PacketDispatcher.sendControl(toTun, request, (byte) 0x11, BufferPool.acquire(), 0);
                }
            }
            connection.close();
        }
    }

    /** Bytes from the far end of a flow, as TCP segments or one UDP datagram to the app. */
    private void deliver(Request request, ByteBuffer in, int length) {
        boolean tcp = request.packet.isTcp();
        // Header room: 40 or 60 for TCP (IPv4 or IPv6 plus a 20-byte TCP header), 28 or 48 for
        // UDP.
        int header = tcp ? (request.packet.ipv6 ? 60 : 40) : (request.packet.ipv6 ? 48 : 28);
        // TCP chunks fit one MTU-sized packet, UDP chunks one pooled buffer. For example, if
        // Connection.MTU is 1500, 3000 bytes of IPv4 TCP go as 1460, 1460 and 80.
        int max = tcp ? Connection.MTU - header : BufferPool.SIZE - header;
        while (length > 0) {
            int chunk = Math.min(length, max);
            ByteBuffer out = BufferPool.acquire();
            out.position(header);
            // A duplicate limited to chunk copies exactly that many bytes without touching in's
            // limit; in's position is then advanced by hand.
            ByteBuffer part = in.duplicate();
            part.limit(part.position() + chunk);
            out.put(part);
            in.position(in.position() + chunk);
            length -= chunk;
            if (tcp) {
                PacketDispatcher.sendPacket(toTun, request, 0, (byte) 0x18, out, chunk);
            } else {
                PacketDispatcher.sendData(toTun, request, out, chunk);
            }
        }
    }
}
