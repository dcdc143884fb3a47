/*
 * Stand-in for the SLS Android SDK's log record (com.aliyun.sls.android.producer.Log), which can't
 * be had here: it keeps the contents put into it.
 */
package com.aliyun.sls.android.producer;

import java.util.LinkedHashMap;
import java.util.Map;

public class Log {
    final Map<String, String> contents = new LinkedHashMap<>();

    public void putContent(String key, String value) {
        contents.put(key, value);
    }
}
