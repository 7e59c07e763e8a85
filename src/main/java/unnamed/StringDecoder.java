package unnamed;

/**
 * The call behind which the code hides its own strings. The hidden data is not part of
 * this source, and no decoder is written: the given data is handed back as it is.
 */
public class StringDecoder {

    public static String decode(String data, String key) {
        return data;
    }
}
