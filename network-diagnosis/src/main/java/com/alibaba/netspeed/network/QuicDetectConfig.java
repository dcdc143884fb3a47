/*
 * A UdpDetectConfig built with null in its payload position, which the existing comment says is
 * filled in at start.
 */
package com.alibaba.netspeed.network;

/**
 * The payload and exType are set when the probe starts (Diagnosis.startQuicDetectInner).
 */
public class QuicDetectConfig extends UdpDetectConfig {
    public QuicDetectConfig(String taskId, String domain, int port, int maxTimes, int timeout, DetectCallback callback, Object context) {
        super(taskId, domain, port, null, maxTimes, timeout, callback, context);
    }
}
