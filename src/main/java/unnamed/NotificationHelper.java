/*
 * Holds the NotificationManager; init looks it up from the application only while the field is
 * still null.
 */
package unnamed;

import android.app.NotificationManager;

/** The notification service, looked up once. */
public class NotificationHelper {
    public static NotificationManager manager;

    public static void init() {
        if (manager == null) {
            manager = VpnController.getApplication().getSystemService(NotificationManager.class);
        }
    }
}
