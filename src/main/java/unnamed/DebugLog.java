/*
 * Thin wrappers over android.util.Log that all write under the app tag, "Drarobex". String.valueOf
 * turns a null message into the text "null". Several methods do the same thing at the same level.
 */
package unnamed;

import android.util.Log;

/** The app's log. */
public class DebugLog {
    private static final String TAG = "Drarobex";

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void error(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    /**
     * The tag is the app tag with the given suffix appended, so "Net" logs under "DrarobexNet".
     */
    public static void error(String tag, String msg, Throwable t) {
        Log.e(TAG + tag, String.valueOf(msg), t);
    }

    public static void exception(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    /**
     * Writes at debug level, unlike the other tagged variants, which write errors.
     */
    public static void log(String tag, String msg) {
        Log.d(TAG + tag, String.valueOf(msg));
    }

    public static void log(Throwable t) {
        Log.w(TAG, String.valueOf(t), t);
    }

    public static void logError(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(TAG + tag, String.valueOf(msg), t);
    }
}
