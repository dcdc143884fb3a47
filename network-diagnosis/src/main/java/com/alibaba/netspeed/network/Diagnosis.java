/*
 * Runs network probes through a native library and OkHttp and reports enriched JSON results.
 * Public start methods only enqueue a DetectConfig. A worker thread from startTask drains the
 * queue into startDetect, which picks one or more networks and calls a DetectionFunc per network
 * with one shared CombineResult. Each probe is stored in taskMap under a random key; notify, given
 * that key and a result, removes it, adds device and trace fields, merges combined results and
 * reports them. A one-second loop runs policy probes through several gates, and interval detection
 * summarises repeated single-shot pings per interface.
 */
package com.alibaba.netspeed.network;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import com.aliyun.sls.android.exporter.otlp.OtlpSLSSpanExporter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diagnosis {
    /**
     * Set true at the end of startTask so later calls from init and registerLogger do not start
     * the background threads a second time. startTask is synchronized, so two callers cannot both
     * pass the check.
     */
    private static boolean mInited = false;
    /**
     * Holds the object passed to registerLogger; in this class it is only stored.
     */
    private static Object mContext = null;
    /**
     * Maps each random UUID key to the TaskConfig of one running probe. addToTaskMap creates it
     * lazily, and getAndDelTaskConfig reads and removes entries; both are synchronized on the
     * class, as is notify.
     */
    private static Map<String, TaskConfig> taskMap = null;
    /**
     * Cache of a one-key object {"switch": value}, mirrored in the ".switch" file under the
     * storage path. getSwitchPolicy fills it from the file on first use, and storeSwitchPolicy
     * replaces it.
     */
    private static JSONObject mSwitchPolicy = null;
    /**
     * Cache of the periodic policy. getPolicy fills it from Policy.getPolicy on first use, and
     * procPolicy replaces it only through storePolicy.
     */
    private static JSONObject mPolicy = null;
    /**
     * netId of the last cellular network obtained through requestCellular, or 0 when there is
     * none; destroyCmdList resets it to 0 before every new request.
     */
    private static long mCellularNetId = 0;
    /**
     * Minimum gap in milliseconds between two cellular network requests, checked in
     * getCellularNetId and in isNetReqOverflow.
     */
    private static final long MIN_REQ_NETWORK_INTERVAL = 15000;
    private static long lastReqCellularTime = 0;
    /**
     * Every public start method adds here and returns at once. The worker thread in startTask
     * polls this unbounded concurrent queue, so probes start one at a time in FIFO order, off the
     * caller's thread.
     */
    private static ConcurrentLinkedQueue<DetectConfig> configQueue = new ConcurrentLinkedQueue<DetectConfig>();

    /**
     * Returns the cached cellular netId. Only when the argument equals the cache (for example both
     * 0 before any request) does it also start an asynchronous cellular request. The value
     * returned is the cache as it was before any callback runs, so a newly obtained id shows up
     * only on a later call.
     */
    private static long getCellularNetId(long id) {
        if (id == mCellularNetId) {
            Channel.ConnectivityManagerDelegate cmd = new Channel.ConnectivityManagerDelegate(Utils.getApplication().getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                long now = System.currentTimeMillis();
                // Same spacing rule as isNetReqOverflow. With the last request at t=10 s, a call
                // at t=20 s sends nothing and a call at t=26 s goes on to requestCellular, which
                // applies its own checks as well.
                if (now > lastReqCellularTime + MIN_REQ_NETWORK_INTERVAL) {
                    Log.i(TAG, "getCellularNetId request new network");
                    requestCellular(cmd, new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            // The pending count is cleared before the connection check, so a
                            // network that arrives disconnected still lets a new request through
                            // once the 15 s spacing has passed.
                            cleanNetReqNum();
                            try {
                                long netId = Channel.networkToNetId(network);
                                Channel.NetworkState ns =  cmd.getNetworkState(network);
                                if (!ns.isConnected()) {
                                    Log.e(TAG, "startDetect can not active cellular");
                                    return;
                                }
                                // Keeps only this delegate's node in mCmdList with the new netId
                                // and releases the callbacks of any other nodes before the id is
                                // cached.
                                updateCmdList(cmd, netId);
                                setCellularNetId(netId);
                            } catch (Throwable e) {
                                Log.e(TAG, "getCellularNetId onAvailable exception:" + e.getMessage() + "\n" + e.toString());
                            }
                        }
                    });
                }
            }
        }
        Log.d(TAG, "######getCellularNetId: " + mCellularNetId);

        return mCellularNetId;
    }

    /**
     * Delegates to Utils. executePolicy separately returns early whenever
     * Utils.isPersistentDetection() is false.
     */
    public static void resumedPersistentDetection() {
        Log.i(TAG, "resumedPersistentDetection");
        Utils.startPersistentDetection();
    }

    public static void suspendPersistentDetection() {
        Log.i(TAG, "suspendPersistentDetection");
        Utils.stopPersistentDetection();
    }

    private static void setCellularNetId(long id) {
        Log.d(TAG, "######setCellularNetId: " + id);

        mCellularNetId = id;
    }

    //interface mtr
    static private native int startMtr(String key, String taskId, int protocol, long netId, String stringConnectionType, String domain, int maxTtl, int maxPaths, int maxTimes, int timeout, int prefer);

    //interface ping
    static private native int startPing(String key, String taskId, long netId, String stringConnectionType, String domain, int size, int maxTimes, int timeout, int interval, int prefer);

    //interface tcpping
    static private native int startTcpPing(String key, String taskId, long netId, String stringConnectionType, String ip, int port, int maxTimes, int timeout, int interval, int prefer);

    //interface dns
    static private native int startDns(String key, String taskId, long netId, String stringConnectionType, String domain, String nameserver, String type, int timeout);

    //interface udp detect
    static private native int startUdpDetect(String key, String taskId, long netId, String stringConnectionType, String domain, int port, String payload, int maxTimes, int timeout, int interval, int prefer, int switchSrcPort, int exType);

    /**
     * Receives the final app key and device id from init(appKey, deviceId, siteId), which calls it
     * only after loadLib succeeded. Like every native entry point here, it can run only once the
     * library has loaded.
     */
    static private native int netspeedInit(String appKey, String deviceId);

    /**
     * The network-release thread reads this count and skips a release pass whenever it is above
     * zero.
     */
    static private native int executingTasksNum();

    private static final String TAG = Diagnosis.class.getCanonicalName();

    /**
     * Every path into native code calls this first. Any Throwable from loading, such as an
     * UnsatisfiedLinkError, is logged and turned into false, and the callers then return without
     * doing anything. A repeated System.loadLibrary of a library that is already loaded returns
     * without loading it again.
     */
    static private boolean loadLib() {
        try {
            System.loadLibrary("alinetworkdiagnosis");

            return true;
        } catch (Throwable e) {
            if (e != null) {
                Log.e(TAG, "" + e.getMessage());
            }
        }

        return false;
    }

    /**
     * Starts four threads that never end: a one-time policy pull, the queue worker, the policy
     * loop and the network-release loop. Because the method is synchronized and checks mInited,
     * init and registerLogger can both call it and the threads still start once.
     */
    static private synchronized void startTask() {
        if (mInited) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The policy pull runs on its own thread so that init returns without waiting on
                // it.
                Policy.pullPolicy();
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls without blocking and sleeps 100 ms whenever the queue is empty, so a newly
                // queued config waits at most about 100 ms before it starts. Each start...Inner
                // call finishes before the next config is taken.
                while (true) {
                    DetectConfig config = configQueue.poll();
                    if (config == null) {
                        sleep(100);
                        continue;
                    }
                    try {
                        // The order of these checks matters. startQuicDetectInner passes a
                        // QuicDetectConfig to startUdpDetectInner, so a QuicDetectConfig is also a
                        // UdpDetectConfig; if the UDP check came first it would take that branch
                        // and never get its QUIC payload.
                        if (config instanceof TcpPingConfig) {
                            startTcpPingInner((TcpPingConfig) config);
                        } else if (config instanceof PingConfig) {
                            startPingInner((PingConfig) config);
                        } else if (config instanceof QuicDetectConfig) {
                            startQuicDetectInner((QuicDetectConfig) config);
                        } else if (config instanceof UdpDetectConfig) {
                            startUdpDetectInner((UdpDetectConfig) config);
                        } else if (config instanceof DnsConfig) {
                            startDnsInner((DnsConfig) config);
                        } else if (config instanceof HttpConfig) {
                            startHttpPingInner((HttpConfig) config);
                        } else if (config instanceof MtrConfig) {
                            startMtrInner((MtrConfig) config);
                        } else {
                            Log.d(TAG, "detection config mismatch");
                        }
                    } catch (Throwable e) {
                        // Catching Throwable keeps the worker alive when one config throws, and
                        // the remaining configs still run.
                        e.printStackTrace();
                    }
                }
            }
        }).start();

        Log.d(TAG, "start netspeed task");

        new Thread(new Runnable() {
            @Override
            public void run() {

                // doTask runs about once per second. When doTask throws, the sleep inside the same
                // try is skipped, so the next pass starts at once.
                while (true) {
                    try {
                        doTask();
                        Thread.sleep(1000);
                    } catch (Throwable e) {
                        Log.e(TAG, "startTask exception: " + e.getMessage());
                    }
                }
            }
        }).start();

        Log.d(TAG, "start netspeed release network task");

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every 10 s, releases the callbacks of cellular requests that are more than 30 s
                // old. It does nothing while mCmdList is empty or while the native side reports
                // running tasks.
                while (true) {
                    try {
                        Thread.sleep(10000);

                        long now = System.currentTimeMillis();
                        List<CmdNode> deleteList = new ArrayList<>();

                        synchronized (mCmdList) {
                            // A continue inside the synchronized block leaves the lock and goes
                            // straight to the next 10 s sleep.
                            if (mCmdList == null || mCmdList.size() == 0)
                                continue;

                            int taskNum = executingTasksNum();
                            if (taskNum > 0) {
                                Log.i(TAG, "releaseNetworkCallback skip for: taskNum " + taskNum);
                                continue;
                            }

                            for (CmdNode node : mCmdList) {
                                // For a node created at t=0 s, the checks at t=10, 20 and 30 s
                                // keep it, because 0+30000 < 30000 is false, and the check at t=40
                                // s releases it if no task is running then.
                                if (node.createTime + 30 * 1000 < now) {
                                    deleteList.add(node);
                                }
                            }

                            for (CmdNode node : deleteList) {
                                node.cmd.releaseCallback();
                                mCmdList.remove(node);
                                // A released request is no longer pending, answered or not.
                                cleanNetReqNum();
                            }
                        }
                    } catch (Throwable e) {
                        Log.e(TAG, "releaseNetworkCallback exception: " + e.toString());
                    }
                }
            }
        }).start();

        mInited = true;
    }

    /**
     * Resets the cached cellular netId and releases every registered callback under the list lock.
     * requestCellular calls this before adding its own node, so afterwards the list holds only the
     * new request.
     */
    static private void destroyCmdList() {
        try {
            mCellularNetId = 0;
            synchronized (mCmdList) {
                for (CmdNode node : mCmdList) {
                    node.cmd.releaseCallback();
                }

                mCmdList.clear();
            }
        } catch (Throwable e) {
            Log.e(TAG, "destroyCmdList: " + e.toString());
        }
    }

    /**
     * Called from onAvailable. Keeps the node whose delegate is the same object as cmd and gives
     * it the new netId; every other node's callback is released and the node removed. Nodes are
     * gathered first and removed afterwards, because removing inside the for-each loop would throw
     * ConcurrentModificationException.
     */
    static private void updateCmdList(Channel.ConnectivityManagerDelegate cmd, long netId) {
        try {
            List<CmdNode> deleteList = new ArrayList<>();
            synchronized (mCmdList) {
                for (CmdNode node :mCmdList) {
                    if (node.cmd == cmd) {
                        node.netId = netId;
                    } else {
                        deleteList.add(node);
                    }
                }

                for (CmdNode node : deleteList) {
                    node.cmd.releaseCallback();
                    mCmdList.remove(node);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "updateCmdList: " + e.toString());
        }
    }

    /**
     * One pass of the policy loop. The business policy runs first when it exists and
     * auxiliaryPolicy allows it; the stored periodic policy is then always offered to
     * executePolicy, whose gates decide whether anything actually runs.
     */
    private static void doTask() {
        // the business policy runs only while the auxiliary switch allows it
        if ((Policy.getBusinessPolicy() != null) && auxiliaryPolicy()) {
            Policy.executeBusinessPolicy(Policy.getBusinessPolicy());
        }

        executePolicy(getPolicy());
    }

    /**
     * Defaults to true when there is no stored policy or no "auxiliary" key, so only an explicit
     * "auxiliary": false in the stored policy holds the business policy back.
     */
    static boolean auxiliaryPolicy() {
        JSONObject policy = getPolicy();
        if (policy == null) {
            return true;
        }

        try {
            return policy.optBoolean("auxiliary", true);
        } catch (Throwable e) {
            Log.e(TAG, "policyExPolicy: " + e.toString());
        }

        return true;
    }

    /**
     * Sampling gate. A device passes if its id appears in "whitelist" (case-insensitive) or if
     * abs(hashCode) % 1000 is below "ratio", so ratio is in thousandths. For example, a hashCode
     * of -123456 gives 123456 and level 456, which passes with ratio 500 but not with ratio 400. A
     * policy without a "whitelist" array or a "ratio" value makes this return false.
     */
    private static boolean policyGray() {
        JSONObject policy = getPolicy();
        if (policy == null) {
            return false;
        }

        try {
            String deviceId = Utils.getDeviceId();
            // white list compare
            JSONArray whiteList = policy.getJSONArray("whitelist");
            if (whiteList != null) {
                for (int i = 0; i < whiteList.length(); ++i) {
                    String whiteDevice = whiteList.getString(i);
                    if (whiteDevice.equalsIgnoreCase(deviceId)) {
                        Log.d(TAG, "policyGray hit the whitelist");
                        return true;
                    }
                }
            }

            int ratio = policy.getInt("ratio");

            int code = deviceId.hashCode();
            if (code < 0) {
                code = -code;
            }

            int level = code % 1000;

            return level < ratio;
        } catch (Throwable e) {
            Log.e(TAG, "policyGray: " + e.getMessage());
        }

        return false;
    }

    /**
     * Time of the last policy execution in seconds, read from Policy's stored value when the class
     * loads, so the interval gate keeps working across restarts.
     */
    private static long mLastExecutePolicy = Policy.getLastPolicyExecuteTime(null);

    /**
     * Rate gate in seconds. It returns false while the last run lies in [now - interval + 1, now],
     * and otherwise records now both in memory and in storage and returns true. With last=1000 and
     * interval=300, now=1200 gives false and now=1300 gives true and sets last to 1300. A stored
     * time later than now (the clock went back) also passes.
     */
    private static boolean policyInterval() {
        JSONObject policy = getPolicy();
        if (policy == null) {
            return false;
        }

        try {
            long interval = policy.getLong("interval");
            long now = System.currentTimeMillis() / 1000;

            if ((mLastExecutePolicy <= now) && (mLastExecutePolicy + interval > now)) {
                return false;
            } else {
                mLastExecutePolicy = now;

                Policy.saveLastPolicyExecuteTime(null, now);

                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "policyInterval: " + e.getMessage());
        }

        return false;
    }

    /**
     * Expiration gate in seconds since the epoch. The policy passes while "expiration" is still
     * ahead of now; when the key is missing or unreadable, the policy counts as valid.
     */
    private static boolean policyValid() {
        JSONObject policy = getPolicy();
        if (policy == null) {
            return false;
        }

        try {
            long end = policy.getLong("expiration");
            long now = System.currentTimeMillis() / 1000;

            return (end - now > 0);
        } catch (Throwable e) {
        }

        return true;
    }

    /**
     * The switch is on unless a stored switch policy holds a "switch" string other than "on" in
     * any case. With no switch policy, or with an unreadable one, it is on.
     */
    private static boolean policySwitch() {
        JSONObject switchPolicy = getSwitchPolicy();
        if (switchPolicy == null) {
            return true;
        }

        try {
            String value = switchPolicy.getString("switch");
            if (value == null) {
                return true;
            }

            return value.equalsIgnoreCase("on");
        } catch (Throwable e) {
            Log.e(TAG, "" + e.getMessage());
        }

        return true;
    }

    /**
     * Loads the native library and, only if that worked, hands the secret key to
     * Crypto.verifySDKSecretKey.
     */
    private static void init(String secretKey) {
        if (!loadLib()) {
            return ;
        }

        Crypto.verifySDKSecretKey(secretKey);
    }

    /**
     * Marks privacy as authorized before anything else. fillExtensionInfo then adds network,
     * device and app info to results, and startDnsInner may fall back to the network's own name
     * server. The app key passed on comes from Utils.getIpaAppId rather than from a parameter.
     */
    public static void init(String secretKey, String deviceId, String siteId, Map<String, String> extension) {
        gPrivacyAuthorized = true;
        Utils.setDeviceId(deviceId);

        init(secretKey);

        if (extension != null) {
            for (String key : extension.keySet()) {
                android.util.Log.d(TAG + "-extension", key + ":" + extension.get(key));
            }
            Utils.setUserEx(extension);
        }

        init(Utils.getIpaAppId(), deviceId, siteId);
    }

    /**
     * Same steps as init, but with privacy marked unauthorized: results carry no netInfo,
     * deviceInfo or appInfo, and DNS probes need an explicit name server. A later init call sets
     * the flag to true.
     */
    public static void preInit(String secretKey, String deviceId, String siteId, Map<String, String> extension) {
        gPrivacyAuthorized = false;
        Utils.setDeviceId(deviceId);

        init(secretKey);

        if (extension != null) {
            for (String key : extension.keySet()) {
                android.util.Log.d(TAG + "-extension", key + ":" + extension.get(key));
            }
            Utils.setUserEx(extension);
        }

        init(Utils.getIpaAppId(), deviceId, siteId);
    }

    /**
     * A null map leaves the current extension in place. fillExtensionInfo adds whatever
     * Utils.getUserEx returns to each result as "userEx".
     */
    public static void updateExtension(Map<String, String> extension) {
        if (extension != null) {
            for (String key : extension.keySet()) {
                android.util.Log.d(TAG + "-upextension", key + ":" + extension.get(key));
            }
            Utils.setUserEx(extension);
        }
    }

    /**
     * Stores the Application first because startDetect and fillExtensionInfo get their Context and
     * PackageManager from Utils.getApplication.
     */
    private static void init(Application application, String appKey, String deviceId, String siteId) {
        Utils.storeApplication(application);

        init(appKey, deviceId, siteId);
    }

    /**
     * A null or empty argument keeps the value Utils already holds, so a partial re-init changes
     * only the fields it supplies. The native side is initialized with the resulting app key and
     * device id before the background threads start.
     */
    private static void init(String appKey, String deviceId, String siteId) {
        if (!loadLib()) {
            return ;
        }

        if ((appKey != null) && !appKey.equalsIgnoreCase("")) {
            Utils.setAppKey(appKey);
        }

        if ((deviceId != null) && !deviceId.equalsIgnoreCase("")) {
            Utils.setDeviceId(deviceId);
        }

        if ((siteId != null) && !siteId.equalsIgnoreCase("")) {
            Utils.setSiteId(siteId);
        }

        netspeedInit(Utils.getAppKey(), Utils.getDeviceId());
        Utils.setAppKey(Utils.getAppKey());
        Log.d(TAG, "init set appKey:" + Utils.getAppKey() + ", deviceId:" + Utils.getDeviceId() + ", siteId:" + siteId);
        android.util.Log.d(TAG, "version: " + Version.getVersion() + ", init set appKey:" + Utils.getAppKey() + ", deviceId:" + Utils.getDeviceId() + ", siteId:" + Utils.getSiteId());

        startTask();
    }

    /**
     * Passes 1 or 0 to the native log switch, and only after the library has loaded.
     */
    public static void enableDebug(boolean debug) {
        if (!loadLib()) {
            return ;
        }

        enableLogDebug(debug ? 1 : 0);
    }

    static private native void enableLogDebug(int debug);

    public static void refreshSecretKey(String secretKey) {
        Crypto.refreshSecretKey(secretKey);
    }

    public static void disableExNetworkInfo() {
        Utils.setDisableExNetInfo();
    }

    /**
     * Only JSON whose "action" equals "once" in any case is passed to Policy.parsePolicy. Other
     * actions are ignored, and malformed JSON is printed and dropped.
     */
    public static void executeOncePolicy(String policy) {
        try {
            JSONObject o = new JSONObject(policy);
            String action = o.optString("action", "");
            if (action.equalsIgnoreCase("once")) {
                Policy.parsePolicy(o);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void setPolicyDomain(String domain) {
        Policy.setPolicyDomain(domain);
    }

    /**
     * Registers the logger and starts the background threads, so probes and policy polling can
     * begin even if init has not yet been called.
     */
    public static void registerLogger(Object context, Logger logger) {
        if (!loadLib()) {
            return ;
        }

        mContext = context;
        Log.register(logger);

        startTask();
    }

    /**
     * Maps the UUID of each single-shot interval probe to {ts, count, size}. It is null when no
     * interval detection is running and is guarded by intervalDetectionLock; procOncePingDetection
     * uses it to tell interval results from other results.
     */
    private static Map<String, JSONObject> intervalDetectionMap = null;

    /**
     * Writes the file before replacing the cache, so a later getSwitchPolicy after a restart reads
     * the same value. A null policy changes neither.
     */
    private static void storeSwitchPolicy(JSONObject policy) {
        if (policy == null) {
            return ;
        }

        String path = Utils.getStoragePath() + "/.switch";
        Utils.storeJsonObject(policy, path);
        mSwitchPolicy = policy;
    }

    private static JSONObject getSwitchPolicy() {
        if (mSwitchPolicy == null) {
            String path = Utils.getStoragePath() + "/.switch";
            mSwitchPolicy = Utils.readJsonObject(path);
        }

        return mSwitchPolicy;
    }

    /**
     * Same pattern as storeSwitchPolicy, for the ".policy" file and mPolicy.
     */
    private static void storePolicy(JSONObject policy) {
        if (policy == null) {
            return ;
        }

        String path = Utils.getStoragePath() + "/.policy";
        Utils.storeJsonObject(policy, path);
        mPolicy = policy;
    }

    /**
     * Loads the policy lazily from Policy on first use; a null result is fetched again on the next
     * call.
     */
    private static JSONObject getPolicy() {
        if (mPolicy == null) {
            mPolicy = Policy.getPolicy();
        }

        return mPolicy;
    }

    private static void procSwitchPolicy(JSONObject policy) {
        storeSwitchPolicy(policy);
    }

    private static JSONObject procTcpDetectPolicy(JSONObject policy) {
        if (policy == null) {
            return policy;
        }

        if (policy.has("destination")) {
            try {
                JSONArray destination = policy.getJSONArray("destination");
                JSONArray tcpdest = new JSONArray();
                for (int i = 0; i < destination.length(); ++i) {
                    JSONObject az = destination.getJSONObject(i);
                    if (az.has("ips")) {
                        // The entry is copied through its string form, so removing "ips" here
                        // leaves the original destination entry intact.
                        JSONObject tcpAz = new JSONObject(az.toString());
                        tcpAz.remove("ips");
                        JSONArray ips = az.getJSONArray("ips");
                        JSONArray tcpIps = new JSONArray();
                        for (int j = 0; j < ips.length(); ++j) {
                            String hostPort = ips.getString(j);
                            if ((hostPort != null) && hostPort.contains(":")) {
                                tcpIps.put(hostPort);
                            }
                        }
                        if (tcpIps.length() > 0) {
                            tcpAz.put("ips", tcpIps);
                            tcpdest.put(tcpAz);
                        }
                    }
                }

                if (tcpdest.length() > 0) {
                    policy.put("tcpdest", tcpdest);
                }
            } catch (JSONException e) {
                Log.e(TAG, "procTcpDetectPolicy: " + e.getMessage());
            }
        }

        return policy;
    }

    /**
     * Entry point for a message whose "type" contains "policy". A "switch" value is stored on its
     * own. Periodic policies are stored unless a business policy exists and Policy.isBusinessFirst
     * is true; other policies are executed at once.
     */
    private static void procPolicy(JSONObject policy) {
        if (policy == null) {
            return ;
        }

        Log.d(TAG, "########### start proc policy");

        try {
            if (policy.has("switch")) {
                String switchValue = policy.getString("switch");
                JSONObject o = new JSONObject();
                o.put("switch", switchValue);
                procSwitchPolicy(o);
            }

            policy = procTcpDetectPolicy(policy);

            boolean periodicity = false;
            if (policy.has("periodicity")) {
                periodicity = policy.getBoolean("periodicity");
            }

            if (periodicity) {
                if (Policy.getBusinessPolicy() != null && Policy.isBusinessFirst()){
                    return;
                }

                // This reads the field rather than getPolicy(), so before the first load any
                // periodic policy is stored without a version check. Afterwards it must carry a
                // higher "version": with 3 stored, an incoming 3 is dropped and a 4 is stored for
                // the next doTask pass.
                if (mPolicy == null) {
                    storePolicy(policy);
                } else {
                    int version = 0;
                    if (!policy.has("version")) {
                        return ;
                    }
                    version = policy.getInt("version");
                    // If the stored policy has no "version", getInt throws, and the catch below
                    // logs it and keeps the stored policy.
                    int storeVersion = mPolicy.getInt("version");
                    if (version <= storeVersion) {
                        return ;
                    } else {
                        storePolicy(policy);
                    }
                }
            } else {
                executePolicy(policy);
            }
        } catch (Throwable e) {
            Log.e(TAG, "procPolicy: " + e.getMessage());
        }
    }

    /**
     * The gates run in a fixed order: switch, expiration, sampling, persistent flag, then
     * interval. policyInterval comes last because passing it records the execution time, so
     * placing it earlier would use up an interval even when a later gate refuses. The gate helpers
     * read getPolicy() and not the argument, so a one-off policy from procPolicy is gated by the
     * stored policy's values.
     */
    private static void executePolicy(JSONObject policy) {
        if (policy == null) {
            return ;
        }

        if (!policySwitch()) {
            return ;
        }

        if (!policyValid()) {
            return ;
        }

        if (!policyGray()) {
            return ;
        }

        if (!Utils.isPersistentDetection()) {
            return ;
        }

        if (!policyInterval()) {
            return ;
        }

        Log.d(TAG, "execute policy");

        try {
            Policy.syncPolicyOnce();

            boolean periodicity = false;
            if (policy.has("periodicity")) {
                periodicity = policy.getBoolean("periodicity");
            }

            // Probes whose destination entries carry a "pk" object run before the named methods,
            // and on the same policy-loop thread.
            procPKDetection(policy);

            // A periodic policy probes one random address per destination; a one-off policy probes
            // every address. A method entry that is not a string throws a ClassCastException, and
            // the catch below then stops the remaining methods.
            JSONArray methods = policy.getJSONArray("methods");
            for (int i = 0; i < methods.length(); ++i) {
                String method = (String) methods.get(i);
                executeDetect(policy, method, !periodicity);
            }
        } catch (Throwable e) {
            Log.e(TAG, "executePolicy: " + e.getMessage());
        }
    }

    /**
     * For each destination entry that passes the site filter and has a "pk" object, runs its
     * targets with probability 1/num, where num defaults to 10. With num=4, nextInt(4) returns 0 a
     * quarter of the time. Between targets it sleeps for "detectionInterval" milliseconds (1000 by
     * default), on the policy-loop thread.
     */
    private static void procPKDetection(JSONObject policy) {
        try {
            Log.d(TAG, "procPKDetection: ");
            JSONArray destination = policy.getJSONArray("destination");
            if (destination == null) {
                return ;
            }

            String taskId = null;
            if (policy.has("taskId")) {
                taskId = policy.getString("taskId");
            }

            String src = "policy";
            if (policy.has("src")) {
                src = policy.getString("src");
            }

            boolean multiPort = false;
            if (policy.has("multiPort")) {
                multiPort = policy.getBoolean("multiPort");
            }

            int sleepMilli = policy.optInt("detectionInterval", 1000);

            for(int i = 0 ; i < destination.length() ; i++) {
                JSONObject az = destination.getJSONObject(i);
                // An entry runs when its siteId is "public", equals the local site id, or is
                // absent, or when no local site id is set.
                if ((Utils.getSiteId() != null) && az.has("siteId")) {
                    String siteId = az.getString("siteId");
                    if (!siteId.equalsIgnoreCase("public") && !siteId.equalsIgnoreCase(Utils.getSiteId())) {
                        Log.d(TAG, "executeDetect: ignore policy siteId " + siteId + ", local is " + Utils.getSiteId());
                        continue;
                    }
                }

                if (!az.has("pk")) {
                    continue;
                }

                JSONObject pk = az.getJSONObject("pk");

                int num = 10;
                if (pk.has("num")) {
                    num = pk.optInt("num", 10);
                }

                // A num of 0 or less makes nextInt throw, and the outer catch then ends the scan
                // for every remaining entry.
                int random = new Random().nextInt(num);
                if ((random != 0) || !pk.has("ips")) {
                    continue;
                }

                JSONArray ips = pk.getJSONArray("ips");
                for (int k = 0; k < ips.length(); ++k) {
                    try {
                        String target = ips.getString(k);
                        String [] arr = target.split("://");
                        if (arr.length < 2) {
                            Log.e(TAG, "procPKDetection parse destination failed, target: " + target);
                            continue;
                        }

                        String proto = arr[0];
                        String host = arr[1];
                        if (arr[0].startsWith("http")) {
                            proto = "http";
                            host = target;
                        }

                        Log.i(TAG, "pk detection proto: " + proto + ", host: " + host);

                        Policy.executeOneTask(proto, host, taskId, 0, multiPort, 10, 1000, 16, 2000, false, null, null);
                        sleep(sleepMilli);
                    } catch (Throwable e) {
                        Log.e(TAG, "procPKDetection 1: " + e.toString());
                    }
                }
            }

        } catch (Throwable e) {
            Log.e(TAG, "procPKDetection: " + e.toString());
        }
    }

    /**
     * Turns one address into queued configs with fixed settings, following the constructor order
     * in callMtr, callPing and callUdpDetect. MTR uses max TTL 30, 1 path, 10 times and a 1000 ms
     * timeout; ping uses 10 times and 2000 ms; UDP uses 10 times and 2000 ms. Any other name,
     * including "http", does nothing here, because executeDetect handles http itself.
     */
    private static void executeDetectMethod(String method, String taskId, String host, String src, boolean multiPort) {
        if (method.equalsIgnoreCase("mtr")) {
            MtrConfig config = new MtrConfig(taskId, host, 30, 1, 10, 1000, null, null);
            config.setSrc(src);
            config.setMultiplePortsDetect(multiPort);
            startMtr(config);

        } else if (method.equalsIgnoreCase("ping")) {

            PingConfig config = new PingConfig(taskId, host, 10, 2000, null, null);
            config.setSrc(src);
            config.setMultiplePortsDetect(multiPort);
            startPing(config);

        } else if (method.equalsIgnoreCase("tcpping")) {

            executeTcpPing(taskId, host, src, multiPort);

        } else if (method.equalsIgnoreCase("udp")) {

            executeUdpDetect(taskId, host, src, multiPort);

        } else if (method.equalsIgnoreCase("quic")) {

            executeQuicDetect(taskId, host, src, multiPort);

        }
    }

    /**
     * Runs one policy method over every destination entry. Addresses come from "urls" and "urlips"
     * for http, "udps" for udp, "quics" for quic, and "ips" for mtr, ping and tcpping, where the
     * ips list is taken from "tcpdest". The detection interval is 1000 ms by default and five
     * times that for mtr.
     */
    private static void executeDetect(JSONObject policy, String method, boolean detectAll) {
        try {
            Log.d(TAG, "executeDetect: method=" + method + ", detectAll=" + detectAll);
            int sleepMilli = policy.optInt("detectionInterval", 1000);
            if (method.equalsIgnoreCase("mtr")) {
                sleepMilli *= 5;
            }

            JSONArray destination = policy.getJSONArray("destination");
            // tcpping reads the port-bearing copy built by procTcpDetectPolicy. Without a
            // "tcpdest" key getJSONArray throws, and the catch below ends this method.
            if (method.equalsIgnoreCase("tcpping")) {
                destination = policy.getJSONArray("tcpdest");
            }
            if (destination == null) {
                return ;
            }

            String taskId = null;
            if (policy.has("taskId")) {
                taskId = policy.getString("taskId");
            }

            String src = "policy";
            if (policy.has("src")) {
                src = policy.getString("src");
            }

            boolean multiPort = false;
            if (policy.has("multiPort")) {
                multiPort = policy.getBoolean("multiPort");
            }

            for(int i = 0 ; i < destination.length() ; i++) {
                JSONObject az = destination.getJSONObject(i);
                if (Utils.getSiteId() != null && az.has("siteId")) {
                    String siteId = az.getString("siteId");
                    if (!siteId.equalsIgnoreCase("public") && !siteId.equalsIgnoreCase(Utils.getSiteId())) {
                        Log.d(TAG, "executeDetect: ignore policy siteId " + siteId + ", local is " + Utils.getSiteId());
                        continue;
                    }
                }

                // An HTTP entry pins a URL to a given IP through DetectionDns in startHttp; plain
                // URLs resolve normally. A sleep follows each queued URL in both forms.
                if (method.equalsIgnoreCase("http") && az.has("urls")) {
                    JSONArray urls = az.getJSONArray("urls");
                    for (int j = 0; j < urls.length(); ++j) {
                        String url = urls.getString(j);
                        HttpConfig config = new HttpConfig(taskId, url,null, null);
                        config.setSrc(src);
                        config.setMultiplePortsDetect(multiPort);
                        startHttpPing(config);
                        sleep(sleepMilli);
                    }
                }

                if (method.equalsIgnoreCase("http") && az.has("urlips")) {
                    JSONArray urlips = az.getJSONArray("urlips");
                    for (int j = 0; j < urlips.length(); ++j) {
                        JSONObject urlIp = urlips.getJSONObject(j);
                        String url = urlIp.getString("url");
                        String ip = urlIp.getString("ip");
                        HttpConfig config = new HttpConfig(taskId, url,ip, null, null);
                        config.setSrc(src);
                        config.setMultiplePortsDetect(multiPort);
                        startHttpPing(config);
                        sleep(sleepMilli);
                    }
                }

                JSONArray ips = null;
                if (method.equalsIgnoreCase("udp") && az.has("udps")) {
                    ips = az.getJSONArray("udps");
                } else if (method.equalsIgnoreCase("quic") && az.has("quics")) {
                    ips = az.getJSONArray("quics");
                } else if ((method.equalsIgnoreCase("mtr") || method.equalsIgnoreCase("ping") || method.equalsIgnoreCase("tcpping"))
                        && (az.has("ips"))) {
                    ips = az.getJSONArray("ips");
                }

                if (ips == null) {
                    continue;
                }

                // In detect-all mode every address is queued back to back with no sleep. Otherwise
                // one random address is queued and a sleep follows, so three destinations probed
                // by mtr hold the policy thread for about 15 s with the default interval. An empty
                // list makes nextInt(0) throw, which ends the whole method.
                if (detectAll) {
                    for (int j = 0; j < ips.length(); ++j) {
                        String host = ips.getString(j);
                        executeDetectMethod(method, taskId, host, src, multiPort);
                    }
                } else {
                    int random = new Random().nextInt(ips.length());
                    String host = ips.getString(random);
                    executeDetectMethod(method, taskId, host, src, multiPort);
                    sleep(sleepMilli);
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "executeDetect" + e.getMessage());
        }
    }

    private static void executeTcpPing(String taskId, String hostPort, String src, boolean multiPort) {
        String[] hostPorts = hostPort.split(":");
        String host = hostPorts[0];
        String[] ports = hostPorts[1].split("/");
        for (int i = 0; i < ports.length; ++i) {
            int port = Integer.parseInt(ports[i]);
            TcpPingConfig config = new TcpPingConfig(taskId, host, port, 10, 1000, null, null);
            config.setSrc(src);
            config.setMultiplePortsDetect(multiPort);
            startTcpPing(config);
        }
    }

    /**
     * Parses the address in the same "host:port1/port2" form as executeTcpPing and queues one QUIC
     * probe per port.
     */
    private static void executeQuicDetect(String taskId, String hostPort, String src, boolean multiPort) {
        String[] hostPorts = hostPort.split(":");
        String host = hostPorts[0];
        String[] ports = hostPorts[1].split("/");
        for (int i = 0; i < ports.length; ++i) {
            int port = Integer.parseInt(ports[i]);
            QuicDetectConfig config = new QuicDetectConfig(taskId, host, port, 10, 2000, null, null);
            config.setSrc(src);
            config.setMultiplePortsDetect(multiPort);
            startQuicDetect(config);
        }
    }

    private static void executeUdpDetect(String taskId, String host, String src, boolean multiPort) {
        int port = 0;
        String payload = "";
        if (host.startsWith("[")) {  //ipv6: [host]:port|payload
            String[] arr = host.split("\\[|\\]\\:");
            if (arr.length < 3) {
                return ;
            }
            host = arr[1];
            String[] portpayload = arr[2].split("\\|");
            port = Integer.parseInt(portpayload[0]);
            payload = portpayload[1];
        } else {  //ipv4: host:port|payload
            String[] arr = host.split(":");
            host = arr[0];
            String[] portpayload = arr[1].split("\\|");
            port = Integer.parseInt(portpayload[0]);
            payload = portpayload[1];
        }
        UdpDetectConfig config = new UdpDetectConfig(taskId, host, port, payload, 10, 2000, null, null);
        config.setSrc(src);
        config.setMultiplePortsDetect(multiPort);
        startUdpDetect(config);
    }

    /**
     * Ad hoc MTR taken from handleMessage JSON. "trace_id" becomes the task id, and the defaults
     * are maxPaths 1, maxTimesEachIP 10, maxTtl 30 and timeout 1000 ms. The caller's context
     * object is attached, so notify hands it back to the callback and Log.report.
     */
    private static void callMtr(Object context, String type, JSONObject json) {
        String domain = json.optString("target");
        String traceId = json.optString("trace_id");
        int maxPaths = json.optInt("maxPaths", 1);
        int maxTimes = json.optInt("maxTimesEachIP", 10);
        int maxTtl = json.optInt("maxTtl", 30);
        int timeout = json.optInt("timeout", 1000);
        if (domain == null) {
            Log.e(TAG, "callMtr host null");
            return ;
        }
        MtrConfig config = new MtrConfig(traceId, domain, maxTtl, maxPaths, maxTimes, timeout, null, context);
        Log.i(TAG, "handleMessage: mtr " + domain + " with traceId: " + traceId);
        startMtr(config);
    }

    /**
     * Ad hoc ping with 10 times and a 1000 ms timeout by default; the context travels with the
     * config just as in callMtr.
     */
    private static void callPing(Object context, String type, JSONObject json) {
        String domain = json.optString("target");
        String traceId = json.optString("trace_id");
        int maxTimes = json.optInt("maxTimes", 10);
        int timeout = json.optInt("timeout", 1000);
        if (domain == null) {
            Log.e(TAG, "call Ping host null");
            return ;
        }
        PingConfig config = new PingConfig(traceId, domain, maxTimes, timeout, null, context);
        Log.i(TAG, "handleMessage: ping " + domain + " with traceId: " + traceId);
        startPing(config);
    }

    /**
     * Ad hoc TCP ping on port 80 by default, with 10 times and a 1000 ms timeout.
     */
    private static void callTcpPing(Object context, String type, JSONObject json) {
        String domain = json.optString("target");
        String traceId = json.optString("trace_id");
        int maxTimes = json.optInt("maxTimes", 10);
        int port = json.optInt("port", 80);
        int timeout = json.optInt("timeout", 1000);
        if (domain == null) {
            Log.e(TAG, "call Tcpping host null");
            return ;
        }
        TcpPingConfig config = new TcpPingConfig(traceId, domain, port, maxTimes, timeout, null, context);
        Log.i(TAG, "handleMessage: tcpping " + domain + ":" + port + " with traceId: " + traceId);
        startTcpPing(config);
    }

    /**
     * A message whose "type" contains "policy" goes to procPolicy. Otherwise "method" picks an ad
     * hoc probe: mtr, ping, tcpping, http or udp, in any case. Any other method is ignored, and
     * only JSONException is caught here.
     */
    public static void handleMessage(Object context, String type, String msg) {
        try {
            Log.i(TAG, "handleMessage: " + msg);
            JSONObject o = new JSONObject(msg);
            if (o.has("type")) {
                String policyType = o.getString("type");
                if (policyType != null && policyType.contains("policy")) {
                    procPolicy(o);
                    return ;
                }
            }

            if (!o.has("method")) {
                return ;
            }

            String method = o.getString("method");

            if (method == null) {
                Log.e(TAG, "handleMessage method null");
                return ;
            }

            Log.i(TAG, "handleMessage: call " + method);
            if (method.equalsIgnoreCase("mtr")) {
                callMtr(context, type, o);
            } else if (method.equalsIgnoreCase("ping")) {
                callPing(context, type, o);
            } else if (method.equalsIgnoreCase("tcpping")) {
                callTcpPing(context, type, o);
            } else if (method.equalsIgnoreCase("http")) {
                callHttpPing(context, type, o);
            } else if (method.equalsIgnoreCase("udp")) {
                callUdpDetect(context, type, o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Needs both "taskId" and "url"; a missing key throws and is only logged. Neither context nor
     * type is attached to the config.
     */
    private static void callHttpPing(Object context, String type, JSONObject policy) {
        try {
            String taskId = policy.getString("taskId");
            String url = policy.getString("url");
            HttpConfig config = new HttpConfig(taskId, url, null, null);
            startHttpPing(config);
        } catch (Throwable e){
            Log.e(TAG,""+e.getMessage());
        }
    }

    /**
     * Ad hoc UDP probe with port 443, 10 times and a 1000 ms timeout by default. A missing
     * "payload" becomes the empty string.
     */
    public static void callUdpDetect(Object context, String type, JSONObject policy) {
        try {
            String domain = policy.optString("target");
            String traceId = policy.optString("trace_id");
            int maxTimes = policy.optInt("maxTimes", 10);
            int timeout = policy.optInt("timeout", 1000);
            String payload = policy.optString("payload");
            int port = policy.optInt("port", 443);

            if (domain == null) {
                Log.e(TAG, "call udp host null");
                return ;
            }

            UdpDetectConfig config = new UdpDetectConfig(traceId, domain, port, payload, maxTimes, timeout, null, context);
            Log.i(TAG, "handleMessage: udp detect " + domain + " with traceId: " + traceId);
            startUdpDetect(config);
        } catch (Throwable e){
            Log.e(TAG,""+e.getMessage());
        }
    }

    /**
     * Collects the results of every probe launched by one startDetect call across its networks.
     * counter is the number of probes registered but not yet notified, and results holds at most 8
     * entries. When counter returns to 0, notify joins them into one JSON array.
     */
    private static class CombineResult {
        public String [] results = null;
        public int resultCount = 0;
        public int counter = 0;

        public CombineResult() {
            results = new String[8];
        }
    }

    /**
     * One running probe: the task id, the connection type name, the network info and its config.
     * combineResult is kept only when the config asks for combined callbacks, so other probes
     * never touch a shared counter. ts is set when the probe is registered.
     */
    private static class TaskConfig {
        public String taskId;
        public String net;
        public DetectConfig config;
        public CombineResult combineResult;
        public long ts;
        public JSONObject netInfo;
        public String reportType;

        public TaskConfig(String taskId, String net, JSONObject netInfo, CombineResult combineResult, DetectConfig config) {
            this.taskId = taskId;
            this.net = net;
            this.config = config;
            this.netInfo = netInfo;
            if (config != null && config.combineCallback) {
                this.combineResult = combineResult;
            }
        }
    }

    /**
     * Registers a probe under a fresh UUID, so the key returned is never null or reused. It stamps
     * the start time and raises the shared counter before the native probe starts, so notify
     * cannot see the counter reach 0 while probes on other networks are still being launched.
     */
    static private synchronized String addToTaskMap(TaskConfig config) {
        String key = UUID.randomUUID().toString();
        if (taskMap == null) {
            taskMap = new HashMap<String, TaskConfig>();
        }
        config.ts = System.currentTimeMillis();
        taskMap.put(key, config);

        if (config.combineResult != null) {
            synchronized (config.combineResult) {
                ++config.combineResult.counter;
            }
        }
        return key;
    }

    /**
     * Removes the entry and lowers its counter under the same class lock as notify. A repeated
     * notify for the same key finds nothing and returns null.
     */
    static private synchronized TaskConfig getAndDelTaskConfig(String key) {
        if (taskMap == null) {
            return null;
        }

        if (taskMap.containsKey(key)) {
            TaskConfig config = taskMap.remove(key);

            if (config.combineResult != null) {
                synchronized (config.combineResult) {
                    --config.combineResult.counter;
                }
            }
            return config;
        } else {
            return null;
        }
    }

    /**
     * One overload takes a netId for native probes and the other a SocketFactory for HTTP.
     * dispatchDetection picks between them, and each start...Inner fills in only the one it uses.
     */
    private interface DetectionFunc {
        void detection(String taskId, String net, long netId, JSONObject netInfo,  Object config, CombineResult combineResult);
        void detection(String taskId, String net, SocketFactory sf, JSONObject netInfo,  Object config, CombineResult combineResult);
    }

    /**
     * HttpConfig goes to the SocketFactory overload and every other config to the netId overload.
     */
    private static void dispatchDetection(DetectionFunc func, String taskId, String connectionType, SocketFactory sf, long netId, JSONObject netInfo, Object config, CombineResult combineResult) {
        if (config instanceof HttpConfig) {
            func.detection(taskId, connectionType, sf, netInfo, config, combineResult);
        } else {
            func.detection(taskId, connectionType, netId, netInfo, config, combineResult);
        }
    }

    /**
     * One outstanding cellular request: its delegate, the netId filled in by updateCmdList once
     * the network is available (0 until then), and the creation time used by the 30 s release
     * rule.
     */
    static private class CmdNode {
        Channel.ConnectivityManagerDelegate cmd;
        long netId;
        long createTime;
    }

    /**
     * The list also serves as its own lock, which holds because the field is never reassigned.
     * Used by requestCellular, updateCmdList, destroyCmdList, waitCellularActive and the release
     * thread.
     */
    static private List<CmdNode> mCmdList = new ArrayList<>();

    /**
     * Number of cellular requests still waiting for onAvailable. It is set by addCurrNetReqNum and
     * reset to 0, not decremented, by cleanNetReqNum.
     */
    private static int mCurrNetworkRequestNum = 0;

    /**
     * Also stamps the request time that the 15 s spacing rule measures from.
     */
    private static synchronized void addCurrNetReqNum() {
        ++mCurrNetworkRequestNum;
        lastReqCellularTime = System.currentTimeMillis();
    }

    /**
     * A request is refused while one is still pending or within 15 s of the last one. onAvailable
     * clears the pending count, and so does the release of a request that never got one. For
     * example, with a request at t=0 s and onAvailable at t=2 s, the next request is allowed after
     * t=15 s.
     */
    private static synchronized boolean isNetReqOverflow() {
        if (mCurrNetworkRequestNum > 0) {
            return true;
        }

        long now = System.currentTimeMillis();
        if (now < lastReqCellularTime + MIN_REQ_NETWORK_INTERVAL) {
            return true;
        }

        return false;
    }

    private static synchronized void cleanNetReqNum() {
        mCurrNetworkRequestNum = 0;
    }

    // wait for 500ms
    private static Network waitCellularActive() {
        // Gives an earlier cellular request 500 ms to come up, then returns the first connected 2G
        // to 5G network that has internet capability. With no request in mCmdList it returns null
        // at once, without sleeping. An unknown cellular type does not count here.
        Channel.ConnectivityManagerDelegate cmd = null;
        synchronized (mCmdList) {
            if (mCmdList.size() > 0) {
                CmdNode node = mCmdList.get(0);
                cmd = node.cmd;
            }
        }

        if (cmd == null) {
            return null;
        }

        sleep(500);

        Network [] networkList = Channel.getAllNetworks();
        for (Network n : networkList) {
            Channel.NetworkState ns =  cmd.getNetworkState(n);
            Channel.ConnectionType ct = Channel.getConnectionType(ns.isConnected(), ns.getNetworkType(), ns.getNetworkSubType());
            if (!cmd.hasInternetCapability(n)) {
                Log.d(TAG, "not has internet capability");
                continue;
            }

            if ((ct == Channel.ConnectionType.CONNECTION_2G
                    || ct == Channel.ConnectionType.CONNECTION_3G
                    || ct == Channel.ConnectionType.CONNECTION_4G
                    || ct == Channel.ConnectionType.CONNECTION_5G) && ns.isConnected()) {
                return n;
            }
        }

        return null;
    }

    /**
     * A request is refused when isNetReqOverflow says so; otherwise earlier requests are released.
     * The new node is added before requestMobileNetwork is called, so an onAvailable that fires
     * right away still finds it in updateCmdList.
     */
    private static void requestCellular(Channel.ConnectivityManagerDelegate cmd, ConnectivityManager.NetworkCallback callback) {
        if (cmd == null || callback == null) {
           Log.e(TAG, "requestCellular: param null");
           return ;
        }

        if (isNetReqOverflow()) {
            Log.w(TAG, "requestCellular: req overflow");
            return ;
        }

        destroyCmdList();

        synchronized (mCmdList) {
            CmdNode cmdNode = new CmdNode();
            cmdNode.cmd = cmd;
            cmdNode.createTime = System.currentTimeMillis();
            mCmdList.add(cmdNode);
        }

        addCurrNetReqNum();

        Log.w(TAG, "requestCellular: start request");

        cmd.requestMobileNetwork(callback);
    }

    /**
     * Reads the network's link addresses and treats any address containing ":" as IPv6. With none,
     * a config preferring IPv6 is switched to prefer IPv4 and other preferences stay as they are.
     * The config object is shared across networks, so a switch made for one network also holds for
     * the networks probed after it.
     */
    @SuppressLint("NewApi")
    private static void fixPrefer(DetectConfig config, Channel.ConnectivityManagerDelegate cmd, Network n) {
        String[] result = cmd.getLinkAddress(n);
        boolean hasIpv6 = false;
        for (String ip : result) {
            if (ip.contains(":"))
                hasIpv6 = true;
        }
        if (!hasIpv6) {
            if (config.prefer == DetectConfig.PROTOCOL_PREFER.PREFER_IPV6.ordinal()) {
                config.prefer = DetectConfig.PROTOCOL_PREFER.PREFER_IPV4.ordinal();
            }
        }
    }

    /**
     * Standard IP protocol numbers; startMtrInner passes ICMP or UDP to the native MTR.
     */
    private static final int IPPROTO_IP = 0;
    private static final int IPPROTO_ICMP = 1;
    private static final int IPPROTO_UDP = 17;

    /**
     * Reports an error straight to the config's own callback as {method, domain, errCode, errMsg},
     * without taskMap, Log.report or the policy callback. Configs other than DNS, MTR, ping, TCP
     * ping and HTTP, such as UDP ones, get no message at all.
     */
    private static void directCallback(DetectConfig config, int code, String msg) {
        if (config.callback != null) {
            try {
                JSONObject o = new JSONObject();
                if (config instanceof DnsConfig) {
                    o.put("method", "dns");
                } else if (config instanceof MtrConfig) {
                    o.put("method", "mtr");
                } else if (config instanceof PingConfig) {
                    o.put("method", "ping");
                } else if (config instanceof TcpPingConfig) {
                    o.put("method", "tcpping");
                } else if (config instanceof HttpConfig) {
                    o.put("method", "http");
                } else {
                    return ;
                }

                o.put("domain", config.domain);
                o.put("errCode", code);
                o.put("errMsg", msg);
                config.callback.complete(config.context, o.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only for 2G to 5G; CONNECTION_UNKNOWN_CELLULAR does not count.
     */
    static boolean isCellularNetwork(Channel.ConnectionType ct) {
        if (ct == Channel.ConnectionType.CONNECTION_2G
                || ct == Channel.ConnectionType.CONNECTION_3G
                || ct == Channel.ConnectionType.CONNECTION_4G
                 || ct == Channel.ConnectionType.CONNECTION_5G) {
            return true;
        }

        return false;
    }

    /**
     * Picks the networks for one request and calls func once per network, all sharing one
     * CombineResult. The app must pass Policy.appValid, and API levels below 21 are refused
     * through the direct callback. API 21 and 22 probe the backup network state with netId -1. A
     * missing task id becomes a random UUID.
     */
    @SuppressLint("NewApi")
    private static void startDetect(DetectionFunc func, Object config, String taskId) {
        if (Policy.appValid() == 0) {
            Log.d(TAG, "startDetect app not valid");
            directCallback((DetectConfig)config, -90002, "not authorization");
            return;
        }

        // not support
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            directCallback((DetectConfig)config, -90003, "not support, android api must >= " + Build.VERSION_CODES.LOLLIPOP);
            return;
        }

        try {
            if (taskId == null || taskId.isEmpty()) {
                taskId = UUID.randomUUID().toString();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Channel.ConnectivityManagerDelegate cmd = new Channel.ConnectivityManagerDelegate(Utils.getApplication().getApplicationContext());
                Channel.NetworkState netState = cmd.getNetworkStateBak();
                Channel.ConnectionType ctype = Channel.getConnectionType(netState.isConnected(), netState.getNetworkType(), netState.getNetworkSubType());
                JSONObject netInfo = cmd.getNetInfoBak();

                CombineResult combineResult = new CombineResult();
                dispatchDetection(func, taskId, Channel.stringConnectionType(ctype), null, -1, netInfo, config, combineResult);
            } else {
                CombineResult combineResult = new CombineResult();
                boolean hasCellular = false;
                Channel.ConnectivityManagerDelegate cmd = new Channel.ConnectivityManagerDelegate(Utils.getApplication().getApplicationContext());
                Channel.NetworkState nstate = cmd.getNetworkState();
                Channel.ConnectionType ctype = Channel.getConnectionType(nstate.isConnected(), nstate.getNetworkType(), nstate.getNetworkSubType());
                String currentNetType = Channel.stringConnectionType(ctype);
                Log.d(TAG, "current network " + currentNetType + ", netId: " + cmd.getDefaultNetId());
                DetectConfig dc = (DetectConfig) config;
                // Single-network path: multi-network probing is off, or the default network is
                // cellular. A Wi-Fi default with multiplePortsDetect set goes to the loop below; a
                // cellular default stays here even with the flag set.
                if (!dc.multiplePortsDetect || isCellularNetwork(ctype)) {
                    Log.i(TAG, "multiplePortsDetect not on");
                    // A default netId of -1 means there is no default network, so the caller gets
                    // error -9004.
                    if (cmd.getDefaultNetId() == -1) {
                        directCallback((DetectConfig)config, -9004, "current network NONE");
                        return ;
                    }
                    Network network = cmd.getDefaultNetwork();
                    JSONObject netInfo = cmd.getNetInfo(network);
                    fixPrefer(dc, cmd, network);
                    dispatchDetection(func, taskId, Channel.stringConnectionType(ctype), null, -1, netInfo, config, combineResult);
                } else {
                    Network [] nets = Channel.getAllNetworks();
                    if (nets.length == 0) {
                        directCallback((DetectConfig)config, -9004, "NONE valid Network");
                        return ;
                    }
                    for (Network n : nets) {
                        Channel.NetworkState ns =  cmd.getNetworkState(n);
                        Channel.ConnectionType ct = Channel.getConnectionType(ns.isConnected(), ns.getNetworkType(), ns.getNetworkSubType());
                        long netId = Channel.networkToNetId(n);
                        Log.d(TAG, "detect " + Channel.stringConnectionType(ct) + " isConnected: " + ns.isConnected() + " type: " + ns.getNetworkType() +", subType: " + ns.getNetworkSubType() + ", netId: " + netId);
                        if (!cmd.hasInternetCapability(n)) {
                            Log.d(TAG, "not has internet capability");
                            continue;
                        }
                        // Wi-Fi is passed with netId -1, like the single-network path, and HTTP
                        // gets no socket factory for it. VPN and Ethernet keep their ids and their
                        // socket factory. Cellular types are marked, and every other type is
                        // skipped.
                        if (ct == Channel.ConnectionType.CONNECTION_WIFI) {
                            netId = -1;
                        } else if (!(ct == Channel.ConnectionType.CONNECTION_VPN || ct == Channel.ConnectionType.CONNECTION_ETHERNET)){
                            if (ct == Channel.ConnectionType.CONNECTION_2G
                                    || ct == Channel.ConnectionType.CONNECTION_3G
                                    || ct == Channel.ConnectionType.CONNECTION_4G
                                    || ct == Channel.ConnectionType.CONNECTION_5G
                                    || ct == Channel.ConnectionType.CONNECTION_UNKNOWN_CELLULAR) {
                                hasCellular = true;
                            } else {
                                continue;
                            }
                        }

                        if (!ns.isConnected()) {
                            Log.w(TAG, "startDetect connection type " + ct + " is not active");
                            continue;
                        }

                        String ctType = Channel.stringConnectionType(ct);
                        JSONObject netInfo = cmd.getNetInfo(n);
                        fixPrefer((DetectConfig)config, cmd, n);
                        dispatchDetection(func, taskId, ctType, (netId == -1 ? null : n.getSocketFactory()), netId, netInfo, config, combineResult);
                    }
                    // When a connected cellular network was already probed in the loop, no extra
                    // cellular network is sought.
                    if (hasCellular) {
                        return ;
                    }

                    // Copied into a final local because the anonymous callback below can only
                    // capture effectively final variables.
                    String finalTaskId = taskId;
                    // Reuses a cellular network from an earlier request if one becomes active
                    // within 500 ms; otherwise a new request is made.
                    Network n = waitCellularActive();
                    if (n == null) {
                        Log.i(TAG, "startDetect requestCellular");
                        // The probe on the requested network runs later from onAvailable, after
                        // startDetect has returned, unless the combined result has gone out by
                        // then. If isNetReqOverflow refuses the request, no cellular probe happens
                        // for this call.
                        requestCellular(cmd, new ConnectivityManager.NetworkCallback() {
                            @Override
                            public void onAvailable(Network network) {
                                cleanNetReqNum();
                                try {
                                    long netId = Channel.networkToNetId(network);

                                    Channel.NetworkState ns =  cmd.getNetworkState(network);
                                    if (!ns.isConnected()) {
                                        Log.e(TAG, "startDetect can not active cellular");
                                        return ;
                                    }
                                    updateCmdList(cmd, netId);
                                    setCellularNetId(netId);
                                    Channel.ConnectionType ct = Channel.getConnectionType(ns.isConnected(), ns.getNetworkType(), ns.getNetworkSubType());
                                    String ctType = Channel.stringConnectionType(ct);
                                    JSONObject netInfo = cmd.getNetInfo(network);

                                    Log.w(TAG, "######startDetect active " + cmd + " connection type " + ct + " with netId: " + netId);
                                    fixPrefer((DetectConfig) config, cmd, network);
                                    // A combined result that has already gone out takes no late
                                    // probe. notify holds this class lock, so none goes out
                                    // between the check and the probe's addToTaskMap.
                                    synchronized (Diagnosis.class) {
                                        // With a Wi-Fi probe registered (counter 1) that has
                                        // already finished (resultCount 1, counter 0), the result
                                        // has gone out and the late probe is skipped. If the Wi-Fi
                                        // probe is still running, the cellular probe raises
                                        // counter to 2 and both results are joined.
                                        if (combineResult.resultCount > 0 && combineResult.counter == 0) {
                                            return;
                                        }
                                        dispatchDetection(func, finalTaskId, ctType, network.getSocketFactory(), netId, netInfo, config, combineResult);
                                    }
                                } catch (Throwable e) {
                                    Log.e(TAG, "onAvailable exception:" + e.getMessage() + "\n" + e.toString());
                                }
                            }
                        });
                    } else {
                        // A cellular network from an earlier request is already up, so it is
                        // probed right away with its own socket factory.
                        long netId = Channel.networkToNetId(n);
                        Channel.NetworkState ns =  cmd.getNetworkState(n);
                        Channel.ConnectionType ct = Channel.getConnectionType(ns.isConnected(), ns.getNetworkType(), ns.getNetworkSubType());
                        String ctType = Channel.stringConnectionType(ct);
                        JSONObject netInfo = cmd.getNetInfo(n);
                        fixPrefer((DetectConfig)config, cmd, n);
                        dispatchDetection(func, taskId, ctType, n.getSocketFactory(), netId, netInfo, config, combineResult);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "startDetect exception: " + e.getMessage());
        }
    }

    /**
     * Queues the config; startTask's worker runs it. offer and add behave the same here because
     * the queue is unbounded.
     */
    @SuppressLint("NewApi")
    public static void  startTcpPing(DetectConfig config) {
        configQueue.offer(config);
    }

    @SuppressLint("NewApi")
    public static void startMtr(DetectConfig config) {
        configQueue.add(config);
    }

    @SuppressLint("NewApi")
    public static void startUdpDetect(DetectConfig config) {
        configQueue.add(config);
    }

    @SuppressLint("NewApi")
    public static void startQuicDetect(DetectConfig config) {
        configQueue.add(config);
    }

    @SuppressLint("NewApi")
    public static void startDns(DetectConfig config) {
        configQueue.add(config);
    }

    @SuppressLint("NewApi")
    public static void startPing(DetectConfig config) {
        configQueue.add(config);
    }

    @SuppressLint("NewApi")
    static public void startHttpPing(DetectConfig config) {
        configQueue.add(config);
    }

    /**
     * Strips a ":port" suffix from the domain, since the port travels separately. Each network
     * then gets a TaskConfig key and a native TCP ping. The SocketFactory overload is empty
     * because only HttpConfig is sent there.
     */
    @SuppressLint("NewApi")
    private static void startTcpPingInner(TcpPingConfig config) {
        if (!loadLib()) {
            return;
        }

        config.domain = fixDomain(config.domain);

        startDetect(new DetectionFunc() {
            @Override
            public void detection(String taskId, String net, long netId, JSONObject netInfo, Object oConfig, CombineResult combineResult) {
                TcpPingConfig config = (TcpPingConfig)oConfig;
                String key = addToTaskMap(new TaskConfig(taskId, net, netInfo, combineResult, config));
                if (key != null) {
                    startTcpPing(key, taskId, netId, net, config.domain, config.port, config.maxTimes, config.timeout, config.interval, config.prefer);
                    Log.i("Diagnosis", "start tcpping " + config.domain + ":" + config.port + ", maxtimes: " + config.maxTimes + ", interval: " + config.interval + " by " + net + " with netId: " + netId);
                }

            }

            @Override
            public void detection(String taskId, String net, SocketFactory sf, JSONObject netInfo, Object oConfig, CombineResult combineResult) {

            }
        }, config, config.taskId);
    }

    /**
     * Builds two ids, each "08" followed by 14 random hex digits and "00", which is 18 characters.
     * The payload is a fixed hex prefix, the two ids and a fixed hex block, so every call sends a
     * different payload around a fixed core.
     */
    @SuppressLint("NewApi")
    static public void startQuicDetectInner(QuicDetectConfig config) {
        String[] hexDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};
        String did = "08";
        for (int i = 0; i < 14; ++i) {
            int random = new Random().nextInt(16);
            did += hexDigits[random];
        }
        did += "00";

        String cid = "08";
        for (int i = 0; i < 14; ++i) {
            int random = new Random().nextInt(16);
            cid += hexDigits[random];
        }
        cid += "00";
        String payload = "cdfa0fa0fa" + did + cid + "090079292ba16441fc04449dea258f047e9b62c40a13e4f3c107f92b205ad3ce5265e3d239b438cec63981bc7f6e684b18be9be9a2890682c81b769c6d6865d4ea8e174ac2394ac511a59f82a4cc6144a8dc67b833b416b05b110769e4777522eb26f9c38f34c564e2b319a547edf7a88f3073d89c61a7041b22cc6b55e66b8fc93d9d72e7bb1603b41ba93e840797751bd5898c14fb101cd65514a31d860504f90ddb983f995e33b80453637002e640ca1de59fdcf794764afbf21937ad355d5784559b9303e67ea0ae5d7f9569a17cfb068b80e58bcfdcfddd0ed569876165d1d83684b81475742802c36d608acc8d440588607027ecd81af71712d8b92a1e2129b6d979d1f5ec256fff475ae3e6ba2de1589e43e9e301652939ce58494e88b9f23dd2ae419a5d5d9a5ea96bc1c0d5f1240ec7275eeb11c04555436bb2dccedf729a849f0caea3e0092c52e9110bc18f4ec6ef7dce7c5eb60ec3801b181f36ed088dcf8392136e9fec551b53eec6c9a3890671333faffd643e419bb7cbec66cf75f1ffa7f6c924f8d055f714583df5613281606cd7ec964ea61c2dc4cddc10144b69138f282bed2aa2242f1a729d20581495d6c725570931a3fbf12bb1426a5f57486cb8f6b5803214032687715b970faf5e43ceff9ab9c33025f2cb31a8d5da288b88659edb8bf337c1b19b7a9014fea687d98c528b590399e7e65c47171d1eabc5815abf3de8d12fd53942c216c2f3d54f9a44b5bd14c927c4d2d99290f72eaf517697ccffb3e7248673a49eb7fa5e16a4c80cbf42503aa61c345b0b0ae0217b3d9a4f0adad8af0a3599c1f109b149d543225e1580d0d7ac1440f12ca1fbe569fac75a5a8546b5fd55f0af4ad6a15123665fa9923cfbd6d1aad5935950f26d6e2573c1ee01307d16e502573a0498c9c0b8ddc1543c4dd7ae387cc364ad8eed604979479a6a8e34492e3f34b496d26b98000456eea0438b012889e0673e5c30cd31ad3ebc6f307b9b79d0c7dc59846bff0baaa8f1aa2525cf80c42987163740b0207684c961e1b73a330c6ee6c529f9b36e81213e2e25dcfd29316dc5a2943a6dd7bd48a991070ce0c4d2c505bae6a480ccd7c9827228698f5c167875b935dfc65413797fbade34a296ea1633ab7121520eff3f47de34ec8bd0731567a467ad278b70aae835f230d252310dc9cec3adadf4abdda2515b0568f77174a31a07e71348a90ad0d3ac94ddbcbc54e073d710aa4e671fffece1ba126c686642060b759606683b49e464fa611e6ea6a4a167d8f6334aa2a27ad26632da9ffae891feb5c192953c693569efe09c780957502fffc000824659b393ccf717391f3b6adac2587c61ff0a89c4fa5318604b42620fb4f08c042158729917ad1f11966c4ec0f6f85e706cf40c67a0110e1a1fe4f5a58444b43131759b6887c5df0d088378bb1e0676f920a44a78382c7761f318cc69c47421c232db4877b759943a16ff06301258fed67ac4c9ac798d2e5067fed19812094dbdd3a74bdb3bcd97aee4c0598cb5d4fe1cf70c6be50554ac4cbe1ec2016eeaee8327888a66d71bbf2e289b03be02e70271f2d275c8062af4488a054dcaf1066b51d88d3790364046ee447680a2710807d2a7a8734bfba83b144db99d9364e62752532339fe3f6ed60c9ee7c3e4773e6d462edf0bae58";
        // With exType "quic", the UDP path passes switch_src_port 1 and exType 1 to native code,
        // and fillExtensionInfo reports the method as "quic". The config goes straight on to the
        // UDP start.
        config.exType = "quic";
        config.payload = payload;
        startUdpDetectInner(config);
    }

    /**
     * Strips the port from the domain and, for each network, registers the task and starts the
     * native UDP probe with the config's payload and timing. Plain UDP passes 0 for
     * switch_src_port and exType.
     */
    @SuppressLint("NewApi")
    private static void startUdpDetectInner(UdpDetectConfig config) {
        if (!loadLib()) {
            return;
        }

        config.domain = fixDomain(config.domain);

        startDetect(new DetectionFunc() {
            @Override
            public void detection(String taskId, String net, long netId, JSONObject netInfo, Object oConfig, CombineResult combineResult) {
                UdpDetectConfig config = (UdpDetectConfig) oConfig;
                int switch_src_port = 0;
                int exType = 0;
                if (config.exType == "quic") {
                    switch_src_port = 1;//try quic
                    exType = 1;
                }
                String key = addToTaskMap(new TaskConfig(taskId, net, netInfo, combineResult, config));
                if (key != null) {
                    startUdpDetect(key, taskId, netId, net, config.domain, config.port, config.payload, config.maxTimes, config.timeout, config.interval, config.prefer, switch_src_port, exType);
                    Log.i("Diagnosis", "start udp detect " + config.domain + ":" + config.port + ", maxTimes: " + config.maxTimes + ", interval: " + config.interval + " by " + net + " with netId: " + netId);
                }
            }

            @Override
            public void detection(String taskId, String net, SocketFactory sf, JSONObject netInfo, Object oConfig, CombineResult combineResult) {

            }
        }, config, config.taskId);
    }

    /**
     * Drops a single ":port" suffix: "example.com:443" becomes "example.com". "2001:db8::1" splits
     * into more than two parts and is kept as it is. "host:" splits into one part, because split
     * drops trailing empty strings, and is kept too.
     */
    static private String fixDomain(String domain) {
        if (domain != null && domain.contains(":")) {
            String[] array = domain.split(":");
            if (array.length == 2) {
                return array[0];
            }
        }

        return domain;
    }

    /**
     * Without privacy consent a DNS probe must name its server, or the caller gets error -90005
     * right away. With consent, each network falls back to the "dns" entry of its netInfo. A
     * missing type defaults to "A".
     */
    @SuppressLint("NewApi")
    private static void startDnsInner(DnsConfig config) {
        if (!loadLib()) {
            return;
        }

        if (!isPrivacyAuthorized() && (config.server == null || config.server.equalsIgnoreCase(""))) {
            directCallback(config, -90005, "must offer nameServer when privacy was not authorized");
            return ;
        }

        config.domain = fixDomain(config.domain);

        startDetect(new DetectionFunc() {
            @Override
            public void detection(String taskId, String net, long netId, JSONObject netInfo, Object oConfig, CombineResult combineResult) {
                DnsConfig config = (DnsConfig)oConfig;
                String key = addToTaskMap(new TaskConfig(taskId, net, netInfo, combineResult, config));
                if (key != null) {
                    // fall back to the network's own name server
                    String server = config.server;
                    if (server == null || server.equalsIgnoreCase("")) {
                        try {
                            server = netInfo.getString("dns");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (Utils.isEmpty(server) || Utils.isEmpty(config.domain)) {
                        directCallback(config, -90003, "param domain or nameServer null");
                        return ;
                    }

                    if (Utils.isEmpty(config.type)) {
                        config.type = "A";
                    }

                    if (Utils.isEmpty(key) || Utils.isEmpty(taskId) || Utils.isEmpty(net)) {
                        directCallback(config, -90004, "param null, internal error");
                        return ;
                    }
                    startDns(key, taskId, netId, net, config.domain, server, config.type, config.timeout);
                    Log.i("Diagnosis", "start dns " + config.domain + ", server: " + server + ", type: " + config.type + " by " + net + " with netId: " + netId);
                }
            }

            @Override
            public void detection(String taskId, String net, SocketFactory sf, JSONObject netInfo, Object oConfig, CombineResult combineResult) {

            }
        }, config, config.taskId);
    }

    /**
     * Checks the task id, connection type and domain, then registers the task and starts a native
     * ping with the config's size, count, timeout, interval and IP preference.
     */
    @SuppressLint("NewApi")
    private static void startPingInner(PingConfig config) {
        if (!loadLib()) {
            return;
        }

        config.domain = fixDomain(config.domain);
        startDetect(new DetectionFunc() {
            @Override
            public void detection(String taskId, String net, long netId, JSONObject netInfo, Object oConfig, CombineResult combineResult) {
                PingConfig config = (PingConfig)oConfig;
                if (Utils.isEmpty(taskId) || Utils.isEmpty(net) || Utils.isEmpty(config.domain)) {
                    directCallback(config, -90004, "param null, internal error");
                    return ;
                }
                String key = addToTaskMap(new TaskConfig(taskId, net, netInfo, combineResult, config));
                if (key != null) {
                    startPing(key, taskId, netId, net, config.domain, config.getSize(), config.maxTimes, config.timeout, config.interval, config.prefer);
                    Log.i("Diagnosis", "start ping " + config.domain + ", times: " + config.maxTimes + ", interval: " + config.interval + " by " + net + " with netId: " + netId);
                }
            }

            @Override
            public void detection(String taskId, String net, SocketFactory sf, JSONObject netInfo, Object oConfig, CombineResult combineResult) {

            }
        }, config, config.taskId);
    }

    /**
     * Protocol "all" starts both an ICMP and a UDP MTR, each under its own key but with the same
     * task id. So "all" on two networks registers four entries in one CombineResult. A null or
     * unknown protocol starts nothing.
     */
    @SuppressLint("NewApi")
    private static void startMtrInner(MtrConfig config) {
        Log.d(TAG, "startMtr with context:" + config.context);
        if (!loadLib()) {
            return;
        }

        config.domain = fixDomain(config.domain);
        startDetect(new DetectionFunc() {
            @Override
            public void detection(String taskId, String net, long netId, JSONObject netInfo, Object oConfig, CombineResult combineResult) {
                MtrConfig config = (MtrConfig)oConfig;
                if (Utils.isEmpty(taskId) || Utils.isEmpty(net) || Utils.isEmpty(config.domain)) {
                    directCallback(config, -90004, "param null, internal error");
                    return ;
                }

                String key = "";
                if (config.protocol != null && (config.protocol.equalsIgnoreCase("all") || config.protocol.equalsIgnoreCase("icmp"))) {
                    key = addToTaskMap(new TaskConfig(taskId, net, netInfo, combineResult, config));
                    if (key != null) {
                        startMtr(key, taskId, IPPROTO_ICMP, netId, net, config.domain, config.maxTtl, config.maxPaths, config.maxTimes, config.timeout, config.prefer);
                    }
                }
                if (config.protocol != null && (config.protocol.equalsIgnoreCase("all") || config.protocol.equalsIgnoreCase("udp"))) {
                    key = addToTaskMap(new TaskConfig(taskId, net, netInfo, combineResult, config));
                    if (key != null) {
                        startMtr(key, taskId, IPPROTO_UDP, netId, net, config.domain, config.maxTtl, config.maxPaths, config.maxTimes, config.timeout, config.prefer);
                        Log.i("Diagnosis", "start mtr " + config.domain + ", maxTimes: " + config.maxTimes + " by" + net + " with netId: " + netId);
                    }
                }
            }

            @Override
            public void detection(String taskId, String net, SocketFactory sf, JSONObject netInfo, Object oConfig, CombineResult combineResult) {

            }
        }, config, config.taskId);
    }

    /**
     * Set true by init and false by preInit. It decides whether results carry netInfo, deviceInfo
     * and appInfo, and whether DNS may use the network's own server.
     */
    private static boolean gPrivacyAuthorized = false;

    private static HttpCredentialCallback gHttpCredentialCallback = null;

    private static PolicyDetectCallback gPolicyDetectCallback = null;

    static boolean isPrivacyAuthorized() {
        return gPrivacyAuthorized;
    }

    /**
     * Adds shared fields to a result: netInfo, device and app info when privacy is authorized;
     * account ids, the app id, detectEx and userEx when present; and always trace_id, deviceId,
     * src ("app" unless the config names one), ts and the SDK version and build.
     */
    private static void fillExtensionInfo(JSONObject resultObject, TaskConfig config) throws JSONException{
        String method = resultObject.getString("method");

        DetectConfig detectConfig = config.config;
        if (detectConfig == null) {
            Log.e(TAG, "fillExtensionInfo exception, detectConfig is null");
            return ;
        }

        if (method == null && method.equalsIgnoreCase("dns")) {
        }

        String src = "app";
        if (detectConfig.src != null && !detectConfig.src.equalsIgnoreCase("")) {
            src = detectConfig.src;
        }

        if ((config.netInfo != null) && gPrivacyAuthorized) {
            resultObject.put("netInfo", config.netInfo);
        }

        // With a uid set, a JSONObject context whose reportType is "system" sends its own id plus
        // the local uid as the source id. A context that is not a JSONObject sends the local uid.
        // JSON contexts of any other type send neither.
        if (Utils.getAliyunUid() != null && !Utils.getAliyunUid().equalsIgnoreCase("")) {
            if (detectConfig.context != null && (detectConfig.context instanceof JSONObject)) {
                JSONObject o = (JSONObject)detectConfig.context;
                String aliyunId = o.optString("ipaAid");
                String reportType = o.optString("reportType");
                if ((reportType != null) && reportType.equalsIgnoreCase("system")) {
                    resultObject.put("aliyunId", aliyunId);
                    resultObject.put("srcAliyunId", Utils.getAliyunUid());
                }
            } else {
                resultObject.put("aliyunId", Utils.getAliyunUid());
            }
        }

        if (Utils.getIpaAppId() !=null && !Utils.getIpaAppId().equalsIgnoreCase("")) {
            resultObject.put("ipaAppId", Utils.getIpaAppId());
        }

        if (gPrivacyAuthorized) {
            JSONObject deviceInfo = new JSONObject();

            String brand = Build.BRAND;
            String model = Build.MODEL;
            String osType = "Android";
            String osv = Build.VERSION.RELEASE;
            int api = Build.VERSION.SDK_INT;

            deviceInfo.put("brand", brand);
            deviceInfo.put("model", model);
            deviceInfo.put("os_type", osType);
            deviceInfo.put("osv", osv);
            deviceInfo.put("api", api);

            resultObject.put("deviceInfo", deviceInfo);
        }

        try {
            if (gPrivacyAuthorized) { // when privacy agreement was authorized
                PackageManager pm = Utils.getApplication().getPackageManager();
                PackageInfo pi = pm.getPackageInfo(Utils.getApplication().getPackageName(), 0);

                // get application name
                int label = pi.applicationInfo.labelRes;
                // When the app label is a literal rather than a resource, labelRes is 0 and
                // getString throws; the catch below then leaves out appInfo entirely.
                String appName = Utils.getApplication().getResources().getString(label);

                // get application version
                String appVersion = pi.versionName;
                int appVersionCode = pi.versionCode;
                // get application id
                String appId = pi.packageName;
                JSONObject appInfo = new JSONObject();
                appInfo.put("appName", appName);
                appInfo.put("appId", appId);
                appInfo.put("appVersion", appVersion);
                appInfo.put("appVersionCode", appVersionCode);

                resultObject.put("appInfo", appInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (detectConfig.detectExtension != null) {
            resultObject.put("detectEx", detectConfig.detectExtension);
        }

        if (Utils.getUserEx() != null) {
            resultObject.put("userEx", Utils.getUserEx());
        }

        if (detectConfig instanceof UdpDetectConfig) {
            UdpDetectConfig udpConfig = (UdpDetectConfig)detectConfig;
            if (udpConfig.exType != null && udpConfig.exType.equalsIgnoreCase("quic")) {
                // Reports the UDP probe carrying the QUIC payload under its own method name.
                resultObject.put("method", "quic");
            }
        }

        resultObject.put("trace_id", config.taskId);
        // A flow node with both ids replaces trace_id with "traceId#spanId", and for MTR it also
        // copies that value into each entry of "paths".
        if (detectConfig.flowNode != null && !Utils.isEmpty(detectConfig.flowNode.traceId) && !Utils.isEmpty(detectConfig.flowNode.spanId)) {
            String traceId = detectConfig.flowNode.traceId + "#" + detectConfig.flowNode.spanId;
            resultObject.put("trace_id", traceId);
            if (detectConfig instanceof MtrConfig) {
                try {
                    JSONArray paths = resultObject.getJSONArray("paths");
                    for (int m = 0; m < paths.length(); ++m) {
                        JSONObject path = paths.getJSONObject(m);
                        path.put("trace_id", traceId);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "fillExtensionInfo mtr parse error: " + e.getMessage());
                }
            }
        }

        resultObject.put("deviceId", Utils.getDeviceId());
        resultObject.put("src", src);
        resultObject.put("ts", config.ts);
        resultObject.put("sdkVer", Version.getVersion());
        resultObject.put("sdkBuild", Version.getBuildTime());
    }

    // lock taskMap
    public synchronized static void notify(String taskId, String key, String result) {
        // Synchronized on the class, like addToTaskMap and the onAvailable block, so registering
        // and combining never interleave. An unknown or repeated key returns at once. A result
        // that parses as JSON is enriched; otherwise it passes on unchanged. Single-shot interval
        // results are absorbed here, and the rest go to Log.report, the config callback and, if
        // enabled, the policy callback.
        try {
            Log.d(TAG, "notify taskId " + taskId + ", key " + key + ", result: " + result);

            TaskConfig config = getAndDelTaskConfig(key);

            if (config == null) {
                return ;
            }

            DetectConfig detectConfig = config.config;
            if (detectConfig == null) {
                return ;
            }

            // add each task trace_id
            JSONObject resultObject = null;
            if (result != null) {
                try {
                    resultObject = new JSONObject(result);
                    fillExtensionInfo(resultObject, config);
                    result = resultObject.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (!detectConfig.combineCallback && (resultObject != null)) {
                // A true return means the result belongs to a running interval detection: it is
                // stored for the summary and not reported by itself.
                if (procOncePingDetection(taskId, resultObject)) {
                    return ;
                }

                if ((detectConfig.context != null) & (detectConfig.context instanceof IntervalDetectionConfig)) {
                    result = procSynthesizeDetection((IntervalDetectionConfig)detectConfig.context, resultObject);
                }
            }

            // With two networks, counter starts at 2. The first notify leaves counter 1 and
            // resultCount 1 and returns; the second leaves counter 0 and resultCount 2 and sends
            // "[r1,r2]".
            if (detectConfig.combineCallback && config.combineResult != null) {
                synchronized (config.combineResult) {
                    CombineResult combineResult = config.combineResult;
                    combineResult.results[combineResult.resultCount++] = result;
                    Log.d(TAG, "combine: resultCount " + combineResult.resultCount + ", counter " + combineResult.counter);
                    if (combineResult.counter > 0) {
                        return ;
                    } else {
                        String combineResultStr = "";
                        for (int i = 0; i < combineResult.resultCount - 1; ++i) {
                            Log.d(TAG, "combine " + (i + 1) + ": " + combineResult.results[i]);
                            combineResultStr += combineResult.results[i] + ",";
                        }
                        combineResultStr = "[" + combineResultStr + combineResult.results[combineResult.resultCount - 1] + "]";
                        Log.d(TAG, "combine " + combineResult.resultCount + ": " + combineResult.results[combineResult.resultCount - 1]);
                        result = combineResultStr;
                    }
                }
            }

            Log.report(detectConfig.context, result);

            Log.d(TAG, "callback with context:" + detectConfig.context + ", and result:" + result);

            if (detectConfig.callback != null) {
                detectConfig.callback.complete(detectConfig.context, result);
            }

            if (detectConfig.enablePolicyCallback && (gPolicyDetectCallback != null)) {
                gPolicyDetectCallback.complete(detectConfig.policyContext, result);
            }
        } catch (Throwable e) {
            Log.e(TAG, "notify exception: " + e.getMessage());
        }
    }

    /**
     * Resolves every host name to the one configured address, so the URL's host name stays in the
     * request while the connection goes to that address. For a literal IP, InetAddress.getByName
     * does no lookup.
     */
    private static class DetectionDns implements Dns {
        private String ip = "";

        public DetectionDns(String ip) {
            this.ip = ip;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            InetAddress ia = InetAddress.getByName(ip);

            List<InetAddress> list = new ArrayList<>();
            list.add(ia);
            return list;
        }
    }

    /**
     * Uses the SocketFactory overload only. The key, task id and connection type for each network
     * are written onto the shared config before startHttp builds its listener from it.
     */
    private static void startHttpPingInner(HttpConfig config) {
        if (!loadLib()) {
            return ;
        }

        startDetect(new DetectionFunc() {
            @Override
            public void detection(String taskId, String net, long netId, JSONObject netInfo, Object oConfig, CombineResult combineResult) {
            }

            @Override
            public void detection(String taskId, String net, SocketFactory sf, JSONObject netInfo, Object oConfig, CombineResult combineResult) {
                HttpConfig config = (HttpConfig)oConfig;
                String key = addToTaskMap(new TaskConfig(taskId, net, netInfo, combineResult ,config));
                if (key != null) {
                    config.taskId = taskId;
                    config.key = key;
                    config.connectionType = net;
                    startHttp(sf, config);
                    Log.i(TAG, "start http ping " + config.url + " by " + net + " with connectionType: " + net + ", key: " + key);
                }
            }
        }, config, config.taskId);
    }

    public static void registerHttpCredentialCallback(HttpCredentialCallback callback) {
        gHttpCredentialCallback = callback;
    }

    public static void registerPolicyDetectCallback(PolicyDetectCallback callback) {
        gPolicyDetectCallback = callback;
    }

    private static OkHttpClient mOkhttpClient = null;

    /**
     * A credential on the config comes first, then the global callback. If only one of trust
     * manager or SSL context is known, the other is built from the platform defaults. The OkHttp
     * client is created once and shared; every probe derives a builder with its own listener,
     * timeouts, socket factory, TLS settings and optional pinned address.
     */
    private static void startHttp(SocketFactory sf, HttpConfig config) {
        try {
            String url = config.url;

            if (config.taskId == null || config.taskId.isEmpty()) {
                config.taskId = UUID.randomUUID().toString();
            }

            HttpEventListener listener = new HttpEventListener(config);
            OkHttpClient client = null;
            X509TrustManager trustManager = null;
            SSLContext sslContext = null;
            SSLSocketFactory sslSocketFactory = null;

            if (config.httpCredential != null) {
                trustManager = config.httpCredential.getTrustManager();
                sslContext = config.httpCredential.getSslContext();
            }

            if ((sslContext == null) && (sslSocketFactory == null) && (gHttpCredentialCallback != null)) {
                HttpCredential credential = gHttpCredentialCallback.getCredential(config.url, config.context);
                if (credential != null) {
                    sslContext = credential.getSslContext();
                    trustManager = credential.getTrustManager();
                }
            }

            // http or https
            if ((trustManager != null) || (sslContext != null)) {
                if (trustManager == null) {
                    TrustManagerFactory trustManagerFactory =
                            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init((KeyStore) null);
                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    if (trustManagers.length == 1 && trustManagers[0] instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) trustManagers[0];
                    } else {
                        // error
                        Log.e(TAG, "Unexpected default trust managers:" + Arrays.toString(trustManagers));
                    }
                }

                if (sslContext == null) {
                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[] { trustManager }, null);
                }

                sslSocketFactory = sslContext.getSocketFactory();
            }

            if (mOkhttpClient == null) {
                int maxRequests = 5;
                int maxRequestsPerHost =1;
                // The dispatcher caps the calls; the pool only runs them, so a call handed on when
                // another finishes is never rejected.
                Dispatcher dispatcher = new Dispatcher(new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                        60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()));
                dispatcher.setMaxRequests(maxRequests);
                dispatcher.setMaxRequestsPerHost(maxRequestsPerHost);

                mOkhttpClient = new OkHttpClient().newBuilder().dispatcher(dispatcher).build();
            }

            // Each call derives from the shared client, so all probes share one dispatcher capped
            // at 5 requests and 1 request per host.
            OkHttpClient.Builder builder = mOkhttpClient.newBuilder();
            builder.eventListener(listener)
                    .connectTimeout(config.timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(config.timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(config.timeout, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .connectionPool(new ConnectionPool(0, 5, TimeUnit.SECONDS));

            if (sf != null) {
                builder.socketFactory(sf);
            }

            if ((sslSocketFactory != null) && (trustManager != null)) {
                builder.sslSocketFactory(sslSocketFactory, trustManager);
            }

            if ((config.ip != null) && !config.ip.equalsIgnoreCase("")) {
                builder.dns(new DetectionDns(config.ip));
            }

            client = builder.build();

            Request request = new Request.Builder().url(url).build();
            // The call is asynchronous; a failure is only logged here, and the response is read up
            // to downloadBytesLimit bytes unless only headers are wanted, then closed.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "startHttpPing onFailure:\n" + e.getMessage() + "\n" + e.toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "startHttpPing code: " + response.code());
                    if (!config.downloadHeaderOnly) {
                        response.peekBody(config.downloadBytesLimit);
                    }
                    response.close();
                }
            });
        } catch (Throwable e) {
            Log.e(TAG, "startHttpPing: " + e.getMessage() + "\n" + e.toString());
        }
    }

    /**
     * Registers {ts, count, size} under a fresh UUID before queuing a one-time ping, so
     * procOncePingDetection can match the result by that task id. The interval task id goes along
     * as the config's last argument.
     */
    private static void startPingOnce(int count, String taskId, String address, int size, int timeout) {
        if ((address == null) || address.equalsIgnoreCase("")) {
            return ;
        }
        String pingTask = UUID.randomUUID().toString();
        JSONObject o = new JSONObject();
        try {
            o.put("ts", System.currentTimeMillis());
            o.put("count", count);
            o.put("size", size);
            synchronized (intervalDetectionLock) {
                intervalDetectionMap.put(pingTask, o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PingConfig pingConfig = new PingConfig(pingTask, address, size, 1, timeout, null, taskId);
        startPing(pingConfig);
    }

    /**
     * Same as startPingOnce but for a TCP ping, with no size recorded, and registered only while
     * the map exists.
     */
    private static void startTcpPingOnce(int count, String taskId, String address, int port, int timeout) {
        if ((address == null) || address.equalsIgnoreCase("")) {
            return ;
        }

        String tcpPingTask = UUID.randomUUID().toString();
        JSONObject o = new JSONObject();
        try {
            o.put("ts", System.currentTimeMillis());
            o.put("count", count);
            synchronized (intervalDetectionLock) {
                if (intervalDetectionMap != null) {
                    intervalDetectionMap.put(tcpPingTask, o);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TcpPingConfig tcpPingConfig = new TcpPingConfig(tcpPingTask, address, port, 1, timeout, null, taskId);
        startTcpPing(tcpPingConfig);
    }

    /**
     * True when no interval detection runs. startIntervalDetection sets it to false, and
     * stopIntervalDetection sets it back to true.
     */
    private static boolean intervalDetectionFinished = true;
    /**
     * Accumulators shaped like {method, host, roomId, trace_id, result}. result maps each
     * interface name to its list of probes, plus "hostIp" and "netInfo" maps keyed by interface.
     */
    private static JSONObject intervalPing = null;
    private static JSONObject intervalTcpPing = null;

    /**
     * Builds the empty ping accumulator for one run, with an empty "result" for
     * procOncePingDetection to fill.
     */
    private static JSONObject genIntervalPing(IntervalDetectionConfig config) {
        JSONObject o = new JSONObject();
        try {
            o.put("method", "intervalPing");
            o.put("host", config.getPingAddress());
            o.put("roomId", config.getRoomId());
            o.put("trace_id", config.getTaskId());
            o.put("result", new JSONObject());
            return o;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static JSONObject genIntervalTcpPing(IntervalDetectionConfig config) {
        JSONObject o = new JSONObject();
        try {
            o.put("method", "intervalTcpPing");
            o.put("host", config.getTcpPingAddress());
            o.put("port", config.getTcpPort());
            o.put("roomId", config.getRoomId());
            o.put("trace_id", config.getTaskId());
            o.put("result", new JSONObject());
            return o;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The config of the current run. Loop threads compare against it by identity to notice that a
     * newer run has replaced theirs.
     */
    private static IntervalDetectionConfig intervalDetectionConfig = null;
    /**
     * Guards intervalDetectionMap and the two accumulators, which the queue worker (through
     * notify) and the loop and stop paths all touch.
     */
    private static Object intervalDetectionLock = new Object();

    /**
     * Refuses while a run is active. Otherwise it gives the run a fresh task id, resets the
     * accumulators, queues one full round, and starts a loop thread when intervalMs is positive.
     * That loop ticks every 1 s, so intervals below 1 s act as 1 s, and after 7200 s (2 h) it
     * stops the run itself. Both probes fire on the first tick.
     */
    public synchronized static boolean startIntervalDetection(IntervalDetectionConfig config) {
        if (config == null) {
            Log.w(TAG, "startIntervalDetection config is null");
            return false;
        }

        if (!intervalDetectionFinished) {
            Log.w(TAG, "startIntervalDetection last detection not finished");
            return false;
        }

        intervalDetectionConfig = config;
        intervalDetectionConfig.setTaskId(UUID.randomUUID().toString());
        Log.i(TAG, "startIntervalDetection with taskId: " + intervalDetectionConfig.getTaskId() + ", ping address:" + config.getPingAddress() + ", and tcpping address:" + config.getTcpPingAddress() + ":" + config.getTcpPort() + ", roomId: " + config.getRoomId());
        synchronized (intervalDetectionLock) {
            intervalDetectionFinished = false;
            intervalPing = genIntervalPing(config);
            intervalTcpPing = genIntervalTcpPing(config);
            intervalDetectionMap = new HashMap<String, JSONObject>();
        }

        synthesizedDetection(intervalDetectionConfig);

        if (config.getIntervalMs() <= 0) {
            Log.i(TAG, "startIntervalDetection do not start interval detection");
            return true;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sleep(200);
                    long start = System.currentTimeMillis();
                    long nextPing = 0;
                    long nextTcpPing = 0;
                    int pingCount = 0;
                    int tcpPingCount = 0;
                    int pingMin = 64;
                    int pingMax = 1024;
                    // A restart (updateIntervalDetectionConfig) installs another config, and
                    // this loop ends.
                    while (!intervalDetectionFinished && intervalDetectionConfig == config) {
                        long now = System.currentTimeMillis();
                        if (now > start + 7200 * 1000) {
                            stopIntervalDetection(config.getRoomId());
                            return ;
                        }

                        if (now >= nextPing) {
                            // Ping sizes alternate: count 0 uses 64 bytes, count 1 uses 1024,
                            // count 2 uses 64 again.
                            int size = (pingCount % 2 == 0 ? pingMin : pingMax);
                            startPingOnce(pingCount++, intervalDetectionConfig.getTaskId(), config.getPingAddress(), size, 1000);
                            nextPing = now + config.getPingInterval();
                        }

                        if (now > nextTcpPing) {
                            startTcpPingOnce(tcpPingCount++, intervalDetectionConfig.getTaskId(), config.getTcpPingAddress(), config.getTcpPort(), 1000);
                            nextTcpPing = now + config.getTcpPingInterval();
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "startIntervalDetection exception: " + e.getMessage());
                }
            }
        }).start();

        return true;
    }

    /**
     * Returns false for a result that is not a single-shot interval probe, so notify handles it
     * normally. Otherwise it appends {ts, count, rtt, size} under the result's "interface" and
     * records the host IP and netInfo for that interface. A result without "avg" throws, which is
     * caught, and still counts as consumed.
     */
    private static boolean procOncePingDetection(String taskId, JSONObject result) {
        try {
            synchronized (intervalDetectionLock) {
                if (intervalDetectionFinished || (intervalDetectionMap == null)) {
                    return false;
                }

                JSONObject o = intervalDetectionMap.get(taskId);
                if (o == null) {
                    return false;
                }

                JSONObject item = new JSONObject(o.toString());
                String method = result.optString("method");
                String netIf = result.optString("interface");
                String netInfo = result.optString("netInfo");
                String hostIp = result.optString("host_ip");
                int size = result.optInt("size");
                double rtt = result.getDouble("avg");
                item.put("rtt", rtt);
                item.put("size", size);

                JSONObject detection = null;
                if (method.equalsIgnoreCase("ping")) {
                    detection = intervalPing;
                } else if (method.equalsIgnoreCase("tcpping")) {
                    detection = intervalTcpPing;
                } else {
                    // A matched result with some other method is dropped rather than reported.
                    return true;
                }

                JSONObject detectionResult = detection.optJSONObject("result");
                if (detectionResult == null) {
                    Log.e(TAG, "procOncePingDetection get detection result failed");
                    return true;
                }

                JSONObject hostIpObject = detectionResult.optJSONObject("hostIp");
                if (hostIpObject == null) {
                    hostIpObject = new JSONObject();
                    detectionResult.put("hostIp", hostIpObject);
                }
                hostIpObject.put(netIf, hostIp);

                JSONObject netInfoObject = detectionResult.optJSONObject("netInfo");
                if (netInfoObject == null) {
                    netInfoObject = new JSONObject();
                    detectionResult.put("netInfo", netInfoObject);
                }
                netInfoObject.put(netIf, netInfo);

                JSONArray array = detectionResult.optJSONArray(netIf);
                if (array == null) {
                    array = new JSONArray();
                    detectionResult.put(netIf, array);
                }

                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Tags a result whose context is an IntervalDetectionConfig with its roomId and, when set, its
     * type; triggerDetection sets type "trigger".
     */
    private static String procSynthesizeDetection(IntervalDetectionConfig config, JSONObject result) {
        try {
            result.put("roomId", config.getRoomId());
            String type = config.getType();
            if (type != null) {
                result.put("type", type);
            }

            return result.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Swallows interruption, so callers keep looping; the interrupt flag is not restored.
     */
    private static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues one full round on a separate thread: MTR (max TTL 30, 1 path, 20 times, 1000 ms),
     * then ping 20 times at 1000 ms 100 ms later, then TCP ping 20 times at 1000 ms. The config is
     * the context, so notify tags each result with its roomId.
     */
    private static void synthesizedDetection(IntervalDetectionConfig config) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String taskId = config.getTaskId();
                    if ((config.getPingAddress() != null) && !config.getPingAddress().equalsIgnoreCase("")) {
                        MtrConfig mtrConfig = new MtrConfig(taskId, config.getPingAddress(), 30, 1, 20, 1000, null, config);
                        startMtr(mtrConfig);
                        sleep(100);

                        PingConfig pingConfig = new PingConfig(taskId, config.getPingAddress(), 20, 1000, null, config);
                        startPing(pingConfig);
                    }

                    if ((config.getTcpPingAddress() != null) && !config.getTcpPingAddress().equalsIgnoreCase("")) {
                        TcpPingConfig tcpPingConfig = new TcpPingConfig(taskId, config.getTcpPingAddress(), config.getTcpPort(), 20, 1000, null, config);
                        startTcpPing(tcpPingConfig);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "synthesizedDetection exception: " + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Splits the collected interval results into one report per network interface,
     * with total, loss, avg, min, max and stddev.
     */
    private static List<JSONObject> preReportProcIntervalDetection(JSONObject ping) {
        // Rtts of 20, 0 and 40 with counts 0, 1 and 2 give total 3, since the highest count plus
        // one counts the sends. Two arrived, so loss is 1-2/3, avg 30, min 20, max 40 and stddev
        // 10. An rtt of 0 or less counts as lost.
        List<JSONObject> results = new ArrayList<JSONObject>();

        try {
            synchronized (intervalDetectionLock) {
                JSONObject pingResult = ping.optJSONObject("result");
                // The raw "result" is removed from the accumulator first, so each per-interface
                // copy made through toString starts without it; the accumulator keeps no raw data
                // afterwards.
                ping.remove("result");
                if (pingResult != null) {
                    Iterator<String> keys = pingResult.keys();
                    while (keys.hasNext()) {
                        String netIf = keys.next();
                        if ((netIf == null) || netIf.equalsIgnoreCase("hostIp") || netIf.equalsIgnoreCase("netInfo")) {
                            continue;
                        }

                        JSONObject newPing = new JSONObject(ping.toString());
                        results.add(newPing);
                        JSONArray ifResult = pingResult.getJSONArray(netIf);
                        JSONObject hostIp = pingResult.optJSONObject("hostIp");
                        if (hostIp != null) {
                            String ip = hostIp.optString(netIf);
                            if (ip != null) {
                                newPing.put("host_ip", ip);
                            }
                        }

                        JSONObject netInfo = pingResult.optJSONObject("netInfo");
                        if (netInfo != null) {
                            String info = netInfo.optString(netIf);
                            if (info != null) {
                                newPing.put("netInfo", info);
                            }
                        }

                        newPing.put("interface", netIf);
                        newPing.put("result", ifResult);

                        double avg = -1;
                        double min = -1;
                        double max = -1;
                        double stddev = -1;
                        double sum = -1;
                        int arrived = 0;
                        int total = 0;

                        for (int i = 0; i < ifResult.length(); ++i) {
                            JSONObject item =  ifResult.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }

                            int count = item.getInt("count");
                            if (count > total) {
                                total = count;
                            }
                            double rtt = item.getDouble("rtt");

                            if (rtt <= 0) {
                                continue;
                            }

                            ++arrived;

                            if ((min < 0) || (rtt < min)) {
                                min = rtt;
                            }

                            if ((max < 0) || (rtt > max)) {
                                max = rtt;
                            }

                            if (sum < 0) {
                                sum = rtt;
                            } else {
                                sum += rtt;
                            }
                        }

                        total  = (total + 1);

                        newPing.put("total", total);
                        newPing.put("loss", (1-((double)arrived)/total));

                        // avg and stddev cover the arrived probes only, and stay -1 when none
                        // arrived.
                        avg = (arrived > 0) ? sum / arrived : -1;

                        double sum1 = 0;
                        for (int i = 0; i < ifResult.length(); ++i) {
                            JSONObject item = ifResult.optJSONObject(i);
                            if (item == null) {
                                continue;
                            }

                            double rtt = item.getDouble("rtt");
                            if (rtt <= 0) {
                                continue;
                            }
                            sum1 += ((avg - rtt) * (avg - rtt));
                        }

                        stddev = (arrived > 0) ? Math.sqrt(sum1 / arrived) : -1;

                        newPing.put("avg", avg);
                        newPing.put("min", min);
                        newPing.put("max", max);
                        newPing.put("stddev", stddev);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Reports one summary per interface for ping and then for TCP ping, each tagged with the
     * roomId and sent with the run's context. It must run before stop clears the accumulators.
     */
    private static void reportIntervalDetection() {
        List<JSONObject> results = preReportProcIntervalDetection(intervalPing);
        for (JSONObject o : results) {
            try {
                o.put("roomId", intervalDetectionConfig.getRoomId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.report(intervalDetectionConfig.getContext(), o.toString());
        }

        results = preReportProcIntervalDetection(intervalTcpPing);
        for (JSONObject o : results) {
            try {
                o.put("roomId", intervalDetectionConfig.getRoomId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.report(intervalDetectionConfig.getContext(), o.toString());
        }
    }

    /**
     * Stops the run and queues one last full round.
     */
    public synchronized static void stopIntervalDetection(String roomId) {
        stopIntervalDetection(roomId, true);
    }

    /**
     * Order matters: the flag is set first, so the loop thread exits at its next tick; the
     * summaries are reported next; then the shared state is cleared. The last round queued
     * afterwards is reported through notify like any other result.
     */
    public synchronized static void stopIntervalDetection(String roomId, boolean synthesizeDetect) {
        if (intervalDetectionFinished) {
            Log.w(TAG, "stopIntervalDetection already has finished");
            return ;
        }
        Log.i(TAG, "stopIntervalDetection roomId " + roomId);
        intervalDetectionFinished = true;

        reportIntervalDetection();

        synchronized (intervalDetectionLock) {
            intervalDetectionMap = null;
            intervalPing = null;
            intervalTcpPing = null;
        }

        if (synthesizeDetect) {
            synthesizedDetection(intervalDetectionConfig);
        }
    }

    /**
     * Queues one full round with interval -1 and leaves any running interval detection untouched;
     * notify tags its results with type "trigger".
     */
    public static void triggerDetection(String roomId, String pingAddress, String tcpPingAddress, int tcpPort, Object context) {
        Log.i(TAG, "triggerDetection roomId: " + roomId + ", ping addr: " + pingAddress + ", tcp addr: " + tcpPingAddress + ":" + tcpPort);
        IntervalDetectionConfig config = new IntervalDetectionConfig(-1, roomId, pingAddress, tcpPingAddress, tcpPort, context);
        config.setType("trigger");
        synthesizedDetection(config);
    }

    /**
     * With a run probing address A, an update naming A again in any case changes nothing, while
     * one naming B stops A's run and starts B's with the new config. A config without a ping
     * address is ignored.
     */
    public static void updateIntervalDetectionConfig(IntervalDetectionConfig config) {
        if (config == null || (config.getPingAddress() == null)) {
            Log.w(TAG, "updateIntervalDetectionConfig config is null");
            return ;
        }
        Log.i(TAG, "updateIntervalDetectionConfig roomId: " + config.getRoomId() + ", ping addr: " + config.getPingAddress() + ", tcp addr: " + config.getTcpPingAddress() + ":" + config.getTcpPort());
        // Starts when none runs, and restarts only when the ping address changes. The stop passes
        // false so no extra round runs before the new start.
        if (intervalDetectionFinished || (intervalDetectionConfig == null) || !intervalDetectionConfig.getPingAddress().equalsIgnoreCase(config.getPingAddress())) {
            stopIntervalDetection(config.getRoomId(), false);
            startIntervalDetection(config);
        }
    }

    /**
     * Builds an SLS span exporter with scope "ipa".
     * @return the exporter, or null if it could not be built
     */
    public static OtlpSLSSpanExporter genExporter(String endpoint, String project, String logstore, String accessKeyId, String accessKeySecret, String securityToken) {
        try {
            return OtlpSLSSpanExporter.builder()
                    .setScope("ipa")
                    .setEndpoint(endpoint)
                    .setProject(project)
                    .setLogstore(logstore)
                    .setAccessKey(accessKeyId, accessKeySecret, securityToken)
                    .build();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Each call returns a new PersistentDetection; this class does not track the instances.
     */
    public static PersistentDetection startPersistentDetection() {
        return new PersistentDetection();
    }

}
