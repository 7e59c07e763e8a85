package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/** Looks for hooking frameworks that can change the app as it runs. */
public class SecurityChecker {
    private static final String[] HOOK_PACKAGES = {"de.robv.android.xposed.installer", "com.saurik.substrate", "org.lsposed.manager"};
    private static final String[] HOOK_CLASSES = {"de.robv.android.xposed.XposedBridge", "com.saurik.substrate.MS"};
    public static volatile boolean tampered;

    public static void check(Context context) {
        boolean found = false;
        for (String name : HOOK_CLASSES) {
            try {
                Class.forName(name, false, ClassLoader.getSystemClassLoader());
                found = true;
            } catch (ClassNotFoundException ignored) {
            }
        }
        PackageManager pm = context.getPackageManager();
        for (String name : HOOK_PACKAGES) {
            try {
                ApplicationInfo info = pm.getApplicationInfo(name, 0);
                found |= info != null;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        tampered = found;
    }

    public static boolean isTampered() {
        return tampered;
    }
}
