package unnamed;

import java.security.SecureRandom;

/** Random numbers for the tunnel; reset gives a new generator for the next run. */
public class RandomUtils {
    private static SecureRandom random = new SecureRandom();

    public static synchronized SecureRandom get() {
        return random;
    }

    public static synchronized void reset() {
        random = new SecureRandom();
    }
}
