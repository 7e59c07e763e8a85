/*
 * Holds one OkHttpClient for all requests and logs request activity under its own tag. A network
 * interceptor reads each request's tag. When the tag is a RequestStats with an eventListener, that
 * listener sees the request before it goes out and the response after it comes back. The report
 * methods only format their arguments into log lines.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/** The shared HTTP client, and the log of requests and their failures. */
public class HttpMonitor {
    private static final String TAG = "HttpMonitor";

    // a network interceptor, so that the request's listener sees redirects too
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addNetworkInterceptor(chain -> {
                // A request without a RequestStats tag passes through untouched.
                Object tag = chain.request().tag();
                RequestEventListener listener = tag instanceof RequestStats ? ((RequestStats) tag).eventListener : null;
                if (listener != null) {
                    listener.onRequest(chain.request());
                }
                // proceed sends the request. If it throws, the exception passes to the caller and
                // onResponse is not called.
                Response response = chain.proceed(chain.request());
                if (listener != null) {
                    listener.onResponse(response);
                }
                return response;
            })
            .build();

    public static OkHttpClient createClient(RequestStats stats) {
        // Every caller gets the same client, whatever stats it passes. Per-request data reaches
        // the interceptor through the request tag.
        return client;
    }

    public static void register(Object tag) {
        Log.d(TAG, "task " + tag);
    }

    public static void log(long id, boolean isError, String msg) {
        // Errors go out at warning level and the rest at debug, both prefixed with the request id,
        // as in "#7 ...".
        if (isError) {
            Log.w(TAG, "#" + id + " " + msg);
        } else {
            Log.d(TAG, "#" + id + " " + msg);
        }
    }

    public static void reportException(int code, String label, String msg, String host, String path, Throwable error) {
        // Logs the throwable as well, so its stack trace is kept.
        Log.w(TAG, code + " " + label + " " + host + path + ": " + msg, error);
    }

    public static void reportTimeout(int code, String host, String label, String path, String msg) {
        Log.w(TAG, code + " timeout " + label + " " + host + path + ": " + msg);
    }

    public static void reportStatus(int code, int httpStatus, String path, String label, String host) {
        Log.w(TAG, code + " status " + httpStatus + " " + label + " " + host + path);
    }

    /**
     * One summary line per request, built from the stats' id, url, status, length and flags.
     */
    public static void submitStats(RequestStats stats) {
        Log.d(TAG, "#" + stats.id + " " + stats.url + " status " + stats.statusCode + " length " + stats.contentLength
                + " flags " + stats.flags);
    }
}
