/*
 * Chooses the proxy server address the VPN connects through, keeping region and node data parsed
 * from stored or downloaded JSON in static maps that every caller shares. requestNodeList
 * downloads the configuration, parseRegionJson turns it into Region objects holding ProxyNode
 * entries, and updateNodes measures every node's latency, sorts the nodes and saves them as
 * nodeList. chooseAddress then tries networkType, the last used node, nodeList and finally the raw
 * regions to settle on activeNode. getAddress and getAddressString cache that result until
 * resetState clears the cache, which the mode and region setters and a finished update trigger.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import com.abclvcha.main.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drarobex.main.LchaService;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is shared through getInstance, but the region maps and resolvedHosts are static, so
 * replacing them affects every reader at once.
 */
public class NodeSelector {
    /**
     * getInstance uses double-checked locking, which relies on this field being volatile so that
     * other threads see a fully constructed object.
     */
    public static volatile NodeSelector instance;

    //已经解析过的域名
    public static ConcurrentHashMap<String, Object> resolvedHosts = new ConcurrentHashMap<>();
    // region.id -> region
    // For auto select vpn server.
    public static ConcurrentHashMap<Integer, Region> regions = new ConcurrentHashMap<>();
    // region.id -> region
    public static ConcurrentHashMap<Integer, Region> fastRegions = new ConcurrentHashMap<>();

    // Node chosen for the current address.
    public volatile ProxyNode activeNode;

    /**
     * Memo of chooseAddress filled by getAddress; null means no address has been chosen yet, and
     * resetState sets it back to null to force a new choice.
     */
    public volatile InetSocketAddress cachedAddress;

    /**
     * String form of cachedAddress, built lazily by getAddressString and cleared together with it
     * in resetState.
     */
    public volatile String cachedAddressString;

    /**
     * 1 is the default restored by loadSettings and the only value isSimpleMode reports as simple;
     * setMode persists any other value.
     */
    public int mode = 1;
    /**
     * Hosts with a testHost probe in flight; access is synchronized on the list itself, so a
     * second call for the same host returns early until the first one finishes.
     */
    public ArrayList<String> pendingChecks = new ArrayList<>();
    /**
     * Stamped by requestNodeList; testHost re-downloads the list only when more than 600000 ms
     * (ten minutes) have passed since this time.
     */
    public long lastRequestTime;
    /**
     * Runnable wrapper around refreshNodeList, which requests the list without a callback.
     */
    public Runnable refreshTask = () -> refreshNodeList();
    /**
     * Node used most recently, restored from preferences in loadSettings and replaced whenever
     * chooseAddress settles on a new node.
     */
    public ProxyNode lastNode;
    /**
     * Addresses that chooseAddress and pickNode pass over; a successful region download clears it,
     * and every reader treats null the same as empty.
     */
    public CopyOnWriteArrayList<InetSocketAddress> blockedAddresses;

    /**
     * 0 means automatic selection; any other value is a region id that restricts chooseAddress and
     * getValidCurrentNode to that region.
     */
    public int selectedRegion = 0;
    /**
     * chooseAddress gives values 1 and 2 their own first steps; any other value goes straight to
     * the list walk.
     */
    public int networkType = 0;

    /**
     * Latency-sorted nodes from the last measurement or from loadNodeList; it is replaced by
     * assigning a new list, so a single volatile read yields one consistent list.
     */
    public volatile List<ProxyNode> nodeList;
    /**
     * True while the synchronous part of updateNodes runs; its finally block resets it.
     */
    public volatile boolean updating = false;
    /**
     * Node chosen by the most recent updateNodes pass; getCurrentRegion uses it when no node is
     * active.
     */
    public volatile ProxyNode bestNode;

    //用于封禁服务器
    public String countryCode = null;
    /**
     * Derived from countryCode through ConfigLoader when a node list arrives; pickNode and
     * chooseAddress skip nodes whose region code equals it.
     */
    public String regionCode = null;

    /**
     * Restored from preferences in loadSettings and exposed through isAutoMode.
     */
    public boolean autoMode = false;

    //后台更新列表
    public FileDownloadTask nodeListRequest;

    /**
     * Only networkType is restored here; the rest of the persisted state is read later by
     * loadSettings.
     */
    public NodeSelector() {
        networkType = PreferenceLongLife.getInstance().getInt(StringDecoder.decode("", ""), 0);
    }

    // Whether a VPN or proxy network is already in use.
    public static boolean isVpnNetworkActive(Context context) {
        // When the debug system properties are set, the method reports a VPN as active without
        // querying the system.
        if (isDebugEnabled()) {
            return true;
        }

        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // The per-type lookup finds a connected VPN network, while the capability check below,
        // available from API 23, inspects the active network itself.
        NetworkInfo proxyNet = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (proxyNet != null && proxyNet.isConnected()) {
            return true;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network current = cm.getActiveNetwork();
            // Any failure of the capability query is swallowed and counts as no VPN.
            try {
                NetworkCapabilities caps = cm.getNetworkCapabilities(current);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    return true;
                }
            } catch (Throwable unused) {
            }
        }
        return false;
    }

    // 有无优化线路
    public static boolean hasFastNode() {
        // Only the PRIMARY region is checked; the result is true if any of its nodes has type 4,
        // the same type parseRegionJson uses to fill fastRegions.
        if (regions == null) {
            return false;
        }
        Region r = regions.get(RegionIds.PRIMARY);
        if (r == null) {
            return false;
        }

        for (ProxyNode cur : r.nodes) {
            if (cur.type == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-null marker object stands for presence, because ConcurrentHashMap cannot store null
     * values.
     */
    public static boolean isHostResolved(String host) {
        return resolvedHosts.get(host) != null;
    }

    public static void markHostResolved(String host) {
        resolvedHosts.put(host, new Object());
    }

    /**
     * The socket is protected from the VPN so the probe leaves over the underlying network. With a
     * blank socks5Host it connects to remoteIp with a 5-second timeout, returning true on success
     * and throwing IOException on failure. With a host it tries port 443 with a 1-second timeout:
     * a failed connect returns true and a successful one throws IOException. The finally block
     * closes the socket on every path.
     */
    public static boolean probeConnection(String socks5Host, InetSocketAddress remoteIp) throws IOException {
        Socket s = new Socket();
        try {
            // Port 0 lets the system pick a free local port, so the socket exists before protect
            // is called.
            s.bind(new InetSocketAddress(0));
            if (VpnController.vpnService != null) {
                VpnController.vpnService.protect(s);
            }

            if (AppUtils.isBlank(socks5Host)) {
                s.connect(remoteIp, 5000);
                return true;

            } else {
                try {
                    s.connect(new InetSocketAddress(socks5Host, 443), 1000);
                } catch (Throwable t) {
                    t.printStackTrace();
                    return true;
                }
                throw new IOException();
            }
        } finally {
            s.close();
        }
    }


    /**
     * Returns true only when both properties are present and the second parses to a non-zero port;
     * a non-numeric value makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public static boolean isDebugEnabled() {
        String socks5Host = System.getProperties().getProperty(StringDecoder.decode("", ""));
        String udpgwTcpPort = System.getProperties().getProperty(StringDecoder.decode("", ""));
        int udpgwPort = TextUtils.isEmpty(udpgwTcpPort) ? 0 : Integer.parseInt(udpgwTcpPort);
        return !(TextUtils.isEmpty(socks5Host) || udpgwPort == 0);


    }

    /**
     * The unsynchronized first check avoids taking the lock once the instance exists.
     */
    public static NodeSelector getInstance() {
        if (instance == null) {
            synchronized (NodeSelector.class) {
                if (instance == null) {
                    instance = new NodeSelector();
                }
            }
        }
        return instance;
    }

    /**
     * If getAddress returns null nothing is cached, so the next call tries again; once set, the
     * string stays until resetState.
     */
    public synchronized String getAddressString() {
        InetSocketAddress address;
        if (cachedAddressString == null && (address = getAddress()) != null) {
            cachedAddressString = address.toString();
        }
        return cachedAddressString;
    }

    /**
     * Region 0 and an id missing from regions both fall back to the region_america string.
     */
    public String getCurrentRegionName() {
        int curr = getCurrentRegion();
        if (curr == 0) {
            return VpnController.getString(R.string.region_america);
        }

        Region r = regions.get(curr);
        if (r != null) {
            return r.name;
        }

        return VpnController.getString(R.string.region_america);
    }

    /**
     * Unlike getCurrentRegionName, region 0 and unknown ids map to the region_auto string.
     */
    public String getRegionNameById(int regionId) {
        if (regionId == 0) {
            return VpnController.getString(R.string.region_auto);
        }

        Region r = regions.get(regionId);
        if (r != null) {
            return r.name;
        }
        return VpnController.getString(R.string.region_auto);
    }

    public int getCurrentRegion() {
        // A manual selection wins; otherwise the order is activeNode, then lastNode when
        // networkType is non-zero, then bestNode, then lastNode, then RegionIds.PRIMARY. Example:
        // selectedRegion 0, no active node, networkType 0 and bestNode in region 5 gives 5.
        int r = (selectedRegion == 0) ?
                activeNode != null ? activeNode.regionId : getNetworkType() != 0 && lastNode != null ? lastNode.regionId : bestNode != null ?
                        bestNode.regionId : lastNode != null ? lastNode.regionId : RegionIds.PRIMARY : selectedRegion;
        return r;
    }

    // Returns the latency of the region's first listed node, or -1 if unknown.
    public long getLatency(int regionId, boolean isFast) {
        try {
            if (nodeList == null) {
                return -1;
            }

            for (int i = 0, N = nodeList.size(); i < N; i++) {
                ProxyNode t = nodeList.get(i);
                if (t.regionId == regionId) {
                    if (!isFast) {
                        if (t.latency != Long.MAX_VALUE) {
                            return t.latency / 2000000;
                        }
                        return -1;
                    } else if (t.type == 4) {
                        if (t.latency != Long.MAX_VALUE) {
                            return t.latency / 2000000;
                        }
                        return -1;
                    }
                }

            }
        } catch (Throwable t2) {
            // Any exception during the scan is logged and reported as -1.
            t2.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the region ids in ascending order, or an empty array when no regions are loaded.
     */
    public Integer[] getRegionIds() {
        Set keys = regions.keySet();
        if (keys != null && keys.size() > 0) {
            // toArray with a typed array keeps the Integer element type, so the cast succeeds
            // despite the raw Set.
            Integer[] ret = (Integer[]) keys.toArray(new Integer[keys.size()]);
            Arrays.sort(ret);
            return ret;
        }
        return new Integer[0];
    }

    public synchronized int getSelectedRegion() {
        return selectedRegion;
    }

    public boolean hasFastRegions() {
        return fastRegions != null && fastRegions.size() > 0;
    }

    public boolean hasNoAddress() {
        return getAddress() == null;
    }

    /**
     * A null or empty blockedAddresses blocks nothing; membership uses InetSocketAddress.equals.
     */
    public boolean isBlocked(InetSocketAddress curr) {
        return blockedAddresses != null && blockedAddresses.size() > 0 && blockedAddresses.contains(curr);
    }

    public boolean isAutoMode() {
        return autoMode;
    }

    public synchronized boolean isSimpleMode() {
        return mode == 1;
    }

    public boolean isUpdating() {
        return updating;
    }

    public boolean hasIpv6Address() {
        // With the flag off this returns false without choosing an address; otherwise getAddress
        // may run chooseAddress and cache its result.
        if (!DebugFlags.ipv6Enabled) {
            return false;
        }

        InetSocketAddress addr = getAddress();
        if (addr == null) {
            return false;
        }

        if (addr.getAddress() instanceof Inet6Address) {
            return true;
        }

        return false;
    }

    public boolean isLastNodeUsable() {
        // lastNode must fit the selection, either auto or the same region. Without a measured list
        // it is accepted as is; with one, the entry with an equal address decides, and it is
        // usable only if measured. If no entry has its address the result is false.
        if (lastNode != null && (selectedRegion == 0 || selectedRegion == lastNode.regionId)) {
            if (nodeList == null) {
                return true;
            }

            for (int i = 0, N = nodeList.size(); i < N; i++) {
                ProxyNode node = nodeList.get(i);
                if (node.address.equals(lastNode.address)) {
                    return node.latency != Long.MAX_VALUE;
                }
            }
        }
        return false;
    }

    public void loadSettings() {
        // Clearing the cache comes first, regions are parsed before selectedRegion and lastNode
        // are restored, and loadNodeList runs last, clearing the cache again and sending message
        // 1001 once everything is in place.
        resetState();

        autoMode = PreferenceLongLife.getInstance().getBoolean(StringDecoder.decode("", ""), false);

        String currentRegionsStr = PreferenceLongLife.getInstance().getString(StringDecoder.decode("", ""), null);
        if (currentRegionsStr != null) {
            try {
                // A malformed stored string leaves the previous regions map in place; the error is
                // only logged.
                regions = parseRegions(currentRegionsStr);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        selectedRegion = PreferenceLongLife.getInstance().getInt(StringDecoder.decode("", ""), 0);
        String lastNodeStr = PreferenceLongLife.getInstance().getString(StringDecoder.decode("", ""), "");
        if (!TextUtils.isEmpty(lastNodeStr)) {
            // ProxyNode's String constructor parses the saved node text.
            lastNode = new ProxyNode(lastNodeStr);
        }
        mode = PreferenceLongLife.getInstance().getInt(StringDecoder.decode("", ""), 1);
        loadNodeList();
    }

    public void loadNodeList() {
        // Expects a JSON array of node strings, the shape updateNodes writes. A blank value leaves
        // nodeList as it was, and so does a parse error, because the list is assigned only after
        // every entry is read.
        String latestNodeListStr = PreferenceLongLife.getInstance().getString(StringDecoder.decode("", ""), null);
        if (!AppUtils.isBlank(latestNodeListStr)) {
            List<ProxyNode> proxyList = new ArrayList<>();
            try {
                JSONArray proxies = new JSONArray(latestNodeListStr);
                for (int i = 0; i < proxies.length(); i++) {
                    proxyList.add(new ProxyNode(proxies.getString(i)));
                }
                nodeList = proxyList;
                // Clears the cached address so that the next getAddress chooses from the restored
                // list.
                resetState();
                VpnController.sendActivityMessage(1001);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    public ConcurrentHashMap parseRegions(String regionsStr) throws JSONException {
        return parseRegionJson(new JSONArray(regionsStr));
    }

    /**
     * Builds a fresh regionId-to-Region map and returns it for the caller to install, while
     * replacing the static fastRegions directly as a side effect.
     */
    public ConcurrentHashMap parseRegionJson(JSONArray regionJson) throws JSONException {
        ConcurrentHashMap<Integer, Region> tmpRegions = new ConcurrentHashMap<>(); // regionId -> region
        fastRegions = new ConcurrentHashMap<>();
        if (regionJson != null && regionJson.length() != 0) {
            for (int i = 0; i < regionJson.length(); i++) {
                JSONObject obj = regionJson.optJSONObject(i);
                // Entries that repeat a region id merge into one Region: its fields take the later
                // entry's values and its node list accumulates both entries' nodes.
                int regionId = obj.optInt(StringDecoder.decode("", ""));
                String regionNameEn = obj.optString(StringDecoder.decode("", ""));
                String iconPath = obj.optString(StringDecoder.decode("", ""));
                String dnsServer = obj.optString(StringDecoder.decode("", ""));
                String code = obj.optString(StringDecoder.decode("", ""));
                Region region = tmpRegions.get(regionId);
                if (region == null) {
                    region = new Region();
                    tmpRegions.put(regionId, region);
                }

                region.name = regionNameEn;
                region.id = regionId;
                region.iconPath = iconPath;
                region.dnsServer = dnsServer;
                region.code = code;

                JSONArray nodes = obj.optJSONArray(StringDecoder.decode("", ""));
                if (nodes != null && nodes.length() != 0) {
                    for (int j = 0; j < nodes.length(); j++) {
                        JSONObject node = nodes.getJSONObject(j);
                        int nodeId = node.optInt(StringDecoder.decode("", ""));
                        String addresString = node.optString(StringDecoder.decode("", ""));

                        String hostName = null;
                        // Only addresses containing both marker substrings are parsed; other nodes
                        // are skipped without notice.
                        if (addresString.contains(StringDecoder.decode("", "")) && addresString.contains(StringDecoder.decode("", ""))) {

                            int port;
                            try {
                                // The port is the text after the last separator; a non-numeric
                                // port skips only this node.
                                port = Integer.parseInt(addresString.substring(addresString.lastIndexOf(StringDecoder.decode("", "")) + 1));
                            } catch (Throwable e) {
                                continue;
                            }

                            // Node type defaults to 1 when the field is absent.
                            int nodeType = node.optInt(StringDecoder.decode("", ""), 1);
                            // The first type-4 node of a region creates its fastRegions entry,
                            // which copies the region's metadata but not its nodes.
                            if (nodeType == 4 && fastRegions.get(regionId) == null) {
                                Region fastRegion = new Region();
                                fastRegion.name = regionNameEn;
                                fastRegion.id = regionId;
                                fastRegion.iconPath = iconPath;
                                fastRegion.dnsServer = dnsServer;
                                fastRegion.code = code;
                                fastRegions.put(regionId, fastRegion);
                            }
                            ProxyNode proxyNode = new ProxyNode();
                            proxyNode.regionId = regionId;
                            // When the first marker is present the host lies between the two
                            // markers; otherwise it is the first split part with its first
                            // character dropped.
                            if (addresString.contains(StringDecoder.decode("", ""))) {
                                hostName = addresString.substring(addresString.indexOf(StringDecoder.decode("", "")) + 1, addresString.indexOf(StringDecoder.decode("", "")));
                            } else {
                                String[] parts = addresString.split(StringDecoder.decode("", ""));
                                hostName = parts[0].substring(1);
                            }

                            // Hosts that fail AppUtils.isValidAccount are recorded in
                            // resolvedHosts.
                            if (!AppUtils.isValidAccount(hostName)) {
                                resolvedHosts.put(hostName, new Object());
                            }

                            // new InetSocketAddress(host, port) tries to resolve a host name when
                            // constructed, so parsing can block on DNS; an unresolvable name
                            // yields an unresolved address instead of an exception. A port outside
                            // 0-65535 throws IllegalArgumentException, which ends the whole parse.
                            proxyNode.address = new InetSocketAddress(hostName, port);
                            proxyNode.rawAddress = addresString;
                            proxyNode.id = nodeId;
                            proxyNode.type = nodeType;
                            region.nodes.add(proxyNode);
                        }
                    }

                }
            }
        }

        return tmpRegions;
    }

    public void refreshNodeList() {
        // Passes no callback, so a failed request is not reported.
        requestNodeList(null);
    }

    /**
     * Clears ConfigManager and all three cached address fields, so the next getAddress runs
     * chooseAddress again.
     */
    public synchronized void resetState() {
        ConfigManager.getInstance().clear();
        cachedAddressString = null;
        cachedAddress = null;
        activeNode = null;
    }

    /**
     * Synchronized like getAddress, so a mode change and its cache clear cannot interleave with an
     * address choice in progress.
     */
    public synchronized void setMode(int mode) {
        this.mode = mode;
        resetState();
        PreferenceLongLife.getInstance().putInt(StringDecoder.decode("", ""), mode);
    }

    /**
     * Unlike the other setters this leaves the cached address in place, so the new type affects
     * chooseAddress only after the next resetState.
     */
    public void setNetworkType(int networkType) {
        this.networkType = networkType;
        PreferenceLongLife.getInstance().putInt(StringDecoder.decode("", ""), networkType);
    }

    public synchronized void setSelectedRegion(int selectedRegion) {
        // Persists the value before clearing the cache; the next getAddress then chooses within
        // the new region.
        this.selectedRegion = selectedRegion;
        PreferenceLongLife.getInstance().putInt(StringDecoder.decode("", ""), selectedRegion);
        resetState();
    }

    //更新供快速连接使用的地址列表
    public void updateNodes() {
        // Sends message 1008 first, and each early exit then sends 1001. The early exits cover no
        // loaded regions, no network according to NetworkUtils (-1), and another VPN being up
        // while this one is not.
        updating = true;
        try {
            VpnController.sendActivityMessage(1008);
            if (regions.isEmpty()) {
                VpnController.sendActivityMessage(1001);
                return;
            }

            if (NetworkUtils.getNetworkType(VpnController.getApplication()) == -1) {
                VpnController.sendActivityMessage(1001);
                return;
            }

            if (isVpnNetworkActive(VpnController.getApplication()) && !VpnController.isVpnActive()) {
                // The toast needs a visible activity after initialization; without one only
                // message 1001 is sent.
                VpnController.runOnMainThread(() -> {
                    if (VpnController.getTopActivity() != null && VpnController.initialized) {
                        Toast.makeText(VpnController.getTopActivity(), VpnController.getString(R.string.close_other_vpn), Toast.LENGTH_SHORT).show();
                    }
                });

                VpnController.sendActivityMessage(1001);
                return;
            }

            //插入一次
            if (LchaService.networkState == -1) {
                // Only while LchaService.networkState is still -1 is it set: to 1 when the network
                // type is 3, otherwise to 2.
                if (NetworkUtils.getNetworkType(VpnController.getApplication()) == 3) {
                    LchaService.networkState = 1;
                } else {
                    LchaService.networkState = 2;
                }
            }

            // Flattens the nodes of every region into one list for measurement.
            List<ProxyNode> nodes = new ArrayList<>();
            for (Integer regionId : regions.keySet()) {
                CopyOnWriteArrayList<ProxyNode> regionNodes = regions.get(regionId).nodes;
                for (ProxyNode node : regionNodes) {
                    nodes.add(node);
                }
            }
            if (nodes.isEmpty()) {
                VpnController.sendActivityMessage(1001);
                return;
            }
            // Measure all proxy server addresses.
            AsyncTasks.measureLatency(nodes, result -> {

                // Sort the proxy server by RTT.
                ProxyNode[] sorted = new ProxyNode[result.size()];
                result.toArray(sorted);
                // Sorts by ascending latency, so unmeasured nodes at Long.MAX_VALUE end up last;
                // explicit comparisons avoid the overflow that subtracting such values would
                // cause.
                Arrays.sort(sorted, new Comparator<ProxyNode>() {
                    @Override
                    public int compare(ProxyNode lhs, ProxyNode rhs) {
                        long lhsv = lhs.latency;
                        long rhsv = rhs.latency;
                        if (lhsv < rhsv) {
                            return -1;
                        } else if (lhsv > rhsv) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });

                List<ProxyNode> resultList = new ArrayList<>(Arrays.asList(sorted));

                //加入统计信息
                Bundle bundle = new Bundle();
                // pickNode writes the chosen node's details into the analytics bundle and returns
                // null when the first eligible node is slower than one second.
                ProxyNode best = pickNode(resultList, bundle, false);

                if (best != null) {
                    NodeSelector.this.bestNode = best;
                    // The best node is persisted only for automatic selection with network type 0.
                    if (selectedRegion == 0 && getNetworkType() == 0) {
                        PreferenceLongLife.getInstance().putString(StringDecoder.decode("", ""), NodeSelector.this.bestNode.toString());
                    }

                    //保存最新结果
                    JSONArray newArray = new JSONArray();
                    // The whole sorted list is saved and becomes nodeList only when a best node
                    // was found; otherwise the previous list is pruned and kept.
                    for (ProxyNode v : resultList) {
                        newArray.put(v.toString());
                    }

                    String currentNodesStr = newArray.toString();
                    PreferenceLongLife.getInstance().putString(StringDecoder.decode("", ""), currentNodesStr);
                    nodeList = resultList;
                } else {
                    if (nodeList != null) {
                        //从当前节点去除在区域不存在的节点
                        for (int i = 0; i < nodeList.size(); i++) {
                            // After a removal, i-- makes the loop revisit the element that shifted
                            // into the freed slot. A node survives only if its region still exists
                            // and contains an equal node.
                            ProxyNode v = nodeList.get(i);
                            if (regions.get(v.regionId) == null || !regions.get(v.regionId).nodes.contains(v)) {
                                nodeList.remove(i);
                                i--;
                            }
                        }

                    }
                    //如果有节点可以使用，那就走原来的节点
                    NodeSelector.this.bestNode = pickNode(nodeList, new Bundle(), false);

                }
                // Clears the cached address on both branches, so the next getAddress chooses again
                // using the new bestNode and nodeList.
                resetState();

                // The bundle is logged even when no best node was found, holding whatever pickNode
                // wrote for the first eligible node, if there was one.
                FirebaseAnalytics.getInstance(VpnController.getApplication()).logEvent(StringDecoder.decode("", ""), bundle);

                VpnController.sendActivityMessage(1001);
            });
        } finally {
            // Runs when the synchronous part returns, early returns included.
            updating = false;
        }
    }

    public synchronized void reset() {
        resetState();
    }

    public boolean isRegionMatched() {
        // A null regionCode gives false, since equals(null) is false; when true, chooseAddress
        // falls back to RegionIds.LOCAL.
        return StringDecoder.decode("", "").equals(regionCode);
    }

    public void testHost(String host) {
        // Runs only while this VPN is active with a service, a network is present and host is
        // non-null; pendingChecks then prevents two concurrent checks of the same host.
        if (!VpnController.isVpnActive() || VpnController.vpnService == null) {
            return;
        }

        if (NetworkUtils.getNetworkType(VpnController.getApplication()) == -1) {
            return;
        }

        if (host == null) {
            return;
        }

        synchronized (pendingChecks) {
            if (pendingChecks.contains(host)) {
                return;
            }
            pendingChecks.add(host);
        }

        Background.execute(new Runnable() {
            @Override
            public void run() {
                // The two probes race: one tries the fixed host directly, the other the current
                // proxy address, and invokeAny returns the result of the first probe that
                // completes without throwing and cancels the others.
                List<Callable<Boolean>> tasks = new ArrayList<>();
                tasks.add(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return probeConnection(StringDecoder.decode("", ""), null);
                    }
                });

                tasks.add(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        return probeConnection(null, getAddress());
                    }
                });
                boolean hasError = false;
                // A new cached pool is created for each check and shut down in finally; shutdown
                // does not wait for the losing probe to finish.
                ExecutorService executer = Executors.newCachedThreadPool();
                try {
                    // If every probe throws, invokeAny throws ExecutionException and hasError
                    // stays false, as it also does on interruption.
                    hasError = (boolean) executer.invokeAny(tasks);
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                } finally {
                    executer.shutdown();
                }

                // With a false result and a network still present, nodes are measured again and
                // the chosen address logged; String.valueOf writes "null" for a null address. The
                // list is downloaded again only when the last request is over ten minutes old.
                if (!hasError && NetworkUtils.getNetworkType(VpnController.getApplication()) != -1) {
                    updateNodes();
                    Bundle bundle = new Bundle();
                    bundle.putString(StringDecoder.decode("", ""), String.valueOf(chooseAddress()));
                    bundle.putString(StringDecoder.decode("", ""), "" + UserManager.getInstance().getUserId());
                    FirebaseAnalytics.getInstance(VpnController.getApplication()).logEvent(StringDecoder.decode("", ""), bundle);
                    if (Clock.now() - lastRequestTime > 600000L) {
                        refreshNodeList();
                    }
                }

                synchronized (pendingChecks) {
                    // Removes the host so that later checks of it can run.
                    pendingChecks.remove(host);
                }
            }
        });
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getDnsServer() {
        // Region 0, an unknown region and a blank dnsServer all fall back to a fixed decoded
        // server.
        int curr = getCurrentRegion();
        if (curr == 0) {
            return StringDecoder.decode("", "");
        }
        Region r = regions.get(curr);
        if (r != null && !AppUtils.isBlank(r.dnsServer)) {
            return r.dnsServer;
        }
        return StringDecoder.decode("", "");
    }

    public final ProxyNode pickNode(List<ProxyNode> result, Bundle bundle, boolean isManual) {
        // Unless the debug-server or no-server-info flag is set, it first queues a background
        // fetchServerInfo for the first list entry. The scan then stops at the first node not in
        // the user's region code, blocked or in EXCLUDED: that node is returned if isManual or its
        // latency is at most 1,000,000,000, otherwise the result is null. Example: a latency of
        // 800,000,000 returns the node; 1,200,000,000 returns null.
        if (result == null || result.isEmpty()) {
            return null;
        }
        Background.execute(() -> {
            InetSocketAddress addr = result.get(0).address;

            if (DebugFlags.useDebugServer) {
                addr = new InetSocketAddress(DebugFlags.debugServerHost, 45777);
            }

            if (!DebugFlags.useDebugServer && !DebugFlags.disableServerInfo) {
                VpnController.fetchServerInfo(addr);
            }
        });

        for (int i = 0; i < result.size(); i++) {
            ProxyNode v = result.get(i);
            // Skip nodes of the own region, blocked nodes and the excluded region.
            if ((!AppUtils.isBlank(regionCode) && regionCode.equals(regions.get(v.regionId).code)) ||
                    isBlocked(v.address) || v.regionId == RegionIds.EXCLUDED) {
                continue;
            }

            // Analytics fields describe the first eligible node; its latency is written divided by
            // 1,000,000, so 250,000,000 appears as 250.
            bundle.putString(StringDecoder.decode("", ""), getRegionNameById(v.regionId));
            bundle.putString(StringDecoder.decode("", ""), v.address.toString());
            if (!AppUtils.isBlank(getCountryCode())) {
                bundle.putString(StringDecoder.decode("", ""), v.address + StringDecoder.decode("", "") + getCountryCode() + StringDecoder.decode("", "") + v.latency / 1000000);

                bundle.putString(StringDecoder.decode("", ""), getCountryCode());
            } else {
                bundle.putString(StringDecoder.decode("", ""), v.address + StringDecoder.decode("", "") + v.latency / 1000000);
            }

            // Unless picked manually, only nodes answering within one second are accepted.
            if (isManual || v.latency <= 1000000000) {
                return v;
            } else {
                return null;
            }
        }
        return null;
    }

    public Integer[] getFastRegionIds() {
        // Same sorted-id logic as getRegionIds, applied to the type-4 fastRegions map.
        if (!hasFastRegions()) {
            return new Integer[0];
        }

        Set<Integer> keys = fastRegions.keySet();
        if (keys != null && keys.size() > 0) {
            Integer[] ret = keys.toArray(new Integer[keys.size()]);
            Arrays.sort(ret);
            return ret;
        }
        return new Integer[0];
    }

    public void requestNodeList(ResultCallback callback) {

        // nodeListRequest is non-null while a download is in flight, so only one runs at a time; a
        // second call, or a call while logged out, fails at once with code 2.
        if (nodeListRequest != null || !UserManager.getInstance().isLoggedIn()) {
            if (callback != null) {
                callback.onFailure(2, VpnController.getResources().getString(R.string.node_fail));
            }
            return;
        }

        nodeListRequest = new FileDownloadTask();
        // State 5 carries the response body and state 0 a connection failure; both clear
        // nodeListRequest so another request can start, and other states are ignored.
        nodeListRequest.setCallback((result, state, content) -> {
            switch (state) {
                case 5:
                    nodeListRequest = null;
                    try {
                        JSONObject jsonData = new JSONObject((String) content);
                        // A status field of 1 marks success; any other value reports node_fail.
                        if (jsonData.optInt(StringDecoder.decode("", "")) == 1) {

                            JSONObject mobileConfig = jsonData.optJSONObject(StringDecoder.decode("", ""));

                            // The locale's country code takes precedence; the server-supplied one
                            // is used only when the locale gives a blank value.
                            if (AppUtils.isBlank(countryCode = LocaleUtils.getCountryCode())) {
                                countryCode = mobileConfig.optString(StringDecoder.decode("", ""));
                            }

                            if (!TextUtils.isEmpty(countryCode)) {
                                regionCode = ConfigLoader.getInstance().getRegionCode(countryCode);
                            }

                            JSONArray regionJson = mobileConfig.optJSONArray(StringDecoder.decode("", ""));
                            ConcurrentHashMap regions = null;
                            try {
                                // The new map is installed only after parsing succeeds, and
                                // blocked addresses are cleared and the raw JSON persisted before
                                // updateNodes measures again. A parse exception reports
                                // parser_fail and leaves regions unchanged.
                                regions = parseRegionJson(regionJson);
                                if (blockedAddresses != null && !blockedAddresses.isEmpty()) {
                                    blockedAddresses.clear();
                                }

                                PreferenceLongLife.getInstance().putString(StringDecoder.decode("", ""), regionJson.toString());
                                NodeSelector.regions = regions;
                                updateNodes();

                                if (callback != null) {
                                    callback.onSuccess();
                                }
                            } catch (Throwable t) {
                                if (callback != null) {
                                    callback.onFailure(2, VpnController.getResources().getString(R.string.parser_fail));
                                }
                                t.printStackTrace();
                            }


                        } else if (callback != null) {
                            callback.onFailure(2, VpnController.getResources().getString(R.string.node_fail));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        if (callback != null) {
                            callback.onFailure(2, VpnController.getResources().getString(R.string.parser_fail));
                        }
                    }
                    break;
                case 0:
                    nodeListRequest = null;
                    if (callback != null) {
                        callback.onFailure(2,
                                VpnController.getResources().getString(R.string.connect_fail));
                    }
                    break;
                default:
            }
        }).execute(RequestParams.nodeListUrl(), RequestParams.create(new ArrayMap<>()));
        // Stamped as soon as the request is started, before any response arrives.
        lastRequestTime = Clock.now();
    }

    /**
     * Tries sources in order, and each newly chosen node becomes activeNode and lastNode, is
     * persisted and triggers message 1007. Network type 1 first reuses a usable lastNode; types 1
     * and 2 then try getValidCurrentNode. Next the sorted nodeList is walked, and when that list
     * is non-empty the method ends there. Only without a list does it fall back to lastNode or to
     * the first unblocked node of the selected, LOCAL or PRIMARY region.
     */
    public InetSocketAddress chooseAddress() {
        if (getNetworkType() == 1) {
            // Reusing lastNode here sets activeNode but skips persisting and message 1007.
            if (isLastNodeUsable()) {
                activeNode = lastNode;
                return lastNode.address;
            }

            ProxyNode cur = getValidCurrentNode();
            if (cur != null) {
                activeNode = cur;
                PreferenceLongLife.getInstance().putString(StringDecoder.decode("", ""), activeNode.toString());
                lastNode = cur;
                VpnController.sendActivityMessage(1007);
                return cur.address;
            }
        } else if (getNetworkType() == 2) {
            ProxyNode cur = getValidCurrentNode();
            if (cur != null) {
                activeNode = cur;
                PreferenceLongLife.getInstance().putString(StringDecoder.decode("", ""), activeNode.toString());
                lastNode = cur;
                VpnController.sendActivityMessage(1007);
                return cur.address;
            }
        }

        if (nodeList != null && nodeList.size() > 0) {
            List<ProxyNode> tempList = nodeList;

            for (int i = 0; i < tempList.size(); i++) {
                ProxyNode curr = tempList.get(i);
                // In auto mode a node qualifies when it is outside EXCLUDED and outside the user's
                // region code; with a manual region only nodes of that region qualify. Both cases
                // require an unblocked address.
                if (selectedRegion == 0 && RegionIds.EXCLUDED != curr.regionId && (AppUtils.isBlank(regionCode) || !regionCode.equals(regions.get(curr.regionId).code)
                )) {
                    if (blockedAddresses == null || blockedAddresses.size() == 0 || !blockedAddresses.contains(curr.address)) {
                        activeNode = curr;
                        PreferenceLongLife.getInstance().putString(StringDecoder.decode("", ""), activeNode.toString());
                        lastNode = curr;
                        VpnController.sendActivityMessage(1007);
                        return curr.address;
                    }

                } else if (selectedRegion == curr.regionId && (blockedAddresses == null || blockedAddresses.size() == 0 || !blockedAddresses.contains(curr.address))) {

                    activeNode = curr;
                    PreferenceLongLife.getInstance().putString(StringDecoder.decode("", ""), activeNode.toString());
                    lastNode = curr;
                    VpnController.sendActivityMessage(1007);
                    return curr.address;
                }
            }

            // A non-empty list that yields no match returns null without consulting lastNode or
            // regions.
            return null;
        }

        // Without a list, an unblocked lastNode is returned directly, leaving activeNode
        // unchanged.
        if (lastNode == null || isBlocked(lastNode.address)) {

            if (regions != null && regions.size() != 0) {
                int targetRegionId = 0;
                // The target is the manual choice if there is one, otherwise LOCAL when regionCode
                // matches, else PRIMARY. Example: selectedRegion 0 with isRegionMatched false
                // selects PRIMARY.
                if (selectedRegion != 0) {
                    targetRegionId = selectedRegion;
                } else if (isRegionMatched()) {
                    targetRegionId = RegionIds.LOCAL;
                } else {
                    targetRegionId = RegionIds.PRIMARY;
                }

                Region region = regions.get(targetRegionId);
                if (region != null && region.nodes.size() > 0) {
                    for (int i = 0; i < region.nodes.size(); i++) {
                        ProxyNode curr = region.nodes.get(i);
                        if (!isBlocked(curr.address)) {
                            activeNode = curr;
                            PreferenceLongLife.getInstance().putString(StringDecoder.decode("", ""), activeNode.toString());
                            lastNode = curr;
                            VpnController.sendActivityMessage(1007);
                            return curr.address;
                        }
                    }

                }
            } else {
                return null;
            }
        } else {
            return lastNode.address;
        }
        return null;
    }

    /**
     * Returns the first nodeList entry in lastNode's region, which after sorting is that region's
     * fastest, or null if that entry is unmeasured. Without a list lastNode itself is returned.
     */
    public ProxyNode getValidCurrentNode() {
        // && binds tighter than ||, so a null lastNode, or a manual region different from
        // lastNode's, returns null.
        if (lastNode == null || selectedRegion != 0 && selectedRegion != lastNode.regionId) {
            return null;
        } else if (nodeList == null) {
            return this.lastNode;
        }

        for (int i = 0, N = nodeList.size(); i < N; i++) {
            ProxyNode n = nodeList.get(i);
            if (n.regionId == lastNode.regionId) {
                if (n.latency != Long.MAX_VALUE) {
                    return n;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Synchronized, so concurrent callers run chooseAddress once per cache cycle; a null result
     * stays uncached and is retried on the next call. With the debug flag the chosen address is
     * replaced, yet chooseAddress still runs and updates activeNode and lastNode.
     */
    public synchronized InetSocketAddress getAddress() {
        if (cachedAddress == null) {
            cachedAddress = chooseAddress();

            if (DebugFlags.useDebugServer) {
                cachedAddress = new InetSocketAddress(DebugFlags.debugServerHost, 45777);
            }
        }
        return cachedAddress;
    }

    public String getCurrentRegionIconUrl() {
        return getRegionIconUrl(getCurrentRegion());
    }

    public String getRegionIconUrl(int regionId) {
        // Unknown region ids give an empty string rather than a URL.
        Region r = regions.get(regionId);
        if (r != null) {
            return VpnController.withBaseUrl(r.iconPath);
        }
        return "";
    }

    public int getNetworkType() {
        return networkType;
    }
}
