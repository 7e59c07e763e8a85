/*
 * Reads and writes strings in a private SharedPreferences file named "session", which is fetched
 * from the application on each call.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** A store of its own for the VPN session string. */
public class KeyValueStore {

    private static SharedPreferences prefs() {
        return VpnController.getApplication().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply saves in the background; reads see the change right away.
        prefs().edit().putString(key, value).apply();
    }
}
