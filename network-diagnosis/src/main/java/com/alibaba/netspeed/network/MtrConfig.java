/*
 * Parameters of an MTR probe: the target domain, maxTtl, maxPaths, and the inherited maxTimes,
 * timeout, callback and context. protocol starts as "all".
 */
package com.alibaba.netspeed.network;

public class MtrConfig extends DetectConfig {
    public int maxTtl;
    public int maxPaths;
    /**
     * "icmp", "udp" or "all" (both, each its own task and result).
     */
    public String protocol = "all";

    public MtrConfig(String taskId, String domain, int maxTtl, int maxPaths, int maxTimes, int timeout, DetectCallback callback, Object context) {
        this.taskId = taskId;
        this.domain = domain;
        this.maxTtl = maxTtl;
        this.maxPaths = maxPaths;
        this.maxTimes = maxTimes;
        this.timeout = timeout;
        this.callback = callback;
        this.context = context;
    }
}
