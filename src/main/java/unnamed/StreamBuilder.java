/*
 * Writes a DATA frame: the common header from begin, the session id as a short, the payload, then
 * end.
 */
package unnamed;

import java.nio.ByteBuffer;

/** Data of an open stream. */
public class StreamBuilder extends PacketBuilder {
    public short sessionId;

    @Override
    public ByteBuffer build() {
        ByteBuffer out = begin(DATA);
        out.putShort(sessionId);
        putPayload(out, payload);
        return end(out);
    }
}
