package com.alibaba.netspeed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void pingReachesTheCallbackThroughNotify() throws Exception {
        Diagnosis.enableDebug(true);
        Behind.Results results = new Behind.Results();
        PingConfig config = new PingConfig("task-ping", "127.0.0.1", 3, 1000, results, null);
        String key = Behind.register(config);
        Behind.call("startPing", key, config.taskId, -1L, "wifi", config.domain, config.getSize(), config.maxTimes, config.timeout, config.interval, config.prefer);
        JSONObject r = results.next(10);
        System.out.println(r.toString(2));
        assertEquals("ping", r.getString("method"));
        assertTrue(r.getDouble("avg") >= 0);
    }
}
