/*
 * Process-wide static store for SDK settings and device helpers: app key, a device id kept in a
 * JSON file under the app's files directory, the Application handle, region and geo data, user
 * extension fields and the persistent-detection flag. Most file and network helpers reach the
 * Android context through getApplication, which falls back to reflection when storeApplication was
 * never called. The JSON file helpers back getDeviceId. The country id drives isOversea, and
 * setCountryId refreshes the log client when the region flips between CN and non-CN.
 */
package com.alibaba.netspeed.network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    static String appKey = null;

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        Utils.appKey = appKey;
    }

    /**
     * Returns the cached id if one is set. Otherwise it reads the id from "<storage
     * path>/.deviceId", or creates and persists a new one when the file is missing or unreadable,
     * then caches the result.
     */
    public static String getDeviceId(){
        String id = null;
        if(deviceId == null || deviceId.equalsIgnoreCase("") ){
            String path = getStoragePath() + "/.deviceId";
            try {

                JSONObject jsonObject = readJsonObject(path);
                if(jsonObject == null) {
                    jsonObject = new JSONObject();
                    // A random UUID has 36 characters including four dashes, so removing the
                    // dashes leaves a 32-character hex id.
                    id = UUID.randomUUID().toString();
                    id = id.replace("-", "");
                    jsonObject.put("deviceId", id);
                    storeJsonObject(jsonObject, path);
                }else{
                    id = jsonObject.getString("deviceId");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return id;
            }
            deviceId = id;
        }

        return deviceId;
    }

    public static void setDeviceId(String deviceId) {
        // Null or empty ids are ignored, so they cannot clear an id already held.
        if(deviceId == null || deviceId.equalsIgnoreCase("")) return;
        Utils.deviceId = deviceId;
    }



    /**
     * Nothing in this class sets the flag back to true, so disabling extra network info lasts for
     * the life of the process.
     */
    static void setDisableExNetInfo(){
        exNetInfoEnabled = false;
    }

    public static boolean isExNetInfoEnable(){
        return exNetInfoEnabled;
    }

    static boolean exNetInfoEnabled = true;
    static String deviceId = null;
    static Application mApplication;
    /**
     * A null argument is ignored, so a stored Application is never cleared here.
     */
    static void storeApplication(Application application){
        if(application != null){
            mApplication = application;
        }
    }
    public static Application getApplication(){
        if(mApplication != null) return mApplication;
        Application application = null;
        try {
            // Falls back to reflection on ActivityThread.currentActivityThread().getApplication()
            // and caches the result.
            Class clz = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = clz.getMethod("currentActivityThread");
            Object activityThread = currentActivityThread.invoke(null, (Object[]) null);
            Method getApplication = clz.getMethod("getApplication");
            application = (Application) getApplication.invoke(activityThread, (Object[]) null);
            mApplication = application;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // If any reflection step fails, the exception is printed and null is returned.
        // mApplication stays unset, so later calls try again.
        return application;
    }

    public static boolean canWriteSetting(){
        // Settings.System.canWrite exists only from API 23. Older versions always report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(getApplication().getApplicationContext());
        }
        return true;
    }

    public static String getStoragePath(){
        Application app = getApplication();
        // The result is "<app files dir>/.netspeed", the directory that holds the persisted JSON
        // files.
        return app.getApplicationContext().getFilesDir().getPath() + "/.netspeed";
    }

    public static void storeJsonObject(JSONObject json, String fullPath){
        if(json == null) return;
        try{
            String strJson = json.toString();
            File f = new File(fullPath);
            // Parent directories are created only when the file does not exist yet.
            if(!f.exists()) {
                File p = new File(f.getParent());
                if (p != null) {
                    p.mkdirs();
                    f.createNewFile();
                }
            }
            f.setWritable(true);

            // Opening the stream without append replaces the whole file with the UTF-8 bytes of
            // the JSON text.
            try (FileOutputStream fileOutputStream = new FileOutputStream(f)) {
                fileOutputStream.write(strJson.getBytes(Charset.forName("UTF-8")));
            }
        }catch (IOException e){
            android.util.Log.e("Utils", "storeJsonObject: "+e.getMessage()+"\n"+e.toString());
        }
    }

    public static JSONObject readJsonObject(String fullPath){
        File f = new File(fullPath);
        if(!f.exists()){
            return null;
        }

        // A missing file, an IO error and unparsable content all end with a null return, which
        // getDeviceId treats as "no stored id".
        try (FileInputStream fileInputStream = new FileInputStream(f)) {
            byte[] buffer = new byte[16*1024];
            fileInputStream.read(buffer);
            String str = new String(buffer, "UTF-8");
            return new JSONObject(str);
        }catch (IOException | JSONException e) {
            android.util.Log.e("Utils", "readJsonObject: "+e.getMessage()+"\n"+e.toString());
        }

        return null;
    }

    /**
     * A missing file is a no-op, and the result of delete is not checked.
     */
    public static  void deleteFile(String fullPath){
        File f = new File(fullPath);
        if(!f.exists()){
            return;
        }

        f.delete();
    }

    public static String getAPNType() {
        Application a = getApplication();
        Context context = a.getBaseContext();

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // "unknow" is returned when there is no active network, and it stays the result for any
        // type other than Wi-Fi or mobile.
        String netTypeStr = "unknow";
        if(info == null){
            return netTypeStr;
        }
        int nType = info.getType();

        android.util.Log.i("Diagnosis", "network type: "+ nType + " sub type "+ info.getSubtype());

        if(nType == ConnectivityManager.TYPE_WIFI){
            netTypeStr = "wifi";
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int nSubType = info.getSubtype();
            switch (nSubType){
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    netTypeStr = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    netTypeStr = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    netTypeStr = "4G";
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    netTypeStr = "5G";
                    break;
                // Any mobile subtype not listed above, including unknown ones, is reported as
                // "2G".
                default:
                    netTypeStr = "2G";
                    break;
            }
        }
        return netTypeStr;
    }

    private static String aliyunUid;
    private static String ipaAppId;
    static void saveAliyunUserInfo(String uid, String appId){
        aliyunUid = uid;
        ipaAppId = appId;
    }

    static String getAliyunUid(){ return aliyunUid;}
    static String getIpaAppId(){ return ipaAppId;}

    private static JSONObject userEx;
    /**
     * Copies each entry of the map into a fresh JSONObject as a string value.
     */
    static void setUserEx(Map<String, String> extension){
        try {
            JSONObject object = new JSONObject();
            for(String k: extension.keySet()){
                object.put(k, extension.get(k));
            }

            // The field is replaced only after every entry is copied. If anything throws, such as
            // a null map, the previous value is kept.
            userEx = object;
        }catch (Throwable t){
            t.printStackTrace();
        }
    }

    static JSONObject getUserEx(){
        return userEx;
    }

    /**
     * Defaults to "CN", so isOversea is false until another country id is set.
     */
    private static String countryId = "CN";

    /**
     * Each geo getter returns null when no policy geo was set or when its key is absent.
     */
    public static String getCoutryEn(){
        if(policyGeo != null){
            return policyGeo.optString("ip_country_en",null);
        }

        return null;
    }

    public static String getProvinceEn(){
        if(policyGeo != null){
            return policyGeo.optString("ip_region_en",null);
        }
        return null;
    }

    public static String getCityEn(){
        if(policyGeo != null){
            return policyGeo.optString("ip_city_en",null);
        }
        return null;
    }

    public static String getIspEn(){
        if(policyGeo != null){
            return policyGeo.optString("ip_isp_en",null);
        }

        return null;
    }
    /**
     * Null is ignored, so once a geo object is set it can only be replaced, not cleared.
     */
    public static void setPolicyGeo(JSONObject object){
        if(object != null){
            policyGeo = object;
        }
    }

    private static JSONObject policyGeo = null;

    private static String mSiteId;
    static void setCountryId(String id){
        if(id == null || id.equalsIgnoreCase("")) return;

        android.util.Log.d("ns-utils", "setCountryId: "+id+", old id:"+countryId);

        // Ids compare case-insensitively; the log client is refreshed only when the change crosses
        // between CN and non-CN. It runs after countryId changes, so it takes the new region.
        if(id != null && !id.equalsIgnoreCase(countryId)){
            // Example: old "CN", new "US" gives oversea true and isOversea() false, so crossed is
            // true and the log client is updated. Old "US", new "JP" only stores the id.
            boolean oversea = !id.equalsIgnoreCase("CN");
            boolean crossed = oversea != Utils.isOversea();
            countryId = id;
            if(crossed){
                com.alibaba.netspeed.network.Log.updateLogClient();
            }
        }
    }

    static String getCountryId(){
        return countryId;
    }

    /**
     * The comparison ignores case, so "cn" also counts as domestic.
     */
    static boolean isOversea(){
        return !countryId.equalsIgnoreCase("CN");
    }

    /**
     * A null string or a zero-length string counts as empty.
     */
    static boolean isEmpty(String str){
        return str == null || str.equalsIgnoreCase("");
    }

    static String getSiteId(){
        return mSiteId;
    }

    static void setSiteId(String siteId){
        mSiteId = siteId;
    }

    /**
     * Starts enabled, and the start and stop methods just toggle this flag for callers to read.
     */
    private static boolean persistentDetection = true;
    static void startPersistentDetection(){
        persistentDetection = true;
    }

    static void stopPersistentDetection(){
        persistentDetection = false;
    }

    static boolean isPersistentDetection(){
        return persistentDetection;
    }
}
