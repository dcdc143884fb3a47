/*
 * Fetches a JSON policy from a server, applies its settings and schedules network probes that the
 * policy describes. syncPolicy downloads the policy and hands it to parsePolicy, which applies geo
 * data, log credentials and the pull circle before acting on the "action" field. A repeating
 * policy becomes a BusinessPolicy: destinations that pass region, OS and device-sampling checks
 * are grouped by interval into PolicyExecuteUnits. Each unit's execute starts a thread that runs
 * its targets one by one through executeOneTask, which builds a protocol-specific config and
 * starts it via Diagnosis. Static fields hold the current policy, priority flag, pull circle and
 * last pull time, and JSON files under the storage path persist the policy and execute times;
 * pullPolicy loops forever, re-syncing whenever the circle has elapsed.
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
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Policy {

	private static native void updateSlsAkSk(String publicAppName, String id);

	/**
	 * Called from parsePolicy only, when the action is "frozen", after the stored policy has been
	 * deleted.
	 */
	private static native void setAppFrozen();
	public static native int appValid();
	/**
	 * Set by parsePolicy on the repeating path, cleared by deletePolicy, and reloaded lazily from
	 * the stored policy file by getBusinessPolicy.
	 */
	private static BusinessPolicy mBusinessPolicy;
	/**
	 * Reported by isBusinessFirst; parsePolicy updates it from the top-level "priority" field.
	 */
	private static boolean mBusinessFirst;
	private static final String TAG = "ns-policy";
	
	/**
	 * Holds all targets that share one interval and persistence mode, and runs them at most once
	 * per interval, never overlapping with a run still in progress.
	 */
	private static class PolicyExecuteUnit{
		ArrayList<Target> list = new ArrayList<>();
		boolean intervalPersistent;
		/**
		 * Wall-clock milliseconds of the last started run; 0 lets the first execute call run at
		 * once.
		 */
		long lastExecuteTime;
		int interval;
		/**
		 * Written by the worker thread when a run ends and read under the execute lock, hence
		 * volatile.
		 */
		volatile boolean executing;
		String traceId;
		
		/**
		 * Performs size random swaps, so the order in which targets are probed changes between
		 * units and between merges.
		 */
		private void shuffleList(){
			int size = list.size();
			Random r = new Random();
			for(int i = 0; i < size; i++){
				int a = r.nextInt(size);
				int b = r.nextInt(size);
				Target x = list.get(a);
				list.set(a, list.get(b));
				list.set(b, x);
			}
		}
		
		/**
		 * With intervalPersistent, the last run time is read from the persistent config file, so a
		 * restart does not run the unit again before the interval has passed.
		 */
		public PolicyExecuteUnit(Destination dest){
			interval = dest.interval;
			intervalPersistent = dest.intervalPersistent;
			if (intervalPersistent) {
				// The key uses the app id and the interval, so units with the same interval in
				// different apps do not share a stored time.
				String key = Utils.getIpaAppId() + "_" + interval;
				lastExecuteTime = getLastPolicyExecuteTime(key);
				Log.i(TAG, "PolicyExecuteUnit init lastExecuteTime " + lastExecuteTime);
			} else {
				lastExecuteTime = 0;
			}
			executing = false;
			list.addAll(dest.targets);
			shuffleList();
		}
		
		public void addList(ArrayList<Target> t){
			if(t == null || t.size() == 0)
				return;
			list.addAll(t);
			shuffleList();
		}

		/**
		 * Synchronized so that two callers cannot both pass the interval check and start two runs.
		 */
		public synchronized void execute(){
			long now = System.currentTimeMillis();
			// If the clock has moved backwards, the stored time is pulled back to now; without
			// this, the wait could last until the clock caught up again.
			if(now < lastExecuteTime) {
				lastExecuteTime = now;
			}

			// Example: interval 600 and a last run at T means calls before T + 600000 ms return at
			// once.
			if(now < lastExecuteTime + interval * 1000)
				return;
			if(executing)
				return;
			executing = true;
			lastExecuteTime = now;
			// The time is saved before the probes start, so a crash during the run still counts as
			// a run.
			if (intervalPersistent) {
				String key = Utils.getIpaAppId() + "_" + interval;
				saveLastPolicyExecuteTime(key, lastExecuteTime);
			}

			if (traceId != null && !traceId.equalsIgnoreCase(""))
				Log.i(TAG, "run once policy execute unit: " + interval + ", traceId: " + this.traceId);
			else
				Log.i(TAG, "run policy execute unit: " + interval);

			// Probes run on a new thread so that execute returns at once; the executing flag is
			// cleared only after the whole list is done.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Spreads the list over the interval, clamped to 0.5–10 s. Example: interval
					// 600 with 4 targets gives 150000, clamped to 10000; interval 10 with 40
					// targets gives 250, raised to 500.
					int innerInterval = interval * 1000/ list.size();
					if (innerInterval < 500) {
						innerInterval = 500;
					}
					if (innerInterval > 10000) {
						innerInterval = 10000;
					}
					for(int i = 0; i < list.size(); i++){
						Target t = list.get(i);
						try{
							// A target with several comma-separated items probes one of them,
							// picked at random on each run.
							String host = t.items.get(0);
							if(t.items.size() > 1){
								Random r = new Random();
								int index = r.nextInt(t.items.size());
								host = t.items.get(index);
							}
							if (traceId != null && !traceId.equalsIgnoreCase(""))
								Log.i(TAG, "start detect " + host + "(at " + i + ")" + " by protool " + t.protocol + " with interval " + innerInterval + " with traceId: " + traceId);
							else
								Log.i(TAG, "start detect " + host + "(at " + i + ")" + " by protool " + t.protocol + " with interval " + innerInterval);
							Object context = null;
							// A JSON context with ipaAid and reportType is passed only for
							// "system" targets that have a non-empty ipaAid; otherwise the context
							// is null.
							if (t.ipaAid != null && !t.ipaAid.equalsIgnoreCase("") && t.reportType != null && t.reportType.equalsIgnoreCase("system")) {
								JSONObject o = new JSONObject();
								o.put("ipaAid", t.ipaAid);
								o.put("reportType", t.reportType);
								context = o;
							}
							executeOneTask(t.protocol, host, traceId, t.prefer, t.multiPort, t.packetNum, t.packetInterval, t.packetSize, t.packetTimeout, t.enableCallback, t.policyContext, context);
							// The pause follows every target, including the last, so a run lasts
							// at least the list size times innerInterval.
							Thread.sleep(innerInterval);
						}catch (Throwable e){
							e.printStackTrace();
						}
					}
					executing = false;
				}
			}).start();
		}
	}
	
	/**
	 * Parsed form of the inner business policy; the constructor filters destinations and builds
	 * the execute units that executeBusinessPolicy runs.
	 */
	private static class BusinessPolicy{
		public boolean switcher;
		public boolean periodicity; //若为true， 表示此策略是循环策略，如果为false，表示此策略是非循环的仅执行一次
		public int version;
		public ArrayList<String> whiteList = new ArrayList<>();
		public ArrayList<Destination> destinations = new ArrayList<>();
		public String traceId;

		/**
		 * Key is the interval, with "_persistent" appended for persistent destinations, so that
		 * destinations sharing a key are merged into one unit.
		 */
		private Map<String, PolicyExecuteUnit> executeMap = new HashMap<>();

		/**
		 * Returns true only if the destination matches this device on site, province, city, ISP
		 * and OS; an empty or missing list for a field matches every device.
		 */
		private static boolean policyFilter(JSONObject o){
			String siteId = o.optString("siteId", "public");
			String userSiteId = Utils.getSiteId();
			// A non-"public" site must equal the user's site id, or the country id when no site id
			// is set; case is ignored.
			if (!siteId.equalsIgnoreCase("public")) {
				if (userSiteId != null && !userSiteId.equalsIgnoreCase("")) {
					if (!userSiteId.equalsIgnoreCase(siteId)) {
						Log.i(TAG, "policyFilter siteId: " + siteId + ", userSiteId: " + userSiteId);
						return false;
					}
				} else {
					if (!siteId.equalsIgnoreCase(Utils.getCountryId())) {
						Log.i(TAG, "policyFilter siteId: " + siteId + ", countryId: " + Utils.getCountryId());
						return false;
					}
				}
			}
			JSONArray provinceList = o.optJSONArray("provinceList");
			String userProvince = Utils.getProvinceEn();
			if(!compare(provinceList, userProvince)){
				Log.i(TAG, "policyFilter province userProvince: " + userProvince);
				return false;
			}
			JSONArray cityList = o.optJSONArray("cityList");
			String userCity = Utils.getCityEn();
			if(!compare(cityList, userCity)){
				Log.i(TAG, "policyFilter city userCity: " + userCity);
				return false;
			}
			JSONArray ispList = o.optJSONArray("ispList");
			String userIsp = Utils.getIspEn();
			if(!compare(ispList, userIsp)){
				Log.i(TAG, "policyFilter isp userIsp: " + userIsp);
				return false;
			}
			// A missing or empty osType accepts any OS; otherwise it must be "Android", ignoring
			// case.
			String policyOsType = o.optString("osType", null);
			String userOsType = "Android";
			if(policyOsType != null && !policyOsType.equalsIgnoreCase("") && !userOsType.equalsIgnoreCase(policyOsType)){
				return false;
			}
			return true;
		}
		
		/**
		 * Example: a null or empty policy list gives true; the list ["Beijing"] with an empty user
		 * value gives false; with "beijing" it gives true, because case is ignored.
		 */
		private static boolean compare(JSONArray policy, String user){
			if(policy == null || policy.length() <= 0)
				return true;
			if(user == null || user.equalsIgnoreCase(""))
				return false;
			boolean result = false;
			for(int i = 0; i < policy.length(); i++){
				String p = policy.optString(i, "");
				if(p.equalsIgnoreCase(user)){
					result = true;
					break;
				}
			}
			if(!result)
				return false;
			return true;
		}
		
		/**
		 * When switcher is off, only switcher, periodicity and version are set, and destinations
		 * stays empty, so executeBusinessPolicy does nothing.
		 */
		public BusinessPolicy(JSONObject policy){
			String s = policy.optString("switcher", "on");
			this.switcher = s.equalsIgnoreCase("on");
			this.periodicity = policy.optBoolean("periodicity", false);
			this.version = policy.optInt("version", 0);
			if(!switcher)
				return;
			this.traceId = policy.optString("traceId", null);

			try {
				boolean inWhiteList = false;
				String deviceId = Utils.getDeviceId();
				// Maps the device to a bucket from 0 to 999. Example: a hash of -1234 becomes
				// 1234, giving bucket 234.
				int hashCode = deviceId.hashCode();
				if (hashCode < 0)
					hashCode = -hashCode;
				int code = hashCode % 1000;
				JSONArray wl = policy.optJSONArray("whitelist");
				if(wl != null) {
					for (int i = 0; i < wl.length(); i++) {
						String did = wl.getString(i);
						// Whitelist matching is exact and case-sensitive, unlike the geo filters;
						// every entry is kept in whiteList whether or not it matches.
						if (did.equals(deviceId))
							inWhiteList = true;
						whiteList.add(did);
					}
				}
				JSONArray dest = policy.optJSONArray("destination");
				if(dest == null) return;
				for(int i = 0; i < dest.length(); i++){
					JSONObject o = dest.getJSONObject(i);
					if(policyFilter(o)){
						// With the default ratio 10 and the test bucket <= ratio, buckets 0 to 10
						// pass, so 11 out of 1000 buckets.
						int ratio= o.optInt("ratio", 10);
						String ipaAid = o.optString("ipaAid");
						String reportType = o.optString("reportType");
						int bucket = code;

						// For "system" destinations the bucket comes from SHA-256 of the device
						// id, and an out-of-ratio bucket skips the destination even for
						// whitelisted devices.
						if (reportType != null && reportType.equalsIgnoreCase("system")) {
							try {
								// Below KitKat, the bucket stays the plain hashCode bucket.
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
									MessageDigest digest = MessageDigest.getInstance("SHA-256");
									byte[] hash = digest.digest(deviceId.getBytes(StandardCharsets.UTF_8));
									int hc = Arrays.hashCode(hash);
									if (hc < 0)
										hc = -hc;
									bucket = hc % 1000;
								}
							} catch (NoSuchAlgorithmException e) {
								throw new RuntimeException(e);
							}

							// The recomputed bucket holds for this destination only.
							if(bucket > ratio)
								continue;
						}

						// Whitelisted devices take every non-"system" destination that passes the
						// filter, regardless of their bucket.
						if(inWhiteList || bucket <= ratio){
							Destination destination = new Destination(o);
							// Destinations that parse to no targets are neither stored nor
							// scheduled.
							if(destination.targets.size() > 0){
								destinations.add(destination);

								String key = "" + destination.interval;
								if (destination.intervalPersistent)
									key = key + "_persistent";

								PolicyExecuteUnit peu = null;
								if (!executeMap.containsKey(key)) {
									peu = new PolicyExecuteUnit(destination);
									peu.traceId = traceId;
									executeMap.put(key, peu);
								} else {
									peu = executeMap.get(key);
									// When a key already has a unit, the targets join it and it
									// keeps the interval, traceId and persisted time from the
									// first destination with that key.
									peu.addList(destination.targets);
								}
							}
						}
					}
				}
			} catch (JSONException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null policy does nothing; otherwise the units run at once, and the traceId in the policy
	 * marks their probes as "oncePolicy".
	 */
	private static void executeOncePolicy(JSONObject policy) {
		if (policy == null)
			return;
		BusinessPolicy bp = new BusinessPolicy(policy);
		executeBusinessPolicy(bp);
	}
	
	/**
	 * One probe target; items holds the comma-separated hosts, and the other fields are copied
	 * from its Destination.
	 */
	private static class Target{
		public String protocol;
		public ArrayList<String> items = new ArrayList<>();
		public boolean multiPort;
		public int prefer;
		public int packetNum;
		public int packetInterval;
		public int packetSize;
		public int packetTimeout;
		public String ipaAid;
		public String reportType;
		public String policyContext;
		public boolean enableCallback;
	}
	
	/**
	 * One destination entry with probe settings and defaults, expanded into Target objects, one
	 * per string in the "target" array.
	 */
	private static class Destination{
		public String siteId;
		public String province;
		public String city;
		public String isp;
		public String osType;
		public int ratio;
		public int interval;
		public boolean intervalPersistent;
		public boolean multiPort;
		public int prefer;
		public int packetNum;
		public int packetInterval;
		public int packetSize;
		public int packetTimeout;
		public String ipaAid;
		public String reportType;

		public ArrayList<Target> targets = new ArrayList<>();

		public Destination(JSONObject o){
			this.siteId = o.optString("siteId");
			this.province = o.optString("province");
			this.city = o.optString("city");
			this.isp = o.optString("isp");
			this.osType = o.optString("osType");
			this.ratio = o.optInt("ratio", 10);
			this.interval = o.optInt("interval", 600);
			this.intervalPersistent = o.optBoolean("intervalPersistent", false);
			this.packetNum = o.optInt("packetNum", 10);
			this.packetSize = o.optInt("packetSize", 16);
			this.packetTimeout = o.optInt("packetTimeout", 2000);
			this.packetInterval = o.optInt("packetInterval", 200);
			this.multiPort = o.optBoolean("multiPort", true);
			boolean enablePolicyCallback = o.optBoolean("enablePolicyCallback", false);
			String policyContext = o.optString("policyContext", null);
			this.ipaAid = o.optString("ipaAid");
			this.reportType = o.optString("reportType");
			String preferStr = o.optString("prefer", "preferV4");

			// An unrecognized value leaves prefer at 0, which equals PREFER_V4.
			switch (preferStr.toLowerCase()) {
				case "preferv4":
					this.prefer = PREFER_V4;
					break;
				case "preferv6":
					this.prefer = PREFER_V6;
					break;
				case "onlyv4":
					this.prefer = ONLY_V4;
					break;
				case "onlyv6":
					this.prefer = ONLY_V6;
					break;
			}

			JSONArray targetArr = o.optJSONArray("target");
			if(targetArr == null) return;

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
					// Any scheme starting with "http" becomes protocol "http", and the whole
					// string, scheme included, is the payload.
					if (arr[0].startsWith("http")) {
						protocol = "http";
						payload = t;

					}
					// For http targets the full URL is split on commas too, so a comma inside a
					// URL breaks it into separate items.
					arr = payload.split(",");
					Target target = new Target();
					target.multiPort = multiPort;
					target.protocol = protocol;
					target.prefer = prefer;
					target.ipaAid = ipaAid;
					target.reportType = reportType;
					target.packetNum = packetNum;
					target.packetInterval = packetInterval;
					target.packetSize = packetSize;
					target.packetTimeout = packetTimeout;
					target.policyContext = policyContext;
					target.enableCallback = enablePolicyCallback;
					for (String item : arr)
						target.items.add(item);
					if (target.items.size() > 0)
						targets.add(target);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The protocol is matched ignoring case; an unknown protocol is logged and nothing runs.
	 */
	static void executeOneTask(String proto, String host, String traceId, int prefer, boolean multiPort, int maxTimes, int interval, int size, int timeout, boolean enableCallback, String policyContext, Object context){
		DetectConfig config = null;
		switch(proto.toLowerCase()){
			case "ping":{
				config = new PingConfig(null, host, size, maxTimes, timeout, null, context);
				config.prefer = prefer;
				config.src = "policy";
				config.interval = interval;
				config.enablePolicyCallback = enableCallback;
				config.policyContext = policyContext;
				// A non-empty traceId makes this a one-time run: it becomes the taskId, and src
				// changes from "policy" to "oncePolicy".
				if (traceId != null && !traceId.equalsIgnoreCase("")) {
					config.taskId = traceId;
					config.src = "oncePolicy";
				}
				config.setMultiplePortsDetect(multiPort);
				Diagnosis.startPing(config);
			}
			break;
			case "tcpping":
			case "tcp":{
				int port = 0;
				if(host.startsWith("[")) {
					// Example: "[::1]:80" splits into "", "::1" and "80". A bracketed host with
					// fewer than three parts returns without probing.
					String[] arr = host.split("\\[|\\]\\:");
					if(arr.length < 3) return;
					host = arr[1];
					port = Integer.parseInt(arr[2]);
				} else {
					String[] arr = host.split(":");
					host = arr[0];
					port = Integer.parseInt(arr[1]);
				}
				config = new TcpPingConfig(null, host, port, maxTimes, timeout, null, context);
				config.prefer = prefer;
				config.src = "policy";
				config.interval = interval;
				config.enablePolicyCallback = enableCallback;
				config.policyContext = policyContext;
				if (traceId != null && !traceId.equalsIgnoreCase("")) {
					config.taskId = traceId;
					config.src = "oncePolicy";
				}
				config.setMultiplePortsDetect(multiPort);
				Diagnosis.startTcpPing(config);
			}
			break;
			case "mtr":{
				config = new MtrConfig(null, host, 30, 1, maxTimes, timeout, null, context);
				config.prefer = prefer;
				config.src = "policy";
				config.interval = interval;
				config.enablePolicyCallback = enableCallback;
				config.policyContext = policyContext;
				if (traceId != null && !traceId.equalsIgnoreCase("")) {
					config.taskId = traceId;
					config.src = "oncePolicy";
				}
				config.setMultiplePortsDetect(multiPort);
				Diagnosis.startMtr(config);
			}
			break;
			case "dns":
			case "dnsa":
			case "dnsaaaa":
			{
				// Both "dns" and "dnsa" query type A; only "dnsaaaa" queries AAAA. DNS and HTTP
				// configs do not receive the interval.
				String type = "A";
				if (proto.equalsIgnoreCase("dnsaaaa"))
					type = "AAAA";
				config = new DnsConfig(null, null, host, type, timeout, null, context);
				config.prefer = prefer;
				config.src = "policy";
				config.enablePolicyCallback = enableCallback;
				config.policyContext = policyContext;
				if (traceId != null && !traceId.equalsIgnoreCase("")) {
					config.taskId = traceId;
					config.src = "oncePolicy";
				}
				config.setMultiplePortsDetect(multiPort);
				Diagnosis.startDns(config);
			}
			break;
			case "http":
			case "httpping":
			{
				config = new HttpConfig(null, host, null, null, context);
				config.prefer = prefer;
				config.src = "policy";
				config.enablePolicyCallback = enableCallback;
				config.policyContext = policyContext;
				if (traceId != null && !traceId.equalsIgnoreCase("")) {
					config.taskId = traceId;
					config.src = "oncePolicy";
				}
				config.setMultiplePortsDetect(multiPort);
				Diagnosis.startHttpPing(config);
			}
			break;
			case "quic":
			case "udp":{
				int uport = 0;
				String payload = "";
				if(host.startsWith("[")) {
					String[] arr = host.split("\\[|\\]\\:");
					if (arr.length < 3) return;
					host = arr[1];
					// Example: "[::1]:53|abc" gives port 53 and, for udp only, the payload "abc";
					// quic ignores anything after "|".
					String[] portpayload = arr[2].split("\\|");
					uport = Integer.parseInt(portpayload[0]);
					if (proto.toLowerCase().equalsIgnoreCase("udp") && portpayload.length > 1)
						payload = portpayload[1];
				} else {
					String[] arr = host.split(":");
					host = arr[0];
					String[] portpayload = arr[1].split("\\|");
					uport = Integer.parseInt(portpayload[0]);
					if (proto.toLowerCase().equalsIgnoreCase("udp") && portpayload.length > 1)
						payload = portpayload[1];
				}

				// Only "udp" and "quic" reach this case, so config is set by one of these two
				// branches.
				if(proto.equalsIgnoreCase("udp"))
					config = new UdpDetectConfig(null, host, uport, payload, maxTimes, timeout, null, context);
				else if (proto.equalsIgnoreCase("quic"))
					config = new QuicDetectConfig(null, host, uport, maxTimes, timeout, null, context);

				config.prefer = prefer;
				config.src = "policy";
				config.interval = interval;
				config.enablePolicyCallback = enableCallback;
				config.policyContext = policyContext;
				if (traceId != null && !traceId.equalsIgnoreCase("")) {
					config.taskId = traceId;
					config.src = "oncePolicy";
				}
				config.setMultiplePortsDetect(multiPort);
				if(proto.equalsIgnoreCase("udp"))
					Diagnosis.startUdpDetect(config);
				else if (proto.equalsIgnoreCase("quic"))
					Diagnosis.startQuicDetect(config);
			}
			break;
			default:{
				Log.e(TAG, "executeOneTask protocol: " + proto + " no recognize");
			}
		}
	}

	/**
	 * Becomes true only after a sync was attempted with a non-empty key, so an empty key lets a
	 * later call try again.
	 */
	private static boolean hadSyncPolicy = false;

	/**
	 * Does nothing when the auxiliary policy is off or a sync already ran; it syncs with biz
	 * "inner".
	 */
	static void syncPolicyOnce(){
		if(!Diagnosis.auxiliaryPolicy()) {
			Log.w(TAG, "auxiliary turn off");
			return;
		}
		if(hadSyncPolicy)
			return;
		String policyKey = Crypto.getPolicyKey();
		if(!Utils.isEmpty(policyKey)) {
			syncPolicy(policyKey, "inner");
			hadSyncPolicy = true;
		}
	}
	
	private static void storeBusinessPolicy(JSONObject policy) {
		String policyKey = Crypto.getPolicyKey();
		// One stored file per policy key, so switching keys never reads another key's policy.
		String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
		Utils.storeJsonObject(policy, path);
	}
	
	static void deletePolicy(){
		String policyKey = Crypto.getPolicyKey();
		String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
		Utils.deleteFile(path);
		// Clearing the in-memory policy alone is not enough, since getBusinessPolicy would reload
		// it from the file deleted above.
		mBusinessPolicy = null;
	}

	public static void savePersistentConfig(JSONObject config){
		String path = Utils.getStoragePath() + "/.persistent_config";
		Utils.storeJsonObject(config, path);
	}

	public static JSONObject getPersistentConfig(){
		String path = Utils.getStoragePath() + "/.persistent_config";
		return Utils.readJsonObject(path);
	}

	/**
	 * Reads, changes and rewrites the whole persistent config file, so other keys in it are kept;
	 * an empty or null key uses "lastPolicyExecuteTime".
	 */
	public static void saveLastPolicyExecuteTime(String key, long time) {
		JSONObject config = getPersistentConfig();
		if (config == null)
			config = new JSONObject();
		if (config != null) {
			try {
				if (key != null && !key.equalsIgnoreCase(""))
					config.put(key, time);
				else
					config.put("lastPolicyExecuteTime", time);
				savePersistentConfig(config);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 0 when the file is missing, the key is absent or reading fails, which lets a unit
	 * run at once.
	 */
	public static long getLastPolicyExecuteTime(String key) {
		JSONObject config = getPersistentConfig();
		if (config != null) {
			try {
				Log.d(TAG,"getLastPolicyExecuteTime: \n" + config.toString());
				if (key != null && !key.equalsIgnoreCase(""))
					return config.optLong(key, 0);
				else
					return config.optLong("lastPolicyExecuteTime", 0);
			}catch (Throwable e){
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Returns true only when a repeating business policy was installed; syncPolicy uses this to
	 * decide whether to store the response.
	 */
	static boolean parsePolicy(JSONObject policy){
		try {
			// Geo, log credentials and circle are applied before the action is checked, so even
			// "none", "once" and "delete" responses update them.
			parsePolicyGeo(policy);
			parsePolicy4SlsCred(policy);
			parsePolicyCircle(policy);
			String action = policy.optString("action", null);
			if(action == null || action.equalsIgnoreCase("none")){
				return false;
			}

			if(action.equalsIgnoreCase("once")){
				JSONObject oncePolicy = policy.optJSONObject("policy");
				executeOncePolicy(oncePolicy);
				return false;
			}

			// Each of these three actions deletes the stored and in-memory policy; "frozen" also
			// calls setAppFrozen.
			if(action.equalsIgnoreCase("delete") || action.equalsIgnoreCase("stop")||action.equalsIgnoreCase("frozen")){
				deletePolicy();
				if(action.equalsIgnoreCase("frozen")){
					setAppFrozen();
				}
				return false;
			}

			// The repeating path expects nesting: the top-level "policy" holds the log settings,
			// and its own "policy" holds the business policy.
			JSONObject innerPolicy = policy.optJSONObject("policy");
			if(innerPolicy == null) return false;

			parsePolicy4Sls(innerPolicy);

			JSONObject businessPolicy = innerPolicy.optJSONObject("policy");
			if(businessPolicy == null) return false;

			// An explicit "periodicity" of false is rejected here; a missing field is accepted as
			// repeating.
			if (businessPolicy.has("periodicity")) {
				boolean periodicity = businessPolicy.optBoolean("periodicity");
				if (!periodicity) {
					Log.e(TAG, "the policy not once and not periodicity, check policy config");
					return false;
				}
			}

			// A missing priority or "function" resets the flag to false. Any other priority than
			// "business" leaves the previous value unchanged.
			String priority = policy.optString("priority", null);
			if(priority == null)
				mBusinessFirst = false;
			else{
				if(priority.equalsIgnoreCase("business"))
					mBusinessFirst = true;
				else if(priority.equalsIgnoreCase("function"))
					mBusinessFirst = false;
			}
			// The new policy replaces the old one, but its units are not run here.
			mBusinessPolicy = new BusinessPolicy(businessPolicy);
			return true;
		}catch(Throwable e){
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * When a response installs no policy but carries full geo data, the geo is written into the
	 * stored policy, which is otherwise left unchanged.
	 */
	private static void updateOldPolicy(JSONObject policy){
		JSONObject geo = policy.optJSONObject("geo");
		if(geo != null && geo.has("ip_country_en") && geo.has("ip_isp_en")){
			JSONObject o = getBusinessPolicyJSON();
			if(o != null){
				try {
					o.put("geo", geo);
					storeBusinessPolicy(o);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Calls execute on every unit; each unit decides for itself whether its interval has passed.
	 */
	public static void executeBusinessPolicy(BusinessPolicy policy){
		if(!policy.switcher)
			return;
		if(policy.destinations.size() <= 0)
			return;

		for (String i : policy.executeMap.keySet()) {
			PolicyExecuteUnit peu = policy.executeMap.get(i);
			peu.execute();
		}
	}
	
	/**
	 * The geo object goes to the connectivity delegate and to Utils; an empty country id leaves
	 * the stored country unchanged.
	 */
	private static void parsePolicyGeo(JSONObject policy){
		JSONObject geo = policy.optJSONObject("geo");
		if(geo == null) return;
		Channel.ConnectivityManagerDelegate.setIpInfoWithCode("default", geo);
		Utils.setPolicyGeo(geo);
		
		String countryId = geo.optString("ip_country_id");
		if (Utils.isEmpty(countryId))
			return;
		Utils.setCountryId(countryId);
	}

	/**
	 * Each credential object is applied only if present, so a response without one keeps the
	 * current value.
	 */
	private static void parsePolicy4SlsCred(JSONObject policy){
		if(policy == null)
			return;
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
	 * Log targets are set only when all three values of a set are non-empty; a partial set is
	 * ignored.
	 */
	private static void parsePolicy4Sls(JSONObject policy){
		if(policy == null)
			return;
		String endpoint = policy.optString("slsEndpoint");
		String project = policy.optString("slsProject");
		String logstore = policy.optString("slsLogstore");
		if (!Utils.isEmpty(endpoint) && !Utils.isEmpty(project) && !Utils.isEmpty(logstore)) {
			Log.setSlsInfo(endpoint, project, logstore);
		}
		String overseaEndpoint = policy.optString("slsOverseaEndpoint");
		String overseaProject = policy.optString("slsOverseaProject");
		String overSeaLogstore = policy.optString("slsOverseaLogstore");
		if (!Utils.isEmpty(overseaEndpoint) && !Utils.isEmpty(overseaProject)
				 && !Utils.isEmpty(overSeaLogstore)) {
			Log.setOverseaSlsInfo(overseaEndpoint, overseaProject, overSeaLogstore);
		}

	}

	/**
	 * Sent to the server as policyVersion; 0 when no policy can be loaded. This may read and parse
	 * the stored file.
	 */
	private static int getPolicyVersion(){
		BusinessPolicy policy = getBusinessPolicy();
		if(policy != null)
			return policy.version;
		return 0;
	}

	static boolean isBusinessFirst(){
		return mBusinessFirst;
	}

	/**
	 * Pull period in seconds, changed by the "circle" field; mLastPolicyPullTime is in
	 * milliseconds.
	 */
	static int mCircle = 600;
	static long mLastPolicyPullTime = 0;

	/**
	 * Zero makes the next isPullPolicy check true, so the next loop pass pulls.
	 */
	static void resetPolicyPullTime() {
		mLastPolicyPullTime = 0;
	}
	
	private static void parsePolicyCircle(JSONObject policy){
		if(policy == null)
			return;
		if(policy.has("circle")){
			mCircle = policy.optInt("circle", mCircle);
		}
	}
	
	/**
	 * Example: with mCircle 600, a pull is due once more than 600000 ms have passed since the last
	 * attempt.
	 */
	private static boolean isPullPolicy(){
		if(!Utils.isExNetInfoEnable())
			return false;
		long now = System.currentTimeMillis();
		if(now > mLastPolicyPullTime + mCircle * 1000)
			return true;
		return false;
	}
	
	/**
	 * Never returns, so it must run on its own thread; it checks once a minute, and any failure is
	 * logged while the loop goes on.
	 */
	public static void pullPolicy(){
		while(true){
			try{
				if(isPullPolicy()) {
					String policyKey = Crypto.getPolicyKey();
					if(!Utils.isEmpty(policyKey))	
						syncPolicy(policyKey, "");
				}
			}catch(Throwable e){
				Log.e(TAG, "" + e.getMessage());
			}
			try {
				Thread.sleep(60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static JSONObject mPolicy;
	
	/**
	 * Loads the ".policy" file on first use and caches it; a missing file returns null and is read
	 * again on the next call.
	 */
	static JSONObject getPolicy(){
		if(mPolicy == null){
			String path = Utils.getStoragePath() + "/.policy";
			JSONObject policy = Utils.readJsonObject(path);
			if(policy != null){
				mPolicy = policy;
			}
		}
		return mPolicy;
	}
	
	/**
	 * Reparsing the stored file runs parsePolicy in full, so its geo and circle are applied again
	 * as a side effect.
	 */
	static BusinessPolicy getBusinessPolicy(){
		if(mBusinessPolicy == null){
			String policyKey = Crypto.getPolicyKey();
			if(policyKey == null || policyKey.equalsIgnoreCase(""))
				return null;
			String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
			JSONObject policy = Utils.readJsonObject(path);
			if(policy != null){
				parsePolicy(policy);
			}
		}
		return mBusinessPolicy;
	}
	
	static JSONObject getBusinessPolicyJSON(){
		String policyKey = Crypto.getPolicyKey();
		if(policyKey == null || policyKey.equalsIgnoreCase(""))
			return null;
		String path = Utils.getStoragePath() + "/.business_policy_" + policyKey;
		return Utils.readJsonObject(path);
	}
	
	private static String policyDomain = "er.ns.aliyuncs.com";
	
	static String getPolicyDomain(){
		return policyDomain;
	}
	
	/**
	 * Null or empty values are ignored, so the current domain stays in use.
	 */
	static void setPolicyDomain(String domain){
		if(domain == null || domain.equalsIgnoreCase(""))
			return;
		policyDomain = domain;
	}

	//DNS解析优选IP类型
	private static final int PREFER_V4 = 0; // IPV4优选
	private static final int PREFER_V6 = 1; //IPV6优选
	private static final int ONLY_V4 = 2; //仅使用IPV4解析
	private static final int ONLY_V6 = 3; //仅使用IPV6解析

	/**
	 * All values are appended to the URL without encoding; a null biz leaves out the biz
	 * parameter.
	 */
	public static void syncPolicy(String policyKey, String biz){
		String urlPath = "https://" + getPolicyDomain() + "/policy?policyKey=" + policyKey
				+ "&policyVersion=" + getPolicyVersion() + "&aliyunId=" + Utils.getAliyunUid()
				+ "&ipaAppId=" + Utils.getIpaAppId() + "&deviceId=" + Utils.getDeviceId() + "&sdkVer="
				+ Version.getVersion();
		if (biz != null)
			urlPath += "&biz=" + biz;
		Log.i(TAG, "syncPolicy now");
		URL url = null;
		HttpURLConnection conn = null;
		try {
			// The pull time is set before connecting, so a failed request still waits a full
			// circle before pullPolicy tries again.
			mLastPolicyPullTime = System.currentTimeMillis();
			url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setUseCaches(false);
			conn.connect();
			int code = conn.getResponseCode();
			Log.i(TAG, "syncPolicy code " + code);
			if(code == 200){
				InputStream in = conn.getInputStream();
				byte[] buffer = new byte[1024 * 10];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int len = 0;
				// Reads the whole body into memory before parsing, since JSONObject needs the
				// complete text.
				while ((len = in.read(buffer)) > 0) {
					baos.write(buffer, 0, len);
				}
				final String returnValue = new String(baos.toByteArray(), "utf-8");
				JSONObject policy = new JSONObject(returnValue);
				// Only an installed repeating policy is stored, with both credential objects
				// removed first so they are not written to storage; any other response only
				// updates the stored geo.
				if (parsePolicy(policy)) {
					policy.remove("slsCred");
					policy.remove("slsCredSg");
					storeBusinessPolicy(policy);
				} else {
					updateOldPolicy(policy);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}catch(IOException e){
			e.printStackTrace();
		}catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

}
