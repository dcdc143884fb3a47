package com.alibaba.netspeed.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Policies and commands that handleMessage takes, and the gates that doTask and executePolicy
 * keep.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    private static int version = (int) (System.currentTimeMillis() / 1000);
    private final List<String> debug = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        Utils.storeApplication(RuntimeEnvironment.getApplication());
        Log.register(new Logger() {
            public void debug(String tag, String msg) { debug.add(msg); }
            public void info(String tag, String msg) { debug.add(msg); }
            public void warm(String tag, String msg) { }
            public void error(String tag, String msg) { }
            public void report(Object context, String msg) { }
        });
    }

    @After
    public void tearDown() {
        Log.register(null);
    }

    /** A periodic policy that lets this device through every gate; stored under a new version. */
    static JSONObject periodicPolicy() throws Exception {
        JSONObject policy = new JSONObject()
                .put("type", "policy")
                .put("switch", "on")
                .put("periodicity", true)
                .put("version", ++version)
                .put("whitelist", new JSONArray().put(Utils.getDeviceId()))
                .put("ratio", 0)
                .put("interval", 0)
                .put("methods", new JSONArray())
                .put("destination", new JSONArray());
        return policy;
    }

    static JSONObject oneShotPolicy(String method, String host) throws Exception {
        return new JSONObject()
                .put("type", "policy")
                .put("periodicity", false)
                .put("methods", new JSONArray().put(method))
                .put("destination", new JSONArray().put(new JSONObject().put("ips", new JSONArray().put(host))));
    }

    private boolean executed(String method) {
        return debug.contains("executeDetect: method=" + method + ", detectAll=true");
    }

    @Test
    public void persistentDetectionSuspendsAndResumesPolicyExecution() throws Exception {
        Diagnosis.handleMessage(null, "policy", periodicPolicy().toString());
        PersistentDetection detection = Diagnosis.startPersistentDetection();

        detection.suspend();
        Diagnosis.handleMessage(null, "policy", oneShotPolicy("mtr", "127.0.0.1").toString());
        assertFalse(executed("mtr"));

        detection.resume();
        Diagnosis.handleMessage(null, "policy", oneShotPolicy("mtr", "127.0.0.1").toString());
        assertTrue(executed("mtr"));
    }
}
