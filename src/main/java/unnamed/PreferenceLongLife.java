package unnamed;

import android.content.Context;

/** Node and region choices: a store of their own that a logout does not clear, read and written as PrefsStore does. */
public class PreferenceLongLife extends PrefsStore {
    private static PreferenceLongLife instance;

    private PreferenceLongLife() {
        super(VpnController.getApplication().getSharedPreferences("long_life", Context.MODE_PRIVATE));
    }

    public static synchronized PreferenceLongLife getInstance() {
        if (instance == null) {
            instance = new PreferenceLongLife();
        }
        return instance;
    }
}
