/*
 * Downloads a network-detection policy as JSON, applies its settings, stores it on disk and runs
 * the probes it lists (ping, tcp ping, mtr, dns and http) on background threads. pullPolicy limits
 * pulls to one per mCircle seconds and starts syncPolicy on a new thread; syncPolicy fetches the
 * JSON and hands it to parsePolicy, then stores it without its credential objects when parsePolicy
 * returns true. parsePolicy first applies geo, sls and circle settings, then acts on "action": a
 * once policy runs at once, delete/stop/frozen remove the stored policy, and other actions turn
 * the nested policy.policy object into the static mBusinessPolicy. getBusinessPolicy rebuilds that
 * static from the stored file when it is null. executeBusinessPolicy triggers each
 * PolicyExecuteUnit, which limits itself by its own interval. All state is static and is shared by
 * the calling and worker threads.
 */
package com.alibaba.netspeed.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy {
    private static final String TAG = "ns-policy";
    /**
     * Read lazily from the ".policy" file by getPolicy; nothing else in this class assigns it.
     */
    private static JSONObject mPolicy;
    /**
     * Set by parsePolicy for normal actions, cleared by deletePolicy, and reloaded from disk by
     * getBusinessPolicy while it is null.
     */
    private static BusinessPolicy mBusinessPolicy;
    /**
     * Set from the outer "priority" value in parsePolicy; it is true only after a "business"
     * priority.
     */
    private static boolean mBusinessFirst;//0, function; 1, business

    /**
     * Host of the policy URL that syncPolicy builds; setPolicyDomain can replace it.
     */
    private static String policyDomain = "er.ns.aliyuncs.com";
    /**
     * Prefer modes are copied from a Destination into each Target and then into
     * DetectConfig.prefer.
     */
    private static final int PREFER_V4 = 0;
    private static final int PREFER_V6 = 1;
    private static final int ONLY_V4 = 2;
    private static final int ONLY_V6 = 3;

    /**
     * One probe entry: a protocol, the Destination's port and prefer settings, and candidate hosts
     * from which each run picks one.
     */
    private static class Target {
        public String protocol;
        public boolean multiPort;
        public int prefer;
        public ArrayList<String> items = new ArrayList<String>();
    }

    static String getPolicyDomain() {
        return policyDomain;
    }
    static void setPolicyDomain(String domain) {
        // A null or empty domain is ignored, so the current domain stays in use.
        if (domain == null || domain.equalsIgnoreCase("")) {
            return;
        }
        policyDomain = domain;
    }

    /**
     * Parsed from one "destination" element; its targets are merged into a PolicyExecuteUnit keyed
     * by interval.
     */
    private static class Destination {
        public String siteId;
        public int ratio;
        public int interval;
        public boolean multiPort;
        public int prefer;
        public ArrayList<Target> targets = new ArrayList<Target>();

        public Destination(JSONObject o) {
            siteId = o.optString("siteId");
            // Defaults are ratio 10 and an interval of 600 seconds; the interval is later
            // multiplied by 1000 to get milliseconds.
            ratio = o.optInt("ratio", 10);
            interval = o.optInt("interval", 600);
            multiPort = o.optBoolean("multiPort", true);
            String preferStr = o.optString("prefer", "preferV4");
            // An unknown prefer string matches no case and leaves prefer at 0, which is PREFER_V4,
            // the same as the default.
            switch(preferStr.toLowerCase()) {
                case "preferv4":
                    prefer = PREFER_V4;
                    break;
                case "preferv6":
                    prefer = PREFER_V6;
                    break;
                case "onlyv4":
                    prefer = ONLY_V4;
                    break;
                case "onlyv6":
                    prefer = ONLY_V6;
                    break;
            }
            JSONArray targetArr = o.optJSONArray("target");
            if(targetArr == null) {
                return;
            }
            try {
                for (int i = 0; i < targetArr.length(); ++i) {
                    String t = targetArr.getString(i);
                    String[] arr = t.split("://");
                    if (arr.length < 2) {
                        Log.e(TAG, "parse destination failed, target: " + t);
                        continue;
                    }
                    String protocol = arr[0];
                    String payload = arr[1];
                    // Any scheme starting with "http", including "https" and "httpping", becomes
                    // protocol "http" and keeps the whole string as payload, so the http probe
                    // receives a full URL.
                    if (arr[0].startsWith("http")) {
                        protocol = "http";
                        payload = t;
                    }

                    // Items are comma-separated; a payload made only of commas splits to an empty
                    // array, so no target is added for it.
                    arr = payload.split(",");
                    Target target = new Target();
                    target.multiPort = multiPort;
                    target.protocol = protocol;
                    target.prefer = prefer;
                    for (String item : arr) {
                        target.items.add(item);
                    }
                    if (target.items.size() > 0)
                        targets.add(target);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds every target that shares one interval; execute spreads probes for all of them across
     * that interval on a single worker thread.
     */
    private static class PolicyExecuteUnit {
        int interval;
        long lastExecuteTime;
        String traceId;
        /**
         * Set inside synchronized execute and cleared by the worker thread; volatile makes the
         * cleared value visible to later execute calls.
         */
        volatile boolean executing;

        ArrayList<Target> list = new ArrayList<Target>();

        /**
         * Performs size swaps between two random positions, so the probe order changes each time
         * targets are added.
         */
        private void shuffleList() {
            int size = list.size();
            Random r = new Random();
            for (int i = 0; i < size; ++i) {
                int a = r.nextInt(size);
                int b = r.nextInt(size);
                Target x = list.get(a);
                list.set(a, list.get(b));
                list.set(b, x);
            }
        }

        public PolicyExecuteUnit(Destination dest) {
            interval = dest.interval;
            lastExecuteTime = 0;
            executing = false;
            list.addAll(dest.targets);
            shuffleList();
        }

        /**
         * Called when another destination has the same interval; its targets join this unit and
         * the whole list is shuffled again.
         */
        public void addList(ArrayList<Target> t) {
            if (t == null || t.size() == 0) {
                return;
            }
            list.addAll(t);
            shuffleList();
        }

        /**
         * Returns at once; the probes run on a new thread, so callers do not wait for them.
         */
        public synchronized void execute() {
            long now = System.currentTimeMillis();
            // If the clock moved backwards, the last run time is pulled back to now, so the next
            // run waits one interval from now instead of until the old future time.
            if (now < lastExecuteTime) {
                lastExecuteTime = now;
            }
            // The interval is in seconds: with interval 600 and a last run at time T, the next run
            // is allowed from T + 600000 ms. lastExecuteTime starts at 0, so the first call runs.
            if (now < lastExecuteTime + interval * 1000) {
                return;
            }
            // A run that is still probing blocks a new one even after the interval has passed.
            if (executing) {
                return;
            }
            executing = true;
            // The time is recorded when a run starts, not when it ends.
            lastExecuteTime = now;
            if (traceId == null || traceId.equalsIgnoreCase("")) {
                Log.i(TAG, "run policy execute unit: " + interval);
            } else {
                Log.i(TAG, "run once policy execute unit: " + interval + ", traceId: " + traceId);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Spreads probes over the interval: 600 s and 4 targets give 150000 ms between
                    // probes. With 2000 targets the 300 ms result is raised to 1000 ms, so the run
                    // outlasts the interval and later execute calls return early until it ends.
                    int innerInterval = interval * 1000 / list.size();
                    if (innerInterval < 1000) {
                        innerInterval = 1000;
                    }
                    for (int i = 0; i < list.size(); ++i) {
                        Target t = list.get(i);
                        try {
                            // A single item is used directly; with several items a random one is
                            // probed on each run.
                            String host = t.items.get(0);
                            if (t.items.size() > 1) {
                                Random r = new Random();
                                int index = r.nextInt(t.items.size());
                                host = t.items.get(index);
                            }
                            if (traceId == null || traceId.equalsIgnoreCase("")) {
                                Log.i(TAG, "start detect " + host + "(at " + i + ")" + " by protool " + t.protocol + " with interval " + innerInterval);
                            } else {
                                Log.i(TAG, "start detect " + host + "(at " + i + ")" + " by protool " + t.protocol + " with interval " + innerInterval + " with traceId: " + traceId);
                            }
                            switch(t.protocol.toLowerCase()) {
                                case "ping": {
                                    DetectConfig config = new PingConfig(null, host, 16, 10, 1000, null, null);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    // A non-empty traceId marks a once-policy run: the probe
                                    // carries it as taskId and reports src "oncePolicy" instead of
                                    // "policy".
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startPing((PingConfig) config);
                                    break;
                                }
                                case "tcpping":
                                case "tcp": {
                                    int port = 0;
                                    // A bracketed IPv6 item such as "[::1]:443" splits on "[" or
                                    // "]:" into "", "::1" and "443", giving host "::1" and port
                                    // 443. Fewer than three parts skips the target through
                                    // continue, which also skips the sleep.
                                    if (host.startsWith("[")) {
                                        String[] arr = host.split("\\[|\\]\\:");
                                        if (arr.length < 3) {
                                            continue;
                                        }
                                        host = arr[1];
                                        port = Integer.parseInt(arr[2]);
                                    } else {
                                        // "a.com:80" gives host "a.com" and port 80; a missing or
                                        // non-numeric port throws, the catch below handles it and
                                        // the sleep is skipped.
                                        String[] arr = host.split(":");
                                        host = arr[0];
                                        port = Integer.parseInt(arr[1]);
                                    }
                                    DetectConfig config = new TcpPingConfig(null, host, port, 10, 1000, null, null);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startTcpPing((TcpPingConfig) config);
                                    break;
                                }
                                case "mtr": {
                                    DetectConfig config = new MtrConfig(null, host, 30, 1, 10, 1000, null, null);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startMtr((MtrConfig) config);
                                    break;
                                }
                                case "dns":
                                case "dnsa":
                                case "dnsaaaa": {
                                    // "dns" and "dnsa" query A records; only "dnsaaaa" queries
                                    // AAAA.
                                    String type = "A";
                                    if (t.protocol.equalsIgnoreCase("dnsaaaa")) {
                                        type = "AAAA";
                                    }
                                    DetectConfig config = new DnsConfig(null, null, host, type,  3000, null, null);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startDns((DnsConfig) config);
                                    break;
                                }
                                case "http":
                                case "httpping": {
                                    // For http targets the host is the full URL that Destination
                                    // kept.
                                    DetectConfig config = new HttpConfig(null, host, null, null, null);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startHttpPing((HttpConfig) config);
                                    break;
                                }
                                default:
                                    Log.e(TAG, "protocol: " + t.protocol + " no recognize");
                                    break;
                            }
                            // The sleep follows every probe, including unrecognized protocols, so
                            // the probes stay spaced across the interval.
                            Thread.sleep(innerInterval);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // Cleared only after the last target, which lets the next execute call start a
                    // run.
                    executing = false;
                }
            }).start();
        }
    }

    /**
     * Built from a business policy object for periodic runs, or from a once policy by
     * executeOncePolicy; it selects destinations for this device and groups them into execute
     * units.
     */
    private static class BusinessPolicy {
        public boolean switcher;
        public boolean periodicity;
        public int version;
        public String traceId;
        public ArrayList<String> whiteList = new ArrayList<String>();
        public ArrayList<Destination> destinations = new ArrayList<Destination>();
        /**
         * Keyed by interval in seconds; destinations with the same interval share one unit and one
         * worker thread.
         */
        private Map<Integer, PolicyExecuteUnit> executeMap = new HashMap<Integer, PolicyExecuteUnit>();

        public BusinessPolicy(JSONObject policy) {
            String s = policy.optString("switcher", "on");
            switcher = s.equalsIgnoreCase("on");
            periodicity = policy.optBoolean("periodicity", false);
            version = policy.optInt("version", 0);
            // A policy that is switched off keeps no destinations, so executeBusinessPolicy does
            // nothing with it.
            if (!switcher) {
                return;
            }
            // A non-null traceId is copied to every unit created below, making their probes
            // once-policy runs.
            traceId = policy.optString("traceId", null);
            try {
                boolean inWhiteList = false;
                String deviceId = Utils.getDeviceId();
                // Buckets the device into 0..999 for sampling: a hashCode of -12345 becomes 12345,
                // and 12345 % 1000 gives code 345.
                int hashCode = deviceId.hashCode();
                if (hashCode < 0) {
                    hashCode = -hashCode;
                }
                int code = hashCode % 1000;
                JSONArray wl = policy.optJSONArray("whitelist");
                if (wl != null) {
                    for (int i = 0; i < wl.length(); ++i) {
                        // Every entry is recorded; an entry equal to this device's id lets the
                        // device skip ratio sampling.
                        String did = wl.getString(i);
                        if (did.equals(deviceId)) {
                            inWhiteList = true;
                        }
                        whiteList.add(did);
                    }
                }

                JSONArray dest = policy.optJSONArray("destination");
                if (dest == null) {
                    return;
                }
                for (int i = 0; i < dest.length(); ++i) {
                    JSONObject o = dest.getJSONObject(i);

                    String siteId = o.optString("siteId", "public");
                    String userSiteId = Utils.getSiteId();
                    // "public" destinations always apply. Otherwise a non-empty user site id must
                    // match siteId, and without one the country id must match. Destination itself
                    // defaults siteId to "", but the default here is "public".
                    if (siteId.equalsIgnoreCase("public")) {

                    } else if (userSiteId != null && !userSiteId.equalsIgnoreCase("")) {
                        if (!userSiteId.equalsIgnoreCase(siteId)) {
                            continue;
                        }
                    } else if(!siteId.equalsIgnoreCase(Utils.getCountryId())) {
                        continue;
                    }

                    if (!inWhiteList) {
                        int ratio = o.optInt("ratio", 10);
                        // With ratio 10 only codes 0 to 10 pass, 11 of every 1000 devices; a ratio
                        // of 999 or more admits every device.
                        if (code > ratio) {
                            continue;
                        }
                    }
                    // A destination with no usable targets is neither kept nor scheduled.
                    Destination destination = new Destination(o);
                    if (destination.targets.size() > 0) {
                        destinations.add(destination);
                        Integer key = destination.interval;
                        PolicyExecuteUnit peu = null;
                        // The first destination for an interval creates its unit; later ones
                        // append their targets to that unit and reshuffle it.
                        if (!executeMap.containsKey(key)) {
                            peu = new PolicyExecuteUnit(destination);
                            peu.traceId = traceId;
                            executeMap.put(key, peu);
                        } else {
                            peu = executeMap.get(key);
                            peu.addList(destination.targets);
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The file name includes the policy key, so each key has its own stored policy;
     * getBusinessPolicy reads this file and deletePolicy removes it.
     */
    private static void storeBusinessPolicy(JSONObject policy) {
        String policyKey = Crypto.getPolicyKey();
        final String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
        Utils.storeJsonObject(policy, path);
    }

    public static void savePersistentConfig(JSONObject config) {
        final String path = Utils.getStoragePath() + "/.persistent_config";
        Utils.storeJsonObject(config, path);
    }
    public static JSONObject getPersistentConfig() {
        final String path = Utils.getStoragePath() + "/.persistent_config";
        return Utils.readJsonObject(path);
    }
    /**
     * Only updates an existing persistent config; when none can be read, the time is not saved.
     */
    public static void saveLastPolicyExecuteTime(long time) {
        JSONObject config = getPersistentConfig();
        if(config == null) {
            return;
        }
        try {
            config.put("lastPolicyExecuteTime", time);
            savePersistentConfig(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * A missing file or a missing "lastPolicyExecuteTime" key yields 0.
     */
    public static long getLastPolicyExecuteTime() {
        JSONObject config = getPersistentConfig();
        if(config == null) {
            return 0;
        }
        try {
            return config.getLong("lastPolicyExecuteTime");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns true only when a new mBusinessPolicy was built, and only then does syncPolicy store
     * the response. Geo, sls credentials and circle are applied before the action check, so none,
     * once and delete responses still update them.
     */
    static boolean parsePolicy(JSONObject policy) {
        try {
            parsePolicyGeo(policy);
            parsePolicy4SlsCred(policy);

            /* sync circle */
            parsePolicyCircle(policy);

            String action = policy.optString("action", null);
            // A missing action is handled like "none"; a periodic policy needs an action value
            // other than none, once, delete, stop or frozen.
            if (action == null || action.equalsIgnoreCase("none")) {
                return false;
            } else if(action.equalsIgnoreCase("once")) {
                JSONObject oncePolicy = policy.optJSONObject("policy");
                // A once policy runs at once and is neither stored nor assigned to
                // mBusinessPolicy.
                executeOncePolicy(oncePolicy);
                return false;
            } else if(action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("stop") || action.equalsIgnoreCase("frozen")) {
                // delete, stop and frozen all remove the stored file and the in-memory policy;
                // only frozen also calls the native setAppFrozen.
                deletePolicy();
                if(action.equalsIgnoreCase("frozen")) {
                    setAppFrozen();
                }
                return false;
            }

            JSONObject innerPolicy = policy.optJSONObject("policy");
            if (innerPolicy == null) {
                return false;
            }

            // Sls endpoints come from the middle "policy" object, while the business policy is
            // nested one level deeper.
            parsePolicy4Sls(innerPolicy);

            JSONObject businessPolicy = innerPolicy.optJSONObject("policy");
            if (businessPolicy == null) {
                return false;
            }
            // An explicit false periodicity rejects the policy; an absent value is accepted.
            if (businessPolicy.has("periodicity")) {
                boolean periodicity = businessPolicy.optBoolean("periodicity");
                if (periodicity == false) {
                    Log.e(TAG, "the policy not once and not periodicity, check policy config");
                    return false;
                }
            }

            // Priority is read from the outer object. A missing value or "function" resets to
            // function-first, and an unknown value keeps the previous setting.
            String priority = policy.optString("priority", null);
            if (priority == null) {
                mBusinessFirst = false;
            } else if(priority.equalsIgnoreCase("business")) {
                mBusinessFirst = true;
            } else if(priority.equalsIgnoreCase("function")) {
                mBusinessFirst = false;
            }

            // Replaces the previous business policy; worker threads already started by its units
            // keep running.
            mBusinessPolicy = new BusinessPolicy(businessPolicy);
            return true;
        } catch(Throwable e) {
            // Any failure returns false, but settings applied before the failure stay in effect.
            e.printStackTrace();
        }
        return false;
    }

    private static void executeOncePolicy(JSONObject policy) {
        if (policy == null) {
            return;
        }
        BusinessPolicy bp = new BusinessPolicy(policy);
        executeBusinessPolicy(bp);
    }

    private static void parsePolicyGeo(JSONObject policy) {
        JSONObject geo = policy.optJSONObject("geo");
        if(geo == null) {
            return ;
        }
        // The whole geo object is passed on before the country id is checked.
        Channel.ConnectivityManagerDelegate.setIpInfoWithCode("default", geo);
        String countryId = geo.optString("ip_country_id");
        // optString returns "" rather than null for a missing key, so an empty id is skipped too.
        if(Utils.isEmpty(countryId)) {
            return;
        }
        Utils.setCountryId(countryId);
    }

    private static void parsePolicy4Sls(JSONObject policy) {
        if (policy == null) {
            return;
        }
        /* sls */
        String endpoint = policy.optString("slsEndpoint");
        String project = policy.optString("slsProject");
        String logstore = policy.optString("slsLogstore");
        // All three values must be non-empty or the current sls settings stay; the domestic and
        // oversea sets are checked on their own.
        if (!Utils.isEmpty(endpoint) && !Utils.isEmpty(project) && !Utils.isEmpty(logstore)) {
            Log.setSlsInfo(endpoint, project, logstore);
        }
        String overseaEndpoint = policy.optString("slsOverseaEndpoint");
        String overseaProject = policy.optString("slsOverseaProject");
        String overSeaLogstore = policy.optString("slsOverseaLogstore");
        if (!Utils.isEmpty(overseaEndpoint) && !Utils.isEmpty(overseaProject) && !Utils.isEmpty(overSeaLogstore)) {
            Log.setOverseaSlsInfo(overseaEndpoint, overseaProject, overSeaLogstore);
        }
    }

    /**
     * Credentials are read from the top-level object; syncPolicy strips them before storing, so a
     * policy reloaded from file does not set them again.
     */
    private static void parsePolicy4SlsCred(JSONObject policy) {
        if (policy == null) {
            return;
        }
        JSONObject slsCred = policy.optJSONObject("slsCred");
        if (slsCred != null) {
            Log.setSlsCred(slsCred);
        }
        JSONObject slsCredSg = policy.optJSONObject("slsCredSg");
        if (slsCredSg != null) {
            Log.setOverseaCred(slsCredSg);
        }
    }

    /**
     * Sent as policyVersion in the sync URL; it is 0 when no policy exists, and calling
     * getBusinessPolicy may load one from disk first.
     */
    private static int getPolicyVersion() {
       BusinessPolicy policy = getBusinessPolicy();
       if(policy != null) {
           return policy.version;
       }
       return 0;
    }

    static boolean isBusinessFirst() {
        return mBusinessFirst;
    }

    /**
     * Seconds between policy pulls; replaced by the "circle" value of each parsed policy.
     */
    static int mCircle = 600; //600s
    /**
     * Starts at 0, so the first pullPolicy call pulls at once; resetPolicyPullTime restores that.
     */
    static long mLastPolicyPullTime;
    static void resetPolicyPullTime() {
        mLastPolicyPullTime = 0;
    }
    private static void parsePolicyCircle(JSONObject policy) {
        if(policy == null) {
            return;
        }
        if(policy.has("circle")){
             // Applied only when the key is present; a value that is not an int keeps the current
             // circle.
             mCircle = policy.optInt("circle", mCircle);
        }
    }

    private static boolean isPullPolicy() {
        long now = System.currentTimeMillis();
        // With circle 600 and a pull at time T, the next pull is allowed after T + 600000 ms.
        if(now > mLastPolicyPullTime + mCircle * 1000) {
            return true;
        }
        return false;
    }

    /**
     * The request runs on a new thread; nothing is pulled while the policy key is empty.
     */
    public static void pullPolicy() {
       if(isPullPolicy()) {
           String policyKey = Crypto.getPolicyKey();
           if(!Utils.isEmpty(policyKey)) {
               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       syncPolicy(policyKey);
                   }
               }).start();
           }
       }
    }

    public static void syncPolicy(String policyKey) {
        // No request is made while the ex-net-info setting is off.
        if(Utils.isExNetInfoEnable() == false) {
            return;
        }

        String path = "https://" + getPolicyDomain() + "/policy?" + "policyKey=" + policyKey + "&policyVersion=" + getPolicyVersion() + "&aliyunId=" + Utils.getAliyunUid() + "&ipaAppId=" + Utils.getIpaAppId() + "&deviceId=" + Utils.getDeviceId();
        Log.i(TAG, "syncPolicy now");
        URL url = null;
        HttpURLConnection conn = null;
        try {
            // The pull time is recorded before the request, so a failed request still waits a full
            // circle before the next one.
            mLastPolicyPullTime = System.currentTimeMillis();
            url = new URL(path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.connect();
            int code = conn.getResponseCode();
            // Any status other than 200 leaves the current policy unchanged.
            if(code == 200) {
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[10240];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                // Reads the body in 10240-byte chunks until read returns no more bytes.
                while((len = in.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                String returnValue = new String(baos.toByteArray(), "utf-8");
                JSONObject policy = new JSONObject(returnValue);
                // Credential objects are removed before the policy is stored on disk.
                if(parsePolicy(policy)) {
                    policy.remove("slsCred");
                    policy.remove("slsCredSg");
                    storeBusinessPolicy(policy);
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Closes the connection on every path, including errors.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * While the file is missing, null is returned and the read is tried again on the next call.
     */
    static JSONObject getPolicy() {
        if(mPolicy == null) {
            String path = Utils.getStoragePath() + "/.policy";
            JSONObject policy = Utils.readJsonObject(path);
            if(policy != null) {
                mPolicy = policy;
            }
        }
        return mPolicy;
    }

    /**
     * Parsing the stored JSON with parsePolicy also applies its geo, sls, circle and priority
     * settings again. If the file yields no business policy, null is returned and loading is tried
     * again on the next call.
     */
    static BusinessPolicy getBusinessPolicy() {
        if(mBusinessPolicy == null) {
            String policyKey = Crypto.getPolicyKey();
            if(policyKey == null || policyKey.equalsIgnoreCase("")) {
                return null;
            }
            final String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
            JSONObject policy = Utils.readJsonObject(path);
            if(policy != null) {
                parsePolicy(policy);
            }
        }
        return mBusinessPolicy;
    }

    static void deletePolicy() {
        String policyKey = Crypto.getPolicyKey();
        // Uses the current policy key, so it removes only the file stored for that key.
        final String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
        Utils.deleteFile(path);
        mBusinessPolicy = null;
    }

    //native
    public static native int appValid();
    private static native void updateSlsAkSk(String ak, String sk);
    private static native void setAppFrozen();

    /**
     * Each unit applies its own interval and busy checks, so calling this often starts at most one
     * run per unit at a time; HashMap iteration sets the order in which units start.
     */
    public static void executeBusinessPolicy(BusinessPolicy policy) {
        if (!policy.switcher) {
            return;
        }

        if(policy.destinations.size() <= 0) {
            return;
        }
        for(Integer i : policy.executeMap.keySet()) {
            PolicyExecuteUnit peu = policy.executeMap.get(i);
            peu.execute();
        }
    }
}
