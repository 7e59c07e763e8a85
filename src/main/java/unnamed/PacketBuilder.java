package unnamed;

import java.nio.ByteBuffer;

/**
 * A frame to a node. Every frame is a 2-byte length (of what follows it), a 1-byte type, then the body:
 * 1 Syn (SynBuilder), 2 open a stream (DataBuilder), 3 stream data (StreamBuilder), 4 close (PacketEncoder).
 * The node sends back type 3 for data and type 4 for a close, on the same session ids.
 */
public abstract class PacketBuilder {
    public static final byte SYN = 1;
    public static final byte OPEN = 2;
    public static final byte DATA = 3;
    public static final byte CLOSE = 4;

    public Connection connection;
    public ByteBuffer payload;

    public abstract ByteBuffer build() throws Exception;

    /** Starts a frame of the type; finish it with end. */
    static ByteBuffer begin(byte type) {
        ByteBuffer out = BufferPool.acquire();
        out.putShort((short) 0);
        out.put(type);
        return out;
    }

    static ByteBuffer end(ByteBuffer out) {
        out.putShort(0, (short) (out.position() - 2));
        out.flip();
        return out;
    }

    static void putPayload(ByteBuffer out, ByteBuffer payload) {
        if (payload != null) {
            out.put(payload.duplicate());
        }
    }
}
