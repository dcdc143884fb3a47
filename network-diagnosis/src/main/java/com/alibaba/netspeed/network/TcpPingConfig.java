/*
 * Parameters of a TCP connect ping: the target domain and port, the inherited maxTimes and
 * timeout, and the callback and context.
 */
package com.alibaba.netspeed.network;

public class TcpPingConfig extends DetectConfig {
    public int port;

    public TcpPingConfig(String taskId, String domain, int port, int maxTimes, int timeout, DetectCallback callback, Object context) {
        this.taskId = taskId;
        this.domain = domain;
        this.port = port;
        this.maxTimes = maxTimes;
        this.timeout = timeout;
        this.callback = callback;
        this.context = context;
    }
}
