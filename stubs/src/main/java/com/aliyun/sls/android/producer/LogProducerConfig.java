/*
 * Stand-in for the SLS Android SDK's LogProducerConfig, which can't be had here: it keeps the
 * settings that the library gives it. Only the persistent file path, the destination, the topic,
 * the tags and the access key id are used by the stand-in client; the sending limits are kept
 * and not used.
 */
package com.aliyun.sls.android.producer;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerConfig {
    String endpoint;
    String project;
    String logstore;
    String topic;
    final Map<String, String> tags = new LinkedHashMap<>();
    String persistentFilePath;
    String accessKeyId;
    String accessKeySecret;
    String securityToken;
    int packetLogBytes;
    int packetLogCount;
    int packetTimeout;
    int maxBufferLimit;
    int sendThreadCount;
    int persistent;
    int persistentForceFlush;
    int persistentMaxFileCount;
    int persistentMaxFileSize;
    int persistentMaxLogCount;

    public LogProducerConfig(Context context) throws LogProducerException {
        if (context == null) {
            throw new LogProducerException("context is null");
        }
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setLogstore(String logstore) {
        this.logstore = logstore;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public void setPacketLogBytes(int bytes) {
        packetLogBytes = bytes;
    }

    public void setPacketLogCount(int count) {
        packetLogCount = count;
    }

    public void setPacketTimeout(int timeout) {
        packetTimeout = timeout;
    }

    public void setMaxBufferLimit(int limit) {
        maxBufferLimit = limit;
    }

    public void setSendThreadCount(int count) {
        sendThreadCount = count;
    }

    public void setPersistent(int persistent) {
        this.persistent = persistent;
    }

    public void setPersistentFilePath(String path) {
        persistentFilePath = path;
    }

    public void setPersistentForceFlush(int forceFlush) {
        persistentForceFlush = forceFlush;
    }

    public void setPersistentMaxFileCount(int count) {
        persistentMaxFileCount = count;
    }

    public void setPersistentMaxFileSize(int size) {
        persistentMaxFileSize = size;
    }

    public void setPersistentMaxLogCount(int count) {
        persistentMaxLogCount = count;
    }

    public void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
    }
}
