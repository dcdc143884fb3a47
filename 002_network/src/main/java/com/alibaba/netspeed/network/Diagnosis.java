/*
 * Runs network probes (ping, MTR, TCP ping, UDP, DNS and HTTP) on one or more of the device's
 * networks. All but HTTP go to a native library over JNI, while HTTP is sent through OkHttp. Each
 * public start method wraps its per-network call in a DetectionFunc and hands it to startDetect,
 * which picks the networks and calls it once per network, registering every run in taskMap under a
 * random key. notify resolves that key, adds device and app fields, may merge a group's results,
 * reports them and calls the user callback. Background threads from startTask run stored policies,
 * while interval detection keeps probing one room's addresses until stopped.
 */
package com.alibaba.netspeed.network;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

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

/**
 * 网络加速IPA SDK Android版本(JNI接口)
 *
 */
public class Diagnosis {
    /**
     * Set once the background threads of startTask have been started, so later calls to init or
     * registerLogger do not start a second set. It is written at the end of startTask, which is
     * synchronized, so two concurrent first calls still start the threads only once.
     */
    private static boolean mInited = false;
    private static Object mContext;

    /**
     * init passes the app key and then the device ID here, in that order; the return value is not
     * read.
     */
    private static native int netspeedInit(String templatePath, String configPath);

    /**
     * key is the taskMap key that notify later resolves, while taskId is the trace ID shared by
     * the runs on every network of one call. prefer is a DetectConfig.PROTOCOL_PREFER ordinal,
     * possibly lowered from IPv6 to IPv4 by fixPrefer for the chosen network.
     */
    private static native int startPing(String key, String taskId, long netId, String network, String host, int packetSize, int maxTimes, int timeout, int prefer);

    /**
     * proto is IPPROTO_ICMP (1) or IPPROTO_UDP (17). An MTR config with protocol all calls this
     * twice per network, once with each value, under two separate keys.
     */
    private static native int startMtr(String key, String taskId, int proto, long netId, String network, String host,
                                       int maxTtl, int maxPaths, int maxTimes, int timeout, int prefer);

    /**
     * server is the config's server or, when that is empty, the dns entry of the chosen network's
     * info.
     */
    private static native int startDns(String key, String taskId, long netId, String network, String domain, String server, String type, int timeout);

    /**
     * ip receives config.domain after fixDomain has stripped a single host:port suffix, with the
     * port passed separately.
     */
    private static native int startTcpPing(String key, String taskId, long netId, String connectionType, String ip, int port, int maxTimes, int timeout, int prefer);

    /**
     * time receives config.maxTimes; the payload string is passed as given.
     */
    private static native int startUdpDetect(String key, String taskId, long netId, String connectionType, String ip, int port, String payload, int time, int timeout, int prefer);

    private static final String TAG = Diagnosis.class.getCanonicalName();

    /**
     * startDetect calls the netId overload for native probes and the SocketFactory overload only
     * when the config is an HttpConfig, so each start method gives a body to just the overload it
     * needs. Both overloads receive the same CombineResult for every network of one call.
     */
    private interface DetectionFunc {
        void detection(String taskId, String connectionType, long netId, JSONObject jNetInfo, Object config, CombineResult combineResult);
        void detection(String taskId, String connectionType, SocketFactory socketFactory, JSONObject jNetInfo, Object o, CombineResult combineResult);
    }
    /**
     * Starts three threads: a one-time policy pull, a loop that runs doTask about once a second,
     * and a loop that every 10 seconds releases cellular requests older than 30 seconds. None of
     * them ends on its own, and a Throwable from doTask is only logged, so a failing policy cannot
     * stop the loop.
     */
    private static synchronized void startTask() {
        if (mInited) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread, so startTask does not wait for Policy.pullPolicy before
                // starting the other loops.
                Policy.pullPolicy();
            }
        }).start();
        Log.d(TAG, "start netspeed task");
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true)
                {
                    try {
                        // When doTask throws, the catch skips the one second sleep, so the next
                        // attempt starts at once.
                        doTask();
                        Thread.sleep(1000);
                    } catch (Throwable t) {
                        Log.e(TAG, "startTask exception: " + t.getMessage());
                    }
                }
            }
        }).start();
        Log.d(TAG, "start netspeed release network task");
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // An interrupt ends this thread through the RuntimeException, after which
                        // old cellular requests are no longer released.
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    // curr is taken once per pass, so every node in this pass is compared with the
                    // same moment.
                    long curr = System.currentTimeMillis();
                    List<CmdNode> deleteList = new ArrayList<CmdNode>();
                    synchronized (mCmdList) {
                        for (CmdNode cmdNode : mCmdList) {
                            // With the 10 second wake-up, a node is released between 30 and 40
                            // seconds after requestCellular added it, whether or not its callback
                            // ever fired.
                            if (cmdNode.createTime + 30 * 1000 < curr) {
                                deleteList.add(cmdNode);
                            }
                        }

                        // Removal happens in this second loop because removing from mCmdList
                        // inside the for-each above would throw ConcurrentModificationException.
                        // The whole pass holds the mCmdList lock, so requestCellular and
                        // waitCellularActive wait for it.
                        for (CmdNode cmdNode : deleteList) {
                            cmdNode.cmd.releaseCallback();
                            mCmdList.remove(cmdNode);
                            // A released request is no longer outstanding, answered or not.
                            cleanNetReqNum();
                        }
                    }

                }
            }
        }).start();
        mInited = true;
    }

    private static void doTask() {
        // A business policy runs instead of the regular one when it exists and either
        // business-first is set or no regular policy is stored. Otherwise executePolicy runs the
        // stored policy, returning at once when it is null.
        if (Policy.getBusinessPolicy() != null && (Policy.isBusinessFirst() || getPolicy() == null)) {
            Policy.executeBusinessPolicy(Policy.getBusinessPolicy());
        } else {
            executePolicy(getPolicy());
        }
    }

    // 根据白名单和设备ID hash % 1000 < ratio 判断是否需要灰度
    private static boolean policyGray() {
        // Decides from the stored policy, not from any policy being executed, whether this device
        // takes part. A whitelisted device ID, compared ignoring case, always takes part;
        // otherwise the device takes part when the absolute hash of its ID modulo 1000 is below
        // ratio, so ratio is in thousandths. A missing whitelist or ratio key throws inside the
        // try and yields false, so both keys are needed.
        JSONObject policy = getPolicy();
        if (policy == null) return false;
        try {
            String deviceID = Utils.getDeviceId();
            JSONArray whiteList = policy.getJSONArray("whitelist");
            if (whiteList != null) {
                for (int i = 0; i < whiteList.length(); i++) {
                    String id = whiteList.getString(i);
                    if (id.equalsIgnoreCase(deviceID)) {
                        Log.d(TAG, "policyGray hit the whitelist");
                        return true;
                    }
                }
            }
            int ratio = policy.getInt("ratio");
            // Example: a hash of -1234567 becomes 1234567, giving hashMod 567, which takes part
            // when ratio is 568 or more. Ratio 1000 includes every ID, and ratio 0 none beyond the
            // whitelist.
            int hash = deviceID.hashCode();
            if (hash < 0)
                hash = -hash;
            int hashMod = hash % 1000;
            boolean hit = hashMod < ratio;
            return hit;
        } catch (Throwable e) {
            Log.e(TAG, "policyGray: " + e.getMessage());
            return false;
        }
    }

    /**
     * Time of the last policy run in seconds since the epoch, seeded from Policy when the class
     * loads and saved back through Policy on every run that policyInterval allows.
     */
    private static long mLastExecutePolicy = Policy.getLastPolicyExecuteTime();
    // 根据interval判断是否间隔一段时间
    private static boolean policyInterval() {
        // Throttles runs to one per interval seconds and records the run as a side effect, which
        // is why executePolicy checks it last. Example: with interval 3600 and a last run at 1000,
        // a check at 2000 returns false, and one at 4600 returns true and stores 4600. A last run
        // later than now, as after the clock moves back, fails the first test and so allows a run
        // at once. A missing interval key yields false.
        JSONObject policy = getPolicy();
        if (policy == null) return false;
        try {
            long interval = policy.getLong("interval");
            long currTime = System.currentTimeMillis() / 1000;
            if (mLastExecutePolicy <= currTime &&
                    mLastExecutePolicy + interval > currTime) {
                return false;
            }
            mLastExecutePolicy = currTime;
            Policy.saveLastPolicyExecuteTime(mLastExecutePolicy);
            return true;
        } catch(Throwable e) {
            Log.e(TAG, "policyInterval: " + e.getMessage());
            return false;
        }
    }

    /**
     * An expiration in seconds since the epoch must lie in the future: expiration 5000 is valid at
     * 4999 but not at 5000. A stored policy without a readable expiration counts as valid, while
     * no stored policy counts as invalid.
     */
    private static boolean policyValid() {
        JSONObject policy = getPolicy();
        if (policy == null) return false;
        try {
            long exp = policy.getLong("expiration");
            long currTime = System.currentTimeMillis() / 1000;
            return exp - currTime > 0;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Only an explicit switch value other than on, in any case, turns detection off. No stored
     * switch object, a missing key or an error all leave it on.
     */
    private static boolean policySwitch() {
        JSONObject switchPolicy = getSwitchPolicy();
        if (switchPolicy == null) return true;
        try {
            String s = switchPolicy.getString("switch");
            if (s == null) return true;
            return s.equalsIgnoreCase("on");
        } catch (Throwable e) {
            Log.e(TAG, "" + e.getMessage());
        }
        return true;
    }

    /**
     * Returns quietly when the native library cannot be loaded, so the key is then not checked.
     */
    private static void init(String secretKey) {
        if (!loadLib()) return;
        Crypto.verifySDKSecretKey(secretKey);
    }
    /**
     * The device ID is set before the native init runs, and the extension map before any result is
     * built. The app key handed on comes from Utils.getIpaAppId, not from the caller. Setting
     * gPrivacyAuthorized last lets fillExtensionInfo add network, device and app details to every
     * later result.
     */
    public static void init(String secretKey, String uid, String siteId, Map<String, String> ext) {
        Utils.setDeviceId(uid);
        init(secretKey);
        if (ext != null) {
            for (String key : ext.keySet()) {
                android.util.Log.d(TAG + "-extension", key + ":" + ext.get(key));
            }
            Utils.setUserEx(ext);
        }
        init(Utils.getIpaAppId(), uid, siteId);

        gPrivacyAuthorized = true;
    }

    /**
     * Runs the same initialization but then clears gPrivacyAuthorized, so results carry no
     * netInfo, deviceInfo or appInfo until init is called.
     */
    public static void preInit(String secretKey, String uid, String siteId, Map<String, String> ext) {
        init(secretKey, uid, siteId, ext);

        gPrivacyAuthorized = false;
    }

    /**
     * A null map is ignored; otherwise it goes to Utils.setUserEx, and fillExtensionInfo attaches
     * Utils.getUserEx as userEx to each later result.
     */
    public static void updateExtension(Map<String, String> ext) {
        if (ext != null) {
            for (String key : ext.keySet()) {
                android.util.Log.d(TAG + "-upextension", key + ":" + ext.get(key));
            }
            Utils.setUserEx(ext);
        }
    }

    private static void init(Application application, String appKey, String uid, String siteId) {
        Utils.storeApplication(application);
        init(appKey, uid, siteId);
    }
    /**
     * Null or empty arguments leave the value already held by Utils in place, so the native init
     * gets the current app key and device ID. startTask comes last, so policies only start running
     * once the native side has been initialised.
     */
    private static void init(String appKey, String uid, String siteId) {
        if (!loadLib()) return;
        if (appKey != null && !appKey.equalsIgnoreCase("")) {
            Utils.setAppKey(appKey);
        }
        if (uid != null && !uid.equalsIgnoreCase("")) {
            Utils.setDeviceId(uid);
        }
        if (siteId != null && !siteId.equalsIgnoreCase("")) {
            Utils.setSiteId(siteId);
        }
        netspeedInit(Utils.getAppKey(), Utils.getDeviceId());
        Utils.setAppKey(Utils.getAppKey());
        Log.d(TAG, "init set appKey:" + Utils.getAppKey() + ", deviceId:" + Utils.getDeviceId() + ", siteId:" + siteId);
        android.util.Log.d(TAG, "version: " + Version.getVersion() + ", init set appKey:" + Utils.getAppKey() + ", deviceId:" + Utils.getDeviceId() + ", siteId:" + Utils.getSiteId());
        startTask();
    }

    /**
     * The flag becomes 1 or 0 for the native call; nothing happens if the library cannot be
     * loaded.
     */
    public static void enableDebug(boolean flag) {
        if (!loadLib()) return;
        enableLogDebug(flag ? 1 : 0);
    }
    private static native void enableLogDebug(int flag);

    public static void refreshSecretKey(String key) {
        Crypto.refreshSecretKey(key);
    }

    public static void disableExNetworkInfo() {
        Utils.setDisableExNetInfo();
    }
    /**
     * Only an object whose action is once, in any case, goes to Policy.parsePolicy. Other actions,
     * and a missing one, which optString turns into an empty string, are ignored; malformed JSON
     * is printed and dropped.
     */
    public static void executeOncePolicy(String policy) {
        try {
            JSONObject json = new JSONObject(policy);
            String action = json.optString("action", "");
            if (action.equalsIgnoreCase("once")) {
                Policy.parsePolicy(json);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    public static void setPolicyDomain(String domain) {
        Policy.setPolicyDomain(domain);
    }
    /**
     * Also starts the background tasks, so a caller that only registers a logger still gets policy
     * polling.
     */
    public static void registerLogger(Object appContext, Logger logger) {
        if (!loadLib()) return;
        mContext = appContext;
        Log.register(logger);
        startTask();
    }

    /**
     * Every public entry calls this first and returns silently on false. Loading a library already
     * loaded by the same class loader is ignored by Java, so calling it before each operation does
     * not load it again.
     */
    private static boolean loadLib() {
        try {
            System.loadLibrary("alinetworkdiagnosis");
            return true;
        } catch (Throwable t) {
            if (t != null)
                Log.e(TAG, t.getMessage() + "");
        }
        return false;
    }

    /**
     * Routes a pushed JSON message. A type containing policy is checked first and goes to
     * procPolicy even if the message also has a method. Otherwise method selects mtr, ping,
     * tcpping or http, in any case, and every other method is ignored. Malformed JSON is printed
     * and dropped.
     */
    public static void handleMessage(Object appContext, String type, String content) {
        try {
            Log.i(TAG, "handleMessage: " + content);
            JSONObject json = new JSONObject(content);
            if (json.has("type")) {
                String policyType = json.getString("type");
                if (policyType != null && policyType.contains("policy")) {
                    procPolicy(json);
                    return;
                }
            }
            if (!json.has("method")) return;
            String method = json.getString("method");
            if (method == null) {
                Log.e(TAG, "handleMessage method null");
                return;
            }
            Log.i(TAG, "handleMessage: call " + method);
            if (method.equalsIgnoreCase("mtr")) {
                callMtr(appContext, type, json);
            } else if (method.equalsIgnoreCase("ping")) {
                callPing(appContext, type, json);
            } else if (method.equalsIgnoreCase("tcpping")) {
                callTcpPing(appContext, type, json);
            } else if (method.equalsIgnoreCase("http")) {
                callHttpPing(appContext, type, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Both taskId and url are required; a missing one throws inside the try and is only logged, so
     * no probe starts.
     */
    private static void callHttpPing(Object appContext, String method, JSONObject json) {
        try {
            String taskId = json.getString("taskId");
            String url = json.getString("url");
            HttpConfig config = new HttpConfig(taskId, url, null, null);
            startHttpPing(config);
        } catch (Throwable throwable) {
            Log.e(TAG, "" + throwable.getMessage());
        }
    }

    /**
     * Persists the switch object to .switch under the storage path and also caches it, so
     * getSwitchPolicy does not read the file again.
     */
    private static void storeSwitchPolicy(JSONObject policy) {
        if (policy == null) return;
        String path = Utils.getStoragePath() + "/.switch";
        Utils.storeJsonObject(policy, path);
        mSwitchPolicy = policy;
    }

    private static JSONObject mSwitchPolicy;
    /**
     * Reads the file only while nothing is cached; if the read yields null, the next call tries
     * again.
     */
    private static JSONObject getSwitchPolicy() {
        if (mSwitchPolicy == null) {
            String path = Utils.getStoragePath() + "/.switch";
            mSwitchPolicy = Utils.readJsonObject(path);
        }
        return mSwitchPolicy;
    }

    /**
     * Writes to .policy and replaces the cached copy; getPolicy fills an empty cache from
     * Policy.getPolicy rather than from this file.
     */
    private static void storePolicy(JSONObject policy) {
        if (policy == null) return;
        String path = Utils.getStoragePath() + "/.policy";
        Utils.storeJsonObject(policy, path);
        mPolicy = policy;
    }

    private static JSONObject mPolicy;
    /**
     * Cached once non-null; after that only storePolicy changes it, and Policy.getPolicy is not
     * asked again.
     */
    private static JSONObject getPolicy() {
        if (mPolicy == null) {
            mPolicy  = Policy.getPolicy();
        }
        return mPolicy;
    }

    private static void procSwitchPolicy(JSONObject policy) {
        storeSwitchPolicy(policy);
    }

    private static JSONObject procTcpDetectPolicy(JSONObject policy) {
        if (policy == null) return policy;
        if (policy.has("destination")) {
            try {
                JSONArray destInfo = policy.getJSONArray("destination");
                JSONArray tcpdest = new JSONArray();
                for (int i = 0; i < destInfo.length(); i++) {
                    JSONObject az = destInfo.getJSONObject(i);
                    if (az.has("ips")) {
                        // Copied through its string form so that removing ips from the copy leaves
                        // the original destination entry intact.
                        JSONObject newAz = new JSONObject(az.toString());
                        newAz.remove("ips");
                        JSONArray ips = az.getJSONArray("ips");
                        JSONArray newIps = new JSONArray();
                        for (int j = 0; j < ips.length(); j++) {
                            String ip = ips.getString(j);
                            if (ip != null && ip.contains(":")) {
                                newIps.put(ip);
                            }
                        }
                        if (newIps.length() > 0) {
                            newAz.put("ips", newIps);
                            tcpdest.put(newAz);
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
     * A switch value is stored first, whatever else the policy holds. A periodic policy is only
     * stored for doTask to run later, while any other policy runs at once through executePolicy.
     * Any Throwable is logged and ends processing.
     */
    private static void procPolicy(JSONObject policy) {
        if (policy == null) return;
        Log.d(TAG, "########### start proc policy");
        try {
            if (policy.has("switch")) {
                // Only the switch value is stored, wrapped in an object of its own.
                String switchValue = policy.getString("switch");
                JSONObject o = new JSONObject();
                o.put("switch", switchValue);
                procSwitchPolicy(o);
            }
            // tcpdest is derived before the policy is stored or run, so both paths carry it.
            policy = procTcpDetectPolicy(policy);

            boolean periodicity = false;
            if (policy.has("periodicity")) {
                periodicity = policy.getBoolean("periodicity");
            }

            if (periodicity) {
                // While a business policy exists and business-first is set, periodic policies are
                // neither stored nor run.
                if (Policy.getBusinessPolicy() != null && Policy.isBusinessFirst()) {
                    return;
                }

                // The first periodic policy is stored without any version check.
                if (mPolicy == null) {
                    storePolicy(policy);
                    return;
                }
                int storeVersion;
                int version = 0;
                // Later ones need a version greater than the stored one. One without version is
                // ignored, and a stored policy without version makes getInt throw, so nothing new
                // is stored.
                if (!policy.has("version")) return;
                version = policy.getInt("version");
                storeVersion = mPolicy.getInt("version");

                if (version <= storeVersion) return;
                storePolicy(policy);
            } else {
                executePolicy(policy);
            }
        } catch (Throwable t) {
            Log.e(TAG, "procPolicy: " + t.getMessage());
        }
    }

    /**
     * Runs the policy only after four checks in order: the switch, then validity, participation
     * and interval, which read the stored policy from getPolicy rather than the argument.
     * policyInterval comes last because passing it records a run time, so that time is recorded
     * only when the other three pass.
     */
    private static void executePolicy(JSONObject policy) {
        if (policy == null) return;
        if (!policySwitch()) return;
        if (!policyValid()) return;
        if (!policyGray()) return;
        if (!policyInterval()) return;

        Log.d(TAG, "execute policy");

        try {
            boolean periodicity = false;
            // periodicity defaults to false, so a policy without it probes every IP.
            if (policy.has("periodicity")) {
                periodicity = policy.getBoolean("periodicity");
            }

            // Each listed method is run over the destinations; a periodic policy probes one random
            // IP per destination, any other policy every IP. A non-string entry makes the cast
            // throw, which the catch logs, ending the remaining methods.
            JSONArray methods = policy.getJSONArray("methods");
            for (int i = 0; i < methods.length(); i++) {
                String method = (String) methods.get(i);
                executeDetect(policy, method, !periodicity);
            }
        } catch (Throwable t) {
            Log.e(TAG, "executePolicy: " + t.getMessage());
        }
    }

    /**
     * Runs one probe from a policy: an MTR with maxTtl 30, one path, 10 probes per IP and a 1000
     * ms timeout, a ping with 10 probes and 1000 ms, or a TCP ping through executeTcpPing. Any
     * other method, http included, does nothing here; executeDetect handles http from urls and
     * urlips.
     */
    private static void executeDetectMethod(String method, String traceID, String dst, String src) {
        if (method.equalsIgnoreCase("mtr")) {
            MtrConfig mtrConfig = new MtrConfig(traceID, dst, 30, 1, 10, 1000, null, null);
            mtrConfig.setSrc(src);
            Diagnosis.startMtr(mtrConfig);
        } else if (method.equalsIgnoreCase("ping")) {
            PingConfig pingConfig = new PingConfig(traceID, dst, 10, 1000, null, null);
            pingConfig.setSrc(src);
            Diagnosis.startPing(pingConfig);
        } else if (method.equalsIgnoreCase("tcpping")) {
            executeTcpPing(traceID, dst, src);
        }
    }

    /**
     * Runs on the doTask thread, so its sleeps delay the next policy check. destination is read
     * even for tcpping and must exist; tcpping then switches to tcpdest, which exists only if
     * procTcpDetectPolicy found host:port entries, and otherwise the exception is logged and
     * nothing runs. traceID is null unless the policy has taskId, and src defaults to policy.
     */
    private static void executeDetect(JSONObject object, String method, boolean all) {
        try {
            Log.d(TAG, "executeDetect: method=" + method + ", detectAll=" + all);
            JSONArray destination = object.getJSONArray("destination");
            if (method.equalsIgnoreCase("tcpping")) {
                destination = object.getJSONArray("tcpdest");
            }
            if (destination == null) return;
            String traceID = null;
            if (object.has("taskId")) {
                traceID = object.getString("taskId");
            }
            String src = "policy";
            if (object.has("src")) {
                src = object.getString("src");
            }
            for (int i = 0; i < destination.length(); i++) {
                JSONObject az = destination.getJSONObject(i);
                // Destinations are filtered by site only when both the local site ID and the
                // entry's siteId are set: an entry runs when its siteId is public or matches the
                // local one, ignoring case.
                if (Utils.getSiteId() != null &&
                    az.has("siteId")) {
                    String siteId = az.getString("siteId");
                    if (!siteId.equalsIgnoreCase("public") &&
                        !siteId.equalsIgnoreCase(Utils.getSiteId())) {
                        Log.d(TAG, "executeDetect: ignore policy siteId " + siteId + ", local is " + Utils.getSiteId());
                        continue;
                    }
                }
                // A one second pause before each destination that passes the filter, so N
                // destinations keep this method busy for at least N seconds.
                sleep(1000);
                // For http, every URL in urls is probed, and every urlips pair probes its URL
                // while resolving the host to the given IP. The all flag does not apply to these.
                if (method.equalsIgnoreCase("http") &&
                    az.has("urls")) {
                    JSONArray urls = az.getJSONArray("urls");
                    for (int j = 0; j < urls.length(); j++) {
                        String url = urls.getString(j);
                        HttpConfig httpConfig = new HttpConfig(traceID, url, null, null);
                        httpConfig.setSrc(src);
                        Diagnosis.startHttpPing(httpConfig);
                    }
                }
                if (method.equalsIgnoreCase("http") &&
                    az.has("urlips")) {
                    JSONArray urlips = az.getJSONArray("urlips");
                    for (int j = 0; j < urlips.length(); j++) {
                        JSONObject urlip = urlips.getJSONObject(j);
                        String url = urlip.getString("url");
                        String ip = urlip.getString("ip");
                        HttpConfig httpConfig = new HttpConfig(traceID, url, ip, null, null);
                        httpConfig.setSrc(src);
                        Diagnosis.startHttpPing(httpConfig);
                    }
                }
                if (az.has("ips")) {
                    JSONArray ips = az.getJSONArray("ips");
                    // With all set, each IP is probed; otherwise one chosen at random. An empty
                    // ips array makes nextInt throw, which the outer catch logs, ending the
                    // remaining destinations.
                    if (all) {
                        for (int j = 0; j < ips.length(); j++) {
                            String dst = ips.getString(j);
                            executeDetectMethod(method, traceID, dst, src);
                        }
                    } else {
                        Random random = new Random();
                        int index = random.nextInt(ips.length());
                        String dst = ips.getString(index);
                        executeDetectMethod(method, traceID, dst, src);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "executeDetect" + t.getMessage());
        }
    }

    private static void executeTcpPing(String traceId, String ipPort, String src) {
        String[] topics = ipPort.split(":");
        String ip = topics[0];
        String[] ports = topics[1].split("/");
        for (int i = 0; i < ports.length; i++) {
            int port = Integer.parseInt(ports[i]);
            TcpPingConfig config = new TcpPingConfig(traceId, ip, port, 10, 1000, null, null);
            config.setSrc(src);
            Diagnosis.startTcpPing(config);
        }
    }

    /**
     * Builds an MTR from a pushed message: target and trace_id default to empty strings, maxPaths
     * to 1, maxTimesEachIP to 10, maxTtl to 30 and timeout to 1000 ms. appContext is passed as the
     * config's last constructor argument.
     */
    private static void callMtr(Object appContext, String method, JSONObject params) {
        String host = params.optString("target");
        String traceID = params.optString("trace_id");
        int maxPaths = params.optInt("maxPaths", 1);
        int maxTimesEachIP = params.optInt("maxTimesEachIP", 10);
        int maxTtl = params.optInt("maxTtl", 30);
        int timeout = params.optInt("timeout", 1000);

        if (host == null) {
            Log.e(TAG, "callMtr host null");
            return;
        }

        MtrConfig mtrConfig = new MtrConfig(traceID, host, maxTtl, maxPaths, maxTimesEachIP, timeout, null, appContext);
        Log.i(TAG, "handleMessage: mtr " + host + " with traceId: " + traceID);
        startMtr(mtrConfig);
    }

    /**
     * Same shape as callMtr for ping: maxTimes defaults to 10 and timeout to 1000 ms.
     */
    private static void callPing(Object appContext, String method, JSONObject params) {
        String host = params.optString("target");
        String traceID = params.optString("trace_id");
        int maxTimes = params.optInt("maxTimes", 10);
        int timeout = params.optInt("timeout", 1000);

        if (host == null) {
            Log.e(TAG, "callMtr host null");
            return;
        }

        PingConfig pingConfig = new PingConfig(traceID, host, maxTimes, timeout, null, appContext);
        Log.i(TAG, "handleMessage: ping " + host + " with traceId: " + traceID);
        startPing(pingConfig);
    }

    /**
     * TCP ping from a message, with port 80, 10 probes and a 1000 ms timeout as defaults.
     */
    private static void callTcpPing(Object appContext, String method, JSONObject params) {
        String host = params.optString("target");
        String traceID = params.optString("trace_id");
        int maxTimes = params.optInt("maxTimes", 10);
        int port = params.optInt("port", 80);
        int timeout = params.optInt("timeout", 1000);

        if (host == null) {
            Log.e(TAG, "callMtr host null");
            return;
        }

        TcpPingConfig tcpPingConfig = new TcpPingConfig(traceID, host, port, maxTimes, timeout, null, appContext);
        Log.i(TAG, "handleMessage: tcpping " + host + ":" + port + " with traceId: " + traceID);
        startTcpPing(tcpPingConfig);
    }

    /**
     * Collects the results of every run started by one startDetect call. counter counts runs
     * registered but not yet claimed by notify, resultCount counts results stored so far, and the
     * results array holds at most eight.
     */
    private static class CombineResult {
        public String[] results;
        public int resultCount = 0;
        public int counter = 0;

        public CombineResult() {
            results = new String[4 * 2];
        }
    }

    /**
     * Per-run state kept in taskMap between the native start and notify.
     */
    private static class TaskConfig {
        public String taskId;
        public String reportType;
        public String net;
        public String src;
        public JSONObject netInfo;
        public DetectCallback callback;
        public boolean combineCallback;
        public CombineResult combineResult;
        public Object context;
        public long ts;

        /**
         * combineResult is kept only when combineCallback is set, so single results never touch a
         * group; ts is left for addToTaskMap to stamp.
         */
        public TaskConfig(String tid, String tnet, JSONObject tNetInfo, DetectCallback tcallback, boolean tcombineCallback, CombineResult tcombineResult, Object c, String s) {
            taskId = tid;
            net = tnet;
            src = s;
            netInfo = tNetInfo;
            callback = tcallback;
            combineCallback = tcombineCallback;
            if (combineCallback)
                combineResult = tcombineResult;
            context = c;
        }
    }
    /**
     * Created on first use and touched only inside the synchronized addToTaskMap and
     * getAndDelTaskConfig, which both lock the class.
     */
    private static Map<String, TaskConfig> taskMap = null;
    /**
     * Stamps ts in milliseconds and raises the group's counter before returning the key, and so
     * before the native run starts, so a result can never arrive for a run that is not yet
     * counted.
     */
    private static synchronized String addToTaskMap(TaskConfig taskConfig) {
        String key = UUID.randomUUID().toString();

        if (taskMap == null) {
            taskMap = new HashMap<>();
        }

        taskConfig.ts = System.currentTimeMillis();
        taskMap.put(key, taskConfig);
        if (taskConfig.combineResult != null) {
            synchronized (taskConfig.combineResult) {
                taskConfig.combineResult.counter++;
            }
        }
        return key;
    }
    /**
     * Removing the entry means each key resolves once: a repeated notify for the same key gets
     * null and is dropped. The group's counter drops as the run is claimed, before its result is
     * stored.
     */
    private static synchronized TaskConfig getAndDelTaskConfig(String key) {
        if (taskMap == null) {
            return null;
        } else {
            if (taskMap.containsKey(key)) {
                TaskConfig config = taskMap.remove(key);
                if (config.combineResult != null) {
                    synchronized (config.combineResult) {
                        config.combineResult.counter--;
                    }
                }
                return config;
            }
        }
        return null;
    }

    /**
     * One outstanding cellular request: the delegate that made it and its creation time in
     * milliseconds, read by the cleanup thread of startTask.
     */
    private static class CmdNode {
        Channel.ConnectivityManagerDelegate cmd;
        long createTime;
    }
    /**
     * Guarded by locking the list itself in every method that touches it.
     */
    private static List<CmdNode> mCmdList = new ArrayList<CmdNode>();

    /**
     * Count of cellular requests since the last reset, changed only through the synchronized
     * methods below.
     */
    private static int mCurrNetworkRequestNum  = 0;
    private static final int IPPROTO_ICMP = 1;
    private static final int IPPROTO_UDP = 17;

    private static synchronized void addCurrNetReqNum() {
        ++mCurrNetworkRequestNum;
    }

    /**
     * Example: the counts 0 to 3 pass, so four requests go out and the fifth is the first refused.
     */
    private static synchronized boolean isNetReqOverflow() {
        return mCurrNetworkRequestNum > 3;
    }

    private static synchronized void cleanNetReqNum() {
        mCurrNetworkRequestNum = 0;
    }

    /**
     * Looks for an already connected cellular network before asking for one. It needs a pending
     * request's delegate and returns null when the list is empty, so a call with no request
     * pending always leads to a new request. Otherwise it returns the first network with internet
     * capability that is a connected 2G to 5G connection.
     */
    private static Network waitCellularActive() {
        Channel.ConnectivityManagerDelegate cmd = null;
        synchronized (mCmdList) {
            if (mCmdList.size() > 0) {
                CmdNode cmdNode = mCmdList.get(0);
                cmd = cmdNode.cmd;
            }
        }

        if (cmd == null) return null;

        // The 500 ms pause gives a pending request time to bring cellular up before the scan.
        sleep(500);
        for (Network n : Channel.getAllNetworks()) {
            Channel.NetworkState ns = cmd.getNetworkState(n);
            Channel.ConnectionType ct = Channel.getConnectionType(ns.isConnected(), ns.getNetworkType(), ns.getNetworkSubType());
            long netId = Channel.networkToNetId(n);
            if (!cmd.hasInternetCapability(n)) {
                Log.d(TAG, "not has internet capability");
                continue;
            }
            if ((ct == Channel.ConnectionType.CONNECTION_2G ||
                 ct == Channel.ConnectionType.CONNECTION_3G ||
                 ct == Channel.ConnectionType.CONNECTION_4G ||
                 ct == Channel.ConnectionType.CONNECTION_5G) && ns.isConnected()) {
                return n;
            }
        }

        return null;
    }

    /**
     * Registers the request in mCmdList before making it, so the cleanup thread can release it
     * even if the callback never fires.
     */
    private static void requestCellular(Channel.ConnectivityManagerDelegate cmd, ConnectivityManager.NetworkCallback callback) {
        if (cmd == null || callback == null) {
            return;
        }

        // Once more than 3 requests are counted, new ones are refused until an onAvailable, or the
        // release of an unanswered request, resets the counter. The node lets the cleanup thread
        // release the callback after 30 seconds.
        if (isNetReqOverflow()) return;
        synchronized (mCmdList) {
            CmdNode cmdNode = new CmdNode();
            cmdNode.cmd = cmd;
            cmdNode.createTime = System.currentTimeMillis();
            mCmdList.add(cmdNode);
        }
        addCurrNetReqNum();

        // The request is made after the count is raised, so an onAvailable that arrives quickly
        // resets a count that already includes it.
        cmd.requestMobileNetwork(callback);
    }

    /**
     * Lowers a PREFER_IPV6 setting to PREFER_IPV4 when none of the network's addresses contains a
     * colon. The config is shared by every network of one call, so once lowered it stays lowered
     * for the networks that follow.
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
     * Reports an early failure without running anything. The method name comes from the config's
     * class; any other class, such as UdpDetectConfig, returns without calling back, and without a
     * callback nothing happens.
     */
    private static void directCallback(DetectConfig config, int errCode, String errInfo) {
        if (config.callback != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                if (config instanceof DnsConfig) {
                    jsonObject.put("method", "dns");
                } else if (config instanceof MtrConfig) {
                    jsonObject.put("method", "mtr");
                } else if (config instanceof PingConfig) {
                    jsonObject.put("method", "ping");
                } else if (config instanceof TcpPingConfig) {
                    jsonObject.put("method", "tcpping");
                } else if (config instanceof HttpConfig) {
                    jsonObject.put("method", "http");
                } else {
                    return;
                }
                jsonObject.put("domain", config.domain);
                jsonObject.put("errCode", errCode);
                jsonObject.put("errMsg", errInfo);

                config.callback.complete(config.context, jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
      网络探测总入口
    */
    @SuppressLint("NewApi")
    private static void startDetect(DetectionFunc func, Object config, String flowId) {
        // Checks app validity and API level 21, where the Network class first appears, before
        // touching any network; each failure goes through directCallback with its own code.
        if (Policy.appValid() == 0) {
            directCallback((DetectConfig)config, -90002, "not authorization");
            return;
        }

        if (Build.VERSION.SDK_INT < 21) {
            directCallback((DetectConfig)config, -90003, "not support, android api must >= 21");
            return;
        }

        try {
            String taskId;
            String connectionType;

            // One task ID for every network of this call, either the caller's flow ID or a random
            // UUID; runs are told apart by their taskMap keys.
            if (flowId == null || flowId.isEmpty()) {
                taskId = UUID.randomUUID().toString();
            } else {
                taskId = flowId;
            }

            // One CombineResult shared by every run of this call, including one started later from
            // onAvailable.
            CombineResult result = new CombineResult();
            boolean hasPreActiveCellular = false;
            Channel.ConnectivityManagerDelegate cmd = new Channel.ConnectivityManagerDelegate(Utils.getApplication().getApplicationContext());
            Channel.NetworkState nstate = cmd.getNetworkState();
            Channel.ConnectionType ctype = Channel.getConnectionType(nstate.isConnected(), nstate.getNetworkType(), nstate.getNetworkSubType());
            String currNetType = Channel.stringConnectionType(ctype);
            Log.d(TAG, "current network " + currNetType +", netId: " + cmd.getDefaultNetId());

            DetectConfig dConfig = (DetectConfig)config;
            // Single-network mode probes only the default network, and a default netId of -1 fails
            // with -9004.
            if (!dConfig.multiplePortsDetect) {  // 只检测当前活跃的网络类型
                Log.i(TAG, "multiplePortsDetect not on");
                if (cmd.getDefaultNetId() == -1) {
                    directCallback((DetectConfig)config, -9004, "current network NONE");
                    return;
                }

                Network currNetwork = cmd.getDefaultNetwork();
                JSONObject jNetInfo = cmd.getNetInfo(currNetwork);
                fixPrefer(dConfig, cmd, currNetwork);
                if (config instanceof HttpConfig) {
                    func.detection(taskId, Channel.stringConnectionType(ctype), cmd.getDefaultNetwork().getSocketFactory(), jNetInfo, config, result);
                } else {
                    func.detection(taskId, Channel.stringConnectionType(ctype), cmd.getDefaultNetId(), jNetInfo, config, result);
                }
                return;
            }
            // Multi-network mode probes every connected Wi-Fi, VPN and cellular network that has
            // internet capability, and fails with -9004 when the platform lists no networks.
            Network[] networks = Channel.getAllNetworks();
            if (networks.length == 0) {
                directCallback((DetectConfig)config, -9004, "NONE valid Network");
                return;
            }
            for (Network n : networks) {
                Channel.NetworkState state = cmd.getNetworkState(n);
                Channel.ConnectionType ct = Channel.getConnectionType(state.isConnected(), state.getNetworkType(), state.getNetworkSubType());
                long netId = Channel.networkToNetId(n);
                Log.d(TAG, "detect " + Channel.stringConnectionType(ct) + " isConnected: " + state.isConnected() +  " type: " + state.getNetworkType() + ", subType: " + state.getNetworkSubType() + ", netId: " + netId);
                if (!cmd.hasInternetCapability(n)) {
                    Log.d(TAG, "not has internet capability");
                    continue;
                }
                if (ct == Channel.ConnectionType.CONNECTION_WIFI ||
                        ct == Channel.ConnectionType.CONNECTION_VPN ||
                        ct == Channel.ConnectionType.CONNECTION_2G ||
                        ct == Channel.ConnectionType.CONNECTION_3G ||
                        ct == Channel.ConnectionType.CONNECTION_4G ||
                        ct == Channel.ConnectionType.CONNECTION_5G) {
                    // A cellular network counts here even when it is not connected, so its
                    // presence alone skips the request path below.
                    if (ct == Channel.ConnectionType.CONNECTION_2G ||
                        ct == Channel.ConnectionType.CONNECTION_3G ||
                        ct == Channel.ConnectionType.CONNECTION_4G ||
                        ct == Channel.ConnectionType.CONNECTION_5G) {
                        hasPreActiveCellular = true;
                    }

                    // A network that is listed but not connected is skipped without a callback.
                    if (!state.isConnected()) {
                        Log.w(TAG, "startDetect connection type " + ct + " is not active");
                        continue;
                    }
                    connectionType = Channel.stringConnectionType(ct);
                    JSONObject jNetInfo = cmd.getNetInfo(n);
                    fixPrefer(dConfig, cmd, n);
                    if (config instanceof HttpConfig) {
                        func.detection(taskId, connectionType, n.getSocketFactory(), jNetInfo, config, result);
                    } else {
                        func.detection(taskId, connectionType, netId, jNetInfo, config, result);
                    }
                }
            }
            // Without cellular among the networks, it tries to get a cellular network: one already
            // active through waitCellularActive, or else a new request whose onAvailable runs the
            // probe later on that network.
            if (hasPreActiveCellular) return;

            String finalTaskId = taskId;
            final Network n = waitCellularActive();
            if (n == null) {
                final Channel.ConnectivityManagerDelegate finalCmd = cmd;
                requestCellular(cmd, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // Any available network resets the request count, reopening
                        // requestCellular to further requests.
                        cleanNetReqNum();
                        try {
                            long netId = Channel.networkToNetId(network);
                            Channel.NetworkState ns = finalCmd.getNetworkState(network);
                            // A network that is no longer connected when the callback runs is
                            // skipped, after the count has been reset.
                            if (!ns.isConnected()) {
                                Log.e(TAG, "startDetect can not active cellular");
                                return;
                            }
                            Channel.ConnectionType ct = Channel.getConnectionType(ns.isConnected(), ns.getNetworkType(), ns.getNetworkSubType());
                            String connectionType = Channel.stringConnectionType(ct);
                            JSONObject jNetInfo = finalCmd.getNetInfo(network);
                            Log.w(TAG, "startDetect active " + finalCmd + " connection type " + ct + " with netId: " + netId);
                            fixPrefer((DetectConfig)config, finalCmd, network);
                            // A group whose result has already gone out takes no late run. notify
                            // holds this class lock, so none goes out before the run is counted.
                            synchronized (Diagnosis.class) {
                                if (result.resultCount > 0 && result.counter == 0) return;
                                if (config instanceof HttpConfig) {
                                    func.detection(finalTaskId, connectionType, network.getSocketFactory(), jNetInfo, config, result);
                                } else {
                                    func.detection(finalTaskId, connectionType, netId, jNetInfo, config, result);
                                }
                            }
                        } catch (Throwable t) {
                            Log.e(TAG, "onAvailable exception:" + t.getMessage());
                        }
                    }
                });
                return;
            }

            // A cellular network found by waitCellularActive is probed at once, with the same task
            // ID and group as the others.
            long netId = Channel.networkToNetId(n);
            Channel.NetworkState ns = cmd.getNetworkState(n);
            Channel.ConnectionType ct = Channel.getConnectionType(ns.isConnected(), ns.getNetworkType(), ns.getNetworkSubType());
            String ctType = Channel.stringConnectionType(ct);
            JSONObject jNetInfo = cmd.getNetInfo(n);
            fixPrefer((DetectConfig)config, cmd, n);
            if (config instanceof HttpConfig) {
                func.detection(taskId, ctType, n.getSocketFactory(), jNetInfo, config, result);
            } else {
                func.detection(taskId, ctType, netId, jNetInfo, config, result);
            }
        } catch (Throwable t) {
            Log.e(TAG, "startDetect exception: " + t.getMessage());
        }
    }

    /**
     *  TCPPING探测 - TCP丢包、rtt质量检测
     *
     *  @param config TCPPING探测配置
     */
    @SuppressLint("NewApi")
    public static void startTcpPing(TcpPingConfig config) {
        // Strips a host:port suffix, then starts one native TCP ping per chosen network, passing
        // the config's port.
        if (!loadLib()) return;
        config.domain = fixDomain(config.domain);
        DetectionFunc func = new DetectionFunc() {
            @Override
            public void detection(String taskId, String connectionType, long netId, JSONObject jNetInfo, Object o, CombineResult result) {
                TcpPingConfig config = (TcpPingConfig)o;
                String key = addToTaskMap(new TaskConfig(taskId, connectionType, jNetInfo, config.callback, config.combineCallback, result, config.context, config.src));
                if (key != null) {
                    Diagnosis.startTcpPing(key, taskId, netId, connectionType, config.domain, config.port, config.maxTimes, config.timeout, config.prefer);
                    Log.i("Diagnosis", "start tcpping " + config.domain + ":" + config.port + " by " + connectionType + " with netId: " + netId);
                }
            }

            @Override
            public void detection(String taskId, String connectionType, SocketFactory socketFactory, JSONObject jNetInfo, Object o, CombineResult result) {

            }
        };
        startDetect(func, config, config.taskId);
    }

    /**
     * Same flow as startTcpPing for UDP probes; the run's maxTimes is passed as the native time
     * argument along with the payload.
     */
    @SuppressLint("NewApi")
    public static void startUdpDetect(UdpDetectConfig config) {
        if (!loadLib()) return;
        config.domain = fixDomain(config.domain);
        DetectionFunc func = new DetectionFunc() {
            @Override
            public void detection(String taskId, String connectionType, long netId, JSONObject jNetInfo, Object o, CombineResult result) {
                UdpDetectConfig config = (UdpDetectConfig)o;
                String key = addToTaskMap(new TaskConfig(taskId, connectionType, jNetInfo, config.callback, config.combineCallback, result, config.context, config.src));
                if (key != null) {
                    Diagnosis.startUdpDetect(key, taskId, netId, connectionType, config.domain, config.port, config.payload, config.maxTimes, config.timeout, config.prefer);
                    Log.i("Diagnosis", "start udp detect " + config.domain + ":" + config.port + " by " + connectionType + " with netId: " + netId + " with payload: " + config.payload);
                }
            }

            @Override
            public void detection(String taskId, String connectionType, SocketFactory socketFactory, JSONObject jNetInfo, Object o, CombineResult result) {

            }
        };
        startDetect(func, config, config.taskId);
    }

    /**
     * Drops a port only when the string splits into exactly two parts on colons. Example:
     * example.com:443 gives example.com, while 2001:db8::1 splits into four parts and is returned
     * as it is; so is host:, because split drops the trailing empty part.
     */
    private static String fixDomain(String domain) {
        if (domain == null) return domain;
        if (domain.contains(":")) {
            String[] topics = domain.split(":");
            if (topics.length == 2) {
                return topics[0];
            }
        }
        return domain;
    }

    /**
     *  DNS探测 - DNS状态、rtt质量检测
     *
     *  @param dnsConfig DNS探测配置
     */
    @SuppressLint("NewApi")
    public static void startDns(DnsConfig dnsConfig) {
        // DNS probe per network: an empty server falls back to the dns field of that network's
        // info, and a missing field is printed while the server is passed on as it was.
        if (!loadLib()) return;
        dnsConfig.domain = fixDomain(dnsConfig.domain);
        DetectionFunc func = new DetectionFunc() {
            @Override
            public void detection(String taskId, String connectionType, long netId, JSONObject jNetInfo, Object o, CombineResult result) {
                DnsConfig config = (DnsConfig)o;
                String key = addToTaskMap(new TaskConfig(taskId, connectionType, jNetInfo, config.callback, config.combineCallback, result, config.context, config.src));
                if (key != null) {
                    String server = config.server;
                    if (server == null || server.equalsIgnoreCase("")) {
                        try {
                            server = jNetInfo.getString("dns");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Diagnosis.startDns(key, taskId, netId, connectionType, config.domain, server, config.type, config.timeout);
                    Log.i("Diagnosis", "start dns " + config.domain + ", server: " + server + ", type: " + config.type + " by " + connectionType + " with netId: " + netId);
                }
            }

            @Override
            public void detection(String taskId, String connectionType, SocketFactory socketFactory, JSONObject jNetInfo, Object o, CombineResult combineResult) {

            }
        };
        startDetect(func, dnsConfig, dnsConfig.taskId);
    }

    /**
     *  Ping探测 - 丢包、时延质量检测
     *
     *  @param pingConfig PING探测配置
     */
    @SuppressLint("NewApi")
    public static void startPing(PingConfig pingConfig) {
        // Ping per network, passing the config's packet size, count, timeout and protocol
        // preference.
        if (!loadLib()) return;
        pingConfig.domain = fixDomain(pingConfig.domain);
        DetectionFunc func = new DetectionFunc() {
            @Override
            public void detection(String taskId, String connectionType, long netId, JSONObject jNetInfo, Object o, CombineResult result) {
                PingConfig config = (PingConfig)o;
                String key = addToTaskMap(new TaskConfig(taskId, connectionType, jNetInfo, config.callback, config.combineCallback, result, config.context, config.src));
                if (key != null) {
                    Diagnosis.startPing(key, taskId, netId, connectionType, config.domain, config.getSize(), config.maxTimes, config.timeout, config.prefer);
                    Log.i("Diagnosis", "start ping " + config.domain + ", times: " + config.maxTimes + " by " + connectionType + " with netId: " + netId);
                }
            }

            @Override
            public void detection(String taskId, String connectionType, SocketFactory socketFactory, JSONObject jNetInfo, Object o, CombineResult combineResult) {

            }
        };
        startDetect(func, pingConfig, pingConfig.taskId);
    }

    /**
     *  MTR探测 - 丢包、时延质量及路由路径检测
     *
     *  @param mtrConfig MTR探测配置
     */
    @SuppressLint("NewApi")
    public static void startMtr(MtrConfig mtrConfig) {
        // protocol all starts an ICMP and a UDP MTR per network under two keys, so with combined
        // callbacks one network adds two results. icmp or udp starts one, and a null or other
        // value starts none, so no result comes back.
        Log.d(TAG, "startMtr with context:" + mtrConfig.context);
        if (!loadLib()) return;
        mtrConfig.domain = fixDomain(mtrConfig.domain);
        DetectionFunc func = new DetectionFunc() {
            @Override
            public void detection(String taskId, String connectionType, long netId, JSONObject jNetInfo, Object o, CombineResult result) {
                MtrConfig config = (MtrConfig) o;
                String key = "";
                if (config.protocol != null &&
                        (config.protocol.equalsIgnoreCase("all") || config.protocol.equalsIgnoreCase("icmp"))) {
                    key = addToTaskMap(new TaskConfig(taskId, connectionType, jNetInfo, config.callback, config.combineCallback, result, config.context, config.src));
                    if (key != null) {
                        Diagnosis.startMtr(key, taskId, IPPROTO_ICMP, netId, connectionType, config.domain, config.maxTtl, config.maxPaths, config.maxTimes, config.timeout, config.prefer);
                    }
                }
                if (config.protocol != null &&
                        (config.protocol.equalsIgnoreCase("all") || config.protocol.equalsIgnoreCase("udp"))) {
                    key = addToTaskMap(new TaskConfig(taskId, connectionType, jNetInfo, config.callback, config.combineCallback, result, config.context, config.src));
                    if (key != null) {
                        Diagnosis.startMtr(key, taskId, IPPROTO_UDP, netId, connectionType, config.domain, config.maxTtl, config.maxPaths, config.maxTimes, config.timeout, config.prefer);
                        Log.i("Diagnosis", "start mtr " + config.domain + " by " + connectionType + " with netId: " + netId);
                    }
                }
            }

            @Override
            public void detection(String taskId, String connectionType, SocketFactory socketFactory, JSONObject jNetInfo, Object o, CombineResult combineResult) {

            }
        };
        startDetect(func, mtrConfig, mtrConfig.taskId);
    }
    /**
     * Set by init and cleared by preInit; while false, results carry no netInfo, deviceInfo or
     * appInfo.
     */
    private static boolean gPrivacyAuthorized = false;
    /**
     * Adds context to a native result before it is reported. method must be present, or getString
     * throws and notify keeps the result as it came.
     */
    private static void fillExtensionInfo(JSONObject result, TaskConfig config) throws JSONException {
        String method = result.getString("method");
        if (method == null) {

        } else if (method.equalsIgnoreCase("dns")) {

        }

        // src falls back to app when the run has none.
        String src = "app";
        if (config.src != null && !config.src.equalsIgnoreCase("")) {
            src = config.src;
        }

        if (config.netInfo != null && gPrivacyAuthorized)
            result.put("netInfo", config.netInfo);
        // Account fields are added only when Utils holds an account uid. A JSONObject context adds
        // them only when its reportType is system, using its ipaAid as the main id and the local
        // uid as the source; any other context uses the local uid as the main id.
        if (Utils.getAliyunUid() != null && !Utils.getAliyunUid().equalsIgnoreCase("")) {
            if (config.context != null && config.context instanceof JSONObject) {
                JSONObject ipaInfo = (JSONObject) config.context;
                String ipaAid  = ipaInfo.optString("ipaAid");
                String reportType = ipaInfo.optString("reportType");
                if (reportType != null && reportType.equalsIgnoreCase("system")) {
                    result.put("aliyunId", ipaAid);
                    result.put("srcAliyunId", Utils.getAliyunUid());
                }
            } else {
                result.put("aliyunId", Utils.getAliyunUid());
            }
        }
        if (Utils.getIpaAppId() != null && !Utils.getIpaAppId().equalsIgnoreCase("")) {
            result.put("ipaAppId", Utils.getIpaAppId());
        }
        // Brand, model, OS release and API level are sent only with privacy authorization.
        if (gPrivacyAuthorized) {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("brand", Build.BRAND);
            deviceInfo.put("model", Build.MODEL);
            deviceInfo.put("os_type", "Android");
            deviceInfo.put("osv", Build.VERSION.RELEASE);
            deviceInfo.put("api", Build.VERSION.SDK_INT);
            result.put("deviceInfo", deviceInfo);
        }

        // Reading the app label or package info can fail; the catch then drops only appInfo, and
        // the fields after it are still added.
        try {
            if (gPrivacyAuthorized) {
                PackageManager pm = Utils.getApplication().getPackageManager();
                PackageInfo pi = pm.getPackageInfo(Utils.getApplication().getPackageName(), 0);
                int label = pi.applicationInfo.labelRes;
                String app_name = Utils.getApplication().getResources().getString(label);
                String app_ver = pi.versionName;
                int app_ver_code = pi.versionCode;
                String app_id = pi.packageName;

                JSONObject appInfo = new JSONObject();
                appInfo.put("appName", app_name);
                appInfo.put("appId", app_id);
                appInfo.put("appVersion", app_ver);
                appInfo.put("appVersionCode", app_ver_code);
                result.put("appInfo", appInfo);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        if (Utils.getUserEx() != null)
            result.put("userEx", Utils.getUserEx());

        // These fields go into every enriched result, whatever the privacy flag.
        result.put("trace_id", config.taskId);
        result.put("deviceId", Utils.getDeviceId());
        result.put("src", src);
        result.put("ts", config.ts);
        result.put("sdkVer", Version.getVersion());
        result.put("sdkBuild", Version.getBuildTime());
    }
    /**
     * Resolves a finished run by its taskMap key, passed as taskId, while traceID is the shared
     * trace ID. Being synchronized on the class, it never interleaves with the onAvailable block
     * that starts a late run, or with key registration. An unknown or repeated key returns without
     * reporting.
     */
    public static synchronized void notify(String traceID, String taskId, String result) {
        try {
            Log.d(TAG, "notify taskId " + traceID + ", key " + taskId + ", result: " + result);

            TaskConfig config = getAndDelTaskConfig(taskId);
            if (config == null) return;
            JSONObject resultObj = null;
            // A null result skips enrichment and travels on as null.
            if (result != null) {
                try {
                    resultObj = new JSONObject(result);
                    fillExtensionInfo(resultObj, config);
                    result = resultObj.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Single results belonging to interval detection are absorbed by procOncePingDetection
            // and neither reported nor called back; results whose context is an
            // IntervalDetectionConfig get its roomId and type.
            if (!config.combineCallback && resultObj != null) {
                if (procOncePingDetection(traceID, resultObj)) return;
                if (config.context != null & config.context instanceof IntervalDetectionConfig) {
                    result = procSynthesizeDetection((IntervalDetectionConfig)config.context, resultObj);
                }
            }

            // Each result is stored, and the group is released only when no counted run is still
            // pending. Example: two networks register two runs; the first result finds counter 1
            // and is held, and the second finds 0 and sends [r1,r2] as one JSON array. Held
            // results are not reported one by one.
            if (config.combineCallback && config.combineResult != null) {
                synchronized (config.combineResult) {
                    CombineResult combineResult = config.combineResult;
                    String combineResultString = "";
                    combineResult.results[combineResult.resultCount++] = result;
                    Log.d(TAG, "combine: resultCount " + combineResult.resultCount + ", counter " + combineResult.counter);
                    if (combineResult.counter > 0) {
                        return;
                    }
                    for (int i = 0; i < combineResult.resultCount - 1; i++) {
                        Log.d(TAG, "combine " + (i+1) + ": " + combineResult.results[i]);
                        combineResultString += combineResult.results[i] + ",";
                    }
                    combineResultString = "[" + combineResultString + combineResult.results[combineResult.resultCount - 1] + "]";
                        Log.d(TAG, "combine " + (combineResult.resultCount) + ": " + combineResult.results[combineResult.resultCount-1]);
                    result = combineResultString;
                }
            }

            // The result goes to Log.report before the callback, both with the run's context; the
            // callback is optional.
            Log.report(config.context, result);

            Log.d(TAG, "callback with context:" + config.context + ", and result:" + result);
            if (config.callback != null) {
                config.callback.complete(config.context, result);
            }

        } catch (Throwable t) {
            Log.e(TAG, "notify exception: " + t.getMessage());
        }
    }

    /**
     * Base client built on the first HTTP probe; each probe derives its own client from it through
     * newBuilder, so all of them share its dispatcher and limits.
     */
    private static OkHttpClient mOkhttpClient = null;

    /**
     * Resolves every host name to the one configured IP, so a request reaches that address while
     * its URL host still drives the Host header and TLS checks.
     */
    private static class DetectionDns implements Dns {
        private String ip = "";
        public DetectionDns(String ip) {
            this.ip = ip;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // A literal IP is parsed by InetAddress.getByName without a name lookup.
            InetAddress in = InetAddress.getByName(ip);
            List<InetAddress> s = new ArrayList<>();
            s.add(in);
            return s;
        }
    }

    private static HttpCredentialCallback gHttpCredentialCallback;
    /**
     * HTTP probe per network, sent through that network's SocketFactory rather than a netId.
     * Before startHttp, the shared config takes the task ID, key and connection type of the
     * current network, overwriting the values from a previous network.
     */
    public static void startHttpPing(HttpConfig config) {
        if (!loadLib()) return;
        DetectionFunc func = new DetectionFunc() {
            @Override
            public void detection(String taskId, String connectionType, long netId, JSONObject jNetInfo, Object o, CombineResult combineResult) {

            }

            @Override
            public void detection(String taskId, String connectionType, SocketFactory socketFactory, JSONObject jNetInfo, Object o, CombineResult combineResult) {
                HttpConfig config = (HttpConfig)o;
                String key = addToTaskMap(new TaskConfig(taskId, connectionType, jNetInfo, config.callback, config.combineCallback, combineResult, config.context, config.src));
                if (key != null) {
                    config.taskId = taskId;
                    config.key = key;
                    config.connectionType = connectionType;
                    Diagnosis.startHttp(socketFactory, config);
                    Log.i(TAG, "start http ping " + config.url + " by " + connectionType + " with connectionType: " + connectionType + ", key: " + key);
                }
            }
        };
        startDetect(func, config, config.taskId);
    }

    /**
     * Supplies credentials for any HTTP probe whose config brings no SSL context of its own.
     */
    public static void registerHttpCredentialCallback(HttpCredentialCallback callback) {
        gHttpCredentialCallback = callback;
    }

    /**
     * Builds a client per probe and sends the request asynchronously. TLS setup comes from the
     * config's credential, else from the registered callback; a trust manager alone gets a new TLS
     * context, and a context alone gets the platform's default trust manager. Custom TLS is
     * applied only when both a socket factory and a trust manager result.
     */
    private static void startHttp(SocketFactory socketFactory, HttpConfig config) {
        try {
            String url = config.url;

            // Empty task IDs are replaced before HttpEventListener is built from the config.
            if (config.taskId == null || config.taskId.isEmpty()) {
                config.taskId = UUID.randomUUID().toString();
            }

            SSLContext ctx = null;
            HttpEventListener httpEventListener = new HttpEventListener(config);

            OkHttpClient client = null;

            X509TrustManager x509TrustManager = null;
            SSLContext sslContext = null;
            SSLSocketFactory sslSocketFactory = null;
            if (config.httpCredential != null) {
                x509TrustManager = config.httpCredential.getTrustManager();
                sslContext = config.httpCredential.getSslContext();
            }

            if (sslContext == null && sslSocketFactory == null) {
                if (gHttpCredentialCallback != null) {
                    HttpCredential httpCredential = gHttpCredentialCallback.getCredential(config.url, config.context);
                    if (httpCredential != null) {
                        sslContext = httpCredential.getSslContext();
                        x509TrustManager = httpCredential.getTrustManager();
                    }
                }
            }

            if (x509TrustManager != null || sslContext != null) {
                if (x509TrustManager == null) {
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                            TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init((KeyStore) null);
                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    // The default trust manager is taken only when the platform returns exactly
                    // one X509TrustManager; otherwise it stays null and the custom context is not
                    // applied.
                    if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                        Log.e(TAG, "Unexpected default trust managers:" + Arrays.toString(trustManagers));
                    } else {
                        x509TrustManager = (X509TrustManager) trustManagers[0];
                    }
                }

                if (sslContext == null) {
                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
                }

                sslSocketFactory = sslContext.getSocketFactory();
            }

            // The base client is built once and shared. Its dispatcher runs at most 5 requests, and
            // one per host, at a time; the pool's threads idle out after 60 seconds and take every
            // call handed on, so none is rejected.
            if (mOkhttpClient == null) {
                Dispatcher dispatcher = new Dispatcher(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>()));
                dispatcher.setMaxRequests(5);
                dispatcher.setMaxRequestsPerHost(1);
                OkHttpClient build = new OkHttpClient().newBuilder().dispatcher(dispatcher).build();
                mOkhttpClient = build;
            }
            OkHttpClient.Builder builder = mOkhttpClient.newBuilder();
            // Connect, read and write timeouts all use config.timeout in milliseconds. No retry on
            // connection failure, and a pool that keeps no idle connections, mean each probe opens
            // a new connection.
            builder.eventListener(httpEventListener)
                    .socketFactory(socketFactory)
                    .connectTimeout(config.timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(config.timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(config.timeout, TimeUnit.MILLISECONDS)
                    .retryOnConnectionFailure(false)
                    .connectionPool(new ConnectionPool(0, 5l, TimeUnit.SECONDS));

            if (sslSocketFactory != null && x509TrustManager != null) {
                builder.sslSocketFactory(sslSocketFactory, x509TrustManager);
            }

            // DetectionDns is installed only for a non-empty IP; otherwise the host resolves
            // normally.
            if (config.ip != null && !config.ip.equalsIgnoreCase("")) {
                DetectionDns detectionDns = new DetectionDns(config.ip);
                builder.dns(detectionDns);
            }

            client = builder.build();
            Request request = new Request.Builder().url(url).build();
                // The callbacks only log and close the response; with downloadHeaderOnly the body
                // is not read, otherwise peekBody buffers at most downloadBytesLimit bytes of it
                // first.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.e(TAG, "startHttpPing:\n" + e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        Log.i(TAG, "startHttpPing code: " + response.code());
                        if (config.downloadHeaderOnly) {
                            response.close();
                            return;
                        }
                        response.peekBody(config.downloadBytesLimit);
                        response.close();
                    }
                });
        } catch (Throwable t) {
            Log.e(TAG, "startHttpPing: " + t.getMessage());
        }
    }

    /**
     * Starts one ping of an interval run. Its extension (start time, sequence number and packet
     * size) is stored under a fresh task ID, which doubles as the ping's trace ID, so
     * procOncePingDetection can match the result. roomId here receives the interval run's task ID
     * from the caller.
     */
    private static void startPingOnce(int sn, String roomId, String pingAddress, int size, int timeout) {
        if (pingAddress == null || pingAddress.equalsIgnoreCase("")) return;
        String taskId = UUID.randomUUID().toString();
        JSONObject jExtension = new JSONObject();
        try {
            jExtension.put("ts", System.currentTimeMillis());
            jExtension.put("count", sn);
            jExtension.put("size", size);
            synchronized (intervalDetectionLock) {
                intervalDetectionMap.put(taskId, jExtension);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PingConfig pingConfig = new PingConfig(taskId, pingAddress, size, 1, timeout, null, roomId);
        Diagnosis.startPing(pingConfig);
    }

    /**
     * TCP counterpart of startPingOnce; its extension has no size, and an empty address starts
     * nothing.
     */
    private static void startTcpPingOnce(int sn, String roomId, String pingAddress, int port , int timeout) {
        if (pingAddress == null || pingAddress.equalsIgnoreCase("")) return;
        String taskId = UUID.randomUUID().toString();
        JSONObject jExtension = new JSONObject();
        try {
            jExtension.put("ts", System.currentTimeMillis());
            jExtension.put("count", sn);
            synchronized (intervalDetectionLock) {
                if (intervalDetectionMap != null)
                    intervalDetectionMap.put(taskId, jExtension);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TcpPingConfig tcpPingConfig = new TcpPingConfig(taskId, pingAddress, port, 1, timeout, null, roomId);
        Diagnosis.startTcpPing(tcpPingConfig);
    }

    /**
     * State of the single interval run: true while none runs. intervalPing and intervalTcpPing
     * accumulate per-interface results, and intervalDetectionMap links each probe's trace ID to
     * its extension; all three are replaced on start and cleared on stop under
     * intervalDetectionLock.
     */
    private static boolean intervalDetectionFinished = true;
    private static JSONObject intervalPing = null;
    private static JSONObject intervalTcpPing = null;
    private static Map<String, JSONObject> intervalDetectionMap = null;
    private static IntervalDetectionConfig intervalDetectionConfig = null;
    private static Object intervalDetectionLock = new Object();

    /**
     * Report skeleton for interval pings; procOncePingDetection fills its result object per
     * interface, and preReportProcIntervalDetection turns it into one report per interface. A JSON
     * error yields null.
     */
    private static JSONObject genIntervalPing(IntervalDetectionConfig config) {
        JSONObject jPing = new JSONObject();
        try {
            jPing.put("method", "intervalPing");
            jPing.put("host", config.getPingAddress());
            jPing.put("roomId", config.getRoomId());
            jPing.put("trace_id", config.getTaskId());
            jPing.put("result", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jPing;
    }

    /**
     * Same skeleton for TCP pings, with the port added.
     */
    private static JSONObject genIntervalTcpPing(IntervalDetectionConfig config) {
        JSONObject jPing = new JSONObject();
        try {
            jPing.put("method", "intervalTcpPing");
            jPing.put("host", config.getTcpPingAddress());
            jPing.put("port", config.getTcpPort());
            jPing.put("roomId", config.getRoomId());
            jPing.put("trace_id", config.getTaskId());
            jPing.put("result", new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return jPing;
    }

    /**
     * Starts an interval run unless one is active, returning false for a null config or a running
     * one. It gives the config a new task ID, resets the shared state and fires one synthesized
     * batch of MTR, ping and TCP ping. With intervalMs zero or less no loop starts, yet the run
     * stays active until stopIntervalDetection.
     */
    public static synchronized boolean startIntervalDetection(IntervalDetectionConfig config) {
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
        Log.i(TAG, "startIntervalDetection with taskId: " + intervalDetectionConfig.getTaskId() + ", ping address:" + config.getPingAddress() +
                ", and tcpping address:" + config.getTcpPingAddress() + ":" + config.getTcpPort() +
                ", roomId: " + config.getRoomId());
        synchronized (intervalDetectionLock) {
            intervalDetectionFinished = false;
            intervalPing = genIntervalPing(config);
            intervalTcpPing = genIntervalTcpPing(config);
            intervalDetectionMap = new HashMap<>();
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
                    // Ticks roughly once a second after a 200 ms start delay. After two hours,
                    // 7,200,000 ms, it stops the run itself through the overload that also fires a
                    // closing synthesized batch.
                    sleep(200);
                    long startTime = System.currentTimeMillis();
                    long lastPing = 0;
                    long lastTcpPing = 0;
                    int pingSn = 0;
                    int tcpPingSn = 0;
                    int smallPacketSize = 64;
                    int largePacketSize = 1024;
                    // The loop ends on the first pass after stopIntervalDetection sets the
                    // finished flag, or after a restart installs another config.
                    while (!intervalDetectionFinished && intervalDetectionConfig == config) {
                        long currTime = System.currentTimeMillis();

                        if (currTime > startTime + 2 * 60 * 60 * 1000) {
                            Diagnosis.stopIntervalDetection(config.getRoomId());
                            break;
                        }

                        // Pings alternate between 64 and 1024 bytes by sequence number. Example:
                        // with a ping interval of 3000 ms, a ping at tick 0 sets the next due time
                        // to 3000, so the ticks near 1000 and 2000 skip. The TCP test uses >
                        // rather than >=, so a tick landing exactly on its due time waits one more
                        // tick. Intervals under a second still give at most one probe per tick.
                        if (currTime >= lastPing) {
                            int size = 0;
                            if (pingSn % 2 == 0) size = smallPacketSize; else size = largePacketSize;
                            startPingOnce(pingSn++, intervalDetectionConfig.getTaskId(), config.getPingAddress(), size, 1000);
                            lastPing = currTime + config.getPingInterval();
                        }

                        if (currTime > lastTcpPing) {
                            startTcpPingOnce(tcpPingSn++, intervalDetectionConfig.getTaskId(), config.getTcpPingAddress(), config.getTcpPort(), 1000);
                            lastTcpPing = currTime + config.getTcpPingInterval();
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "startIntervalDetection exception: " + t.getMessage());
                }
            }
        }).start();
        return true;
    }
    /**
     * Returns true when the result belongs to the active interval run and must not be reported
     * alone. It returns false when no run is active or the trace ID was not registered by
     * startPingOnce or startTcpPingOnce, as with synthesized batches, which take the normal path.
     * A copy of the extension gets rtt from avg and size and is appended under the result's
     * interface; a missing avg throws, is printed and still returns true.
     */
    private static boolean procOncePingDetection(String traceID, JSONObject object) {
        try {
            synchronized (intervalDetectionLock) {
                if (intervalDetectionFinished || intervalDetectionMap == null) {
                    return false;
                }
                JSONObject o = intervalDetectionMap.get(traceID);
                if (o == null) return false;
                JSONObject item = new JSONObject(o.toString());

                String method = object.optString("method");
                String eth = object.optString("interface");
                String netInfo = object.optString("netInfo");
                String hostIp  = object.optString("host_ip");
                int size = object.optInt("size");
                double avg  = object.getDouble("avg");
                item.put("rtt", avg);
                item.put("size", size);

                JSONObject detection = null;
                if (method.equalsIgnoreCase("ping")) {
                    detection = intervalPing;
                } else if (method.equalsIgnoreCase("tcpping")) {
                    detection = intervalTcpPing;
                } else {
                    // Methods other than ping and tcpping are dropped but still count as handled.
                    return true;
                }
                JSONObject detectionResult = detection.optJSONObject("result");
                if (detectionResult == null) {
                    Log.e(TAG, "procOncePingDetection get detection result failed");
                    return true;
                }
                JSONObject hostList = detectionResult.optJSONObject("hostIp");
                if (hostList == null) {
                    hostList = new JSONObject();
                    detectionResult.put("hostIp", hostList);
                }
                // The host IP and netInfo per interface keep only the latest value, while the
                // probe items accumulate.
                hostList.put(eth, hostIp);

                JSONObject netInfoList = detectionResult.optJSONObject("netInfo");
                if (netInfoList == null) {
                    netInfoList = new JSONObject();
                    detectionResult.put("netInfo", netInfoList);
                }
                netInfoList.put(eth, netInfo);

                JSONArray resultList = detectionResult.optJSONArray(eth);
                if (resultList == null) {
                    resultList = new JSONArray();
                    detectionResult.put(eth, resultList);
                }
                resultList.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Tags a result with the room ID and, when set, the type, such as trigger for
     * triggerDetection.
     */
    private static String procSynthesizeDetection(IntervalDetectionConfig config, JSONObject object) {
        try {
            object.put("roomId", config.getRoomId());
            String type = config.getType();
            if (type != null) {
                object.put("type", type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return object.toString();
        }
        return object.toString();
    }

    /**
     * Sleeps, printing and swallowing an interrupt, which leaves the thread's interrupt flag
     * cleared.
     */
    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs a batch on its own thread: for a ping address an MTR with 20 probes per IP, then after
     * 100 ms a 20-probe ping, and for a TCP address a 20-probe TCP ping. The config is passed as
     * each probe's last constructor argument, and notify tags results whose context is an
     * IntervalDetectionConfig.
     */
    private static void synthesizedDetection(IntervalDetectionConfig config) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String taskId = config.getTaskId();
                    if (config.getPingAddress() != null && !config.getPingAddress().equalsIgnoreCase("")) {
                        MtrConfig mtrConfig = new MtrConfig(taskId, config.getPingAddress(), 30, 1, 20, 1000, null, config);
                        Diagnosis.startMtr(mtrConfig);
                        sleep(100);
                        PingConfig pingConfig = new PingConfig(taskId, config.getPingAddress(), 20, 1000, null, config);
                        Diagnosis.startPing(pingConfig);
                    }

                    if (config.getTcpPingAddress() != null && !config.getTcpPingAddress().equalsIgnoreCase("")) {
                        TcpPingConfig tcpPingConfig = new TcpPingConfig(taskId, config.getTcpPingAddress(), config.getTcpPort(), 20, 1000, null, config);
                        Diagnosis.startTcpPing(tcpPingConfig);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "synthesizedDetection exception: " + t.getMessage());
                }
            }
        }).start();
    }
    /**
     * Turns an accumulator into one report per interface, copying its other fields and adding
     * host_ip, netInfo, interface, the raw items and statistics. It removes result from the
     * accumulator itself. total is the highest sequence number plus one, and probes with rtt 0 or
     * below count as lost.
     */
    private static List<JSONObject> preReportProcIntervalDetection(JSONObject object) {
        List<JSONObject> result = new ArrayList<>();
        try {
            synchronized (intervalDetectionLock) {
                JSONObject objResult = object.optJSONObject("result");
                object.remove("result");
                if (objResult != null) {
                    Iterator<String> iterator = objResult.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (key == null || key.equalsIgnoreCase("hostIp") || key.equalsIgnoreCase("netInfo")) continue;
                        JSONObject newPing = new JSONObject(object.toString());
                        result.add(newPing);
                        JSONArray ifResult = objResult.getJSONArray(key);
                        JSONObject hostList = objResult.optJSONObject("hostIp");
                        if (hostList != null) {
                            String ip = hostList.optString(key);
                            if (ip != null) {
                                newPing.put("host_ip", ip);
                            }
                        }
                        JSONObject netInfoList = objResult.optJSONObject("netInfo");
                        if (netInfoList != null) {
                            String netInfo = netInfoList.optString(key);
                            if (netInfo != null) {
                                newPing.put("netInfo", netInfo);
                            }
                        }
                        newPing.put("interface", key);
                        newPing.put("result", ifResult);

                        // Example: items numbered 0 to 4 with rtt 10, 0, 20, 30 and -1 give total
                        // 5, arrived 3, loss 0.4, min 10, max 30, avg 20 and stddev sqrt(200/3),
                        // about 8.16.
                        int total = 0;
                        int arrived = 0;
                        double min = -1, max = -1, avg = -1, mdev = -1, sum = -1;

                        for (int i = 0; i < ifResult.length(); i++) {
                            JSONObject pingItem = ifResult.optJSONObject(i);
                            if (pingItem == null) continue;
                            int count = pingItem.getInt("count");
                            if (count > total) total = count;
                            double rtt = pingItem.getDouble("rtt");
                            if (rtt <= 0) continue;
                            arrived++;
                            if (min < 0 || rtt < min) min = rtt;
                            if (max < 0 || rtt > max) max = rtt;
                            if (sum < 0) sum = rtt;
                            else sum += rtt;
                        }
                        total++;
                        newPing.put("total", total);
                        double loss = 1-(double)arrived/total;
                        newPing.put("loss", loss);
                        // avg and stddev cover the arrived probes only, and stay -1 when none
                        // arrived.
                        if (arrived > 0) avg = sum / arrived;

                        double sum_mdev = 0;
                        for (int i = 0; i < ifResult.length(); i++) {
                            JSONObject pingItem = ifResult.optJSONObject(i);
                            if (pingItem == null) continue;
                            double rtt = pingItem.getDouble("rtt");
                            if (rtt <= 0) continue;
                            sum_mdev += (avg-rtt)*(avg-rtt);
                        }
                        if (arrived > 0) mdev = Math.sqrt(sum_mdev / arrived);

                        newPing.put("avg", avg);
                        newPing.put("min", min);
                        newPing.put("max", max);
                        newPing.put("stddev", mdev);
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Sends the ping reports, then the TCP ping reports, each tagged with the room ID and passed
     * to Log.report with the interval config's context.
     */
    private static void reportIntervalDetection() {
        List<JSONObject> jPings = preReportProcIntervalDetection(intervalPing);
        for (JSONObject ping : jPings) {
            try {
                ping.put("roomId", intervalDetectionConfig.getRoomId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.report(intervalDetectionConfig.getContext(), ping.toString());
        }

        jPings = preReportProcIntervalDetection(intervalTcpPing);
        for (JSONObject ping : jPings) {
            try {
                ping.put("roomId", intervalDetectionConfig.getRoomId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.report(intervalDetectionConfig.getContext(), ping.toString());
        }
    }
    /**
     * Stops the run and also fires a closing synthesized batch.
     */
    public static synchronized void stopIntervalDetection(String roomId) {
        stopIntervalDetection(roomId, true);
    }

    /**
     * Returns if no run is active. The flag is set before reporting, so procOncePingDetection
     * stops adding to the accumulators and the loop thread ends on its next pass; the state is
     * then cleared under the lock. The roomId argument is only logged.
     */
    public static synchronized void stopIntervalDetection(String roomId, boolean synthesized) {
        if (intervalDetectionFinished) {
            Log.w(TAG, "stopIntervalDetection already has finished");
            return;
        }

        Log.i(TAG, "stopIntervalDetection roomId " + roomId);

        intervalDetectionFinished = true;
        reportIntervalDetection();

        synchronized (intervalDetectionLock) {
            intervalDetectionMap = null;
            intervalPing = null;
            intervalTcpPing = null;
        }

        // The closing batch reuses the config of the run that just stopped.
        if (synthesized)
            synthesizedDetection(intervalDetectionConfig);
    }

    /**
     * One synthesized batch for a room without starting an interval run; its results carry type
     * trigger.
     */
    public static void triggerDetection(String roomId, String ip, String tip, int tport, Object context) {
        Log.i(TAG, "triggerDetection roomId: " + roomId + ", ping addr: " + ip + ", tcp addr: " + tip + ":" + tport);
        IntervalDetectionConfig config = new IntervalDetectionConfig(-1, roomId,
                ip, tip, tport, context);
        config.setType("trigger");
        synthesizedDetection(config);
    }

    /**
     * A change of config restarts the run: while one is active with the same ping address,
     * ignoring case, nothing happens; otherwise the current run stops without a closing batch and
     * the new one starts. With no run active the stop returns at once and only the start takes
     * effect.
     */
    public static void updateIntervalDetectionConfig(IntervalDetectionConfig config) {
        if (config == null || config.getPingAddress() == null) {
            Log.w(TAG, "updateIntervalDetectionConfig config is null");
            return;
        }

        Log.i(TAG, "updateIntervalDetectionConfig roomId: " + config.getRoomId() + ", ping addr: " + config.getPingAddress() + ", tcp addr: " + config.getTcpPingAddress() + ":" + config.getTcpPort());

        if (!intervalDetectionFinished && intervalDetectionConfig != null && intervalDetectionConfig.getPingAddress().equalsIgnoreCase(config.getPingAddress())) {
            return;
        }

        stopIntervalDetection(config.getRoomId(), false);
        startIntervalDetection(config);
    }
}
