/*
 * Runs the device-wide VPN. start() builds the TUN interface, opens two selectors, creates the
 * queues between the workers, and submits five workers to a six-thread pool. The TunReader worker
 * submits the sixth, a PacketWriter that drains the response queue back into the TUN interface.
 * TunReader decides per packet whether it is blocked and routes it to the send queue or the
 * dispatcher queue. Static counters, updated by the reader and the writer, feed a once-per-second
 * notification showing traffic. stop() is guarded by the shared active flag, so it runs once per
 * start. A broadcast receiver tracks Wi-Fi versus other networks to keep the current DNS address
 * and to refresh nodes when the network kind changes.
 */
package com.drarobex.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.abclvcha.main.R;
import com.drarobex.main.activity.MainActivity;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.Background;
import unnamed.ConfigLoader;
import unnamed.ConfigManager;
import unnamed.DebugFlags;
import unnamed.DebugLog;
import unnamed.AppUtils;
import unnamed.BufferPool;
import unnamed.NodeSelector;
import unnamed.NotificationChannelFactory;
import unnamed.NotificationHelper;
import unnamed.Packet;
import unnamed.PacketDispatcher;
import unnamed.PrefsStore;
import unnamed.RandomUtils;
import unnamed.Registration;
import unnamed.Request;
import unnamed.SelectWorker;
import unnamed.SendWorker;
import unnamed.SessionPool;
import unnamed.SocketWorker;
import unnamed.StringLookup;
import unnamed.UserManager;
import unnamed.VpnController;

public class LchaService extends VpnService {

    public static final String vpnAddressV4 = StringLookup.decode("", "");
    public static final String customDnsServer = StringLookup.decode("", "");
    public static final String fallbackDnsServerV6 = StringLookup.decode("", "");
    public static final String secondaryDnsServer = StringLookup.decode("", "");
    public static final String primaryDnsServer = StringLookup.decode("", "");
    public static final String secondaryDnsServerV6 = StringLookup.decode("", "");
    public static final String vpnAddressV6 = StringLookup.decode("", "");
    public static final String statusAction = StringLookup.decode("", "");
    public static final String stateBroadcastAction = StringLookup.decode("", "");
    public static final String startAction = StringLookup.decode("", "");
    public static final String restartAction = StringLookup.decode("", "");
    public static final String stopAction = StringLookup.decode("", "");
    public static final String resetAction = StringLookup.decode("", "");

    /************************************ 通知栏相关变量 ************************************/
    public static NotificationManager notificationManager;
    public static final String notificationChannelId = StringLookup.decode("", "");
    public static NotificationCompat.Builder notificationBuilder;

    /**
     * Non-null only between a successful establish() and releaseResources(); buildVpnInterface
     * builds a new interface only while this is null.
     */
    public ParcelFileDescriptor tunInterface = null;
    public SendWorker sendTask;
    public SelectWorker selectTask;
    public PacketDispatcher udpWorker;
    public SocketWorker tcpWorker;
    /**
     * The read selector is shared by SelectWorker and SendWorker. The write selector is only
     * opened, exposed through the synchronized accessors and closed here.
     */
    public Selector readSelector;
    public Selector writeSelector;
    /**
     * Created per start() and shut down with shutdownNow() in stop(), which interrupts every
     * worker thread.
     */
    public ExecutorService executor;
    public TunReader tunReader;      //处理tun数据包

    public PendingIntent configIntent;
    /**
     * The response queue consumed by PacketWriter; it is also handed to the select, socket and
     * dispatcher workers and to ConfigManager while the VPN runs.
     */
    public BlockingQueue packetQueue;
    /*-********************************* 用于检测网络变化 **********************************-*/
    public ConnectivityManager.NetworkCallback defaultNetworkCallback;
    public ConnectivityManager.NetworkCallback wifiNetworkCallback;

    /*-********************************** 用于记录dns服务器信息 **********************************-*/
    public static volatile InetAddress wifiDnsAddress;
    /**
     * Per-network DNS caches. Each is resolved only the first time its network event arrives and
     * is reused afterwards.
     */
    public static volatile InetAddress cellularDnsAddress;
    public static InetAddress defaultDnsAddress;
    /**
     * The DNS server currently in effect, written by updateDnsServer and the network receiver from
     * different threads, hence volatile.
     */
    public static volatile InetAddress dnsAddress;

    static {
        try {
            // If the name cannot be resolved, defaultDnsAddress stays null and the fallbacks that
            // use it yield null too.
            defaultDnsAddress = InetAddress.getByName(StringLookup.decode("", ""));
        } catch (UnknownHostException e) {
        }
    }

    public final Runnable stopRunnable = this::stop;

    /**
     * Counts bytes read from the TUN interface in TunReader; updateNotification resets it to zero
     * after each displayed update.
     */
    public static AtomicLong uploadBytes = new AtomicLong(0); //上传字节数
    /**
     * The last values shown in the notification, used to skip rebuilding it when nothing changed.
     */
    public static long lastUploadBytes = 0;
    public static long lastDownloadBytes = 0;
    /**
     * Counts bytes written to the TUN interface by PacketWriter, reset the same way as
     * uploadBytes.
     */
    public static AtomicLong downloadBytes = new AtomicLong(0); //下载字节数
    public static AtomicLong byteCounter = new AtomicLong(0);

    @Override
    public void onCreate() {
        super.onCreate();
        // Immutable intent that opens MainActivity; it serves both as the notification's content
        // intent and as the VPN configure intent.
        configIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        /* 执行保护性清理操作 */
        stop();

        // 清理 VpnController 中持有的服务实例引用
        VpnController.vpnService = null;

        DebugLog.info(StringLookup.decode("", ""));
    }

    /**
     * Holds ConnectivityManager.TYPE_WIFI or the value 2 for any non-Wi-Fi state. The initial -1
     * differs from TYPE_WIFI, so the first CONNECTED event always triggers a node refresh.
     */
    public static volatile int networkState = -1;

    public BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(StringLookup.decode("", ""))) {
                NetworkInfo networkInfo = intent.getParcelableExtra(StringLookup.decode("", ""));
                // On disconnect the cellular DNS is assumed. Nodes are refreshed only when leaving
                // Wi-Fi: for example, Wi-Fi(1) → disconnected posts updateNodes, but 2 →
                // disconnected does not.
                if (networkInfo.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    if (cellularDnsAddress == null) {
                        cellularDnsAddress = resolveDnsServer();
                    }
                    dnsAddress = cellularDnsAddress;
                    if (networkState == ConnectivityManager.TYPE_WIFI) {
                        Background.post(() -> {
                            NodeSelector.getInstance().updateNodes();
                        });
                    }
                    networkState = 2;
                } else if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (wifiDnsAddress == null) {
                            wifiDnsAddress = resolveDnsServer();
                        }
                        dnsAddress = wifiDnsAddress;
                    }
                    // Any connection arriving while the previous state was not Wi-Fi refreshes
                    // nodes, including a non-Wi-Fi connection after state 2.
                    if (networkState != ConnectivityManager.TYPE_WIFI) {
                        Background.post(() -> {
                            NodeSelector.getInstance().updateNodes();
                        });
                    }

                    networkState = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_WIFI : 2;
                }
                // Last resort when neither the cache nor the active network gave a DNS server.
                if (dnsAddress == null) {
                    try {
                        dnsAddress = InetAddress.getByName(StringLookup.decode("", ""));
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
    };

    public static InetAddress resolveDnsServer() {
        return findActiveDnsServer();
    }

    /**
     * Skips null entries and swallows IOException, so one failing close does not prevent the rest
     * from closing.
     */
    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    // 忽略 IO 异常
                }
            }
        }
    }

    /**
     * Matches networks by the active network's type rather than by identity. It returns the first
     * DNS server of the first matching network that lists one, or null when there is no active
     * network or no match.
     */
    public static InetAddress findActiveDnsServer() {
        ConnectivityManager connectivityManager = VpnController.getApplication().getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            return null;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            Network[] allNetworks = connectivityManager.getAllNetworks();
            for (Network network : allNetworks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.getType() == activeNetworkInfo.getType()) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                    if (linkProperties != null) {
                        List<InetAddress> dnsServers = linkProperties.getDnsServers();
                        if (dnsServers != null && dnsServers.size() > 0) {
                            return dnsServers.get(0);
                        }
                    }
                }
            }
        }
        return null;
    }

    public static ConnectivityManager connectivityManager;


    /**
     * Owns the TUN input loop. It runs until the controller's active flag clears, and starts the
     * PacketWriter on the same executor before reading.
     */
    public static class TunReader implements Runnable {
        public PacketWriter writer;
        public final ExecutorService executor;
        public final FileDescriptor tunFd;
        public final BlockingQueue uplinkQueue;
        public final BlockingQueue downlinkQueue;
        public final BlockingQueue responseQueue;

        public TunReader(ExecutorService executor, FileDescriptor tunFd, BlockingQueue upstreamQueue, BlockingQueue downstreamQueue, BlockingQueue responseQueue) {
            this.executor = executor;
            this.tunFd = tunFd;
            this.uplinkQueue = upstreamQueue;
            this.downlinkQueue = downstreamQueue;
            this.responseQueue = responseQueue;
        }

        @Override
        public void run() {
            DebugLog.info(StringLookup.decode("", ""));
            // Input and output channels wrap the same descriptor, so reads and writes share one
            // TUN interface.
            FileChannel tunInput = new FileInputStream(tunFd).getChannel();
            FileChannel tunOutput = new FileOutputStream(tunFd).getChannel();
            this.writer = new PacketWriter(tunOutput, responseQueue);
            executor.submit(writer);
            while (VpnController.isVpnActive()) {
                try {
                    // Each read takes a fresh pooled buffer. On a non-positive read it is returned
                    // to the pool right away; otherwise it travels inside the Packet to a queue.
                    ByteBuffer buffer = BufferPool.acquire();
                    int bytesRead = tunInput.read(buffer);
                    if (bytesRead > 0) {
                        uploadBytes.addAndGet(bytesRead);
                        buffer.flip();
                        Packet packet = new Packet(buffer);
                        boolean blocked = false;
                        // Only UDP and TCP packets are classified; any other protocol keeps
                        // blocked false and is handled by the routing step below.
                        if (packet.isUdp() || packet.isTcp()) {
                            try {
                                // Auto mode with simple mode: a DNS packet (port 53 over UDP or
                                // TCP) inverts its own blocked flag, and any other packet is
                                // blocked unless ConfigLoader matches its address. Auto mode
                                // without simple mode leaves blocked false.
                                if (NodeSelector.getInstance().isAutoMode()) {
                                    if (NodeSelector.getInstance().isSimpleMode()) {
                                        if (packet.isUdp() && packet.udpHeader.destPort == 53 || packet.isTcp() && packet.tcpHeader.destPort == 53) {
                                            blocked = !packet.blocked;
                                        } else {
                                            blocked = !ConfigLoader.getInstance().matchesAddress(packet.address);
                                        }
                                    }
                                } else if (NodeSelector.getInstance().isSimpleMode()) {
                                    if (packet.isUdp() && packet.udpHeader.destPort == 53 || packet.isTcp() && packet.tcpHeader.destPort == 53) {
                                        blocked = packet.blocked;
                                    } else {
                                        // Non-auto simple mode: a packet is blocked when the
                                        // country looked up for its destination equals the
                                        // selected node's region code; a blank lookup leaves it
                                        // unblocked.
                                        String nodeCountryCode = ConfigLoader.getInstance().lookupCountry(packet.address.getHostAddress());
                                        if (!AppUtils.isBlank(nodeCountryCode)) {
                                            blocked = nodeCountryCode.equals(NodeSelector.getInstance().getRegionCode());
                                        }
                                    }
                                }
                                // A forced packet is blocked whatever the mode decided.
                                if (packet.forced) {
                                    blocked = true;
                                }
                                // An exception anywhere in classification is printed, and the
                                // packet goes on to routing with the blocked value reached so far.
                                packet.setBlocked(blocked);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                        try {
                            // Blocked UDP goes to uplinkQueue, and blocked TCP and all unblocked
                            // packets go to downlinkQueue. A packet that is neither UDP nor TCP is
                            // only logged and never queued.
                            if (blocked || (!packet.isUdp() && !packet.isTcp())) {
                                if (packet.isUdp()) {
                                    uplinkQueue.offer(packet);
                                } else if (packet.isTcp()) {
                                    downlinkQueue.offer(packet);
                                } else {
                                    DebugLog.warn(StringLookup.decode("", ""));
                                }
                            } else {
                                downlinkQueue.offer(packet);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        BufferPool.release(buffer);
                        try {
                            // Short pause so a read that returns nothing does not spin the thread.
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            // 忽略 InterruptedException
                        }
                    }
                } catch (Throwable throwable) {
                    // Any failure closes the input channel and stops the service. stop() clears
                    // the active flag, which ends the enclosing loop.
                    try {
                        tunInput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    DebugLog.exception(throwable.toString(), throwable);
                    if (VpnController.vpnService != null) {
                        VpnController.vpnService.stop();
                    }
                }
            }
        }


        /**
         * Drains the response queue into the TUN interface. It keeps going after running turns
         * false until the queue is empty, and closes the channel when it leaves.
         */
        public static class PacketWriter implements Runnable {
            public volatile boolean running = true;
            public FileChannel channel;
            public final BlockingQueue queue;

            public PacketWriter(FileChannel outputChannel, BlockingQueue queue) {
                this.channel = outputChannel;
                this.queue = queue;
            }

            @Override
            public void run() {
                while (running || !queue.isEmpty()) {
                    ByteBuffer buf = null;
                    try {
                        // take() blocks. After shutdownNow() it throws on interrupt, which the
                        // catch below logs before the loop re-checks its condition.
                        buf = (ByteBuffer) queue.take();
                        // Producers leave buffers in write mode, so flipping here exposes the
                        // bytes they filled.
                        buf.flip();
                        // Write data to the TUN interface
                        while (buf.hasRemaining()) {
                            // A single write may be partial, so the loop repeats until the buffer
                            // is drained, counting each chunk.
                            int n = channel.write(buf);
                            downloadBytes.addAndGet(n);
                        }
                        BufferPool.release(buf);
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.error(StringLookup.decode("", "") + (buf == null ? 0 : buf.remaining()));
                    }
                }
                try {
                    channel.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Returns at once if already active. With no node address it calls stop(), which is itself a
     * no-op while inactive.
     */
    public void start() {
        if (VpnController.isVpnActive()) {
            return;
        }
        if (NodeSelector.getInstance().hasNoAddress()) {
            stop();
        } else {
            // The flag is set before building the interface and cleared again if establish()
            // produced nothing.
            VpnController.setVpnActive(true);
            buildVpnInterface();
            if (tunInterface == null) {
                VpnController.setVpnActive(false);
                return;
            }
            VpnController.vpnService = this;
            try {
                readSelector = Selector.open();
                writeSelector = Selector.open();
                BlockingQueue toNetworkQueue = new LinkedBlockingQueue<>();
                BlockingQueue udpRawQueue = new LinkedBlockingQueue<>();
                packetQueue = new LinkedBlockingQueue<>();
                BlockingQueue selectorResponseQueue = new LinkedBlockingQueue<>();
                BlockingQueue socketTasks = new LinkedBlockingQueue<>();
                // Six threads: the five tasks submitted below plus the PacketWriter that TunReader
                // submits from its own run().
                this.executor = Executors.newFixedThreadPool(6);
                this.selectTask = new SelectWorker(packetQueue, selectorResponseQueue, readSelector);
                this.sendTask = new SendWorker(toNetworkQueue, selectorResponseQueue, readSelector, this);
                this.tcpWorker = new SocketWorker(packetQueue, socketTasks, this);
                this.udpWorker = new PacketDispatcher(udpRawQueue, socketTasks, packetQueue, this);
                // TunReader's send queue is toNetworkQueue (read by SendWorker), its dispatcher
                // queue is udpRawQueue (read by PacketDispatcher), and its response queue is
                // packetQueue (drained by PacketWriter).
                this.tunReader = new TunReader(executor, tunInterface.getFileDescriptor(), toNetworkQueue, udpRawQueue, packetQueue);
                executor.submit(selectTask);
                executor.submit(sendTask);
                executor.submit(tcpWorker);
                executor.submit(udpWorker);
                executor.submit(tunReader);
                ConfigManager.getInstance().setPacketQueue(packetQueue);
                DebugLog.info(StringLookup.decode("", ""));
                showNotification();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(stateBroadcastAction));
                // When the user has valid time remaining, the VPN is stopped after that many
                // milliseconds and the node list is refreshed.
                if (UserManager.getInstance().getValidRemaining() > 0) {
                    VpnController.getMainHandler().postDelayed(() -> {
                        this.stop();
                        NodeSelector.getInstance().refreshNodeList();
                    }, UserManager.getInstance().getValidRemaining());
                }
            } catch (IOException e) {
                // Only Selector.open() throws IOException here; on that failure the workers are
                // signalled to stop and the interface is closed.
                DebugLog.exception(StringLookup.decode("", ""), e);
                releaseResources();
            }
        }
    }

    public void showNotification() {
        if (notificationManager == null) {
            notificationManager = this.getSystemService(NotificationManager.class);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O; creating one with an existing id is accepted by
            // the platform.
            NotificationHelper.init();
            NotificationChannel notificationChannel = NotificationChannelFactory.create(notificationChannelId, VpnController.getApplication().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The builder is built once per start; stop() nulls it, so the next start builds it again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(VpnController.getApplication(), notificationChannelId);
            notificationBuilder.setContentTitle(VpnController.getApplication().getString(R.string.app_name))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(configIntent)
                    .setContentTitle(VpnController.getApplication().getString(R.string.app_notify_title))
                    .setContentText(String.format(VpnController.getApplication().getString(R.string.app_notify_content), StringLookup.decode("", ""), StringLookup.decode("", "")))
                    .setAutoCancel(false).setSilent(true).setShowWhen(false).setOngoing(true);
        }
        lastUploadBytes = 0;
        lastDownloadBytes = 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // The same id 89234 is reused by updateNotification so updates replace this
            // notification. Android 14 and later require a foreground service type, which the
            // second branch passes.
            startForeground(89234, notificationBuilder.build());
        } else {
            startForeground(89234, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (notificationManager.areNotificationsEnabled()) {
                // The per-second traffic updates start only when notifications are enabled.
                VpnController.getMainHandler().postDelayed(() -> LchaService.this.updateNotification(), (1000L));
            }
        }
    }

    /**
     * Shows the bytes counted since the last displayed update, so it reads as traffic per second.
     * It reschedules itself every 1000 ms until stop() nulls the builder.
     */
    public void updateNotification() {
        try {
            if (notificationBuilder != null) {
                long uploadBytesDelta = uploadBytes.get();
                long downloadBytesDelta = downloadBytes.get();
                // If both counts happen to equal the last shown values, nothing is rebuilt or
                // reset, and the counts carry into the next second.
                if (lastUploadBytes != uploadBytesDelta || lastDownloadBytes != downloadBytesDelta) {
                    lastUploadBytes = uploadBytesDelta;
                    lastDownloadBytes = downloadBytesDelta;
                    notificationBuilder.setContentText(String.format(VpnController.getApplication().getString(R.string.app_notify_content), formatBytes(uploadBytesDelta), formatBytes(downloadBytesDelta)));
                    notificationManager.notify(89234, notificationBuilder.build());
                    uploadBytes.set(0);
                    downloadBytes.set(0);
                }

                VpnController.getMainHandler().postDelayed(() -> LchaService.this.updateNotification(), (1000L));
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Thresholds are strict: 2,097,152 bytes takes the first branch with 2.0; exactly 1,048,576
     * takes the second with 1024.0; and 1,024 falls through to the raw count.
     */
    public static String formatBytes(long bytes) {
        if (bytes > 1024 * 1024) {
            return String.format(StringLookup.decode("", ""), (double) bytes / (1024 * 1024));
        } else if (bytes > 1024) {
            return String.format(StringLookup.decode("", ""), (double) bytes / (1024));
        } else {
            return String.format(StringLookup.decode("", ""), bytes);
        }
    }

    /**
     * Idempotent through the active flag, so onRevoke, onDestroy, the stop action and the
     * scheduled timeout can all call it.
     */
    public void stop() {
        if (!VpnController.isVpnActive()) {
            return;
        }
        VpnController.setVpnActive(false);
        // Clearing the builder also ends the updateNotification loop at its next run.
        notificationBuilder = null;
        stopForeground(true);
        ExecutorService executorService = executor;
        if (executorService != null) {
            executorService.shutdownNow();
        }
        releaseResources();
        VpnController.getMainHandler().removeCallbacks(stopRunnable);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(stateBroadcastAction));
        try {
            // Failures, such as a receiver or callback that was never registered, are caught and
            // printed.
            unregisterReceiver(networkReceiver);
            connectivityManager.unregisterNetworkCallback(defaultNetworkCallback);
            connectivityManager.unregisterNetworkCallback(wifiNetworkCallback);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Signals every worker and the writer to stop by clearing running, then clears the shared
     * pools and closes selectors and the interface. Fields are nulled so the next start() builds
     * fresh ones.
     */
    public final void releaseResources() {
        if (this.sendTask != null) {
            this.sendTask.running = false;
        }
        if (this.selectTask != null) {
            this.selectTask.running = false;
        }
        if (this.udpWorker != null) {
            this.udpWorker.running = false;
        }
        if (this.tcpWorker != null) {
            this.tcpWorker.running = false;
        }
        if (tunReader != null) {
            TunReader.PacketWriter writer = this.tunReader.writer;
            if (writer != null) {
                writer.running = false;
            }
        }

        // 调用 Request 清理方法
        Request.cleanup();

        // 重置 NodeSelector
        NodeSelector.getInstance().resetState();

        // 清理 BufferPool
        BufferPool.clear();

        // 清理 SessionPool
        SessionPool.clear();

        // 重置 RandomUtils
        RandomUtils.reset();

        // 清理 Registration
        ((Registration.RegistrationHandler) null).release();
        closeQuietly(readSelector, writeSelector, tunInterface);
        // Detaches the response queue so ConfigManager no longer holds the one from this run.
        ConfigManager.getInstance().setPacketQueue(null);
        tunInterface = null;
        readSelector = null;
        writeSelector = null;
    }

    @Override
    public void onRevoke() {
        super.onRevoke();
        stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stop and reset return START_NOT_STICKY so the system does not recreate the service after
        // these commands.
        if (intent != null && stopAction.equals(intent.getAction())) {
            stop();
            return START_NOT_STICKY;
        }

        if (intent != null && resetAction.equals(intent.getAction())) {
            stop();
            NodeSelector.getInstance().reset();
            return START_NOT_STICKY;
        }
        if (intent != null && startAction.equals(intent.getAction())) {
            start();
            return Service.START_STICKY;
        }
        if (intent != null && restartAction.equals(intent.getAction())) {
            stop();
            start();
            return Service.START_STICKY;
        }
        // An intent with no recognized action, including the null intent of a sticky restart,
        // toggles the VPN, but only while the user session is valid.
        if (UserManager.getInstance().isEncodedSessionValid()) {
            if (VpnController.isVpnActive()) {
                stop();
            } else {
                start();
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    /**
     * Synchronized so that a selector swapped in by one thread is seen by others reading it.
     */
    public synchronized Selector getWriteSelector() {
        return writeSelector;
    }

    public synchronized void setWriteSelector(Selector writeSelector) {
        this.writeSelector = writeSelector;
    }

    /**
     * 获取dns服务器
     **/
    public void updateDnsServer() {
        if (connectivityManager == null) {
            connectivityManager = getSystemService(ConnectivityManager.class);
        }
        LinkProperties properties = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            properties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        }
        if (properties != null) {
            List<InetAddress> dnsServers = properties.getDnsServers();
            if (dnsServers != null && !dnsServers.isEmpty()) {
                dnsAddress = dnsServers.get(0);
            } else {
                dnsAddress = defaultDnsAddress;
            }
        } else {
            dnsAddress = defaultDnsAddress;
        }
        registerNetworkReceiver(networkReceiver);
    }


    public void registerNetworkReceiver(BroadcastReceiver broadcastReceiver) {
        // 注册网络变化监听 广播
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(StringLookup.decode("", ""));
            registerReceiver(broadcastReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Refreshes DNS first, and failures there do not stop the build. The interface is built only
     * when none exists.
     */
    public final void buildVpnInterface() {
        try {
            updateDnsServer();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (tunInterface == null) {
            Builder builder = new Builder();
            // The host address /32 plus, when the node has IPv6, a /126 IPv6 address and an IPv6
            // route of prefix length 3.
            builder.addAddress(vpnAddressV4, 32);
            if (NodeSelector.getInstance().hasIpv6Address()) {
                builder.addAddress(vpnAddressV6, 126);
                builder.addRoute(StringLookup.decode("", ""), 3);
            }
            builder.setMtu(DebugFlags.mtu);
            String[] bypassSubnets = getResources().getStringArray(R.array.bypass_private_ip_address);
            for (String subnet : bypassSubnets) {
                // Each resource entry must split into an address and a prefix length; the routes
                // it gives are added to the interface.
                String[] parts = subnet.split(StringLookup.decode("", ""));
                builder.addRoute(parts[0], Integer.valueOf(parts[1]));
            }
            // DNS precedence: the custom server when the debug flag is set, otherwise the primary
            // server in auto mode, otherwise the node's own server. The last two add an IPv6
            // server when the node has IPv6.
            if (DebugFlags.useCustomDns) {
                builder.addDnsServer(customDnsServer);
            } else if (NodeSelector.getInstance().isAutoMode()) {
                builder.addDnsServer(primaryDnsServer);
                if (NodeSelector.getInstance().hasIpv6Address()) {
                    builder.addDnsServer(secondaryDnsServerV6);
                }
            } else {
                builder.addDnsServer(NodeSelector.getInstance().getDnsServer());
                if (NodeSelector.getInstance().hasIpv6Address()) {
                    builder.addDnsServer(fallbackDnsServerV6);
                }
            }
            try {
                // Only mode 3 applies the per-app list: listed apps are either the only ones
                // routed (allow list) or the ones excluded (deny list).
                if (NodeSelector.getInstance().getMode() == 3) {
                    String[] packageNames;
                    String packageList = PrefsStore.getInstance().getString(StringLookup.decode("", ""), "");
                    boolean speedUpListedApps = UserManager.getInstance().isSpeedUpListedApps();
                    if (!AppUtils.isBlank(packageList) && (packageNames = packageList.split(StringLookup.decode("", ""))) != null) {
                        for (String packageName : packageNames) {
                            if (speedUpListedApps) {
                                builder.addAllowedApplication(packageName);
                            } else {
                                builder.addDisallowedApplication(packageName);
                            }
                        }
                    }
                    if (speedUpListedApps) {
                        // In allow-list mode this app is added so its own traffic also goes
                        // through the interface.
                        builder.addAllowedApplication(getPackageName());
                    }
                }
                builder.setBlocking(true);
                tunInterface = builder.setSession(getString(R.string.app_name)).setConfigureIntent(this.configIntent).establish();
            } catch (Throwable e) {
                // An establish() failure leaves tunInterface null, which makes start() clear the
                // active flag; the user sees a toast posted to the main thread.
                VpnController.runOnMainThread(() -> {
                    try {
                        Toast.makeText(LchaService.this, LchaService.this.getString(R.string.vpn_start_fail), Toast.LENGTH_SHORT).show();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
            }
        }
    }





}
