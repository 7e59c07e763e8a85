/*
 * Dispatches packets read from the tunnel to per-flow session handling. run takes each Packet from
 * sessionQueue, builds a flow key and looks up its Request. Direct and non-DNS packets drive a
 * small segment state machine (handshake reply, data forwarding, FIN and RST handling); its
 * replies are written into pooled buffers and offered to sendQueue, while payloads are framed by
 * the builders and sent over an upstream Connection. Non-direct DNS packets use a request
 * registered with registerDirect and are forwarded through the same transmit path. Lifecycle
 * changes are posted to eventQueue as pooled Registration objects, and the write selector is woken
 * so its loop picks them up.
 */
package unnamed;

import android.util.Log;

import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.BlockingQueue;

public class PacketDispatcher implements Runnable {

    public static final String TAG = "";
    /**
     * Receives the pooled Registration objects built by postEvent.
     */
    public Queue eventQueue;
    /**
     * Inbound packets taken by run; the loop condition keeps taking while running is set or
     * packets remain.
     */
    public BlockingQueue sessionQueue;
    /**
     * Outgoing reply frames; handlers write a header into a pooled buffer and offer it here.
     */
    public BlockingQueue sendQueue;
    public LchaService service;
    /**
     * Read by the loop condition from another thread, hence volatile.
     */
    public volatile boolean running = true;
    /**
     * Source of the initial session id for each new request in handleNewSession, drawn from 0 to
     * 0x7FFF.
     */
    public Random random = new Random();

    public PacketDispatcher(BlockingQueue sessionQueue, Queue eventQueue, BlockingQueue sendQueue, LchaService service) {

        this.sessionQueue = sessionQueue;
        this.eventQueue = eventQueue;
        this.sendQueue = sendQueue;
        this.service = service;

    }

    /**
     * Sends a session control frame on the upstream connection and moves the request to a new
     * phase: flag 3 leads to WAITING, 1 to IDLE and 2 to FINISHED, and any other flag leaves the
     * phase as it was.
     */
    public static void advanceState(Request request, PacketDispatcher dispatcher, byte flag) {

        // Only a request that is RETRYING or has no phase yet may advance, unless the flag is 2,
        // which passes from any phase; handleFin sets RETRYING just before calling with flag 1 for
        // this reason.
        if ((request.phase != Request.RequestState.RETRYING && request.phase != null) && (flag != 2))
            return;

        Connection connection = request.connection;

        // Nothing is framed for closed or direct connections, or before both the connection
        // handshake and this request's own opening frame have gone out, since the frame carries a
        // session id the far end must already know.
        if (connection.closed || request.direct || !connection.handshakeDone || !request.handshakeSent) {
            return;
        }

        if (!connection.isOpen() || request.connection.getSocket().isOutputShutdown())
            return;
        if (DebugFlags.traceEnabled && request.local || DebugFlags.debugEnabled && !request.local) {
            DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", "") + (int) flag);
        }

        // The encoder carries only the session id and flag; an encoding failure abandons the step
        // and leaves the phase unchanged.
        PacketEncoder encoder = new PacketEncoder();
        encoder.sessionId = request.sessionId;
        encoder.flags = flag;
        encoder.connection = request.connection;
        ByteBuffer buffer;
        try {
            buffer = encoder.encode();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        request.connection.send(buffer, Connection.MTU, null);

        // Code 5 is posted while the connection is still open and 4 once send has left it closed;
        // the phase is updated afterwards in both cases.
        if (!request.connection.closed)
            dispatcher.postEvent(request, 5);
        else
            dispatcher.postEvent(request, 4);
        if (flag == 3)
            request.phase = Request.RequestState.WAITING;
        else if (flag == 1)
            request.phase = Request.RequestState.IDLE;
        else if (flag == 2)
            request.phase = Request.RequestState.FINISHED;

    }

    /**
     * Resets the client flow with an empty RST and marks the request sent, without releasing it.
     */
    public static void sendAndComplete(BlockingQueue queue, Request request, ByteBuffer buffer) {
        sendControl(queue, request, (byte) 0x04, buffer, 0);
        Request.markSent(request);
    }

    /**
     * Resets the client flow, then releases the request: a direct one closes itself, others are
     * handed back to ConfigManager.
     */
    public static void sendAndRelease(BlockingQueue queue, Request request, ByteBuffer buffer) {
        sendControl(queue, request, (byte) 0x04, buffer, 0);
        if (request.direct)
            request.closeDirect();
        else
            ConfigManager.getInstance().releaseRequest(request);

    }

    /**
     * Same as sendPacket with no ack override, so the acknowledgement is request.expectedSeq.
     */
    public static void sendControl(BlockingQueue queue, Request request, byte flags, ByteBuffer buffer, int payloadLength) {
        sendPacket(queue, request, 0, flags, buffer, payloadLength);
    }

    /**
     * Writes a reply header for the request into buffer and queues it, then advances sendSeq the
     * way TCP counts sequence space.
     */
    public static void sendPacket(BlockingQueue queue, Request request, long overrideAck, byte flags, ByteBuffer buffer, int payloadLength) {

        // An overrideAck of zero means no override, so an acknowledgement of zero cannot be forced
        // through here.
        request.packet.writeHeader(buffer, flags, request.sendSeq,
                overrideAck != 0 ? overrideAck : request.expectedSeq, payloadLength);
        // The position marks the frame end: a 40-byte IPv4 plus TCP header (0x28) or 60 bytes for
        // IPv6 (0x3C), plus the payload, so 100 payload bytes over IPv4 end at 140.
        buffer.position((request.packet.ipv6 ? 0x3C : 0x28) + payloadLength);

        // A full queue only logs; the frame is dropped but the sequence numbers below still
        // advance.
        if (!queue.offer(buffer)) {
            DebugLog.log("", StringDecoder.decode("", ""));
        }

        // SYN (0x02) and FIN (0x01) each consume one number and the 0x10 bit adds payloadLength,
        // so SYN|ACK 0x12 or FIN|ACK 0x11 with no payload each move sendSeq by one.
        if ((flags & 0x02) != 0)
            request.sendSeq++;
        if ((flags & 0x01) != 0)
            request.sendSeq++;
        if ((flags & 0x10) != 0)
            request.sendSeq += payloadLength;


    }

    /**
     * Writes a UDP reply body; the end is the 28-byte IPv4 plus UDP header or 48 bytes for IPv6,
     * plus the payload, and a full queue drops the frame without notice.
     */
    public static void sendData(BlockingQueue queue, Request request, ByteBuffer buffer, int payloadLength) {
        int offset = request.packet.udpHeader.destPort;
        request.packet.writeBody(buffer, payloadLength);
        buffer.position((request.packet.ipv6 ? 48 : 28) + payloadLength);
        queue.offer(buffer);
    }

    /**
     * Returns the reply buffer to the pool and ends the request with the same split as
     * sendAndRelease.
     */
    public final void releaseBuffer(Request request, ByteBuffer buffer) {
        BufferPool.release(buffer);
        if (request.direct)
            request.closeDirect();
        else
            ConfigManager.getInstance().releaseRequest(request);
    }

    /**
     * Forwards client payload upstream, choosing the framing by how far the connection and the
     * request have got; seq is handed to Connection.send with the frame.
     */
    public final void transmit(Request request, long seq, ByteBuffer payloadBuffer) {
        ByteBuffer buffer;
        PacketBuilder builder;

        // Direct requests send the raw bytes, copied into a pooled buffer and flipped so send
        // reads from zero to the copied length.
        if (request.direct) {
            buffer = BufferPool.acquire();
            buffer.put(payloadBuffer);
            buffer.flip();
            request.connection.send(buffer, seq, request);
            return;
        } else {
            // First use of the connection: a SynBuilder wraps user id, session bytes and a fresh
            // token around a DataBuilder, so one frame opens both the connection and this session;
            // the flag is set first so later requests on the connection take the branches below.
            if ((!request.connection.handshakeDone)) {
                request.connection.handshakeDone = true;
                buffer = payloadBuffer;
                builder = new SynBuilder();
                ((SynBuilder) builder).userId = UserManager.getInstance().getUserIdBytes();
                ((SynBuilder) builder).sessionBytes = UserManager.getInstance().getEncodedSessionBytes();
                request.connection.setToken(AppUtils.nextPooledRandomBytes());
                builder.connection = request.connection;
                ((SynBuilder) builder).dataPacket = new DataBuilder();
                ((SynBuilder) builder).dataPacket.sessionId = request.sessionId;
                ((SynBuilder) builder).dataPacket.connection = request.connection;
                // Port 0x35 (53, DNS) without dnsRedirect is sent to the service's default DNS
                // address instead of the packet's destination; family is 1 for IPv4 and 2 for any
                // other address, version 1 for local packets and 2 otherwise.
                if (request.destPort == 0x0035 && !request.packet.dnsRedirect) {
                    ((SynBuilder) builder).dataPacket.header.family = (byte) (LchaService.defaultDnsAddress instanceof Inet4Address ? 1 : 2);
                    ((SynBuilder) builder).dataPacket.header.address = LchaService.defaultDnsAddress;
                } else {
                    ((SynBuilder) builder).dataPacket.header.family = (byte) (request.address instanceof Inet4Address ? 1 : 2);
                    ((SynBuilder) builder).dataPacket.header.address = request.address;
                }
                ((SynBuilder) builder).dataPacket.header.version = (byte) (request.packet.isLocal() ? 1 : 2);
                ((SynBuilder) builder).dataPacket.header.port = request.destPort;
                ((SynBuilder) builder).dataPacket.payload = buffer;
                request.handshakeSent = true;
            } else if (!request.handshakeSent) {
                // Connection already open but this session not yet announced, so the destination
                // header travels once with this frame.
                builder = new DataBuilder();
                builder.connection = request.connection;
                ((DataBuilder) builder).sessionId = request.sessionId;
                ((DataBuilder) builder).header.version = (byte) (request.packet.isLocal() ? 1 : 2);
                if (request.destPort == 0x0035 && !request.packet.dnsRedirect) {
                    ((DataBuilder) builder).header.family = (byte) (LchaService.defaultDnsAddress instanceof Inet4Address ? 1 : 2);
                    ((DataBuilder) builder).header.address = LchaService.defaultDnsAddress;
                } else {
                    ((DataBuilder) builder).header.family = (byte) (request.address instanceof Inet4Address ? 1 : 2);
                    ((DataBuilder) builder).header.address = request.address;
                }
                ((DataBuilder) builder).header.port = request.destPort;
                ((DataBuilder) builder).payload = payloadBuffer;
                request.handshakeSent = true;
            } else {
                // Announced session: only the session id accompanies the payload.
                builder = new StreamBuilder();
                ((StreamBuilder) builder).sessionId = request.sessionId;
                builder.connection = request.connection;
                builder.payload = payloadBuffer;
            }
            // A framing failure drops the payload; a local request also has its client flow reset
            // and is marked sent.
            try {
                buffer = builder.build();
            } catch (Exception e) {
                e.printStackTrace();
                if (request.local)
                    PacketDispatcher.sendAndComplete(this.sendQueue, request, BufferPool.acquire());
                return;
            }
            request.connection.send(buffer, seq, request);
        }
    }

    /**
     * Events are consumed by the loop owning the service's write selector, which postEvent wakes.
     */
    public final Selector getSelector() {
        return service.getWriteSelector();
    }

    /**
     * Handles the first packet of a flow with no registered Request. A SYN creates and registers
     * the request, finds or opens the upstream connection and answers with SYN|ACK; other segments
     * are answered with a reset.
     */
    public final void handleNewSession(String hash, InetSocketAddress socketAddress, Packet packet, Packet.Header header, ByteBuffer buffer) throws IOException {

        packet.updateTimestamp();

        if (header.isSyn()) {

            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, hash + StringDecoder.decode("", ""));
            Connection connection = null;
            String destinationString = hash;

            // Non-direct flows share one upstream connection per node address, looked up in
            // ConfigManager; direct flows get a new connection keyed by the flow hash.
            if (!packet.isDirect()) {
                destinationString = NodeSelector.getInstance().getAddressString();
                connection = ConfigManager.getInstance().findConnection(destinationString);
            }

            // The session id starts random and is replaced by the connection's counter when a new
            // connection is opened below.
            final Request request = new Request(hash, random.nextInt(0x8000), header.seq, header.seq + 1, header.ack, connection, packet);
            request.direct = packet.isDirect();
            request.address = packet.address;
            request.destPort = header.destPort;
            request.target = destinationString;
            request.queue = sendQueue;
            Request.register(hash, request);

            if (connection == null) {

                if (DebugFlags.traceEnabled)
                    DebugLog.log(TAG, hash + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
                connection = new Connection(destinationString, !packet.isDirect());
                request.connection = connection;

                connection.bind(request);
                request.sessionId = (short) connection.sessionCounter.get();
                service.protect(connection.channel.socket());

                try {
                    // The connection is stored in ConfigManager even when connect did not
                    // complete; the request is then marked FAILED, event 8 is posted and no
                    // SYN|ACK reaches the client.
                    connection.connect(socketAddress);
                    ConfigManager.getInstance().putConnection(request.target, request.connection);
                    if (!connection.isConnected()) {
                        request.phase = Request.RequestState.FAILED;
                        postEvent(request, 8);
                        BufferPool.release(buffer);
                        return;
                    }
                    request.phase = Request.RequestState.CONNECTED;
                    if (DebugFlags.traceEnabled)
                        DebugLog.log(TAG, hash + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
                    postEvent(request, 1);
                    // SYN|ACK with no payload moves sendSeq by one, so the client's next ACK
                    // matches.
                    PacketDispatcher.sendControl(sendQueue, request, (byte) 0x12, buffer, 0);
                } catch (Throwable e) {
                    if (DebugFlags.traceEnabled)
                        DebugLog.logError(TAG, StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", "") + hash, e);
                    SocketWorker.resetConnection(request.connection, sendQueue);
                    BufferPool.release(buffer);
                }

            } else {
                if (DebugFlags.traceEnabled)
                    DebugLog.log(TAG, hash + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", "") + request.sessionId);
                // A live connection needs no connect step, so the SYN is answered at once.
                request.phase = Request.RequestState.CONNECTED;
                PacketDispatcher.sendControl(sendQueue, request, (byte) 0x12, buffer, 0);
            }
            return;
        } else if (header.hasPayload()) {
            DebugLog.log(TAG, hash + StringDecoder.decode("", "") + header.id + StringDecoder.decode("", "") + header.seq + StringDecoder.decode("", "") + header.ack);
            // Unknown flow with data: a bare RST whose sequence is the peer's ack value.
            packet.writeHeader(buffer, (byte) 0x04, header.ack, 0, 0);
        } else if (!header.isRst()) {
            DebugLog.log(TAG, hash + StringDecoder.decode("", "") + header.id + StringDecoder.decode("", "") + header.seq + StringDecoder.decode("", "") + header.ack);
            // Unknown flow without data that is not itself a reset: RST|ACK acknowledging seq + 1,
            // so seq 5000 is answered with ack 5001.
            packet.writeHeader(buffer, (byte) (0x10 | 0x04), 0, header.seq + 1, 0);
        }
        sendQueue.offer(buffer);
    }

    /**
     * Handles a data segment on a known flow: the first data moves CONNECTED to STREAMING, WAITING
     * and CLOSING flows drop the data, and other payloads go upstream.
     */
    public final void handleReceivedData(Request request, Packet.Header header, ByteBuffer payloadBuffer, ByteBuffer buffer) {

        int payloadSize = payloadBuffer.limit() - payloadBuffer.position();

        if ((request.phase == Request.RequestState.CONNECTED)) {

            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
            request.phase = Request.RequestState.STREAMING;
            request.streaming = true;

        } else if (request.phase == Request.RequestState.WAITING) {

            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
            // A WAITING flow drops the data, and the request is released together with the reply
            // buffer.
            releaseBuffer(request, buffer);
            return;

        } else if (request.phase == Request.RequestState.CLOSING) {
            // Data in CLOSING is discarded and the flow falls back to IDLE; the request stays
            // registered.
            request.phase = Request.RequestState.IDLE;
            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
            BufferPool.release(buffer);
            return;
        }

        if (payloadSize == 0) {

            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
            BufferPool.release(buffer);

        } else {

            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", "") + payloadSize + StringDecoder.decode("", "") + header.seq);

            // The seq passed on is the end of this segment: seq 1000 with 500 bytes gives 1500.
            transmit(request, header.seq + payloadSize, payloadBuffer);
            // The close listener is installed once per connection, by the first request that
            // forwards data; on close it advances the request it is given with flag 2, which
            // passes advanceState's phase check from any phase.
            if (!request.direct && request.connection.closeListener == null) {
                request.connection.setOnClientCloseListener(
                        (req) -> {

                            Log.e(TAG, StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));

                            advanceState(req, this, (byte) 0x02);
                        });
            }


            if (request.connection.closed)
                postEvent(request, 4);
            else
                postEvent(request, 5);

            // This method writes no reply; it records lastAck and returns the unused reply buffer.
            request.lastAck = header.ack;
            BufferPool.release(buffer);
        }
    }

    public final void handleKeepAlive(Request request, Packet.Header header, ByteBuffer buffer) {
        // A FAILED request only records the repeated SYN's next sequence, so seq 7000 gives 7001,
        // and sends nothing.
        if ((request.phase == Request.RequestState.FAILED)) {
            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
            request.expectedSeq = header.seq + 1;
            BufferPool.release(buffer);
            return;
        }

        if (DebugFlags.traceEnabled)
            DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
        // In any other phase the repeated SYN is answered with a reset and the request is
        // released.
        PacketDispatcher.sendAndRelease(this.sendQueue, request, buffer);
    }

    public final void handleFin(Request request, Packet.Header header, ByteBuffer buffer) {
        // expectedSeq and lastAck are taken from the FIN first, so each reply below acknowledges
        // it.
        request.expectedSeq = header.seq + 1;
        request.lastAck = header.ack;
        // An IDLE flow, or a CLOSING one whose FIN carries data, gets a bare ACK and its request
        // is released.
        if ((request.phase == Request.RequestState.IDLE) || (request.phase == Request.RequestState.CLOSING && header.hasPayload())) {
            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
            PacketDispatcher.sendControl(this.sendQueue, request, (byte) 0x10, buffer, 0);
            request.closing = true;
            advanceState(request, this, (byte) 0x03);
            if (request.direct)
                request.closeDirect();
            else
                ConfigManager.getInstance().releaseRequest(request);
        } else if (request.streaming) {
            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
            // A streaming flow half-closes: the FIN is acknowledged, and RETRYING lets
            // advanceState accept flag 1, which sends that frame upstream and moves the phase to
            // IDLE.
            request.phase = Request.RequestState.RETRYING;
            PacketDispatcher.sendControl(this.sendQueue, request, (byte) 0x10, buffer, 0);
            advanceState(request, this, (byte) 0x01);
        } else if (request.phase != Request.RequestState.WAITING) {
            if (DebugFlags.traceEnabled)
                DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
            // Other flows, except WAITING ones, answer with FIN|ACK and wait; sendSeq grows by one
            // for the FIN.
            request.phase = Request.RequestState.WAITING;
            PacketDispatcher.sendControl(this.sendQueue, request, (byte) 0x11, buffer, 0);

        }
    }


    /**
     * Wraps the request and event code in a pooled Registration, queues it and wakes the write
     * selector so a blocked select returns and sees the event.
     */
    public void postEvent(Request request, int code) {

        Registration event = Registration.RegistrationHandler.obtain();
        event.request = request;
        event.event = code;
        this.eventQueue.offer(event);
        getSelector().wakeup();
    }

    @Override
    public void run() {

        Log.i(TAG, StringDecoder.decode("", ""));
        while ((running) || sessionQueue.size() > 0) {
            try {
                Packet packet = (Packet) sessionQueue.take();
                ByteBuffer payload = packet.payload;
                // The payload is detached from the packet and returned to the pool at the end of
                // the iteration, after the handlers have used it.
                packet.payload = null;
                Packet.Header header = packet.tcpHeader;

                // The flow key joins source address, source port and destination port (TCP header
                // for local packets, UDP otherwise) with digits for not-local and not-direct, so
                // equal ports on different paths give different keys.
                String hash = new StringBuilder(packet.sourceAddress.getHostAddress())
                        .append(StringDecoder.decode("", ""))
                        .append(packet.isLocal() ? packet.tcpHeader.srcPort : packet.udpHeader.srcPort)
                        .append(StringDecoder.decode("", ""))
                        .append(packet.isLocal() ? packet.tcpHeader.destPort : packet.udpHeader.destPort)
                        .append(!packet.isLocal() ? 1 : 0)
                        .append(!packet.isDirect() ? 1 : 0)
                        .toString();
                Request request = Request.find(hash);

                // Only non-direct DNS packets take the second branch; all others follow the
                // segment state machine.
                if (packet.isDirect() || !packet.isDns()) {

                    ByteBuffer buffer = BufferPool.acquire();

                    if (request == null) {
                        // Direct flows connect straight to the packet's destination and port;
                        // others go to the address chosen by NodeSelector.
                        InetSocketAddress address = packet.isDirect() ? new InetSocketAddress(packet.address, header.destPort) : NodeSelector.getInstance().getAddress();
                        handleNewSession(hash, address, packet, header, buffer);
                    } else if (header.isSyn()) {
                        // SYN is tested before RST and FIN, so a segment with several flags is
                        // handled by the first match.
                        handleKeepAlive(request, header, buffer);
                    } else if (header.isRst()) {
                        if (DebugFlags.traceEnabled)
                            DebugLog.log(TAG, request.key + StringDecoder.decode("", "") + request.sessionId + StringDecoder.decode("", ""));
                        // A client reset ends the flow without any reply.
                        releaseBuffer(request, buffer);
                    } else if (header.isFin()) {
                        handleFin(request, header, buffer);
                    } else {
                        if (header.hasPayload()) {
                            handleReceivedData(request, header, payload, buffer);
                        } else {
                            // Segments without data and without SYN, RST or FIN need no reply.
                            BufferPool.release(buffer);
                        }
                    }
                } else {

                    // newRequest is true only when a new upstream connection was opened, not
                    // merely when the Request is new.
                    boolean newRequest = false;
                    if (request == null) {
                        if (DebugFlags.debugEnabled)
                            DebugLog.log(TAG, hash + StringDecoder.decode("", ""));
                        Connection connection = ConfigManager.getInstance().findConnection(NodeSelector.getInstance().getAddressString());
                        if (connection == null) {
                            newRequest = true;
                            connection = new Connection(NodeSelector.getInstance().getAddressString(), !packet.isDirect());
                            service.protect(connection.channel.socket());
                            connection.connect(NodeSelector.getInstance().getAddress());
                            if (DebugFlags.debugEnabled)
                                DebugLog.log(TAG, hash + StringDecoder.decode("", ""));
                        }
                        request = new Request(hash, connection, packet, packet.isDirect());
                        request.destPort = packet.udpHeader.destPort;
                        request.address = packet.address;
                        request.target = packet.isDirect() ? hash : NodeSelector.getInstance().getAddressString();
                        request.local = packet.isLocal();
                        request.queue = sendQueue;
                        Request.registerDirect(hash, request);
                        packet.updateTimestamp();
                    }
                    // A fresh connection posts event 8 and is stored in ConfigManager only after
                    // its first frame is transmitted; a reused one posts event 5.
                    if (newRequest) {
                        transmit(request, Connection.MTU, payload);
                        if (DebugFlags.debugEnabled)
                            DebugLog.log(TAG, hash + StringDecoder.decode("", ""));

                        postEvent(request, 8);
                        ConfigManager.getInstance().putConnection(request.target, request.connection);
                    } else {
                        transmit(request, Connection.MTU, payload);
                        if (DebugFlags.debugEnabled)
                            DebugLog.log(TAG, hash + StringDecoder.decode("", ""));

                        postEvent(request, 5);
                    }
                }
                BufferPool.release(payload);
            } catch (Throwable e) {
                e.printStackTrace();

            }
        }
    }
}
