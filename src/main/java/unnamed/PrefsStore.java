/*
 * Keeps settings in one SharedPreferences file as text: every put method turns its value into a
 * string with String.valueOf, or removes the key when the value is null, and each typed getter
 * parses that text back. One shared instance reads the "settings" file, and the package-private
 * constructor lets a subclass use another file. The put methods write asynchronously with apply,
 * while writeString and the save methods block with commit.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's settings, in one SharedPreferences file. Values are kept as text and read back in the type asked for. */
public class PrefsStore {
    private static PrefsStore instance;
    private final SharedPreferences prefs;

    PrefsStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static synchronized PrefsStore getInstance() {
        if (instance == null) {
            // Created on the first call, so VpnController.getApplication() must already return a
            // context by then.
            instance = new PrefsStore(VpnController.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE));
        }
        return instance;
    }

    static SharedPreferences.Editor edit(SharedPreferences.Editor editor, String key, Object value) {
        // A null value removes the key, so a later get returns its default; any other value is
        // stored as its text, e.g. putInt(k, 42) stores "42".
        return value == null ? editor.remove(key) : editor.putString(key, String.valueOf(value));
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        String value = prefs.getString(key, null);
        // Only the exact texts "true" and "false" decide; a missing key or other text such as
        // "yes" gives def.
        return "true".equals(value) || (!"false".equals(value) && def);
    }

    public int getInt(String key, int def) {
        // The long is narrowed with a cast, so a stored value past the int range wraps:
        // "4294967297" reads as 1.
        return (int) getLong(key, def);
    }

    public long getLong(String key, long def) {
        try {
            // A missing key gives null, which parseLong rejects with NumberFormatException, so
            // both missing and non-numeric text return def.
            return Long.parseLong(prefs.getString(key, null));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private void put(String key, Object value) {
        edit(prefs.edit(), key, value).apply();
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    /** Waits until what the put methods wrote is on disk. */
    public void commit() {
        prefs.edit().commit();
    }

    public void writeString(String key, String value) {
        // Encoded as in put, but commit blocks until the file is written.
        edit(prefs.edit(), key, value).commit();
    }

    public void saveInt(String key, int value) {
        edit(prefs.edit(), key, value).commit();
    }

    public void saveLong(String key, long value) {
        edit(prefs.edit(), key, value).commit();
    }

    public void saveBoolean(String key, boolean value) {
        edit(prefs.edit(), key, value).commit();
    }
}
