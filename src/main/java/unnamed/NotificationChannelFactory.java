/*
 * Builds a notification channel whose notifications show no badge on the app icon.
 */
package unnamed;

import android.app.NotificationChannel;

public class NotificationChannelFactory {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.setShowBadge(false);
        return channel;
    }
}
