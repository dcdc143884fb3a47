/*
 * Routes tagged messages to a registered Logger, or to android.util.Log when none is registered,
 * and drops null messages. It also keeps two sets of log-service endpoint, project, logstore and
 * STS credentials, one domestic and one overseas. Utils.isOversea() picks which set configures the
 * shared LogProducerConfig and LogProducerClient. report sends data to the Logger, to the
 * log-service client, or to both, depending on the context's reportType. The client is built
 * lazily on the first report or update, and once it exists, any setter that changes the active
 * region's values rebuilds it.
 */
package com.alibaba.netspeed.network;

import android.content.Context;

import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;

import org.json.JSONObject;

public class Log {
  /**
   * Set by register. While it is null, every level falls back to android.util.Log and report skips
   * the Logger path.
   */
  private static Logger mLogger;

  public static void register(Logger logger) {
    mLogger = logger;
  }

  public static void d(String tag, String msg) {
    if (msg == null) {
      return;
    }
    if (mLogger != null) {
      mLogger.debug(tag, msg);
    } else {
      android.util.Log.d(tag, msg);
    }
  }

  public static void i(String tag, String msg) {
    if (msg == null) {
      return;
    }
    if (mLogger != null) {
      mLogger.info(tag, msg);
    } else {
      android.util.Log.i(tag, msg);
    }
  }

  static native void setCred(Object obj);

  public static void w(String tag, String msg) {
    if (msg == null) {
      return;
    }
    if (mLogger != null) {
      mLogger.warm(tag, msg);
    } else {
      android.util.Log.w(tag, msg);
    }
  }

  public static void e(String tag, String msg) {
    if (msg == null) {
      return;
    }
    if (mLogger != null) {
      mLogger.error(tag, msg);
    } else {
      android.util.Log.e(tag, msg);
    }
  }

  /**
   * Domestic defaults, which setSlsInfo replaces; the overseas set below is replaced by
   * setOverseaSlsInfo.
   */
  static String mEndpoint = "https://cn-hangzhou.log.aliyuncs.com";
  static String mProject = "ipa-business";
  static String mLogstore = "ipa-business-raw";
  static String mOverseaEndpoint = "https://ap-southeast-1.log.aliyuncs.com";
  static String mOverseaProject = "ipa-business-sg";
  static String mOverseaLogstore = "ipa-business-raw";

  /**
   * These stay null until setSlsCred or setOverseaCred runs, and updateLogClient applies a set
   * only when all three values in it are non-empty.
   */
  static String mAccessKeyId;
  static String mAccessKeySecret;
  static String mSecurityToken;

  static String mOverseaAccessKeyId;
  static String mOverseaAccessKeySecret;
  static String mOverseaSecurityToken;

  static LogProducerConfig logConfig;
  static LogProducerClient logClient;

  /**
   * Does nothing when all three values match. Otherwise it stores them and rebuilds the client
   * only if one exists and the domestic region is active; without a client, the next initSlsConfig
   * or updateLogClient reads the new values.
   */
  static void setSlsInfo(String endPoint, String project, String logStore) {
    if (!mEndpoint.equals(endPoint)
        || !mProject.equals(project)
        || !mLogstore.equals(logStore)) {
      mEndpoint = endPoint;
      mProject = project;
      mLogstore = logStore;
      if (logClient != null && !Utils.isOversea()) {
        updateLogClient();
      }
    }
  }

  /**
   * Overseas counterpart of setSlsInfo; it rebuilds only when a client exists and the overseas
   * region is active.
   */
  static void setOverseaSlsInfo(String endPoint, String project, String logStore) {
    if (!mOverseaEndpoint.equals(endPoint)
        || !mOverseaProject.equals(project)
        || !mOverseaLogstore.equals(logStore)) {
      mOverseaEndpoint = endPoint;
      mOverseaProject = project;
      mOverseaLogstore = logStore;
      if (logClient != null && Utils.isOversea()) {
        updateLogClient();
      }
    }
  }

  /**
   * Stores the three domestic STS values and rebuilds the client if one exists and the domestic
   * region is active.
   */
  static void setSlsCred(JSONObject obj) {
    String AccessKeyId = obj.optString("AccessKeyId");
    String AccessKeySecret = obj.optString("AccessKeySecret");
    String SecurityToken = obj.optString("SecurityToken");
    if (AccessKeyId == null || AccessKeySecret == null || SecurityToken == null) {
      return;
    }
    d("logger-debug", "setSlsCred");
    mAccessKeyId = AccessKeyId;
    mAccessKeySecret = AccessKeySecret;
    mSecurityToken = SecurityToken;
    if (logClient != null && !Utils.isOversea()) {
      updateLogClient();
    }
  }

  /**
   * Same as setSlsCred, but for the overseas credential set and region.
   */
  static void setOverseaCred(JSONObject obj) {
    String AccessKeyId = obj.optString("AccessKeyId");
    String AccessKeySecret = obj.optString("AccessKeySecret");
    String SecurityToken = obj.optString("SecurityToken");
    if (AccessKeyId == null || AccessKeySecret == null || SecurityToken == null) {
      return;
    }
    d("logger-debug", "setOverseaCred");
    mOverseaAccessKeyId = AccessKeyId;
    mOverseaAccessKeySecret = AccessKeySecret;
    mOverseaSecurityToken = SecurityToken;
    if (logClient != null && Utils.isOversea()) {
      updateLogClient();
    }
  }

  /**
   * Builds logConfig for the active region and ends by calling updateLogClient to create the
   * client. If the config constructor throws, nothing is assigned and no client is built.
   */
  static void initSlsConfig(Context context) {
    String endpoint = Utils.isOversea() ?
        mOverseaEndpoint :
        mEndpoint;
    String project = Utils.isOversea() ?
        mOverseaProject :
        mProject;
    String logstore = Utils.isOversea() ?
        mOverseaLogstore :
        mLogstore;
    LogProducerConfig config = null;
    try {
      config = new LogProducerConfig(context);
    } catch (LogProducerException e) {
      e.printStackTrace();
      return;
    }
    // logConfig is assigned before updateLogClient runs, which keeps updateLogClient from calling
    // back into this method.
    logConfig = config;
    config.setEndpoint(endpoint);
    config.setProject(project);
    config.setLogstore(logstore);
    config.setTopic("ipa-business");
    config.addTag("ipa", "Android");

    // 设置发送日志的触发条件
    config.setPacketLogBytes(1024 * 1024);          // 1MB
    config.setPacketLogCount(1024);                 // 1024条
    config.setPacketTimeout(3000);                  // 3000ms
    config.setMaxBufferLimit(64 * 1024 * 1024);     // 64MB
    config.setSendThreadCount(1);                   // 线程池最大线程数
    // 设置持久化缓存的参数
    config.setPersistent(1);                        // 是否开启持久化缓存
    // The persistent cache file sits in the app's internal files directory.
    config.setPersistentFilePath(context.getFilesDir() + "/.ipa_log.dat");
    config.setPersistentForceFlush(0);              // 是否每次写入缓存都落盘
    config.setPersistentMaxFileCount(10);            // 最大文件数
    config.setPersistentMaxFileSize(1024 * 1024);    // 1MB
    config.setPersistentMaxLogCount(65536);         // 最大日志条数

    // 用日志服务配置的STS信息初始化旁路客户端
    updateLogClient();
  }

  /**
   * Reapplies endpoint, project, logstore and credentials for the current region, then replaces
   * logClient with a new one and destroys the old one.
   */
  public static void updateLogClient() {
    if (logConfig == null) {
      initSlsConfig(Utils.getApplication().getApplicationContext());
    }
    // The config could not be built, so there is nothing to update.
    if (logConfig == null) {
      return;
    }
    logConfig.setEndpoint(
        Utils.isOversea() ?
            mOverseaEndpoint :
            mEndpoint);
    logConfig.setProject(
        Utils.isOversea() ?
            mOverseaProject :
            mProject);
    logConfig.setLogstore(
        Utils.isOversea() ?
            mOverseaLogstore :
            mLogstore);
    // Credentials are reset only when all three for the active region are non-empty; otherwise the
    // config keeps whatever token it already had.
    if (Utils.isOversea()) {
      if (!Utils.isEmpty(mOverseaAccessKeyId)
          && !Utils.isEmpty(mOverseaAccessKeySecret)
          && !Utils.isEmpty(mOverseaSecurityToken)) {
        logConfig.resetSecurityToken(mOverseaAccessKeyId, mOverseaAccessKeySecret, mOverseaSecurityToken);
        d("logger-debug", "set oversea ak sk token ");
      }
    } else {
      if (!Utils.isEmpty(mAccessKeyId)
          && !Utils.isEmpty(mAccessKeySecret)
          && !Utils.isEmpty(mSecurityToken)) {
        logConfig.resetSecurityToken(mAccessKeyId, mAccessKeySecret, mSecurityToken);
        d("logger-debug", "set ak sk token ");
      }
    }
    // If creation fails, the previous logClient remains in use; else the previous one is destroyed.
    try {
      LogProducerClient oldClient = logClient;
      logClient = new LogProducerClient(logConfig);
      d("logger-debug", "new logClient");
      if (oldClient != null) {
        oldClient.destroyLogProducer();
      }
    } catch (LogProducerException e) {
      e.printStackTrace();
    }
  }

  /**
   * A JSONObject context's reportType picks the destination. "default" sends to the registered
   * Logger only; it also applies when the type is absent or empty or the context is not a
   * JSONObject. "all" sends to both, and any other value sends to the log-service client only.
   * With no Logger registered, "default" also falls through to the client.
   */
  public static void report(Object context, String data) {
    if (data == null) {
      return;
    }
    String reportType = null;
    if (context != null && context instanceof JSONObject) {
      JSONObject runTimeContext = (JSONObject)context;
      reportType = runTimeContext.optString("reportType");
    }
    if (reportType == null || reportType.equalsIgnoreCase("")) {
      reportType = "default";
    }
    if (reportType.equalsIgnoreCase("default") || reportType.equalsIgnoreCase("all")) {
      if (mLogger != null) {
        mLogger.report(context, data);
        if (reportType.equalsIgnoreCase("default")) {
          return;
        }
      }
    }

    // 如果logClient为空，用日志服务配置的STS信息初始化旁路客户端
    if (logClient == null) {
      // Makes one attempt to build the config and client, and if that still leaves no client, the
      // data is dropped.
      initSlsConfig(Utils.getApplication().getApplicationContext());
      if (logClient == null) {
        return;
      }
    }
    final com.aliyun.sls.android.producer.Log log = new com.aliyun.sls.android.producer.Log();
    // Each report becomes one log-service entry whose single field, network_diagnosis, holds the
    // raw data string.
    log.putContent("network_diagnosis", data);
    logClient.addLog(log, 1);

  }
}
