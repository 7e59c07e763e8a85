/*
 * Static hub of process-wide state and helpers for a VPN client app: it keeps the Application, a
 * main-thread Handler and many status flags that every caller shares. Startup runs setApplication,
 * initialize and then verifyAndStart. verifyAndStart checks integrity, may fetch a server address,
 * then calls initializeServices to load user, node, host-list and config data on a background
 * worker. The connect path runs connectWithAccountCheck, then ensureAccountThenStart, then
 * startVpnWithNodeCheck; each step waits on async callbacks before handing off and finally starts
 * LchaService. Other helpers route messages to the top tracked activity, show dialogs and manage a
 * hidden WebView's timers.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.drarobex.main.BaseActivity;
import com.drarobex.main.LchaService;
import com.drarobex.main.activity.DrarobexChargeActivity;
import com.drarobex.main.activity.MainActivity;
import com.drarobex.main.util.Signature;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class VpnController {

    /**
     * Set by setApplication; most helpers here dereference it, so they must not run before that
     * call.
     */
    public static Application application;
    public static AtomicInteger activeCount = new AtomicInteger(0);


    public static boolean stopped = false;
    public static boolean ready = false;
    public static boolean connecting = false;

    public static boolean hasPrompted = false;
    public static boolean pendingStart = false;
    public static boolean notified = false;
    public static AtomicInteger pendingRequestCode = new AtomicInteger(0);

    /**
     * Created in setApplication with the no-argument Handler constructor, so it binds to the
     * looper of the calling thread; exitApp treats null as not yet initialized.
     */
    public static Handler mainHandler;
    public static boolean pagerAtLeftEdge = true;
    /**
     * When set, fetchServerInfo binds its socket and protects it through this service, so the
     * probe goes around the VPN tunnel.
     */
    public static volatile LchaService vpnService;
    public static volatile boolean active;
    /**
     * Read through isVpnActive and written here by setVpnActive; volatile so other threads see
     * updates without locking.
     */
    public static volatile boolean vpnActive = false;
    //被禁止
    public static boolean blocked = false;

    public static boolean initialized;
    /**
     * Null means not loaded yet: matchesAllowedSuffix then allows every url, and readHostList is
     * allowed to load.
     */
    public static String[] allowedSuffixes;
    /**
     * Cached pixel height; zero or less means it has not been looked up yet.
     */
    public static int statusBarHeight;
    //客服有未读消息（红点）
    public static boolean serviceNotice;
    public static boolean exiting;

    /**
     * Created lazily on the main thread in initializeServices; pauseWebTimers and resumeWebTimers
     * do nothing while it is null.
     */
    public static WebView backgroundWebView;
    /**
     * Records whether pauseTimers was called, so pause and resume each act only once per
     * transition.
     */
    public static boolean timersPaused = false;

    public static boolean autoRestart = true;
    public static int errorCount = 0;

    /**
     * Plain suffix match on the whole string: with the list {".com"}, "a.com" matches but
     * "a.com/x" does not. An empty loaded list rejects every url, while a blank line in the list
     * matches every url.
     */
    public static boolean matchesAllowedSuffix(String url) {
        if (allowedSuffixes == null) {
            return true;
        }
        for (String suffix : allowedSuffixes) {
            if (url.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    public static void exitApp() {
        // 如果是初始化前调用退出，则尝试直接强制退出进程
        if (mainHandler == null) {
            // Before setApplication there is neither a handler nor an Application, so the process
            // is killed at once.
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        // 清理通知
        getApplication().getSystemService(NotificationManager.class).cancelAll();
        // 延迟退出进程
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 100 ms after posting on the main handler, after the cancelAll call above
                // has already been issued.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 100);


    }

    public static Handler getMainHandler() {
        return mainHandler;
    }


    /**
     * 客服是否有未读消息（红点）
     *
     * @return
     */
    public static boolean hasServiceNotice() {
        // Reads the persisted flag that setServiceNotice writes, defaulting to false when absent;
        // the in-memory serviceNotice field is not consulted.
        return PrefsStore.getInstance().getBoolean(StringDecoder.decode("", ""), false);
    }

    /**
     * Load the allowed host suffix list, downloading it first if missing.
     */
    public static void loadHostList() {
        // The file sits under the app's private files directory; this one path is used for the
        // existence check, the download target and the read.
        final String hostListPath = application.getFilesDir() + StringDecoder.decode("", "");
        if (FileUtils.exists(hostListPath)) {
            readHostList(hostListPath);
        } else {
            FileDownloadTask downloadTask = new FileDownloadTask();
            // Only status 7 is handled, the download-complete case per the inline note; any other
            // status leaves allowedSuffixes null, so matching stays allow-all.
            downloadTask.setCallback((request, status, body) -> {
                switch (status) {
                    case 7:
                        //下载完成
                        readHostList(hostListPath);
                        break;

                }
            });
            // The download runs with decoding disabled on the task and writes to the same path
            // that readHostList later opens.
            downloadTask.setDecodeEnabled(false).download(RequestParams.getHostListUrl(), hostListPath);
        }
    }

    public static void readHostList(String path) {
        // Loads at most once: a non-null list returns early, so a later change to the file has no
        // effect while the field stays set.
        if (allowedSuffixes != null) {
            return;
        }
        BufferedReader reader = null;
        InputStream is = null;
        try {
            // Lines collect in a temporary list and are assigned only after the whole file is
            // read, so a read error leaves allowedSuffixes null rather than partial.
            final var list = new ArrayList<String>();
            is = new FileInputStream(path);
            reader = new BufferedReader(new InputStreamReader(is
                    , Charset.forName(StringDecoder.decode("", "")).newDecoder()));
            String line;
            while ((line = reader.readLine()) != null) {
                list.add(line);
            }
            // Each line becomes one suffix exactly as read, blank lines included.
            allowedSuffixes = list.toArray(new String[0]);
        } catch (Throwable ignored) {

        } finally {
            // Both streams are closed in finally, whether or not reading succeeded.
            AppUtils.closeQuietly(is, reader);
        }
    }

    //解析信息
    public static ArrayList parseTagAttributes(String xmlTagData) throws IOException, XmlPullParserException {
        // Pull-parses the string. For each start tag whose name equals one decoded tag name, it
        // collects the value of one decoded attribute; a matching tag without that attribute adds
        // null.
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(xmlTagData));

        int eventType = parser.getEventType();
        ArrayList<String> list = new ArrayList<String>();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            // getName is null for non-tag events; calling equals on the decoded constant handles
            // that without throwing.
            String tag = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (StringDecoder.decode("", "").equals(tag)) {
                        list.add(parser.getAttributeValue(null, StringDecoder.decode("", "")));
                    }
                    break;

            }
            // Advancing on every event, matched or not, is what lets the loop reach END_DOCUMENT.
            eventType = parser.next();
        }
        return list;
    }

    //解密数据
    public static synchronized void parseEncodedArray(String encrypted) {

        // Synchronized on the class, so two calls cannot interleave their writes into the shared
        // hosts array. Any failure, such as bad Base64, a failed decrypt or bad JSON, is printed
        // and ignored, and entries already written stay in place.
        try {
            int size;
            // Pipeline: Base64 text to bytes, bytes decrypted by Signature into JSON array text,
            // then its string elements are copied into RequestParams.hosts.
            JSONArray jsonArray = new JSONArray(Signature.decrypt(Base64.decode(encrypted, Base64.DEFAULT)));
            // An empty array writes nothing; with three items, hosts[0] to hosts[2] are replaced
            // and later entries keep their old values.
            if ((size = jsonArray.length()) > 0) {
                for (int i = 0; i < size; i++) {
                    DebugLog.e(jsonArray.getString(i));
                    RequestParams.hosts[i] = jsonArray.getString(i);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取服务端域名信息
     *
     * @param address
     */
    public static void fetchServerInfo(InetSocketAddress address) {
        // A null address is a no-op.
        if (address == null) {
            return;
        }
        Socket socket = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        try {

            socket = new Socket();


            if (vpnService != null) {
                // Binding to port 0 takes an ephemeral local port, so the socket already exists
                // when the VPN service exempts it from the tunnel, before it connects.
                socket.bind(new InetSocketAddress(0));
                vpnService.protect(socket);
            }
            // Connect and each read are limited to 1500 ms; a timeout throws and is caught below.
            socket.connect(address, 1500);
            socket.setSoTimeout(1500);
            outputStream = socket.getOutputStream();
            // Six-byte request: writeIntBigEndian fills bytes 0 to 3 with the value 2, and bytes 4
            // and 5 are set to 4 and 2.
            byte[] packet = new byte[6];
            AppUtils.writeIntBigEndian(packet, 0, 2);
            packet[4] = 4;
            packet[5] = 2;
            outputStream.write(packet);
            inputStream = socket.getInputStream();

            // The reply starts with one length byte, 0 to 255; at end of stream read gives -1, and
            // the negative array size then throws into the catch.
            int length = inputStream.read();
            byte[] buff = new byte[length];
            DebugLog.e(StringDecoder.decode("", "") + length);
            // A single read may return fewer bytes than asked, so the text is used only when it
            // filled exactly length bytes.
            int read = inputStream.read(buff);
            if (read == length) {
                String text = new String(buff, StandardCharsets.UTF_8);
                DebugLog.e(StringDecoder.decode("", "") + text);
                //保存节点信息
                if (!AppUtils.isBlank(text)) {
                    // Non-blank text is both persisted and passed to UserManager as the server
                    // URL.
                    PrefsStore.getInstance().putString(StringDecoder.decode("", ""), text);
                    UserManager.getInstance().setServerUrl(text);
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            AppUtils.closeQuietly(socket, inputStream, outputStream);
        }
    }

    public static boolean isVpnActive() {
        return vpnActive;
    }

    /**
     * 停止web服务定时器
     */
    public static void pauseWebTimers() {
        // Acts only when a WebView exists and its timers are running; WebView.pauseTimers affects
        // every WebView in the process.
        if (backgroundWebView != null && !timersPaused) {
            backgroundWebView.pauseTimers();
            timersPaused = true;
        }
    }

    public static void startServiceIfVpnActive() {
        if (VpnController.isVpnActive()) {
            // Sends LchaService an intent with a decoded action, but only while the VPN flag is
            // set; otherwise nothing happens.
            VpnController.getApplication().startService(
                    new Intent(VpnController.getApplication(), LchaService.class)
                            .setAction(StringDecoder.decode("", "")));
        }
    }

    /**
     * 恢复web服务定时器
     */
    public static void resumeWebTimers() {
        if (backgroundWebView != null && timersPaused) {
            backgroundWebView.resumeTimers();
            timersPaused = false;
        }
    }

    /**
     * 避免线程错乱
     *
     * @param task 待处理事件
     */

    public static final void runOnMainThread(Runnable task) {
        // Compares against the main looper's thread: off it, the task is queued on mainHandler; on
        // it, the task runs synchronously before this returns.
        if (Thread.currentThread() != Looper.getMainLooper().getThread())
            getMainHandler().post(task);
        else {
            task.run(); //如果本来就在主线程上，则不需要切换
        }
    }

    /**
     * 获取状态栏高度
     *
     * @return
     */
    public static int getStatusBarHeight() {
        // Looks up a dimension resource by decoded name, type and package on first use and caches
        // it. If the id is not found, the height stays 0 and the lookup repeats on the next call.
        if (statusBarHeight <= 0) {
            int resourceId = getResources().getIdentifier(StringDecoder.decode("", ""),
                    StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            if (resourceId > 0) {

                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * 发送消息
     */
    public static void sendActivityMessage(int what) {
        // Sends a Message carrying only what to the top tracked activity's handler. Nothing is
        // sent when no activity is tracked, the top one is not a BaseActivity, or its handler is
        // null.
        Activity activity = getTopActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            Message message = new Message();
            message.what = what;
            Handler handler = baseActivity.getHandler();
            if (handler != null) {
                handler.sendMessage(message);
            }
        }
    }

    /**
     * Same routing as sendActivityMessage, with body attached as obj.
     */
    public static void sendActivityMessageWithPayload(int what, Object body) {
        Activity activity = getTopActivity();
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;
            Message message = new Message();
            message.what = what;
            message.obj = body;
            baseActivity.getHandler().sendMessage(message);
        }
    }

    public static void setPagerAtRightEdge(boolean atEdge) {
    }

    public static void setAutoRestart(boolean enabled) {
        autoRestart = enabled;
    }

    /**
     * The home pager is on its first page and still dragged right: the back swipe may start anywhere.
     *
     * @param atEdge
     */
    public static void setPagerAtLeftEdge(boolean atEdge) {
        pagerAtLeftEdge = atEdge;
    }

    /**
     * 客服未读消息标记写入
     *
     * @param status
     */
    public static void setServiceNotice(boolean status) {
        // Updates the in-memory flag and persists the same value under the key that
        // hasServiceNotice reads.
        serviceNotice = status;
        PrefsStore.getInstance().putBoolean(StringDecoder.decode("", ""), status);
    }

    /**
     * 更新Vpn状态
     *
     * @param active
     */
    public static void setVpnActive(boolean active) {
        vpnActive = active;
    }
    /**
     * Button roles are swapped from their labels: the cancel button shows update_vip and opens
     * DrarobexChargeActivity, while the positive button shows give_up_vip and only dismisses.
     */
    public static void showVipUpgradeDialog(Activity activity){
        final ConfirmDialog dialog = ConfirmDialog.create(activity);
        dialog.setTitle(R.string.invite_code_tip);
        dialog.setCancelText(getApplication().getString(R.string.update_vip));
        dialog.setPositiveText(getApplication().getString(R.string.give_up_vip));
        dialog.setMessage(R.string.update_vip_content);
        dialog.setOnCancelButtonClickListener(view -> {
            dialog.dismiss();
            activity.startActivity(new Intent(activity, DrarobexChargeActivity.class));
        });
        dialog.setOnPositiveButtonClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
    }
    /**
     * Non-cancelable, with the cancel button hidden, so the positive button is the only way out;
     * it opens the charge screen with a left-push animation, then dismisses.
     */
    public static void showChargeDialog(Activity activity) {
        final ConfirmDialog dialog = ConfirmDialog.createChargeDialog(activity);

        dialog.setOnPositiveButtonClickListener(view -> {
            activity.startActivity(new Intent(activity, DrarobexChargeActivity.class));
            activity.overridePendingTransition(R.anim.loop_push_left_in, R.anim.loop_push_left_out);
            dialog.dismiss();
        });
        dialog.setCancelable(false);

        dialog.cancelButton.setVisibility(View.GONE);
        dialog.show();

    }
    public static void connectWithAccountCheck(Activity activity) {
        // If the VPN flag is already set, this only re-sends the service intent through
        // restartVpnService; otherwise it checks network and login first.
        if (!VpnController.isVpnActive()) {
            // A network type of -1 is treated as no connection.
            if (NetworkUtils.getNetworkType(VpnController.getApplication()) == -1) {
                Toast.makeText(activity, VpnController.getString(R.string.main_fragment_invalid_network), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!UserManager.getInstance().isLoggedIn()) {
                // 未登录，显示加载中，自动登录
                LoadingDialog.show(activity, R.string.string_loading, null);
                UserManager.getInstance().fetchStatus(true, new ResultCallback() {
                    @Override
                    public void onFailure(int code, String reason) {
                        LoadingDialog.dismiss();
                    }

                    @Override
                    public void onSuccess() {
                        LoadingDialog.dismiss();
                        // Posted through runOnMainThread because the next steps show dialogs and
                        // start activities, and the callback thread is not fixed here.
                        VpnController.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                startVpnFromActivity(activity);
                            }
                        });
                    }
                });
            } else {
                ensureAccountThenStart(activity);
            }

        } else {
            VpnController.restartVpnService();
        }
    }

    public static void startVpnWithNodeCheck(Activity activity) {
        // Needs either a valid encoded session or available free VIP; without either, the charge
        // dialog is shown and nothing starts.
        if (!UserManager.getInstance().isEncodedSessionValid() && !UserManager.getInstance().isFreeVipAvailable()) {
            showChargeDialog(activity);
            return;
        }
        // If no node address is known, the node list is requested first, and VPN preparation
        // happens only in its success callback.
        if (NodeSelector.getInstance().hasNoAddress()) {
            LoadingDialog.show(activity, R.string.node_loading, null);
            NodeSelector.getInstance().requestNodeList(new ResultCallback() {
                @Override
                public void onFailure(int code, String reason) {
                    VpnController.runOnMainThread(() -> {
                        LoadingDialog.dismiss();
                        // This toast is shown on the current top activity, not on the activity
                        // that was passed in.
                        Toast.makeText(VpnController.getTopActivity(), VpnController.getString(R.string.node_fail), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onSuccess() {
                    VpnController.runOnMainThread(() -> {
                        LoadingDialog.dismiss();
                        // Checked again after the load, because a successful request can still
                        // leave no usable address.
                        if (NodeSelector.getInstance().hasNoAddress()) {
                            Toast.makeText(activity, VpnController.getString(R.string.no_node), Toast.LENGTH_SHORT).show();
                        } else {
                            // VpnService.prepare returns an intent while user consent is still
                            // needed; it is launched with request code 102 for the activity's
                            // result handling. A null return means consent exists, so the service
                            // starts directly.
                            Intent intent = VpnService.prepare(activity);
                            if (intent != null) {
                                activity.startActivityForResult(intent, 102);
                            } else {
                                activity.startService(new Intent(activity, LchaService.class).setAction(StringDecoder.decode("", "")));
                            }
                        }
                    });
                }
            });
        } else {
            Intent intent = VpnService.prepare(activity);
            if (intent != null) {
                activity.startActivityForResult(intent, 102);
            } else {
                activity.startService(new Intent(activity, LchaService.class).setAction(StringDecoder.decode("", "")));
            }
        }
    }

    /**
     * 重新启动服务
     */
    public static void restartVpnService() {
        if (isVpnActive()) {
            // Same check and intent as startServiceIfVpnActive.
            VpnController.getApplication().startService(new Intent(VpnController.getApplication(), LchaService.class).setAction(StringDecoder.decode("", "")));
        }
    }

    /**
     * 检测网络和登录状态，并进行处理
     *
     * @param activity
     */
    public static void ensureAccountThenStart(Activity activity) {
        //检测网络
        if (NetworkUtils.getNetworkType(VpnController.getApplication()) == -1) {
            Toast.makeText(activity, VpnController.getString(R.string.main_fragment_invalid_network), Toast.LENGTH_SHORT).show();
            return;
        }
        // Unlike connectWithAccountCheck, a login failure here shows account_auto_register_fail.
        // Both callbacks switch to the main thread before touching the UI.
        if (!UserManager.getInstance().isLoggedIn()) {
            // 未登录，显示加载中，自动登录
            LoadingDialog.show(activity, R.string.account_loading, null);
            UserManager.getInstance().fetchStatus(true, new ResultCallback() {
                @Override
                public void onFailure(int code, String reason) {
                    VpnController.runOnMainThread(() -> {
                        LoadingDialog.dismiss();
                        Toast.makeText(activity, VpnController.getString(R.string.account_auto_register_fail), Toast.LENGTH_SHORT).show();
                    });
                }

                @Override
                public void onSuccess() {
                    VpnController.runOnMainThread(() -> {
                        LoadingDialog.dismiss();
                        startVpnWithNodeCheck(activity);
                    });
                }
            });
        } else {
            startVpnWithNodeCheck(activity);
        }
    }

    /**
     * 初始化vpn服务
     *
     * @param activity
     */
    public static void startVpnFromActivity(Activity activity) {
        // Used as the success target of connectWithAccountCheck's login step; it adds no checks of
        // its own.
        ensureAccountThenStart(activity);
    }

    public static void showFavoriteDialog(String websiteTitle, String websiteUrl, SuccessCallback onSuccess) {
        // Builds the dialog on the top tracked activity and prefills only non-blank values.
        Dialog dialog = new Dialog(getTopActivity(), R.style.dialog_default);
        dialog.setContentView(R.layout.favorite_dialog_layout);
        Button cancel = dialog.findViewById(R.id.favorite_dialog_cancel_button);
        Button confirm = dialog.findViewById(R.id.favorite_dialog_confirm_button);
        EditText title = dialog.findViewById(R.id.favorite_sit_title);
        final EditText url = dialog.findViewById(R.id.favorite_sit_url);
        if (!AppUtils.isBlank(websiteTitle)) {
            title.setText(websiteTitle);
        }
        if (!AppUtils.isBlank(websiteUrl)) {
            url.setText(websiteUrl);
        }
        // Confirm is enabled with white text only when both values are non-blank. This is
        // evaluated once here and again after every edit by the one watcher shared by both fields.
        if (!AppUtils.isBlank(websiteTitle) && !AppUtils.isBlank(websiteUrl)) {
            confirm.setEnabled(true);
            confirm.setTextColor(VpnController.getColor(R.color.white_color));
        } else {
            confirm.setEnabled(false);
            confirm.setTextColor(VpnController.getColor(R.color.grey1_color));
        }
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!AppUtils.isBlank(title.getText().toString()) && !AppUtils.isBlank(url.getText().toString())) {
                    confirm.setEnabled(true);
                    confirm.setTextColor(VpnController.getColor(R.color.white_color));
                } else {
                    confirm.setEnabled(false);
                    confirm.setTextColor(VpnController.getColor(R.color.grey1_color));
                }
            }
        };
        title.addTextChangedListener(textWatcher);
        url.addTextChangedListener(textWatcher);
        // Confirm dismisses, saves to FavoriteManager with url first and title second, then calls
        // onSuccess; cancel only dismisses.
        confirm.setOnClickListener(view -> {
            dialog.dismiss();
            FavoriteManager.getInstance().add(url.getText().toString(), title.getText().toString());
            onSuccess.onSuccess();
        });
        cancel.setOnClickListener(view -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    public static boolean isActivityValid(Activity activity) {
        return true;
    }

    public static void showServerNotice(Activity activity) {
        if (!AppUtils.isBlank(UserManager.getInstance().getServiceUrl())) {
            // A relative service URL gets the base URL prefixed by withBaseUrl before opening; the
            // notice flag is cleared even when there is no URL.
            AppUtils.openUriSimple(activity, withBaseUrl(UserManager.getInstance().getServiceUrl()));
        }
        setServiceNotice(false);
    }



    public static Application getApplication() {
        return application;
    }

    /**
     * 获取颜色
     */
    public static int getColor(int resId) {
        return getApplication().getResources().getColor(resId);
    }

    public static String getString(int resId) {
        return getApplication().getString(resId);
    }


    public static Activity getTopActivity() {
        // The top activity is the last element of the tracker's stack; an empty stack returns
        // null.
        Stack activities = ActivityTracker.getInstance().getActivityStack();
        if (activities.isEmpty()) {
            return null;
        }
        return (Activity) activities.lastElement();
    }


    public static boolean isPagerAtLeftEdge() {
        return pagerAtLeftEdge;
    }

    /**
     * 重启主界面，清空栈
     */
    public static void restartMainActivity() {
        // Stops the VPN service first, then relaunches MainActivity with a decoded boolean extra
        // set to true. NEW_TASK is required when starting from an Application context; CLEAR_TOP
        // is added too.
        getApplication().stopService(new Intent(getApplication(), LchaService.class));
        getApplication().startActivity(new Intent(getTopActivity(), MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(StringDecoder.decode("", ""), true));

    }

    /**
     * Wires the activity tracker and the network helper to the Application and initializes Codec;
     * getTopActivity and the network checks rely on this having run.
     */
    public static void  initialize(Application application){
        ActivityTracker.getInstance().init(application);
        NetworkUtils.init(application);
        Codec.init();
    }
    public static void setApplication(Application application) {
        VpnController.application = application;
        mainHandler = new Handler();
    }

    public static Resources getResources() {
        return application.getResources();
    }
    public static String withBaseUrl(String url) {
        if (AppUtils.isBlank(url)) {
            return url;
        }
        // Blank input is returned unchanged. A url that does not start with the decoded prefix
        // gets RequestParams.getBaseUrl() prepended, so path p becomes base + p; a url that
        // already has the prefix passes through.
        return !url.startsWith(StringDecoder.decode("", "")) ? RequestParams.getBaseUrl() + url : url;
    }

    /**
     * 验证传输签名和是否使用了第三方工具修改
     */
    public static void verifyAndStart() {

        // Order matters: the check runs before isTampered is read. On tampering, blocked is set
        // and the method returns with no services started.
        SecurityChecker.check(VpnController.getApplication());
        //验证签名
        Signature.verify();
        if (SecurityChecker.isTampered()) {
            blocked = true;
            return;
        }
        // Outside debug builds, when nothing is stored under the decoded key, a server list is
        // fetched first. Status 0 continues with current settings; status 5 stores the body as
        // server URL first; any other status never reaches initializeServices.
        if (!DebugFlags.isDebug && AppUtils.isBlank(PrefsStore.getInstance().getString(StringDecoder.decode("", ""), ""))) {
            final AbstractHttpRequest repo = new FileDownloadTask((request, status, body) -> {
                switch (status) {
                    case 0 -> {
                        initializeServices();
                    }
                    case 5 -> {
                        UserManager.getInstance().setServerUrl((String) body);
                        initializeServices();
                    }
                }
            });
            repo.setDecodeEnabled(false);
            repo.get(RequestParams.getServerListUrl());

        } else {
            initializeServices();
        }
    }
    public static void ensureConfigFile(){
       // Same pattern as loadHostList: an existing file is reloaded at once; otherwise the file is
       // downloaded to that path and reloaded only on status 7.
       final String path =  application.getFilesDir() + StringDecoder.decode("", "");
        if(FileUtils.exists(path)){
            //刷新配置文件
            ConfigLoader.getInstance().reload();
        }else{
            final FileDownloadTask  downloadTask = new FileDownloadTask();
            downloadTask.setCallback((request, status, body) -> {
                switch (status) {
                    case 7 -> {
                        //刷新配置文件
                        ConfigLoader.getInstance().reload();
                    }
                }
            });
            downloadTask.setDecodeEnabled(false).download(RequestParams.getConfigUrl(), path);
        }

    }

    /**
     * 延迟初始化
     */
    public static void initializeServices(){

        // Login check, node settings, host list and config run in that order on a background
        // worker. The host list and config downloads may finish later through their own callbacks.
        Background.execute(() -> {
            UserManager.getInstance().checkLoginState();
            NodeSelector.getInstance().loadSettings();
            loadHostList();
            //加载配置文件
            ensureConfigFile();
        });
        runOnMainThread(() -> {
            // WebView is created on the main thread, and the null check keeps one instance across
            // repeated calls.
            if (backgroundWebView == null) {
                backgroundWebView = new WebView(VpnController.getApplication());
            }
        });
    }


}
