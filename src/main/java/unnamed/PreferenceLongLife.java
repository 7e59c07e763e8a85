package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** Node and region choices: a store of their own that a logout does not clear. */
public class PreferenceLongLife {
    private static PreferenceLongLife instance;
    private final SharedPreferences prefs;

    private PreferenceLongLife(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized PreferenceLongLife getInstance() {
        if (instance == null) {
            instance = new PreferenceLongLife(VpnController.getApplication().getSharedPreferences("long_life", Context.MODE_PRIVATE));
        }
        return instance;
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        PrefsStore.edit(prefs.edit(), key, value).apply();
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(prefs.getString(key, null));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void putInt(String key, int value) {
        PrefsStore.edit(prefs.edit(), key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        String value = prefs.getString(key, null);
        return "true".equals(value) || (!"false".equals(value) && def);
    }
}
