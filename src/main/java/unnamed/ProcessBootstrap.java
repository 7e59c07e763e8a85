package unnamed;

import android.app.Application;

/** Set-up for a process of the app other than the main one. */
public class ProcessBootstrap {
    public static void init(Application application, String appId) {
        if (VpnController.getApplication() == null) {
            VpnController.setApplication(application);
        }
    }
}
