package unnamed;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/** Opens a stream on a node connection: session id, protocol (1 TCP, 2 UDP), family (1 IPv4, 2 IPv6), address, port, first payload. */
public class DataBuilder extends PacketBuilder {

    public static class Header {
        public byte version;
        public byte family;
        public InetAddress address;
        public int port;
    }

    public short sessionId;
    public final Header header = new Header();

    void putBody(ByteBuffer out) {
        out.putShort(sessionId);
        out.put(header.version);
        out.put(header.family);
        out.put(header.address.getAddress());
        out.putShort((short) header.port);
        putPayload(out, payload);
    }

    @Override
    public ByteBuffer build() {
        ByteBuffer out = begin(OPEN);
        putBody(out);
        return end(out);
    }
}
