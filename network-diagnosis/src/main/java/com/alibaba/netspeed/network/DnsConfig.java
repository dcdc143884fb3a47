/*
 * Configures one DNS query probe. The constructor copies the server, domain, record type, timeout,
 * callback and context into the fields, leaving maxTimes and every other inherited setting at
 * DetectConfig's own values.
 */
package com.alibaba.netspeed.network;

public class DnsConfig extends DetectConfig {
    /**
     * Name server address; empty means the network's own, allowed only after privacy is
     * authorized.
     */
    public String server;
    /**
     * Record type, "A" when empty.
     */
    public String type;

    public DnsConfig(String taskId, String server, String domain, String type, int timeout, DetectCallback callback, Object context) {
        this.taskId = taskId;
        this.server = server;
        this.domain = domain;
        this.type = type;
        this.timeout = timeout;
        this.callback = callback;
        this.context = context;
    }
}
