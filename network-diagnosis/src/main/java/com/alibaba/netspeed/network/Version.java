/*
 * Reports the library version and build time, both implemented in native code.
 */
package com.alibaba.netspeed.network;

public class Version {
    public static native String getVersion();
    public static native String getBuildTime();
}
