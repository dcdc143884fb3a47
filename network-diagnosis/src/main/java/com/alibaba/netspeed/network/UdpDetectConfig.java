/*
 * Holds the settings for one UDP probe: target domain and port, the payload to send, the attempt
 * count and timeout, and the callback with its caller context. Multi-port detection is always off.
 */
package com.alibaba.netspeed.network;

public class UdpDetectConfig extends DetectConfig{
    public String payload;
    public int port;
     String exType;
    public UdpDetectConfig(String taskId, String domain, int port, String payload, int maxTimes, int timeout, DetectCallback callback, Object context){
        this.taskId = taskId;
        this.domain = domain;
        this.port = port;
        this.payload = payload;
        this.maxTimes = maxTimes;
        this.timeout = timeout;
        this.callback = callback;
        this.context = context;
        this.multiplePortsDetect = false;
    }


}
