package unnamed;

import android.content.Context;

/** The integrity check at start: a hooking tool's class that loads marks the app as changed (Signature.verify adds its own check). */
public class SecurityChecker {
    public static volatile boolean tampered;

    public static void check(Context context) {
        tampered = AppUtils.hasPrimaryClass() || AppUtils.hasSecondaryClass() || AppUtils.hasSystemClass();
    }

    public static boolean isTampered() {
        return tampered;
    }
}
