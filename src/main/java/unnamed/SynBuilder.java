package unnamed;

import java.nio.ByteBuffer;

/** The first frame on a node connection: user id, encoded session, the connection's token, then its first stream as DataBuilder writes it. */
public class SynBuilder extends PacketBuilder {
    public byte[] userId;
    public byte[] sessionBytes;
    public DataBuilder dataPacket;

    @Override
    public ByteBuffer build() {
        ByteBuffer out = begin(SYN);
        out.put((byte) userId.length).put(userId);
        out.putShort((short) sessionBytes.length).put(sessionBytes);
        byte[] token = connection.token;
        out.put((byte) token.length).put(token);
        dataPacket.putBody(out);
        return end(out);
    }
}
