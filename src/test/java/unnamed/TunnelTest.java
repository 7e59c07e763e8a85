/*
 * Tests the VPN tunnel's packet and frame handling with packets built by hand. tcp() makes an IPv4
 * TCP packet from the APP address and port 40000 to the SITE address and port 443, which Packet
 * parses and PacketDispatcher answers. The frame test checks the byte layouts that DataBuilder and
 * PacketEncoder produce. The relay test joins these pieces. A Connection to a local ServerSocket
 * named node carries an outgoing DATA frame, and a SocketWorker thread turns a frame sent back
 * over that socket into a packet queued for the tun side.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drarobex.main.LchaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The tunnel's packets and frames, as PacketDispatcher and SocketWorker use them. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private static final byte[] APP = {10, 0, 0, 2};
    private static final byte[] SITE = {93, (byte) 184, (byte) 216, 34};

    /** An IPv4 TCP packet from the app to the site, with valid checksums. */
    static ByteBuffer tcp(int flags, long seq, byte[] payload) {
        // The buffer has BufferPool.SIZE capacity, so it matches the buffers the pool hands out.
        ByteBuffer b = ByteBuffer.allocate(BufferPool.SIZE);
        // A 20-byte IPv4 header and a 20-byte TCP header with no options, followed by the payload.
        int total = 40 + payload.length;
        // 0x45 is version 4 with a 5-word header, 0x4000 sets Don't Fragment, 64 is the TTL and 6
        // is TCP; the checksum stays 0 until it is computed below.
        b.put((byte) 0x45).put((byte) 0).putShort((short) total).putShort((short) 7).putShort((short) 0x4000)
                .put((byte) 64).put((byte) 6).putShort((short) 0).put(APP).put(SITE);
        // 0x50 puts a data offset of 5 words (20 bytes) in the high nibble; the window is 65535,
        // and the checksum and urgent pointer start at 0.
        b.putShort((short) 40000).putShort((short) 443).putInt((int) seq).putInt(0)
                .put((byte) 0x50).put((byte) flags).putShort((short) 65535).putShort((short) 0).putShort((short) 0);
        b.put(payload);
        // The IP header checksum goes at byte 10 and covers bytes 0 to 19, computed while that
        // field is still zero.
        b.putShort(10, (short) Packet.checksum(0, b, 0, 20));
        // The pseudo-header sum adds the two addresses (bytes 12 to 19), protocol 6 and the TCP
        // length; with an empty payload that length is 20.
        long pseudo = sum(b, 12, 8) + 6 + 20 + payload.length;
        // The TCP checksum field sits at byte 36, which is 20 plus its offset of 16 inside the TCP
        // header.
        b.putShort(36, (short) Packet.checksum(pseudo, b, 20, 20 + payload.length));
        // The flip makes the packet readable from position 0 to its end.
        b.flip();
        return b;
    }

    private static long sum(ByteBuffer b, int off, int len) {
        long s = 0;
        // Adds 16-bit big-endian words, each masked to unsigned, so len is expected to be even.
        for (int i = off; i < off + len; i += 2) {
            s += b.getShort(i) & 0xffff;
        }
        return s;
    }

    @Test
    public void synIsAnsweredWithAValidSynAck() throws Exception {
        Packet syn = new Packet(tcp(0x02, 1000, new byte[0]));
        assertTrue(syn.isTcp() && syn.tcpHeader.isSyn());
        assertEquals(443, syn.tcpHeader.destPort);
        assertEquals(InetAddress.getByAddress(SITE), syn.address);

        Request request = new Request("k", 5, syn.tcpHeader.seq, syn.tcpHeader.seq + 1, 0, null, syn);
        LinkedBlockingQueue<ByteBuffer> toTun = new LinkedBlockingQueue<>();
        // 0x12 is SYN plus ACK.
        PacketDispatcher.sendControl(toTun, request, (byte) 0x12, BufferPool.acquire(), 0);
        ByteBuffer reply = toTun.take();
        // The reply comes back in write mode, so it is flipped before it is read.
        reply.flip();

        // Checksumming a header that already holds a correct checksum gives 0, so these two lines
        // verify both checksums the dispatcher wrote.
        assertEquals(0, Packet.checksum(0, reply, 0, 20));
        assertEquals(0, Packet.checksum(sum(reply, 12, 8) + 6 + 20, reply, 20, 20));
        Packet synAck = new Packet(reply);
        // Addresses and ports are swapped relative to the SYN, so the reply travels from the site
        // back to the app.
        assertEquals(InetAddress.getByAddress(SITE), synAck.sourceAddress);
        assertEquals(InetAddress.getByAddress(APP), synAck.address);
        assertEquals(443, synAck.tcpHeader.srcPort);
        assertEquals(40000, synAck.tcpHeader.destPort);
        assertEquals(0x12, synAck.tcpHeader.flags);
        // The SYN uses one sequence number, so the ACK is 1000 + 1 = 1001.
        assertEquals(1001, synAck.tcpHeader.ack);
        // The SYN-ACK also uses one number, so sendSeq must be one past its sequence.
        assertEquals(request.sendSeq, synAck.tcpHeader.seq + 1);
    }

    @Test
    public void framesCarryLengthTypeSessionAndPayload() throws Exception {
        DataBuilder open = new DataBuilder();
        open.sessionId = 0x1234;
        open.header.version = 1;
        open.header.family = 1;
        open.header.address = InetAddress.getByAddress(SITE);
        open.header.port = 443;
        open.payload = ByteBuffer.wrap("hi".getBytes(StandardCharsets.UTF_8));
        ByteBuffer frame = open.build();
        // The leading unsigned short gives the length of everything after it.
        assertEquals(frame.remaining() - 2, frame.getShort() & 0xffff);
        // After the length come a type byte, a 16-bit session id, the header's version and family
        // bytes, 4 address bytes, a 16-bit port and the payload.
        assertEquals(PacketBuilder.OPEN, frame.get());
        assertEquals(0x1234, frame.getShort());
        assertEquals(1, frame.get());
        assertEquals(1, frame.get());
        byte[] address = new byte[4];
        frame.get(address);
        assertArrayEquals(SITE, address);
        assertEquals(443, frame.getShort());
        assertEquals("hi", StandardCharsets.UTF_8.decode(frame).toString());

        PacketEncoder close = new PacketEncoder();
        close.sessionId = 7;
        close.flags = 2;
        ByteBuffer closeFrame = close.encode();
        // The close frame is length 4 (type, a 2-byte session id and a flags byte), then CLOSE,
        // session 7 written as 0 and 7, and flags 2; only these first 6 bytes are compared.
        assertArrayEquals(new byte[]{0, 4, PacketBuilder.CLOSE, 0, 7, 2}, java.util.Arrays.copyOf(closeFrame.array(), 6));
    }

    @Test
    public void aStreamIsRelayedBothWaysOverANodeConnection() throws Exception {
        try (ServerSocket node = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Connection connection = new Connection("node", true);
            connection.connect(new InetSocketAddress("127.0.0.1", node.getLocalPort()));
            Socket peer = node.accept();
            Packet syn = new Packet(tcp(0x02, 1000, new byte[0]));
            Request request = new Request("k", 0, 1000, 1001, 0, null, syn);
            connection.bind(request);

            StreamBuilder up = new StreamBuilder();
            up.sessionId = request.sessionId;
            up.connection = connection;
            up.payload = ByteBuffer.wrap("GET /".getBytes(StandardCharsets.UTF_8));
            // 1006 is 1001 plus 5, the length of "GET /", and the request's expectedSeq must
            // advance to it.
            connection.send(up.build(), 1006, request);
            DataInputStream in = new DataInputStream(peer.getInputStream());
            // The frame is read as its 2-byte length and then that many bytes: the type, a 2-byte
            // session id and the payload.
            byte[] frame = new byte[in.readUnsignedShort()];
            in.readFully(frame);
            assertEquals(PacketBuilder.DATA, frame[0]);
            // The session id is rebuilt big-endian and compared as a short.
            assertEquals(request.sessionId, (short) (((frame[1] & 0xff) << 8) | (frame[2] & 0xff)));
            assertEquals("GET /", new String(frame, 3, frame.length - 3, StandardCharsets.UTF_8));
            assertEquals(1006, request.expectedSeq);

            LchaService service = Robolectric.buildService(LchaService.class).get();
            service.setWriteSelector(Selector.open());
            LinkedBlockingQueue<ByteBuffer> toTun = new LinkedBlockingQueue<>();
            LinkedBlockingQueue<Registration> events = new LinkedBlockingQueue<>();
            SocketWorker worker = new SocketWorker(toTun, events, service);
            Thread thread = new Thread(worker);
            thread.start();
            Registration registration = Registration.RegistrationHandler.obtain();
            registration.request = request;
            registration.event = 1;
            events.offer(registration);
            // wakeup() makes a select() blocked on this selector return at once, so the queued
            // registration need not wait for other activity.
            service.getWriteSelector().wakeup();

            byte[] body = "HTTP/1.1 200".getBytes(StandardCharsets.UTF_8);
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            // The reply frame has the same layout, with a length of 3 plus the body: the type
            // byte, the 2-byte session id and the body.
            out.writeShort(3 + body.length);
            out.writeByte(PacketBuilder.DATA);
            out.writeShort(request.sessionId);
            out.write(body);
            out.flush();

            ByteBuffer down = toTun.poll(5, TimeUnit.SECONDS);
            // The worker is stopped and joined before the asserts, so its thread ends even when
            // the packet never came.
            worker.running = false;
            thread.join(2000);
            assertNotNull(down);
            down.flip();
            Packet packet = new Packet(down);
            // 0x18 is PSH plus ACK, and ack 1006 confirms the 5 bytes sent up.
            assertEquals(0x18, packet.tcpHeader.flags);
            assertEquals(1006, packet.tcpHeader.ack);
            assertEquals("HTTP/1.1 200", StandardCharsets.UTF_8.decode(packet.payload).toString());
            peer.close();
            connection.close();
        }
    }
}
