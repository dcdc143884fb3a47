/*
 * Stand-in for the SLS Android SDK's LogProducerClient, which can't be had here. The log service
 * can't be reached, so nothing is sent: each added log is appended, with the destination, topic,
 * tags and access key id of its config, as one JSON line to the config's persistent file. A
 * destroyed client takes no more logs.
 */
package com.aliyun.sls.android.producer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class LogProducerClient {
    private final LogProducerConfig config;
    private boolean destroyed;

    public LogProducerClient(LogProducerConfig config) throws LogProducerException {
        if (config == null || config.persistentFilePath == null) {
            throw new LogProducerException("no persistent file");
        }
        this.config = config;
    }

    /**
     * The flush argument is ignored, and nothing is returned, while the SDK's addLog returns a
     * LogProducerResult.
     */
    public synchronized void addLog(Log log, int flush) {
        if (destroyed) {
            return;
        }
        try {
            JSONObject line = new JSONObject();
            line.put("endpoint", config.endpoint);
            line.put("project", config.project);
            line.put("logstore", config.logstore);
            line.put("topic", config.topic);
            line.put("tags", new JSONObject(config.tags));
            line.put("accessKeyId", config.accessKeyId);
            line.put("contents", new JSONObject(log.contents));
            File file = new File(config.persistentFilePath);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void destroyLogProducer() {
        destroyed = true;
    }
}
