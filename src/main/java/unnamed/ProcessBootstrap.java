package unnamed;

import android.app.Application;

/** Set-up for a process of the app other than the main one. */
public class ProcessBootstrap {
    public static String appId;

    public static void init(Application application, String appId) {
        ProcessBootstrap.appId = appId;
        if (VpnController.getApplication() == null) {
            VpnController.setApplication(application);
        }
    }
}
