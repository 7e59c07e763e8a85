/*
 * Four static names, each forwarding data and key unchanged to StringDecoder.decode, so all four
 * return exactly what that one call returns.
 */
package unnamed;

/** The string decoder under other names. */
public class StringLookup {

    public static String decode(String data, String key) {
        return StringDecoder.decode(data, key);
    }

    public static String get(String data, String key) {
        return StringDecoder.decode(data, key);
    }

    public static String lookup(String data, String key) {
        return StringDecoder.decode(data, key);
    }

    public static String resolve(String data, String key) {
        return StringDecoder.decode(data, key);
    }
}
