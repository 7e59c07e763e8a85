package unnamed;

import java.nio.charset.StandardCharsets;

/** The bytes that the tunnel's handshake carries for an id or session string the server issued. */
public class BytesCodec {

    public static byte[] toBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    }
}
