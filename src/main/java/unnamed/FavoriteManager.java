/*
 * Keeps the user's saved sites in memory and mirrors them to SharedPreferences as a JSON array of
 * title and url objects. The singleton loads the array once, on first use. add, remove and update
 * each change the list and then write the whole array again. getFavorites hands out the live list,
 * so callers see later changes.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.abclvcha.main.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The user's saved sites, kept across runs; the list it hands out is the one it changes. */
public class FavoriteManager {
    private static final String KEY = "favorites";
    private static FavoriteManager instance;
    private final SharedPreferences prefs;
    private final List<FavoriteSite> favorites = new ArrayList<>();

    private FavoriteManager(SharedPreferences prefs) {
        this.prefs = prefs;
        try {
            // A missing key reads as "[]", an empty list. A malformed entry stops the loading
            // there, and the sites read before it are kept.
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject site = array.getJSONObject(i);
                // optString gives an empty string for a missing field instead of throwing.
                favorites.add(new FavoriteSite(site.optString("title"), site.optString("url")));
            }
        } catch (JSONException e) {
            DebugLog.log(e);
        }
    }

    public static synchronized FavoriteManager getInstance() {
        if (instance == null) {
            // Built on the first call, under the class lock, so two threads can't build two
            // copies.
            instance = new FavoriteManager(VpnController.getApplication().getSharedPreferences(KEY, Context.MODE_PRIVATE));
        }
        return instance;
    }

    public List<FavoriteSite> getFavorites() {
        return favorites;
    }

    public synchronized void add(String url, String title) {
        favorites.add(new FavoriteSite(title, url));
        save();
    }

    public synchronized void remove(int position) {
        // A position out of range is ignored, and nothing is saved.
        if (position >= 0 && position < favorites.size()) {
            favorites.remove(position);
            save();
        }
    }

    /** The app's own site, as the server names it, heads the list. */
    public synchronized void update(String url) {
        // The url must match exactly; an existing entry under any title stops the insert.
        for (FavoriteSite site : favorites) {
            if (site.getUrl().equals(url)) {
                return;
            }
        }
        favorites.add(0, new FavoriteSite(VpnController.getString(R.string.app_name), url));
        save();
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (FavoriteSite site : favorites) {
                array.put(new JSONObject().put("title", site.getTitle()).put("url", site.getUrl()));
            }
        } catch (JSONException e) {
            // A failure here is raised unchecked rather than saving a partial list.
            throw new IllegalStateException(e);
        }
        // apply writes in the background; the in-memory list is already current.
        prefs.edit().putString(KEY, array.toString()).apply();
    }
}
