/*
 * Fetches a JSON network-probe policy over HTTPS, applies its side settings, keeps the accepted
 * policy on disk and runs the probes it lists through Diagnosis. pullPolicy loops forever and
 * calls syncPolicy once mCircle seconds have passed since the last pull. syncPolicy hands the
 * response to parsePolicy, which applies geo, log credentials and the pull circle, then acts on
 * "action": it runs a one-off policy at once, deletes the stored one, or builds a new
 * BusinessPolicy into the shared static mBusinessPolicy. A BusinessPolicy filters destinations by
 * site, device bucket and whitelist, and groups their targets into PolicyExecuteUnits keyed by
 * interval. executeBusinessPolicy asks each unit to run; a unit starts its probes on a worker
 * thread only when its interval has elapsed.
 */
package com.alibaba.netspeed.network;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy {

    /**
     * Zeroing the timestamp makes the next isPullPolicy check true, so pullPolicy fetches on its
     * next pass, within about 60 seconds.
     */
    static void resetPolicyPullTime() {
        mLastPolicyPullTime = 0;
    }

    /**
     * "circle" is the pull period in seconds. optInt falls back to the current mCircle, so a value
     * that is not a number keeps the previous period.
     */
    private static void parsePolicyCircle(JSONObject policy) {
        if (policy == null) {
            return;
        }

        if (policy.has("circle")) {
            mCircle = policy.optInt("circle", mCircle);
        }
    }

    /**
     * A pull is due when more than mCircle seconds have passed since mLastPolicyPullTime. For
     * example, with mCircle 600 and a last pull at time T ms, the next pull is due after T +
     * 600000 ms. While the ExNetInfo switch is off, no pull is ever due.
     */
    private static boolean isPullPolicy() {
        if (!Utils.isExNetInfoEnable()) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (now > mLastPolicyPullTime + mCircle * 1000) {
            return true;
        }
        return false;
    }


    /**
     * Fetches the policy for the given key, applies it through parsePolicy and stores it when
     * parsePolicy accepts it. The version sent comes from getPolicyVersion, which may first load
     * and parse the stored policy from disk.
     */
    public static void syncPolicy(String policyKey) {

        if (!Utils.isExNetInfoEnable()) {
            return ;
        }
        final String urlPath = "https://" + getPolicyDomain() + "/policy?policyKey=" + policyKey + "&policyVersion=" + getPolicyVersion() +
                "&aliyunId=" + Utils.getAliyunUid() + "&ipaAppId=" + Utils.getIpaAppId() + "&deviceId=" + Utils.getDeviceId() + "&sdkVer=" +
                Version.getVersion();

        Log.i(TAG, "syncPolicy now");
        URL url = null;
        HttpURLConnection conn = null;
        try {
            // The pull time is recorded before connecting, so a failed or non-200 attempt still
            // waits a full circle before pullPolicy tries again.
            mLastPolicyPullTime = System.currentTimeMillis();
            url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            // Connect timeout is 10 s and read timeout 20 s, so a stalled server holds the pulling
            // thread for a bounded time.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.connect();
            int code = conn.getResponseCode();
            // Only a 200 response is read. Any other code is dropped without a log line, and the
            // pull time stays advanced.
            if (code == 200) {
                InputStream in = conn.getInputStream();
                byte[] buffer = new byte[10240];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                // Reads the body in chunks of up to 10 KB until read returns no more bytes.
                while ((len = in.read(buffer)) > 0) {
                    baos.write(buffer, 0, len);
                }
                String returnValue = new String(baos.toByteArray(), "utf-8");

                // The body is parsed twice so that removing the credentials from the logged copy
                // leaves them in the working copy. parsePolicy needs that working copy to install
                // the credentials.
                JSONObject policy = new JSONObject(returnValue);
                // credentials are kept out of the log
                JSONObject loggedPolicy = new JSONObject(returnValue);
                loggedPolicy.remove("slsCred");
                loggedPolicy.remove("slsCredSg");
                Log.i(TAG, "syncPolicy:\n" + loggedPolicy);
                // The credentials are applied inside parsePolicy and removed only afterwards, so
                // the file written to disk never holds them. A policy is stored only when
                // parsePolicy returned true, that is, for an accepted periodic business policy.
                if (parsePolicy(policy)) {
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
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * The file name carries the current policy key, so each key keeps its own file.
     * getBusinessPolicy and deletePolicy build the same path.
     */
    private static void storeBusinessPolicy(JSONObject policy) {
        String policyKey = Crypto.getPolicyKey();
        String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
        Utils.storeJsonObject(policy, path);
    }

    /**
     * The config object is written whole to one fixed file. saveLastPolicyExecuteTime reads it
     * back and rewrites it.
     */
    public static void savePersistentConfig(JSONObject config) {
        String path = Utils.getStoragePath() + "/.persistent_config";

        Utils.storeJsonObject(config, path);
    }

    /**
     * Returns whatever Utils.readJsonObject yields for the fixed config path.
     */
    public static JSONObject getPersistentConfig() {
        String path = Utils.getStoragePath() + "/.persistent_config";
        return Utils.readJsonObject(path);
    }

    /**
     * Updates the stored object only when one could be read. If getPersistentConfig returns null,
     * nothing is written, because this method never creates the file itself.
     */
    public static void saveLastPolicyExecuteTime(long time) {
        JSONObject config = getPersistentConfig();
        if (config != null) {
            try {
                config.put("lastPolicyExecuteTime", time);
                savePersistentConfig(config);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when no config can be read, and also when "lastPolicyExecuteTime" is missing or is
     * not a number. In those cases getLong throws, and the exception is printed.
     */
    public static long getLastPolicyExecuteTime() {
        long lastPolicyExecuteTime = 0;
        JSONObject config = getPersistentConfig();
        if (config != null) {
            try {
                lastPolicyExecuteTime = config.getLong("lastPolicyExecuteTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return lastPolicyExecuteTime;
    }

    /**
     * Converts the older policy shape (methods plus destination entries holding ips and urls) into
     * the destination and target shape that BusinessPolicy reads. Returns null when "methods" or
     * "destination" is missing or empty, or when any JSON read fails.
     */
    static JSONObject convertOldPolicy(JSONObject oldPolicy) {
        if (oldPolicy == null) {
            return null;
        }

        try {
            if (!oldPolicy.has("methods")) {
                return null;
            }
            JSONArray methods = oldPolicy.getJSONArray("methods");
            if (methods.length() == 0) {
                return null;
            }

            if (!oldPolicy.has("destination")) {
                return null;
            }
            JSONArray destination = oldPolicy.getJSONArray("destination");
            if (destination.length() == 0) {
                return null;
            }

            // 转换逻辑
            JSONObject policy = new JSONObject();
            // The old "switch" string is copied as "switcher". BusinessPolicy treats only "on" as
            // enabled.
            if (oldPolicy.has("switch")) {
                policy.put("switcher", oldPolicy.getString("switch"));
            }
            if (oldPolicy.has("periodicity")) {
                policy.put("periodicity", oldPolicy.getBoolean("periodicity"));
            }
            if (oldPolicy.has("version")) {
                policy.put("version", oldPolicy.getInt("version"));
            }

            // 白名单
            if (oldPolicy.has("whitelist")) {
                JSONArray whitelist = oldPolicy.getJSONArray("whitelist");
                JSONArray whitelistArray = new JSONArray();
                for (int i = 0; i < whitelist.length(); i++) {
                    whitelistArray.put(whitelist.getString(i));
                }
                policy.put("whitelist", whitelistArray);
            }

            // One interval and one ratio from the top level apply to every converted destination.
            // The defaults, 600 and 10, match the defaults used by Destination and BusinessPolicy.
            int interval = oldPolicy.optInt("interval", 600);
            long expiration = oldPolicy.optLong("expiration", 2524608000L);

            int ratio = oldPolicy.optInt("ratio", 10);

            // 下发站点处理
            JSONArray destinationArray = new JSONArray();
            for (int i = 0; i < destination.length(); i++) {
                JSONObject destinationObject = destination.getJSONObject(i);
                String siteId = destinationObject.optString("siteId");
                // An empty siteId becomes "public". BusinessPolicy lets a "public" destination
                // match every user's site.
                if (siteId == null || siteId.equalsIgnoreCase("")) {
                    siteId = "public";
                }
                // siteId
                JSONObject newDst = new JSONObject();
                newDst.put("interval", interval);
                newDst.put("multiPort", true);
                newDst.put("ratio", ratio);
                newDst.put("siteId", siteId);

                // ips
                JSONArray target = new JSONArray();
                if (destinationObject.has("ips")) {
                    JSONArray ips = destinationObject.getJSONArray("ips");
                    List<String> tcpTarget = new ArrayList<String>();
                    List<String> pingTarget = new ArrayList<String>();
                    List<String> mtrTarget = new ArrayList<String>();
                    for (int j = 0; j < ips.length(); j++) {
                        String host = ips.getString(j);
                        // Any host with a colon, including the [addr]:port form, becomes a tcp
                        // target and is not given to ping or mtr.
                        if (host.contains(":") || host.contains("]:")) {
                            tcpTarget.add(host);
                            continue;
                        }
                        // Each listed method adds the host once, so a method named twice adds the
                        // host twice. Methods other than ping and mtr are ignored for plain hosts.
                        for (int index = 0; index < methods.length(); index++) {
                            String method = methods.getString(index);
                            if (method.equalsIgnoreCase("ping")) {
                                pingTarget.add(host);
                            } else if (method.equalsIgnoreCase("mtr")) {
                                mtrTarget.add(host);
                            }
                        }
                    }

                    if (tcpTarget.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("tcp://").append(tcpTarget.get(0));
                        for (int iTcp = 1; iTcp < tcpTarget.size(); iTcp++) {
                            sb.append(",").append(tcpTarget.get(iTcp));
                        }
                        target.put(sb.toString());
                    }

                    if (pingTarget.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("ping://").append(pingTarget.get(0));
                        for (int iPing = 1; iPing < pingTarget.size(); iPing++) {
                            sb.append(",").append(pingTarget.get(iPing));
                        }
                        target.put(sb.toString());
                    }

                    if (mtrTarget.size() > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("mtr://").append(mtrTarget.get(0));
                        for (int iMtr = 1; iMtr < mtrTarget.size(); iMtr++) {
                            sb.append(",").append(mtrTarget.get(iMtr));
                        }
                        target.put(sb.toString());
                    }
                }
                // urls
                if (destinationObject.has("urls")) {
                    JSONArray urls = destinationObject.getJSONArray("urls");
                    StringBuilder sb = new StringBuilder();
                    sb.append(urls.getString(0));
                    for (int j = 1; j < urls.length(); j++) {
                        sb.append(",").append(urls.getString(j));
                    }
                    target.put(sb.toString());
                }

                newDst.put("target", target);

                destinationArray.put(newDst);
            }
            policy.put("destination", destinationArray);
            return policy;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The geo, credential and circle settings are applied before "action" is read, so they take
     * effect even when the policy itself is rejected. Returns true only when a new BusinessPolicy
     * has been installed, which is what syncPolicy uses to decide whether to store the policy.
     */
    static boolean parsePolicy(JSONObject policy) {
        try {
            parsePolicyGeo(policy);

            parsePolicy4SlsCred(policy);

            parsePolicyCircle(policy);
            String action = policy.optString("action", null);
            // A missing "action" is treated like "none". Only the side settings above are applied.
            if (action == null || action.equalsIgnoreCase("none")) {
                return false;
            }

            // A one-off policy runs right away from the single nested "policy" object. It is
            // neither stored nor put into mBusinessPolicy.
            if (action.equalsIgnoreCase("once")) {
                JSONObject oncePolicy = policy.optJSONObject("policy");
                executeOncePolicy(oncePolicy);
                return false;
            }

            // All three actions drop the stored file and the in-memory policy. "frozen" also calls
            // the native setAppFrozen.
            if (action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("stop") || action.equalsIgnoreCase("frozen")) {
                deletePolicy();
                if (action.equalsIgnoreCase("frozen")) {
                    setAppFrozen();
                }
                return false;
            }

            // A periodic policy nests two levels deep. The middle object carries the log
            // endpoints, and its inner "policy" object is the business policy.
            JSONObject innerPolicy = policy.optJSONObject("policy");
            if (innerPolicy == null) {
                return false;
            }

            parsePolicy4Sls(innerPolicy);

            JSONObject businessPolicy = innerPolicy.optJSONObject("policy");
            if (businessPolicy == null) {
                return false;
            }


            // Only an explicit false is rejected. When "periodicity" is absent, the policy is
            // accepted.
            if (businessPolicy.has("periodicity")) {
                boolean periodicity = businessPolicy.optBoolean("periodicity");
                if (!periodicity) {
                    Log.e(TAG, "the policy not once and not periodicity, check policy config");
                    return false;
                }
            }
            // Priority is read from the outer object. A missing value or "function" clears
            // business-first, and any other value than "business" leaves the previous setting.
            String priority = policy.optString("priority", null);
            if (priority == null) {
                mBusinessFirst = false;
            } else if (priority.equalsIgnoreCase("business")) {
                mBusinessFirst = true;
            } else if (priority.equalsIgnoreCase("function")) {
                mBusinessFirst = false;
            }

            // Replacing the shared policy drops the old execute units from this class's reach.
            // Worker threads those units already started keep running until their target lists
            // end.
            mBusinessPolicy = new BusinessPolicy(businessPolicy);
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Because a fresh unit has lastExecuteTime 0, every unit of this new policy runs on this call.
     */
    private static void executeOncePolicy(JSONObject policy) {
        if (policy == null) {
            return;
        }
        BusinessPolicy bp = new BusinessPolicy(policy);
        executeBusinessPolicy(bp);

    }

    /**
     * The whole geo object is handed to the connectivity delegate under "default". The country id
     * is updated only when "ip_country_id" is non-empty. BusinessPolicy later uses that id to
     * filter sites.
     */
    private static void parsePolicyGeo(JSONObject policy) {
        JSONObject geo = policy.optJSONObject("geo");
        if (geo == null) {
            return;
        }

        Channel.ConnectivityManagerDelegate.setIpInfoWithCode("default", geo);
        String countryId = geo.optString("ip_country_id");
        if (Utils.isEmpty(countryId)) {
            return;
        }

        Utils.setCountryId(countryId);
    }

    /**
     * Each credential object is installed independently, and only when present. An absent object
     * leaves any earlier credential in place.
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
     * optString returns an empty string for a missing field, so each log target is set only when
     * all three of its fields are non-empty. The domestic and oversea targets are checked
     * separately.
     */
    private static void parsePolicy4Sls(JSONObject policy) {
        if (policy == null) {
            return;
        }

        String endpoint = policy.optString("slsEndpoint");
        String project = policy.optString("slsProject");
        String logstore = policy.optString("slsLogstore");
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
     * The server receives version 0 when there is no policy key, no stored policy, or the stored
     * one fails to parse.
     */
    private static int getPolicyVersion() {
        BusinessPolicy policy = getBusinessPolicy();
        if (policy != null) {
            return policy.version;
        }
        return 0;
    }

    static boolean isBusinessFirst() {
        return mBusinessFirst;
    }

    /**
     * This method never returns, so it needs a thread of its own. It checks every 60 seconds
     * whether a pull is due, and skips the pull when no policy key is set. Every Throwable is
     * logged so the loop survives. An interrupt during sleep is only printed, and the loop carries
     * on.
     */
    public static void pullPolicy() {
        while (true) {
            try {
                if (isPullPolicy()) {
                    String policyKey = Crypto.getPolicyKey();
                    if (!Utils.isEmpty(policyKey)) {
                        syncPolicy(policyKey);
                    }
                }

            } catch (Throwable e) {
                Log.e(TAG, e.getMessage() + "");
            }

            try {
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The result is cached after the first successful read. While the file cannot be read, every
     * call tries again.
     */
    static JSONObject getPolicy() {
        if (mPolicy == null) {
            String path = Utils.getStoragePath() + "/.policy";
            JSONObject policy = Utils.readJsonObject(path);
            if (policy != null) {
                mPolicy = policy;
            }
        }
        return mPolicy;
    }

    /**
     * Loads lazily: with no policy in memory, the stored file for the current key is re-parsed.
     * That re-applies its geo and circle settings and, on success, sets mBusinessPolicy as a side
     * effect. Credentials are not reloaded, because the stored copy never has them. When no key is
     * set, this returns null without touching the disk.
     */
    static BusinessPolicy getBusinessPolicy() {
        if (mBusinessPolicy == null) {
            String policyKey = Crypto.getPolicyKey();
            if (policyKey == null || policyKey.equalsIgnoreCase("")) {
                return null;
            }

            String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
            JSONObject policy = Utils.readJsonObject(path);
            if (policy != null) {
                parsePolicy(policy);
            }
        }
        return mBusinessPolicy;
    }

    static String getPolicyDomain() {
        return policyDomain;
    }

    /**
     * Null or empty domains are ignored, so the built-in default stays in use until a real value
     * is set.
     */
    static void setPolicyDomain(String domain) {
        if (domain == null || domain.equalsIgnoreCase("")) {
            return;
        }
        policyDomain = domain;
    }

    /**
     * Removes the file for the current policy key and clears the in-memory policy. The next
     * getBusinessPolicy call then finds nothing to load.
     */
    static void deletePolicy() {
        String policyKey = Crypto.getPolicyKey();
        String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
        Utils.deleteFile(path);
        mBusinessPolicy = null;
    }

    /**
     * One probe kind with its candidate items. Each run picks one item at random, and the IP
     * preference and report settings are copied from the owning Destination.
     */
    private static class Target {
        public String protocol;
        public boolean multiPort;
        public int prefer;
        public String ipaAid;
        public String reportType;
        public ArrayList<String> items = new ArrayList<>();
    }

    /**
     * Parsed form of one destination entry. Each "target" string is split into a Target, and a
     * Target is kept only when it has at least one item.
     */
    private static class Destination {
        public String siteId;
        public int interval;
        public int prefer;
        public boolean multiPort;
        public int ratio;
        public String ipaAid;
        public String reportType;
        public ArrayList<Target> targets = new ArrayList<>();

        public Destination(JSONObject o) {
            siteId = o.optString("siteId");
            ratio = o.optInt("ratio", 10);
            interval = o.optInt("interval", 600);
            multiPort = o.optBoolean("multiPort", true);
            ipaAid = o.optString("ipaAid");
            reportType = o.optString("reportType");
            // An unknown "prefer" value leaves prefer at its default 0, which equals PREFER_V4. So
            // both a missing value and an unrecognised one mean prefer v4.
            String preferStr = o.optString("prefer", "preferV4");
            switch (preferStr.toLowerCase()) {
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
                default:
                    break;
            }
            JSONArray targetArr = o.optJSONArray("target");
            if (targetArr == null) {
                return;
            }

            try {
                for (int i = 0; i < targetArr.length(); i++) {
                    String t = targetArr.getString(i);
                    String[] arr = t.split("://");
                    if (arr.length < 2) {
                        Log.e(TAG, "parse destination failed, target: " + t);
                        continue;
                    }
                    String protocol = arr[0];
                    String payload = arr[1];
                    // Any scheme starting with "http", such as https, is sent to the http prober
                    // with the full original string as payload. That way each comma-separated URL
                    // keeps its own scheme.
                    if (arr[0].startsWith("http")) {
                        protocol = "http";
                        payload = t;
                    }

                    // Java's split drops trailing empty strings, so a payload of only commas
                    // yields no items, and the target is then left out below.
                    arr = payload.split(",");
                    Target target = new Target();
                    target.multiPort = multiPort;
                    target.protocol = protocol;
                    target.prefer = prefer;
                    target.ipaAid = ipaAid;
                    target.reportType = reportType;
                    for (String item : arr) {
                        target.items.add(item);
                    }
                    if (target.items.size() > 0) {
                        this.targets.add(target);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All destinations of one policy that share an interval share one unit. Their targets are
     * merged into one list and probed in turn on a single worker thread per run.
     */
    private static class PolicyExecuteUnit {
        int interval;
        long lastExecuteTime;
        ArrayList<Target> list = new ArrayList<>();
        volatile boolean executing;
        String traceId;

        /**
         * Performs as many random pair swaps as there are targets, so the probe order differs
         * between instances.
         */
        private void shuffleList() {
            int size = list.size();
            Random r = new Random();
            for (int i = 0; i < size; i++) {
                int a = r.nextInt(size);
                int b = r.nextInt(size);
                Target x = list.get(a);
                list.set(a, list.get(b));
                list.set(b, x);
            }
        }

        /**
         * Starting from lastExecuteTime 0 makes the first execute call run at once.
         */
        public PolicyExecuteUnit(Destination dest) {
            interval = dest.interval;
            lastExecuteTime = 0;
            executing = false;
            list.addAll(dest.targets);
            shuffleList();
        }

        /**
         * Each merge reshuffles the whole list, so targets from several destinations are
         * interleaved.
         */
        public void addList(ArrayList<Target> t) {
            if (t == null || t.size() == 0) {
                return;
            }
            list.addAll(t);
            shuffleList();
        }

        /**
         * synchronized keeps the due-check and the claiming of "executing" atomic when callers
         * race. The worker thread clears the volatile flag when it ends.
         */
        public synchronized void execute() {
            long now = System.currentTimeMillis();
            // If the clock has gone backwards, the last run time is pulled back to now. The check
            // below then postpones the next run by one full interval instead of waiting on a time
            // in the future.
            if (now < lastExecuteTime) {
                lastExecuteTime = now;
            }
            if (now < lastExecuteTime + interval * 1000) {
                return;
            }

            // A run still in progress from an earlier call is not overlapped. This call is simply
            // skipped and does not queue another run.
            if (executing) {
                return;
            }

            executing = true;
            lastExecuteTime = now;

            if (traceId != null && !traceId.equalsIgnoreCase("")) {
                Log.i(TAG, "run once policy execute unit: " + interval + ", traceId: " + traceId);
            } else {
                Log.i(TAG, "run policy execute unit: " + interval);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The targets are spread over the interval, and the gap is clamped to 0.5 to
                    // 10 s. For example, 600 s over 30 targets gives 20000 ms, clamped to 10000
                    // ms; 600 s over 2000 targets gives 300 ms, raised to 500 ms.
                    int innerInterval = interval * 1000 / list.size();
                    if (innerInterval < 500) {
                        innerInterval = 500;
                    }
                    if (innerInterval > 10 * 1000) {
                        innerInterval = 10 * 1000;
                    }
                    for (int i = 0; i < list.size(); i++) {
                        Target t = list.get(i);
                        try {
                            // With several items, one is picked at random each run, so repeated
                            // runs spread load across the listed hosts.
                            String p = t.items.get(0);
                            if (t.items.size() > 1) {
                                Random r = new Random();
                                int index = r.nextInt(t.items.size());
                                p = t.items.get(index);
                            }

                            if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                Log.i(TAG, "start detect " + p + "(at " + i + ")" + " by protool " + t.protocol + " with interval " + innerInterval +
                                        " with traceId: " + traceId);
                            } else {
                                Log.i(TAG, "start detect " + p + "(at " + i + ")" + " by protool " + t.protocol + " with interval " + innerInterval);
                            }
                            DetectConfig config;
                            JSONObject context = null;
                            // A report context is attached only when the target has an ipaAid and
                            // its reportType is "system". Otherwise the probe gets a null context.
                            if (t.ipaAid != null && !t.ipaAid.equalsIgnoreCase("")) {
                                if (t.reportType != null && t.reportType.equalsIgnoreCase("system")) {
                                    context = new JSONObject();
                                    context.put("ipaAid", t.ipaAid);
                                    context.put("reportType", t.reportType);
                                }
                            }

                            // Each branch tags the config with src "policy". When the unit carries
                            // a traceId, the config instead gets src "oncePolicy" and the traceId
                            // as its taskId, which marks a one-off run.
                            switch (t.protocol.toLowerCase()) {
                                case "ping":
                                    config = new PingConfig(null, p, 16, 10, 1000, null, context);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startPing((PingConfig) config);
                                    break;
                                case "tcp":
                                case "tcpping":
                                    int port = 0;
                                    // A bracketed entry that does not split into three parts is
                                    // skipped with continue. That path bypasses the sleep, so the
                                    // next target starts at once.
                                    if (p.startsWith("[")) {
                                        String[] arr = p.split("\\[|\\]\\:");
                                        if (arr.length < 3) {
                                            continue;
                                        }
                                        p = arr[1]; // 比如: [1.1.1.1]:443得到arr = ["", "1.1.1.1", "443"]
                                        port = Integer.parseInt(arr[2]);
                                    } else {
                                        // A plain host with no ":port" throws on arr[1]. The catch
                                        // below logs it, and that target is skipped without
                                        // sleeping.
                                        String[] arr = p.split(":");
                                        p = arr[0];
                                        port = Integer.parseInt(arr[1]);
                                    }
                                    config = new TcpPingConfig(null, p, port, 10, 1000, null,
                                            context);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startTcpPing((TcpPingConfig) config);
                                    break;
                                case "mtr":
                                    config = new MtrConfig(null, p, 30, 1, 10,
                                            1000, null, context);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startMtr((MtrConfig) config);
                                    break;
                                case "dns":
                                case "dnsa":
                                case "dnsaaaa":
                                    // "dns" and "dnsa" query A records, and only "dnsaaaa" queries
                                    // AAAA.
                                    String type = "A";
                                    if (t.protocol.equalsIgnoreCase("dnsaaaa")) {
                                        type = "AAAA";
                                    }
                                    config = new DnsConfig(null, null, p, type, 3000, null, context);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startDns((DnsConfig) config);
                                    break;
                                case "http":
                                case "httpping":
                                    config = new HttpConfig(null, p, null, null, context);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startHttpPing((HttpConfig) config);
                                    break;
                                // Entries take the form host:port|payload. A missing "|" makes
                                // portpayload[1] throw, and the target is skipped by the catch
                                // below.
                                case "udp":
                                    int uport = 0;
                                    String payload = "";
                                    if (p.startsWith("[")) {
                                        String[] arr = p.split("\\[|\\]\\:");
                                        if (arr.length < 3) {
                                            continue;
                                        }
                                        p = arr[1]; // 比如: [1.1.1.1]:443|xx得到arr = ["", "1.1.1.1", "443|xx"]
                                        String[] portpayload = arr[2].split("\\|"); // arr[2]=443|xx
                                        uport = Integer.parseInt(portpayload[0]);
                                        payload = portpayload[1];
                                    } else {
                                        String[] arr = p.split(":"); // 比如: 1.1.1.1:443|xx
                                        p = arr[0];
                                        String[] portpayload = arr[1].split("\\|"); // arr[1]=443|xx
                                        uport = Integer.parseInt(portpayload[0]);
                                        payload = portpayload[1];
                                    }
                                    config = new UdpDetectConfig(null, p, uport, payload, 10, 1000, null,
                                            context);
                                    config.prefer = t.prefer;
                                    config.src = "policy";
                                    if (traceId != null && !traceId.equalsIgnoreCase("")) {
                                        config.taskId = traceId;
                                        config.src = "oncePolicy";
                                    }
                                    config.setMultiplePortsDetect(t.multiPort);
                                    Diagnosis.startUdpDetect((UdpDetectConfig) config);
                                    break;
                                default:
                                    Log.e(TAG, "protocol: " + t.protocol + " no recognize");
                                    break;
                            }

                            // Sleeps only after a probe has been handed to Diagnosis. Any earlier
                            // exception skips the sleep.
                            Thread.sleep(innerInterval);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // The flag is cleared after the loop so that a later execute call, once the
                    // interval has passed, can start a new run.
                    executing = false;
                }
            }).start();
        }
    }

    /**
     * Built from one business-policy object. Only the destinations that pass the site, bucket and
     * whitelist checks are kept, and their targets are grouped into execute units by interval,
     * ready for executeBusinessPolicy.
     */
    private static class BusinessPolicy {
        public boolean switcher;
        public boolean periodicity;
        public int version;
        public String traceId;
        public ArrayList<String> whiteList = new ArrayList<>();
        public ArrayList<Destination> destinations = new ArrayList<>();
        private Map<Integer, PolicyExecuteUnit> executeMap = new HashMap<>();

        public BusinessPolicy(JSONObject policy) {
            // Any "switcher" value other than "on" disables the policy. The constructor then stops
            // early with no destinations, and executeBusinessPolicy does nothing.
            String s = policy.optString("switcher", "on");
            switcher = s.equalsIgnoreCase("on") ? true : false;
            periodicity = policy.optBoolean("periodicity", false);
            version = policy.optInt("version", 0);
            if (!switcher) {
                return;
            }

            traceId = policy.optString("traceId", null);

            try {
                // 判断在白名单里
                boolean inWhiteList = false;
                String deviceId = Utils.getDeviceId();
                // Maps the device to a bucket from 0 to 999. A destination's ratio admits the
                // buckets from 0 up to and including the ratio.
                int code = Math.abs(deviceId.hashCode()) % 1000;
                // 保存白名单
                JSONArray wl = policy.optJSONArray("whitelist");
                if (wl != null) {
                    for (int i = 0; i < wl.length(); i++) {
                        String did = wl.getString(i);
                        // Every whitelist entry is kept, even after a match. Being on the
                        // whitelist lifts the ratio limit only for destinations that are not of
                        // the "system" report type.
                        if (did.equals(deviceId)) {
                            inWhiteList = true;
                        }
                        whiteList.add(did);
                    }
                }

                // 解析destination
                JSONArray dest = policy.optJSONArray("destination");
                if (dest == null) {
                    return;
                }
                for (int i = 0; i < dest.length(); i++) {
                    JSONObject o = dest.getJSONObject(i);
                    // 过滤部分下发站点
                    String siteId = o.optString("siteId", "public");
                    String userSiteId = Utils.getSiteId();
                    boolean siteMatch = true;
                    if (siteId.equalsIgnoreCase("public")) {
                        ;
                    } else if (userSiteId == null || userSiteId.equalsIgnoreCase("")) {
                        if (!siteId.equalsIgnoreCase(Utils.getCountryId())) {
                            siteMatch = false;
                        }
                    } else {
                        siteMatch = userSiteId.equalsIgnoreCase(siteId);
                    }

                    if (siteMatch) {
                        // For example, ratio 10 admits buckets 0 to 10, which is 11 in 1000
                        // devices. A device with bucket 437 is skipped unless it is whitelisted.
                        int ratio = o.optInt("ratio", 10);
                        String ipaAid = o.optString("ipaAid");
                        String reportType = o.optString("reportType");
                        // The bucket of this destination; "system" replaces it for itself only.
                        int bucket = code;

                        // "system" destinations use a bucket from a SHA-256 digest of the device
                        // id, from KitKat on; older releases keep the hashCode bucket. They reject
                        // a device outside the ratio even when it is whitelisted.
                        if (reportType != null && reportType.equalsIgnoreCase("system")) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                    byte[] hash = digest.digest(deviceId.getBytes(StandardCharsets.UTF_8));
                                    bucket = Math.abs(Arrays.hashCode(hash)) % 1000;
                                }
                            } catch (NoSuchAlgorithmException e) {
                                throw new RuntimeException(e);
                            }
                            if (bucket > ratio) {
                                continue;
                            }
                        }

                        if (!inWhiteList && bucket > ratio) {
                            continue;
                        }
                        Destination destination = new Destination(o);
                        if (destination.targets.size() > 0) {
                            destinations.add(destination);

                            PolicyExecuteUnit peu = null;
                            // Destinations that share an interval join the same unit, so a policy
                            // has one unit and one worker thread per distinct interval.
                            Integer key = destination.interval;
                            if (!executeMap.containsKey(key)) {
                                peu = new PolicyExecuteUnit(destination);
                                // The traceId is set only when a unit is created. Units merged
                                // later come from the same policy, so they carry the same value.
                                peu.traceId = traceId;
                                executeMap.put(key, peu);
                            } else {
                                peu = executeMap.get(key);
                                peu.addList(destination.targets);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks every unit to run. Each unit checks its own interval, so calling this often starts only
     * the units that are due. A disabled policy, or one with no kept destinations, starts nothing.
     */
    public static void executeBusinessPolicy(BusinessPolicy policy) {
        if (!policy.switcher) {
            return;
        }

        if (policy.destinations.size() <= 0) {
            return;
        }

        for (Integer i : policy.executeMap.keySet()) {
            PolicyExecuteUnit peu = policy.executeMap.get(i);
            peu.execute();
        }
    }

    /**
     * Pull period in seconds. It can be changed by a policy's "circle" field.
     */
    static int mCircle = 600; // 定时拉取的间隔
    static long mLastPolicyPullTime; // 时间戳单位毫秒
    /**
     * Cached contents of the ".policy" file, filled by getPolicy.
     */
    private static JSONObject mPolicy;
    /**
     * Current periodic policy, shared by getPolicyVersion, deletePolicy and parsePolicy. It is
     * loaded from disk on demand by getBusinessPolicy.
     */
    private static BusinessPolicy mBusinessPolicy;
    /**
     * Set from the outer "priority" field of each accepted policy, and read through
     * isBusinessFirst.
     */
    private static boolean mBusinessFirst;
    /**
     * Host used in the policy URL until setPolicyDomain receives a non-empty value.
     */
    private static String policyDomain = "er.ns.aliyuncs.com";

    /**
     * IP-family preference codes. Destination maps its "prefer" string to one of them, and each
     * probe config receives the code.
     */
    private static final int PREFER_V4 = 0;
    private static final int PREFER_V6 = 1;
    private static final int ONLY_V4 = 2;
    private static final int ONLY_V6 = 3;

    private static native void updateSlsAkSk(String ak, String sk);

    private static native void setAppFrozen();

    public static native int appValid();

    private static final String TAG = "ns-policy";
}
