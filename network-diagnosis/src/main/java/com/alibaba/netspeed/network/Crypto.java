/*
 * Every call to verifySDKSecretKey logs an error and returns false, and refreshSecretKey gives the
 * same answer. getPolicyKey always returns null.
 */
package com.alibaba.netspeed.network;

/**
 * The licence check. The secret key format and its verification belong to the service and are
 * not known here, so every key is refused: nothing is marked valid (Policy.appValid() stays 0,
 * and startDetect refuses each probe with -90002) and no policy key is given out.
 */
class Crypto {
    private static final String TAG = "ns-crypto";

    static boolean verifySDKSecretKey(String secretKey) {
        Log.e(TAG, "verifySDKSecretKey: secret key refused");
        return false;
    }

    static boolean refreshSecretKey(String secretKey) {
        return verifySDKSecretKey(secretKey);
    }

    /**
     * Known only from a verified secret key, so always null.
     */
    static String getPolicyKey() {
        return null;
    }
}
