package unnamed;

import java.nio.ByteBuffer;

/** Closes a stream: flags 1 the app has stopped sending, 2 the app is gone, 3 both sides are done. */
public class PacketEncoder {
    public short sessionId;
    public byte flags;
    public Connection connection;

    public ByteBuffer encode() {
        ByteBuffer out = PacketBuilder.begin(PacketBuilder.CLOSE);
        out.putShort(sessionId);
        out.put(flags);
        return PacketBuilder.end(out);
    }
}
