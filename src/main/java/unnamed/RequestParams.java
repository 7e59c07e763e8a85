/*
 * Builds every API URL from one base: serverUrls[0] once set, else a system property, else a
 * string resource. Each endpoint method joins that base, with one trailing slash dropped, to a
 * fixed path, and reads the base anew on every call, so setting serverUrls[0] redirects later
 * requests. buildParams copies the caller's parameters and lets UserManager add the account's.
 */
package unnamed;

import android.util.ArrayMap;

import com.abclvcha.main.R;

import java.util.Map;

/**
 * The API server's addresses, each endpoint on the current server base, and the parameters
 * every request carries.
 */
public class RequestParams {
    /** [0]: the current API server base. */
    public static final String[] serverUrls = new String[1];
    /** Backup hosts handed over by the server. */
    public static final String[] hosts = new String[16];
    /** Search suggestions; the keyword is appended. */
    public static String searchUrl = getDefaultServerUrl() + "/search?q=";

    /** The server the app starts with: the setting drarobex.server, else the default_server_url resource. */
    public static String getDefaultServerUrl() {
        // The resource string is read even when the property is set, since arguments are evaluated
        // first. searchUrl uses this once at class load, so it keeps that server and does not
        // follow later changes to serverUrls[0].
        return System.getProperty("drarobex.server", VpnController.getResources().getString(R.string.default_server_url));
    }

    public static String getServerAddress() {
        // Until something sets serverUrls[0], every call falls back to the default.
        return serverUrls[0] != null ? serverUrls[0] : getDefaultServerUrl();
    }

    private static String url(String path) {
        String base = getServerAddress();
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
    }

    public static String getBaseUrl() {
        // The page and share bases end in a slash so paths can be appended; the other endpoints do
        // not.
        return url("/page/");
    }

    public static String getShareBaseUrl() {
        return url("/share/");
    }

    public static String getApiUrl() {
        return url("/api");
    }

    public static String loginUrl() {
        return url("/login");
    }

    public static String registerUrl() {
        return url("/register");
    }

    public static String statusUrl() {
        return url("/status");
    }

    public static String userInfoUrl() {
        return url("/userInfo");
    }

    public static String vipInfoUrl() {
        return url("/vipInfo");
    }

    public static String changePasswordUrl() {
        return url("/changePassword");
    }

    public static String resetPasswordUrl() {
        return url("/resetPassword");
    }

    public static String passwordHintUrl() {
        return url("/passwordHint");
    }

    public static String getCheckUpdateUrl() {
        return url("/checkUpdate");
    }

    public static String inviteInfoUrl() {
        return url("/inviteInfo");
    }

    public static String inviteCodeUrl() {
        return url("/inviteCode");
    }

    public static String getLotteryCountUrl() {
        return url("/lotteryCount");
    }

    public static String getLotteryDrawUrl() {
        return url("/lotteryDraw");
    }

    /** Creates a payment order. */
    public static String getOrderUrl() {
        return url("/order");
    }

    public static String getWithdrawUrl() {
        return url("/withdraw");
    }

    public static String nodeListUrl() {
        return url("/nodeList");
    }

    public static String getServerListUrl() {
        return url("/serverList");
    }

    public static String getHostListUrl() {
        return url("/hostList");
    }

    public static String getConfigUrl() {
        return url("/config");
    }

    /** A copy of the params with the account's (token, user id, phone). */
    public static Map<String, String> buildParams(Map<String, String> params) {
        // The caller's map is copied, not changed; a null map yields only the account parameters.
        Map<String, String> all = new ArrayMap<>();
        if (params != null) {
            all.putAll(params);
        }
        // fillParams runs after the copy, so any key it puts replaces the caller's value for that
        // key.
        UserManager.getInstance().fillParams(all);
        return all;
    }

    public static Map<String, String> build(Map<String, String> params) {
        // build, create, sign and encode all return exactly what buildParams returns.
        return buildParams(params);
    }

    public static Map<String, String> create(Map<String, String> params) {
        return buildParams(params);
    }

    public static Map<String, String> sign(Map<String, String> params) {
        return buildParams(params);
    }

    public static Map<String, String> encode(Map<String, String> params) {
        return buildParams(params);
    }
}
