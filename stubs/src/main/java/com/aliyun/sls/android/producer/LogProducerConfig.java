/*
 * Stand-in for the SLS Android SDK's LogProducerConfig, which can't be had here: it keeps the
 * persistent file path, the destination, the topic, the tags and the access key id, which the
 * stand-in client writes. Nothing is sent, so the sending and cache limits are taken and ignored.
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
    }

    public void setPacketLogCount(int count) {
    }

    public void setPacketTimeout(int timeout) {
    }

    public void setMaxBufferLimit(int limit) {
    }

    public void setSendThreadCount(int count) {
    }

    public void setPersistent(int persistent) {
    }

    public void setPersistentFilePath(String path) {
        persistentFilePath = path;
    }

    public void setPersistentForceFlush(int forceFlush) {
    }

    public void setPersistentMaxFileCount(int count) {
    }

    public void setPersistentMaxFileSize(int size) {
    }

    public void setPersistentMaxLogCount(int count) {
    }

    /**
     * Only the key id is kept here: the secret and token are dropped, whereas the SDK's config
     * takes all three for signing.
     */
    public void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
    }
}
