package unnamed;

import android.content.Context;

public class ProcessUtils {

    /** The id the app runs under: its package name. */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
