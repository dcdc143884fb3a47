/*
 * Sends log messages to a registered Logger when one is set, otherwise to android.util.Log, and
 * pushes report messages to an SLS LogProducerClient. Two static sets of endpoint, project,
 * logstore and credentials are kept, and Utils.isOversea() picks the active one each time it is
 * read. initSlsConfig builds the shared LogProducerConfig and then calls updateLogClient, which
 * applies the active set and swaps in a new client. The setters store their values but rebuild the
 * client only when they change the active set.
 */
package com.alibaba.netspeed.network;

import android.content.Context;

import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;

import org.json.JSONObject;

public class Log {

    /**
     * Set by register; while non-null it receives all d, i, w, e and report output instead of
     * android.util.Log and SLS.
     */
    private static Logger mLogger;

    public static void register(Logger logger) {
	mLogger = logger;
    }

    public static void d(String TAG, String msg) {
        // Null messages are dropped before either sink sees them; i, w, e and report do the same.
        if (null == msg) {
            return ;
        }
        if (mLogger != null) {
            mLogger.debug(TAG, msg);
        }else {
            android.util.Log.d(TAG, msg);
        }
    }

    public static void i(String TAG, String msg) {
        if (null == msg) {
            return ;
        }
        if (mLogger != null) {
            mLogger.info(TAG, msg);
        }else {
            android.util.Log.i(TAG, msg);
        }
    }

    static native void setCred(Object cred);

    public static void w(String TAG, String msg) {
        if (null == msg) {
            return ;
        }
        if (mLogger != null) {
            mLogger.warm(TAG, msg);
        }else {
            android.util.Log.w(TAG, msg);
        }
    }

    public static void e(String TAG, String msg) {
        if (null == msg) {
            return ;
        }
        if (mLogger != null) {
            mLogger.error(TAG, msg);
        }else {
            android.util.Log.e(TAG, msg);
        }
    }
    
    
    static String mEndpoint = "https://cn-hangzhou.log.aliyuncs.com";
    static String mProject = "ipa-business";
    static String mLogstore = "ipa-business-raw";

    static String mOverseaEndpoint = "https://ap-southeast-1.log.aliyuncs.com";
    static String mOverseaProject = "ipa-business-sg";
    static String mOverseaLogstore = "ipa-business-raw";
    
    static String mAccessKeyId;
    static String mAccessKeySecret;
    static String mSecurityToken;

    
    static String mOverseaAccessKeyId;
    static String mOverseaAccessKeySecret;
    static String mOverseaSecurityToken;
    static LogProducerConfig logConfig;
    static LogProducerClient logClient;
    static void setSlsInfo(String endpoint, String project, String logstore) {
    	// Identical values return early, so repeated calls with the same target never rebuild the
    	// client.
    	if (mEndpoint.equals(endpoint) && mProject.equals(project) && mLogstore.equals(logstore)) {
			return;
		}
		mEndpoint = endpoint;
		mProject = project;
		mLogstore = logstore;
    	// The client is rebuilt only when this set is active (Utils.isOversea() false); otherwise
    	// the values are stored until updateLogClient next runs.
    	if (!Utils.isOversea()) {
			updateLogClient();
		}
    }
    static void setOverseaSlsInfo(String endpoint, String project, String logstore) {
    	if (mOverseaEndpoint.equals(endpoint) && mOverseaProject.equals(project) && mOverseaLogstore.equals(logstore)) {
			return;
		}
    	mOverseaEndpoint = endpoint;
		mOverseaProject = project;
		mOverseaLogstore = logstore;
    	// Mirror of setSlsInfo: this set is applied only while Utils.isOversea() is true.
    	if (Utils.isOversea()) {
			updateLogClient();
		}
    }
    
    static void setSlsCred(JSONObject object) {
    	String keyId = object.optString("AccessKeyId");
    	String keySecret = object.optString("AccessKeySecret");
    	String token = object.optString("SecurityToken");
		if (keyId == null || keySecret == null || token == null) {
			return ;
		}
    	mAccessKeyId = keyId;
    	mAccessKeySecret = keySecret;
    	mSecurityToken = token;
    	 if (!Utils.isOversea()) {
			updateLogClient();
		}
    }
    static void setOverseaCred(JSONObject object) {
    	String keyId = object.optString("AccessKeyId");
    	String keySecret = object.optString("AccessKeySecret");
    	String token = object.optString("SecurityToken");
		if (keyId == null || keySecret == null || token == null) {
			return ;
		}
    	mOverseaAccessKeyId = keyId;
    	mOverseaAccessKeySecret = keySecret;
    	mOverseaSecurityToken = token;
    	if (Utils.isOversea()) {
			updateLogClient();
		}
    }
    /**
     * If the LogProducerConfig constructor throws, logConfig stays null, and updateLogClient and
     * report try again on their next call.
     */
    static void initSlsConfig(Context context) {
		String endpoint;
		String project;
		String logstore;
		endpoint = Utils.isOversea() ? mOverseaEndpoint : mEndpoint;
		project = Utils.isOversea() ? mOverseaProject : mProject;
		logstore = Utils.isOversea() ? mOverseaLogstore : mLogstore;
		try {
			logConfig = new LogProducerConfig(context);
		} catch (LogProducerException e) {
			e.printStackTrace();

			return;
		}
		logConfig.setEndpoint(endpoint);
		logConfig.setProject(project);
		logConfig.setLogstore(logstore);
		logConfig.setTopic("ipa-business");
		logConfig.addTag("ipa", "Android");
		// Packet limits are 1024*1024 = 1 MiB of log bytes, 1024 logs and a 3000 ms timeout; the
		// buffer is capped at 64*1024*1024 = 64 MiB.
		logConfig.setPacketLogBytes(1024 * 1024);
		logConfig.setPacketLogCount(1024);
		logConfig.setPacketTimeout(3000);
		logConfig.setMaxBufferLimit(64 * 1024 * 1024);
		logConfig.setSendThreadCount(1);
		logConfig.setPersistent(1);
		// Persisted data lives under the app files directory, up to 10 files of 1 MiB each and
		// 64*1024 = 65536 logs.
		logConfig.setPersistentFilePath(context.getFilesDir() + "/.ipa_log.dat");
		logConfig.setPersistentForceFlush(0);
		logConfig.setPersistentMaxFileCount(10);
		logConfig.setPersistentMaxFileSize(1024 * 1024);
		logConfig.setPersistentMaxLogCount(64 * 1024);
		// logConfig is set by now, so updateLogClient skips its own init and goes straight to
		// building the client.
		updateLogClient();
	}
   /**
    * Can be called before any init: it builds the config first, then reapplies the active
    * endpoint, project and logstore on every call.
    */
   public static void updateLogClient() {
	   	if (logConfig == null) {
	   		initSlsConfig(Utils.getApplication().getApplicationContext());
		}
		// The config could not be built, so there is nothing to update.
		if (logConfig == null) {
			return;
		}
		logConfig.setEndpoint(Utils.isOversea() ? mOverseaEndpoint : mEndpoint);
		logConfig.setProject(Utils.isOversea() ? mOverseaProject : mProject);
		logConfig.setLogstore(Utils.isOversea() ? mOverseaLogstore : mLogstore);
		if (Utils.isOversea()) {
			// Credentials are reset only when all three values are non-empty; otherwise the config
			// keeps the ones it already holds.
			if (!Utils.isEmpty(mOverseaAccessKeyId) && !Utils.isEmpty(mOverseaAccessKeySecret) &&!Utils.isEmpty(mOverseaSecurityToken)) {
				logConfig.resetSecurityToken(mOverseaAccessKeyId, mOverseaAccessKeySecret, mOverseaSecurityToken);
				Log.d("logger-debug","set oversea ak sk token ");
			}
		}else {
			if (!Utils.isEmpty(mAccessKeyId) && !Utils.isEmpty(mAccessKeySecret) &&!Utils.isEmpty(mSecurityToken)) {
				logConfig.resetSecurityToken(mAccessKeyId, mAccessKeySecret, mSecurityToken);
				Log.d("logger-debug","set ak sk token ");
			}
		}
		try {
			// Each call replaces the previous client, which is destroyed; report() uses whichever
			// one is current.
			LogProducerClient oldClient = logClient;
			logClient = new LogProducerClient(logConfig);
			Log.d("logger-debug","new logClient");
			// The old client is destroyed only after the new one is built, so a failing
			// constructor leaves the previous client in use.
			if (oldClient != null) {
				oldClient.destroyLogProducer();
			}
		} catch (LogProducerException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * A registered Logger takes every report; without one, a message reaches SLS only when
     * Utils.isExNetInfoEnable() is true.
     */
    public static void report(Object instance, String msg) {
    	if (null == msg) {
    		return ;
    	}
    	if (mLogger != null) {
    		mLogger.report(instance, msg);
    	}else if (Utils.isExNetInfoEnable())  {
    		// The client is built lazily on the first report; if that fails the message is dropped
    		// rather than queued.
    		if (logClient == null) {
    			initSlsConfig(Utils.getApplication().getApplicationContext());
				if (logClient == null) {
					return;
				}
			}
    		com.aliyun.sls.android.producer.Log log = new com.aliyun.sls.android.producer.Log();
    		log.putContent("network_diagnosis", msg);
    		logClient.addLog(log, 1);
    	}
    }
}
