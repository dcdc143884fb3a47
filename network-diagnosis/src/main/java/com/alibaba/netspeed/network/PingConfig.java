/*
 * Configures an ICMP ping probe. The short constructor keeps the default payload size, and the
 * long one chains to it and then replaces the size.
 */
package com.alibaba.netspeed.network;

public class PingConfig extends DetectConfig {
    /**
     * Used whenever the constructor without a size is chosen.
     */
    private int size = 64;

    public PingConfig(String taskId, String domain, int maxTimes, int timeout, DetectCallback callback, Object context) {
        this.taskId = taskId;
        this.domain = domain;
        this.maxTimes = maxTimes;
        this.timeout = timeout;
        this.callback = callback;
        this.context = context;
    }

    public PingConfig(String taskId, String domain, int size, int maxTimes, int timeout, DetectCallback callback, Object context) {
        this(taskId, domain, maxTimes, timeout, callback, context);
        this.size = size;
    }

    /**
     * Bytes of ICMP payload in each echo request.
     */
    public int getSize() {
        return size;
    }
}
