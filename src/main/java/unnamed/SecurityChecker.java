package unnamed;

import android.content.Context;

/** The integrity check at start: a rooted build marks the app as tampered with (Signature.verify adds its own). */
public class SecurityChecker {
    public static volatile boolean tampered;

    public static void check(Context context) {
        tampered = AppUtils.isRootedBuild();
    }

    public static boolean isTampered() {
        return tampered;
    }
}
