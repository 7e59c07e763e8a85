/*
 * Holds the account state as a lazily created singleton: the constructor loads each field from
 * preferences and saveToPreferences writes them back. Login, registration, status, user-info and
 * VIP-info requests run as FileDownloadTask requests whose listener gets event 0 on network
 * failure or 5 with the response text. These login-shaped responses go through
 * handleLoginResponse, which copies the returned object into the fields, saves them, may show an
 * update dialog and then reports to the ResultCallback. Password change, reset and hint requests
 * only check the response code. Login, registration and the password requests cancel the previous
 * task of their kind before sending.
 */
package unnamed;

import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.View;

import com.abclvcha.main.R;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {

    public static UserManager instance;
    /**
     * Each pending request of its kind; its listener sets the field back to null on event 0 or 5,
     * so a later cancel call finds nothing to cancel.
     */
    public FileDownloadTask refreshTask;
    public FileDownloadTask loginTask;
    public FileDownloadTask registerTask;
    public FileDownloadTask changePasswordTask;
    public FileDownloadTask resetPasswordTask;
    public FileDownloadTask passwordHintTask;
    public String autoSignIn;

    public boolean memberFlag;
    public boolean mainTabPreferred;

    public String phone;
    public boolean newUser;
    public boolean autoLogin = StringDecoder.decode("", "").equals(StringDecoder.decode("", ""));
    /**
     * Milliseconds counted from timestamp until the next free draw; 0 means no wait, see
     * getNextFreeDrawRemaining.
     */
    public long nextFreeDraw = 0;
    public boolean speedUpListedApps = true;
    public boolean freeVipAvailable = true;
    public boolean inviteCodeAllowed = true;
    /**
     * Set only for throttled fetchStatus calls, and blocks another throttled call until the
     * listener gets event 0 or 5.
     */
    public boolean isRefreshing = false;
    /**
     * -1 when never set; getEncryptionLevel turns every value other than 1 into 2.
     */
    public int encryptionLevel = -1;
    public String inviteCode;
    public UserInfo userInfo;
    public String shareTitle;
    public String shareUrl;
    public int freeVipAmount;
    public JsonRecord vipInfo;
    /**
     * Start time of the last throttled fetchStatus call, used for its two-minute window.
     */
    public long lastRequestTime;
    public String serviceUrl;
    /**
     * A value of 1 is never kept: both the constructor and setUserType turn it into 2.
     */
    public int userType = 2;
    public String encodedSession;
    /**
     * timestamp is when the last successful response was applied (-1 when unset or after logout);
     * validDuration, offerDuration and nextFreeDraw are lengths measured from it, while expireAt
     * is stored as received.
     */
    public long timestamp, expireAt, validDuration, offerDuration = 0;
    public int points;
    public boolean bound;
    public volatile String userId;
    public static boolean debugSettingsUnlocked;
    public static String debugServerAddress;
    /**
     * userIdBytes, encodedSessionBytes and tokenBytes cache byte forms of their strings; each
     * setter clears or rebuilds its cache so the getter never returns bytes of an older value.
     */
    public volatile byte[] userIdBytes;
    public byte[] encodedSessionBytes;
    public volatile String token;
    public boolean offerActive = false;
    public int displayId;
    public long signInTimestamp;
    public volatile byte[] tokenBytes;

    /**
     * Restores state from PrefsStore, with the encoded session from KeyValueStore, so the first
     * getInstance call reads storage. Times default to -1 when never saved, points to 0 and
     * userType to 2; stored JSON that is blank or fails to parse leaves userInfo or vipInfo null
     * instead of throwing.
     */
    public UserManager() {
        // Goes through setToken, not a plain assignment, so tokenBytes is built for the restored
        // token.
        setToken(PrefsStore.getInstance().getString(StringDecoder.decode("", ""), ""));
        userId = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), "");
        encodedSession = KeyValueStore.getString(StringDecoder.decode("", ""), "");
        serviceUrl = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), "");

        String userInfoJson = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), "");
        if (!AppUtils.isBlank(userInfoJson)) {
            try {
                userInfo = new UserInfo(userInfoJson);
            } catch (JSONException e) {
                userInfo = null;
            }
        } else {
            userInfo = null;
        }
        String vipInfoJson = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), "");
        if (!AppUtils.isBlank(vipInfoJson)) {
            try {
                vipInfo = new JsonRecord(vipInfoJson);
            } catch (JSONException e) {
                vipInfo = null;
            }
        } else {
            vipInfo = null;
        }
        bound = PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), false);
        debugSettingsUnlocked = PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), false);
        debugServerAddress = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), null);
        newUser = PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), false);
        memberFlag = PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), false);
        autoLogin = PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), autoLogin);
        freeVipAvailable = PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), true);
        autoSignIn = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), "");
        phone = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), "");
        timestamp = PrefsStore.getInstance().getLong(StringDecoder.decode("", ""), -1);
        expireAt = PrefsStore.getInstance().getLong(StringDecoder.decode("", ""), -1);
        validDuration = PrefsStore.getInstance().getLong(StringDecoder.decode("", ""), -1);
        displayId = PrefsStore.getInstance().getInt(StringDecoder.decode("", ""), -1);
        inviteCodeAllowed = PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), true);
        signInTimestamp = PrefsStore.getInstance().getLong(StringDecoder.decode("", ""), -1);
        points = PrefsStore.getInstance().getInt(StringDecoder.decode("", ""), 0);
        shareTitle = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        shareUrl = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        userType = PrefsStore.getInstance().getInt(StringDecoder.decode("", ""), 2);
        encryptionLevel = PrefsStore.getInstance().getInt(StringDecoder.decode("", ""), -1);
        // A saved 1 is folded into 2, the same rule setUserType applies.
        if (userType == 1) {
            userType = 2;
        }
        inviteCode = PrefsStore.getInstance().getString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        // If the stored value is blank, setServerUrl returns early and the server list stays as it
        // is; the RequestParams default is used only when nothing is stored.
        setServerUrl(PrefsStore.getInstance().getString(StringDecoder.decode("", ""), RequestParams.getDefaultServerUrl()));
        // DebugFlags.enabled is global state; handleLoginResponse compares the server's flag
        // against this loaded value.
        DebugFlags.enabled = PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), true);
        speedUpListedApps = PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), true);

    }

    /**
     * Double-checked creation under the class lock; the constructor reads preferences, so the
     * first call does storage I/O.
     */
    public static UserManager getInstance() {
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    public String getInviteCode() {
        return inviteCode;
    }

    /**
     * A non-blank value that contains either of two decoded markers replaces only the first entry
     * of RequestParams.serverUrls; any other value goes to VpnController.parseEncodedArray.
     * synchronized serializes calls through this method.
     */
    public synchronized void setServerUrl(String serverUrl) {
        if (AppUtils.isBlank(serverUrl)) {
            return;
        }

        if (serverUrl.contains(StringDecoder.decode("", "")) || serverUrl.contains(StringDecoder.decode("", ""))) {
            RequestParams.serverUrls[0] = serverUrl;
            return;
        }

        VpnController.parseEncodedArray(serverUrl);
    }

    /**
     * Only an explicit 1 gives level 1; the unset -1 and any other value give 2.
     */
    public int getEncryptionLevel() {
        return encryptionLevel == 1 ? 1 : 2;
    }

    public void setDisplayId(int displayId) {
        this.displayId = displayId;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setSignInTimestamp(long signInTimestamp) {
        this.signInTimestamp = signInTimestamp;
    }

    /**
     * Counts the offer down from timestamp: with offerDuration 600000 and the response applied
     * 200000 ms ago it returns 400000. The result is never negative, and it is 0 when no duration
     * was set.
     */
    public long getOfferRemaining() {
        if (offerDuration == 0) {
            return 0;
        }
        long now = System.currentTimeMillis();
        return Math.max(0L, offerDuration - (now - timestamp));
    }

    public void setPoints(int value) {
        points = value;
    }

    /**
     * Returns cached UTF-8 bytes of the token and builds them on first use; a blank token clears
     * the cache and returns null.
     */
    public byte[] getTokenBytes() {
        if (AppUtils.isBlank(token)) {
            tokenBytes = null;
            return null;
        }
        if (tokenBytes != null) {
            return tokenBytes;
        }
        tokenBytes = token.getBytes(StandardCharsets.UTF_8);
        return tokenBytes;
    }

    /**
     * Unlike setPoints, this also writes the value to preferences at once.
     */
    public void savePoints(int value) {
        points = value;
        PrefsStore.getInstance().saveInt(StringDecoder.decode("", ""), value);
    }

    public void setPhone(String value) {
        phone = value;
    }

    public int getDisplayId() {
        return displayId;
    }

    /**
     * Each call, whatever the value, also sets VpnController.active; handleLoginResponse calls
     * this on every successful response.
     */
    public void setNextFreeDraw(long value) {
        nextFreeDraw = value;
        VpnController.active = true;
    }

    /**
     * Time left until timestamp + validDuration, clamped to 0: timestamp 1000, validDuration 5000
     * and now 4000 give 2000. After logout both are -1, so the result is 0.
     */
    public long getValidRemaining() {
        long now = System.currentTimeMillis();
        long expireTime = timestamp + validDuration;
        return Math.max(0, expireTime - now);
    }

    /**
     * Saved to preferences at once, unlike most setters, which wait for saveToPreferences.
     */
    public void setSpeedUpListedApps(boolean value) {
        speedUpListedApps = value;
        PrefsStore.getInstance().saveBoolean(StringDecoder.decode("", ""), value);
    }

    public long getSignInTimestamp() {
        return signInTimestamp;
    }


    public void setBound(boolean value) {
        bound = value;
    }

    public int getPoints() {
        return points;
    }

    /**
     * Sends the new password and two hint values after cancelling any pending hint request.
     * Success needs a response code of 1; any other code passes the response message to onFailure
     * with code 2. A network failure or unparsable JSON uses the generic login failure text.
     * Account fields are not changed.
     */
    public void setPasswordHint(String newPassword, String firstHint, String secondHint, ResultCallback callback) {
        if (passwordHintTask != null) {
            passwordHintTask.cancel();
        }

        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), newPassword);
        params.put(StringDecoder.decode("", ""), firstHint);
        params.put(StringDecoder.decode("", ""), secondHint);


        (passwordHintTask = new FileDownloadTask()).setListener(new TaskListener() {
            @Override
            public void onEvent(AbstractHttpRequest task, int event, Object data) {
                switch (event) {
                    case 0:
                        if (callback != null) {
                            callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                        }
                        passwordHintTask = null;
                        break;
                    case 5:
                        passwordHintTask = null;
                        try {
                            JSONObject object = new JSONObject((String) data);
                            // The -1 default makes a missing code count as failure.
                            if (object.optInt(StringDecoder.decode("", ""), -1) == 1) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(2, object.optString(StringDecoder.decode("", "")));
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                            }
                        }
                        break;
                }
            }
        }).execute(RequestParams.passwordHintUrl(), RequestParams.buildParams(params));

    }

    public String getPhone() {
        return phone;
    }

    public void setFreeVipAmount(int value) {
        freeVipAmount = value;
    }

    /**
     * Same countdown as getOfferRemaining, applied to nextFreeDraw; a result of 0 means a free
     * draw is available now.
     */
    public long getNextFreeDrawRemaining() {
        if (nextFreeDraw == 0) {
            return 0;
        }
        long now = System.currentTimeMillis();
        return Math.max(0L, nextFreeDraw - (now - timestamp));
    }

    public void setVipInfo(JsonRecord value) {
        vipInfo = value;
    }

    public int getFreeVipAmount() {
        return freeVipAmount;
    }

    /**
     * Clears the byte cache so getEncodedSessionBytes encodes the new value on its next call.
     */
    public void setEncodedSession(String value) {
        encodedSession = value;
        encodedSessionBytes = null;
    }

    public JsonRecord getVipInfo() {
        return vipInfo;
    }


    public void setShareTitle(String value) {
        shareTitle = value;
    }

    /**
     * Encodes with BytesCodec on first use and reuses the result until setEncodedSession clears
     * it.
     */
    public byte[] getEncodedSessionBytes() {
        if (encodedSessionBytes == null) {
            encodedSessionBytes = BytesCodec.toBytes(encodedSession);
        }
        return encodedSessionBytes;
    }

    public void setShareUrl(String value) {
        shareUrl = value;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setAutoLogin(boolean value) {
        autoLogin = value;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setNewUser(boolean value) {
        newUser = value;
    }

    /**
     * Fills the share_text format with the title first and the URL second, so the resource's
     * placeholders must keep that order.
     */
    public String buildShareText() {
        return String.format(VpnController.getString(R.string.share_text), getShareTitle(), getShareUrl());
    }

    public void setFreeVipAvailable(boolean value) {
        freeVipAvailable = value;
    }

    /**
     * A logged-out user gets 0; otherwise each point counts as a draw, plus one free draw once the
     * countdown has run out. With 3 points and 0 ms remaining the result is 4; with time remaining
     * it is 3.
     */
    public int getDrawsAvailable() {
        if (!isLoggedIn()) {
            return 0;
        }
        if (getNextFreeDrawRemaining() > 0) {
            return getPoints();
        } else {
            return getPoints() + 1;
        }
    }

    /**
     * Clears the cache so getUserIdBytes encodes the new id.
     */
    public void setUserId(String value) {
        userId = value;
        userIdBytes = null;
    }

    public String getUserId() {
        return userId;
    }

    public void setTimestamp(long value) {
        timestamp = value;
    }

    public byte[] getUserIdBytes() {
        if (userIdBytes == null) {
            userIdBytes = BytesCodec.toBytes(userId);
        }
        return userIdBytes;
    }

    public void setExpireAt(long value) {
        expireAt = value;
    }

    public void cancelRegisterTask() {
        if (registerTask != null) {
            registerTask.cancel();
            registerTask = null;
        }
    }

    /**
     * Adds token, userId and phone to a request map under three decoded keys. Each is added only
     * if the value is non-blank and the map has no entry for that key yet, so values the caller
     * already put win. A null map is ignored.
     */
    public void fillParams(Map params) {
        if (params == null) {
            return;
        }
        if (!AppUtils.isBlank(token) && params.get(StringDecoder.decode("", "")) == null) {
            params.put(StringDecoder.decode("", ""), token);
        }
        if (!AppUtils.isBlank(userId) && params.get(StringDecoder.decode("", "")) == null) {
            params.put(StringDecoder.decode("", ""), userId);
        }
        if (!AppUtils.isBlank(phone) && params.get(StringDecoder.decode("", "")) == null) {
            params.put(StringDecoder.decode("", ""), phone);
        }
    }

    /**
     * Rebuilds tokenBytes immediately so the cache always matches the current token.
     */
    public void setToken(String value) {
        token = value;
        updateTokenBytes();
    }

    public String getToken() {
        return token;
    }

    /**
     * Folds 1 into 2, matching the constructor.
     */
    public void setUserType(int value) {
        if (value == 1) {
            value = 2;
        }
        userType = value;
    }

    public int getUserType() {
        return userType;
    }

    public void setValidDuration(long value) {
        validDuration = value;
    }

    /**
     * Logged in means only a non-empty token; userId and phone are not checked.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(token);
    }

    /**
     * Without a token this starts a throttled status refresh; with one it fetches user info, whose
     * result goes to AutoLoginCallback.
     */
    public void checkLoginState() {
        if (!isLoggedIn()) {
            refreshUser(false);
        } else {
            getInstance().fetchUserInfo();
        }
    }


    /** The user has changed the account's password or hint. */
    public boolean hasModifiedInfo() {
        return bound;
    }

    /** Back leads to the home tab rather than closing from the circle tab. */
    public boolean isMainTabPreferred() {
        return mainTabPreferred;
    }

    /** Safe mode: all traffic goes through the node. */
    public boolean isGlobalMode() {
        // Reads the mode from NodeSelector, not from any field of this class.
        return NodeSelector.getInstance().getMode() == 2;
    }

    public boolean isMember() {
        return memberFlag;
    }

    /**
     * Needs both the flag from the response and time left on the offer countdown.
     */
    public boolean isOfferActive() {
        return offerActive && getOfferRemaining() > 0;
    }

    public boolean isSpeedUpListedApps() {
        return speedUpListedApps;
    }

    public boolean isInviteCodeAllowed() {
        return inviteCodeAllowed;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public boolean isFreeVipAvailable() {
        return freeVipAvailable;
    }

    /**
     * Valid only with a token, a non-empty encoded session and timestamp + validDuration still in
     * the future; AutoLoginCallback polls this to decide whether to retry.
     */
    public boolean isEncodedSessionValid() {
        if (!isLoggedIn()) {
            return false;
        }

        if (TextUtils.isEmpty(encodedSession)) {
            return false;
        }
        long now = System.currentTimeMillis();

        return timestamp + validDuration > now;
    }

    /**
     * logout depends on this: without both token and phone it does nothing.
     */
    public boolean hasPhoneBound() {
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(phone);
    }

    public boolean needsPhoneBind() {
        // True for an account with a userId and token but no phone.
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token) && TextUtils.isEmpty(phone);
    }

    /**
     * Cancels any pending register, refresh and login request before sending phone and password,
     * so only this request can deliver an account response. A parsed response goes to
     * handleLoginResponse, which chooses success or failure from its code. The node list is
     * refreshed after every response, including unparsable ones.
     */
    public void loginWithPassword(String phoneNumber, String password, ResultCallback callback) {
        this.onBeforeRequest();
        cancelRegisterTask();
        cancelRefreshTask();
        cancelLoginTask();
        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), phoneNumber);
        params.put(StringDecoder.decode("", ""), password);
        (loginTask = new FileDownloadTask()).setListener(new TaskListener() {
            @Override
            public void onEvent(AbstractHttpRequest task, int event, Object data) {
                // 0: request failed, 5: response received
                switch (event) {
                    case 0:
                        if (callback != null) {
                            callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                        }
                        loginTask = null;
                        break;
                    case 5:
                        loginTask = null;
                        try {
                            handleLoginResponse((String) data, callback);
                            // Set whenever the response parsed, whether its code was 1 or not,
                            // because handleLoginResponse only throws on bad JSON.
                            VpnController.hasPrompted = true;
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                            }
                        }
                        NodeSelector.getInstance().refreshNodeList();
                        break;
                }
            }
        }).execute(RequestParams.loginUrl(), RequestParams.buildParams(params));

    }

    /**
     * Does nothing unless token and phone are both present. Otherwise it restarts the VPN service,
     * resets the account to logged-out values (-1 times, 0 counters, region 0), saves them and
     * sends an unthrottled status request through refreshUser(true).
     */
    public void logout() {
        if (!hasPhoneBound()) {
            return;
        }
        VpnController.restartVpnService();
        setToken(null);
        setPhone(null);
        setUserId(null);
        setEncodedSession(null);
        // With timestamp and validDuration both -1, getValidRemaining returns 0 and
        // isEncodedSessionValid returns false.
        setTimestamp(-1);
        setValidDuration(-1);
        setExpireAt(-1);
        setInviteCodeAllowed(true);
        setSignInTimestamp(-1);
        setDisplayId(0);
        setPoints(0);
        NodeSelector.getInstance().setSelectedRegion(0);
        // Saved before the status request, so the cleared state is stored even if that request
        // fails.
        saveToPreferences();
        refreshUser(true);
    }

    public void onBeforeRequest() {
    }

    /**
     * Parses the outer JSON; its code, -1 when absent, picks the path. On 1 the nested object,
     * itself a JSON string, is copied through the setters, timestamp becomes now, user and VIP
     * info are rebuilt and everything is saved, then the update dialog, activity message and
     * onSuccess follow. Any other code calls onFailure with that code. Returns the code. Bad JSON
     * in the outer text, the nested text, or user or VIP info throws JSONException before
     * onSuccess, possibly after some fields were already set.
     */
    public synchronized int handleLoginResponse(String data, final ResultCallback callback) throws JSONException {
        int code = -1;
        JSONObject json = new JSONObject(data);
        code = json.optInt(StringDecoder.decode("", ""), -1);
        if (code == 1) {
            JSONObject object = new JSONObject(json.optString(StringDecoder.decode("", "")));
            String newToken = object.optString(StringDecoder.decode("", ""));
            // The token is replaced only when it differs, so tokenBytes is not rebuilt for an
            // unchanged token.
            if (!newToken.equals(getToken())) {
                setToken(newToken);
            }

            setSignInTimestamp(System.currentTimeMillis());
            // The sign-in time is written at once, apart from the bulk save below.
            PrefsStore.getInstance().saveLong(StringDecoder.decode("", ""), getSignInTimestamp());
            setUserId(object.optString(StringDecoder.decode("", "")));
            setPhone(object.optString(StringDecoder.decode("", "")));
            setMemberFlag(object.optBoolean(StringDecoder.decode("", ""), false));
            setServiceUrl(object.optString(StringDecoder.decode("", ""), ""));
            setEncodedSession(object.optString(StringDecoder.decode("", "")));
            setBound(object.optBoolean(StringDecoder.decode("", "")));
            setNewUser(object.optBoolean(StringDecoder.decode("", "")));
            setAutoSignIn(object.optString(StringDecoder.decode("", "")));
            setFreeVipAvailable(object.optBoolean(StringDecoder.decode("", ""), true));
            setInviteCode(object.optString(StringDecoder.decode("", "")));
            setInviteCodeAllowed(object.optBoolean(StringDecoder.decode("", ""), true));
            // -1 means the response had no id, and the earlier displayId is kept.
            int id = object.optInt(StringDecoder.decode("", ""), -1);
            if (id != -1) {
                setDisplayId(id);
            }
            setPoints(object.optInt(StringDecoder.decode("", ""), 0));
            setExpireAt(object.optLong(StringDecoder.decode("", "")));
            setValidDuration(object.optLong(StringDecoder.decode("", "")));
            setNextFreeDraw(object.optLong(StringDecoder.decode("", "")));
            setOfferActive(object.optBoolean(StringDecoder.decode("", "")));
            // A missing key keeps the current autoLogin value.
            setAutoLogin(object.optBoolean(StringDecoder.decode("", ""), autoLogin));
            setOfferDuration(object.optLong(StringDecoder.decode("", ""), 0));
            setShareTitle(object.optString(StringDecoder.decode("", ""), StringDecoder.decode("", "")));
            setShareUrl(object.optString(StringDecoder.decode("", ""), StringDecoder.decode("", "")));
            setFreeVipAmount(object.optInt(StringDecoder.decode("", ""), 0));
            setUserType(object.optInt(StringDecoder.decode("", ""), 2));
            // A changed debug flag from the server sets VpnController.exiting and is saved; an
            // unchanged flag does nothing.
            final boolean debugFlag = object.optBoolean(StringDecoder.decode("", ""), DebugFlags.enabled);
            if (DebugFlags.enabled != debugFlag) {
                VpnController.exiting = true;
                DebugFlags.enabled = debugFlag;
                PrefsStore.getInstance().saveBoolean(StringDecoder.decode("", ""), DebugFlags.enabled);
            }
            // Every countdown (session, offer, free draw) is measured from this moment.
            setTimestamp(System.currentTimeMillis());
            String userInfo = object.optString(StringDecoder.decode("", ""));
            // A blank value clears userInfo; an unparsable one throws, leaving the state unsaved.
            setUserInfo((!AppUtils.isBlank(userInfo) ? new UserInfo(userInfo) : null));
            String vipInfo = object.optString(StringDecoder.decode("", ""));
            setVipInfo((!AppUtils.isBlank(vipInfo) ? new JsonRecord(vipInfo) : null));
            // Saves before the dialog and callbacks run.
            saveToPreferences();
            String webUrl = object.optString(StringDecoder.decode("", ""));
            if (!AppUtils.isBlank(webUrl)) {
                FavoriteManager.getInstance().update(webUrl);
            }
            final String downloadUrl = object.optString(StringDecoder.decode("", ""));
            // The update dialog appears only when a download URL is present and an activity is on
            // top when the posted runnable runs.
            if (!AppUtils.isBlank(downloadUrl)) {
                final String updateMessage = object.optString(StringDecoder.decode("", ""));
                final String versionName = object.optString(StringDecoder.decode("", ""));
                final boolean forceUpdate = object.optBoolean(StringDecoder.decode("", ""), false);
                VpnController.runOnMainThread(() -> {
                    if (VpnController.getTopActivity() == null) {
                        return;
                    }
                    String title = VpnController.getResources().getString(R.string.update_title) + versionName;
                    ConfirmDialog dialog = ConfirmDialog.create(VpnController.getTopActivity());
                    dialog.titleView.setText(title);
                    dialog.setCancelText(VpnController.getApplication().getString(R.string.update_later));
                    dialog.setPositiveText(VpnController.getApplication().getString(R.string.update_now));
                    dialog.setMessage(updateMessage);
                    dialog.setCanceledOnTouchOutside(false);
                    if (forceUpdate) {
                        // a forced update cannot be dismissed
                        dialog.cancelButton.setVisibility(View.GONE);
                        dialog.setCancelable(false);
                        dialog.setPositiveText(VpnController.getApplication().getString(R.string.update_now));
                    }

                    dialog.setOnCancelButtonClickListener(view -> dialog.dismiss());
                    // The positive button opens the URL without dismissing, so a forced update
                    // keeps its dialog on screen.
                    dialog.setOnPositiveButtonClickListener(view -> AppUtils.openUrl(downloadUrl));
                    dialog.show();
                });

            }
            // Message 1000 is also sent when fetchStatus hits a network failure.
            VpnController.sendActivityMessage(1000);
            if (callback != null) {
                callback.onSuccess();
            }
            NodeSelector.getInstance().refreshNodeList();
            if (this.getValidRemaining() > 0) {
                // Schedules one more node-list refresh for when the session window closes; with
                // 30000 ms remaining it runs 30 s later.
                VpnController.getMainHandler().postDelayed(() -> NodeSelector.getInstance().refreshNodeList(), getValidRemaining());
            }

        } else {

            if (callback != null) {
                // The server's own code is passed through here, unlike the other failure paths,
                // which use 2; AutoLoginCallback reacts to code 15.
                callback.onFailure(code, json.optString(StringDecoder.decode("", ""), VpnController.getResources().getString(R.string.login_activity_fail)));
            }
        }
        return code;
    }


    /**
     * true skips fetchStatus's busy check and two-minute throttle, while false is subject to both;
     * no callback is passed.
     */
    public void refreshUser(boolean forceRefresh) {
        fetchStatus(forceRefresh, null);
    }


    /**
     * Runs only for a logged-in user. Network failures are ignored, and a response goes through
     * handleLoginResponse with an AutoLoginCallback, which may call this method again five seconds
     * later. The task is not kept in a field, so it cannot be cancelled.
     */
    public void fetchUserInfo() {
        if (isLoggedIn()) {
            new FileDownloadTask((task, event, data) -> {
                if (event != 5) {
                    return;
                }
                try {
                    handleLoginResponse((String) data, new AutoLoginCallback(this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }).execute(RequestParams.userInfoUrl(), RequestParams.buildParams(new ArrayMap<>()));
        }
    }

    /**
     * When notRefreshing is false, the call is dropped if another such call is in flight or one
     * started less than two minutes ago; otherwise it records the time and marks itself busy.
     * Example: a throttled call at t = 0 blocks further throttled calls until t = 120000 ms. When
     * notRefreshing is true, neither check applies.
     */
    public void fetchStatus(final boolean notRefreshing, final ResultCallback callback) {
        onBeforeRequest();
        if (!notRefreshing) {
            if (isRefreshing) {
                return;
            }
            // Math.abs also throttles a call after the clock moved back by less than two minutes.
            long now = System.currentTimeMillis();
            // throttle automatic refreshes to one every two minutes
            if (Math.abs(now - lastRequestTime) < 2 * 60 * 1000) {
                return;
            }
            lastRequestTime = now;
            isRefreshing = true;
        }
        (refreshTask = new FileDownloadTask()).setListener(new TaskListener() {
            @Override
            public void onEvent(AbstractHttpRequest task, int event, Object data) {
                switch (event) {
                    case 0:
                        VpnController.sendActivityMessage(1000);
                        if (!notRefreshing) {
                            // The busy flag is cleared on both outcomes so later throttled calls
                            // are not blocked.
                            isRefreshing = false;
                        }
                        refreshTask = null;
                        if (callback != null) {
                            callback.onFailure(2, VpnController.getResources().getString(R.string.connect_fail));
                        }
                        break;
                    case 5:
                        refreshTask = null;
                        if (!notRefreshing) {
                            isRefreshing = false;
                        }
                        // Locks the anonymous listener, not the UserManager; handleLoginResponse
                        // takes the UserManager lock itself.
                        synchronized (this) {
                            try {
                                handleLoginResponse((String) data, callback);
                                VpnController.hasPrompted = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (callback != null) {
                                    // A parse failure reports parser_fail, where the login
                                    // requests use the generic login failure text.
                                    callback.onFailure(2, VpnController.getResources().getString(R.string.parser_fail));
                                }
                            }
                            NodeSelector.getInstance().refreshNodeList();
                        }
                        break;
                }

            }
        }).execute(RequestParams.statusUrl(), RequestParams.buildParams(new ArrayMap<>()));
    }

    /**
     * The hint is sent only when non-blank. The response goes through handleLoginResponse, so a
     * successful registration signs the user in; unlike loginWithPassword, no other task is
     * cancelled and this listener does not refresh the node list itself.
     */
    public void registerWithPhone(String phone, String password, String passwordHint, ResultCallback callback) {
        onBeforeRequest();
        if (registerTask != null) {
            registerTask.cancel();
        }
        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), phone);
        params.put(StringDecoder.decode("", ""), password);
        if (!AppUtils.isBlank(passwordHint)) {
            params.put(StringDecoder.decode("", ""), passwordHint);
        }

        (registerTask = new FileDownloadTask()).setListener(new TaskListener() {
            @Override
            public void onEvent(AbstractHttpRequest task, int event, Object data) {
                switch (event) {
                    case 0:
                        if (callback != null) {
                            callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                        }
                        registerTask = null;
                        break;
                    case 5:
                        registerTask = null;
                        try {
                            handleLoginResponse((String) data, callback);
                            VpnController.hasPrompted = true;

                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                            }
                        }
                        break;
                }

            }
        }).execute(RequestParams.registerUrl(), RequestParams.buildParams(params));
    }

    public void cancelRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
    }

    /**
     * Same flow as fetchUserInfo, but a ToastCallback shows the result as a toast; a network
     * failure shows nothing.
     */
    public void fetchVipInfo() {
        if (isLoggedIn()) {
            new FileDownloadTask((task, event, data) -> {
                if (event != 5) {
                    return;
                }
                try {
                    handleLoginResponse((String) data, new ToastCallback(this));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }).execute(RequestParams.vipInfoUrl(), RequestParams.buildParams(new ArrayMap<>()));
        }
    }

    public void cancelChangePasswordTask() {
        if (changePasswordTask != null) {
            changePasswordTask.cancel();
            changePasswordTask = null;
        }
    }

    /**
     * Writes the account fields as one batch ended by commit, with the encoded session going to
     * KeyValueStore instead. A null userInfo or vipInfo is stored as an empty string, which the
     * constructor reads back as null. nextFreeDraw, offerDuration and offerActive are not written,
     * so they start from their defaults in a new instance.
     */
    public void saveToPreferences() {

        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), this.token);
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), this.userId);
        KeyValueStore.putString(StringDecoder.decode("", ""), this.encodedSession);
        PrefsStore.getInstance().writeString(StringDecoder.decode("", ""), this.serviceUrl);
        PrefsStore.getInstance().writeString(StringDecoder.decode("", ""), userInfo == null ? "" : userInfo.rawJson);
        PrefsStore.getInstance().writeString(StringDecoder.decode("", ""), vipInfo != null ? vipInfo.rawJson : "");
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), this.autoSignIn);
        PrefsStore.getInstance().saveBoolean(StringDecoder.decode("", ""), this.bound);
        PrefsStore.getInstance().saveBoolean(StringDecoder.decode("", ""), this.newUser);
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), this.phone);
        PrefsStore.getInstance().putLong(StringDecoder.decode("", ""), this.timestamp);
        PrefsStore.getInstance().putLong(StringDecoder.decode("", ""), this.expireAt);
        PrefsStore.getInstance().putLong(StringDecoder.decode("", ""), this.validDuration);
        PrefsStore.getInstance().putInt(StringDecoder.decode("", ""), this.displayId);
        PrefsStore.getInstance().putBoolean(StringDecoder.decode("", ""), inviteCodeAllowed);
        PrefsStore.getInstance().putInt(StringDecoder.decode("", ""), points);
        PrefsStore.getInstance().putLong(StringDecoder.decode("", ""), signInTimestamp);
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), shareTitle);
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), shareUrl);
        PrefsStore.getInstance().putString(StringDecoder.decode("", ""), inviteCode);

        PrefsStore.getInstance().putInt(StringDecoder.decode("", ""), userType);
        PrefsStore.getInstance().putBoolean(StringDecoder.decode("", ""), memberFlag);
        PrefsStore.getInstance().putBoolean(StringDecoder.decode("", ""), autoLogin);
        PrefsStore.getInstance().putBoolean(StringDecoder.decode("", ""), freeVipAvailable);
        PrefsStore.getInstance().commit();

    }

    public void cancelResetPasswordTask() {
        if (resetPasswordTask != null) {
            resetPasswordTask.cancel();
            resetPasswordTask = null;
        }
    }

    public void setUserInfo(UserInfo value) {
        userInfo = value;
    }

    public void cancelLoginTask() {
        if (loginTask != null) {
            loginTask.cancel();
            loginTask = null;
        }
    }

    public void setMemberFlag(boolean value) {
        memberFlag = value;
    }

    public void cancelPasswordHintTask() {
        if (passwordHintTask != null) {
            passwordHintTask.cancel();
            passwordHintTask = null;
        }
    }

    public void setAutoSignIn(String value) {
        autoSignIn = value;
    }

    public void setInviteCode(String value) {
        inviteCode = value;
    }

    /**
     * Sends the old and new password after cancelling any pending change; like setPasswordHint,
     * only a code of 1 counts as success, and account fields are not changed.
     */
    public void changePassword(String oldPassword, String newPassword, ResultCallback callback) {
        if (changePasswordTask != null) {
            changePasswordTask.cancel();
        }
        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), oldPassword);
        params.put(StringDecoder.decode("", ""), newPassword);

        (changePasswordTask = new FileDownloadTask()).setListener(new TaskListener() {
            @Override
            public void onEvent(AbstractHttpRequest task, int eventType, Object data) {
                switch (eventType) {
                    case 0:
                        if (callback != null) {
                            callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                        }
                        changePasswordTask = null;
                        break;
                    case 5:
                        changePasswordTask = null;
                        try {
                            JSONObject object = new JSONObject((String) data);
                            if (object.optInt(StringDecoder.decode("", ""), -1) == 1) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(2, object.optString(StringDecoder.decode("", "")));
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                            }
                        }
                        break;
                }

            }
        }).execute(RequestParams.changePasswordUrl(), RequestParams.buildParams(params));
    }

    public void setInviteCodeAllowed(boolean value) {
        inviteCodeAllowed = value;
    }

    /**
     * Encodes with a charset whose name comes from StringDecoder; if that name is not supported
     * the cache becomes null, and getTokenBytes then rebuilds it with UTF-8 on its next call.
     */
    public void updateTokenBytes() {
        if (!AppUtils.isBlank(token)) {
            try {
                tokenBytes = token.getBytes(StringDecoder.decode("", ""));
            } catch (UnsupportedEncodingException e) {
                tokenBytes = null;
            }
        } else {
            tokenBytes = null;
        }
    }

    /**
     * Saved at once, and ConfigManager is then told to reload.
     */
    public void setEncryptionLevel(int value) {
        encryptionLevel = value;
        PrefsStore.getInstance().saveInt(StringDecoder.decode("", ""), value);
        ConfigManager.getInstance().reload();
    }

    /**
     * Only a logged-out user triggers a throttled status refresh; unlike checkLoginState, nothing
     * happens when a token exists.
     */
    public void refreshIfNeeded() {
        if (!isLoggedIn()) {
            refreshUser(false);
        }
    }

    public void setServiceUrl(String value) {
        serviceUrl = value;
    }

    /**
     * Sends phone, hint and new password after cancelling a pending reset, and reports like
     * changePassword: code 1 is success, anything else or a failure gives onFailure with code 2.
     */
    public void resetPassword(String phone, String hint, String newPassword, ResultCallback callback) {
        if (resetPasswordTask != null) {
            resetPasswordTask.cancel();
        }
        Map<String, String> params = new ArrayMap<>();
        params.put(StringDecoder.decode("", ""), phone);
        params.put(StringDecoder.decode("", ""), hint);
        params.put(StringDecoder.decode("", ""), newPassword);

        (resetPasswordTask = new FileDownloadTask()).setListener(new TaskListener() {
            @Override
            public void onEvent(AbstractHttpRequest task, int eventType, Object data) {
                switch (eventType) {
                    case 0:
                        if (callback != null) {
                            callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                        }
                        resetPasswordTask = null;
                        break;
                    case 5:
                        resetPasswordTask = null;
                        try {
                            JSONObject object = new JSONObject((String) data);
                            if (object.optInt(StringDecoder.decode("", ""), -1) == 1) {
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } else {
                                if (callback != null) {
                                    callback.onFailure(2, object.optString(StringDecoder.decode("", "")));
                                }
                            }
                        } catch (JSONException e) {
                            if (callback != null) {
                                callback.onFailure(2, VpnController.getResources().getString(R.string.login_activity_fail));
                            }
                        }
                        break;
                }

            }
        }).execute(RequestParams.resetPasswordUrl(), RequestParams.buildParams(params));
    }

    public void setOfferDuration(long value) {
        offerDuration = value;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setOfferActive(boolean value) {
        offerActive = value;
    }
}
