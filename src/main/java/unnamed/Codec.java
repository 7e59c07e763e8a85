/*
 * Keeps a registry of ciphers keyed by a one-byte id, and init must run before get, which
 * otherwise returns null. decrypt splits a message into its 12-byte IV and the rest, has the
 * subclass set up the cipher with that IV, then opens the rest.
 */
package unnamed;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** A cipher for the app's data, known by its id. A message is the 12-byte IV, then the cipher text. */
public abstract class Codec {
    private static final Map<Byte, Codec> codecs = new HashMap<>();

    public abstract Cipher getCipher();

    public abstract byte getId();

    public abstract SecretKeySpec createKey(byte[] keyBytes);

    public abstract void initCipher(Cipher cipher, int mode, SecretKeySpec key, byte[] iv) throws GeneralSecurityException;

    /**
     * Repeated calls replace the entry rather than adding another one.
     */
    public static synchronized void init() {
        Codec gcm = new GcmCodec();
        codecs.put(gcm.getId(), gcm);
    }

    public static synchronized Codec get(int id) {
        // The id is cut to a byte, so get(2) and get(258) find the same codec.
        return codecs.get((byte) id);
    }

    public byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = getCipher();
        initCipher(cipher, Cipher.DECRYPT_MODE, createKey(key), Arrays.copyOf(data, 12));
        // For a 40-byte message, bytes 0 to 11 are the IV and the 28 bytes from offset 12 go to
        // doFinal.
        return cipher.doFinal(data, 12, data.length - 12);
    }
}
