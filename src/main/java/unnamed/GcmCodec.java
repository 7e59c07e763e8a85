/*
 * Codec with id 2 that keeps one Cipher per thread and sets it up with GCM parameters: a 128-bit
 * authentication tag and the caller's IV. Keys are wrapped as SecretKeySpec under ALGORITHM.
 */
package unnamed;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class GcmCodec extends Codec {

    public static final String TRANSFORMATION = StringDecoder.decode("", "");
    public static final String ALGORITHM = StringDecoder.decode("", "");
    /**
     * One instance per thread, because a Cipher holds state between init and final and must not be
     * shared. If creation fails, the error is rethrown unchecked.
     */
    public static ThreadLocal<Cipher> cipherHolder = new ThreadLocal<Cipher>() {
        @Override
        public Cipher initialValue() {
            try {
                return Cipher.getInstance(StringDecoder.decode("", ""));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new RuntimeException(e);
            }
        }
    };

    @Override
    public Cipher getCipher() {
        return cipherHolder.get();
    }

    @Override
    public byte getId() {
        return 2;
    }

    @Override
    public SecretKeySpec createKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, ALGORITHM);
    }

    @Override
    public void initCipher(Cipher cipher, int mode, SecretKeySpec key, byte[] iv) throws NoSuchAlgorithmException, NoSuchPaddingException {
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);
        try {
            cipher.init(mode, key, spec);
        } catch (Throwable e) {
            e.printStackTrace();
            cipher = Cipher.getInstance(TRANSFORMATION);
            cipherHolder.set(cipher);
            try {
                cipher.init(mode, key, spec);
            } catch (Throwable ex2) {
                ex2.printStackTrace();
            }
        }
    }
}
