package unnamed;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network type and the app's distribution channel. */
public class NetworkUtils {
    public static Context context;
    /** The distribution channel. */
    public static String channel;

    public static void init(Application application) {
        context = application;
    }

    /** -1 no network, 3 Wi-Fi, 2 mobile, 1 another network, 0 not known (no context yet). */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return 3;
            case ConnectivityManager.TYPE_MOBILE:
                return 2;
            default:
                return 1;
        }
    }
}
