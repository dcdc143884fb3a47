/*
 * Pulls policies over HTTPS from a local server that records each request URI and answers with a
 * code and body the test sets. setUp swaps the process-wide default SSL socket factory for one
 * that trusts the local certificate and points the policy domain at the server. tearDown restores
 * the factory, deletes the stored policy and stops the server. The tests check the request query,
 * the geo and credentials applied to Utils and Log, what is written to the business policy file,
 * the once action, and the actions that delete the stored policy.
 */
package com.alibaba.netspeed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Policy.syncPolicy against a local HTTPS server that setPolicyDomain points at. The key is
 * passed straight to syncPolicy: Crypto gives none, that is the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyPullTest {
    private static final String KEY = "local-policy-key";
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Behind.RecordingLogger logger = new Behind.RecordingLogger();
    /**
     * volatile because the test thread sets code and answer while the server's handler thread
     * reads them.
     */
    private volatile int code = 200;
    private volatile String answer = "{}";
    private HttpsServer server;
    private SSLSocketFactory defaultFactory;

    @Before
    public void setUp() throws Exception {
        Utils.storeApplication(RuntimeEnvironment.getApplication());
        // init comes first so the device id and settings that syncPolicy sends are in place.
        Diagnosis.init("any-secret-key", null, null, null);
        server = LocalServers.https(exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The pull opens its connection with the default socket factory, so the factory is swapped
        // for one that trusts the local certificate. tearDown restores the saved one.
        HttpsURLConnection.setDefaultSSLSocketFactory(LocalServers.clientContext.getSocketFactory());
        Diagnosis.setPolicyDomain("127.0.0.1:" + server.getAddress().getPort());
        Log.register(logger);
    }

    @After
    public void tearDown() {
        // Deleting the stored policy means the next test's first pull starts without one and sends
        // no stored version.
        Policy.deletePolicy();
        Log.register(null);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        server.stop(0);
    }

    private static JSONObject geo(String city) throws Exception {
        return new JSONObject().put("ip_country_en", "China").put("ip_region_en", "Zhejiang")
                .put("ip_city_en", city).put("ip_isp_en", "Telecom").put("ip_country_id", "CN");
    }

    private static JSONObject destination(String target) throws Exception {
        // Ratio 1000 and a single target make each destination in these answers apply to this
        // device.
        return new JSONObject().put("target", new JSONArray().put(target)).put("ratio", 1000).put("interval", 600);
    }

    private static JSONObject cred(String id) throws Exception {
        return new JSONObject().put("AccessKeyId", id).put("AccessKeySecret", "secret").put("SecurityToken", "token");
    }

    /**
     * One answer with every part the pull reads: the update action, geo, the refresh period
     * circle, both credential sets and a periodic business policy at version 7.
     */
    private JSONObject periodicAnswer() throws Exception {
        JSONObject business = new JSONObject().put("periodicity", true).put("version", 7)
                .put("destination", new JSONArray().put(destination("tcp://127.0.0.1:80")));
        return new JSONObject().put("action", "update").put("geo", geo("Hangzhou")).put("circle", 300)
                .put("slsCred", cred("cn-id")).put("slsCredSg", cred("sg-id"))
                .put("policy", new JSONObject().put("policy", business));
    }

    private void sync(JSONObject answer) {
        this.answer = answer.toString();
        Policy.syncPolicy(KEY, "inner");
    }

    private static JSONObject stored() {
        // Crypto.getPolicyKey() returns the same value throughout these tests, so every read looks
        // at the same file.
        return Utils.readJsonObject(Utils.getStoragePath() + "/.business_policy_" + Crypto.getPolicyKey());
    }

    @Test
    public void syncStoresThePeriodicBusinessPolicyWithoutCredentials() throws Exception {
        sync(periodicAnswer());

        String request = requests.get(0);
        // The key goes into the query. policyVersion comes next and is empty until a policy has
        // been stored.
        assertTrue(request.startsWith("/policy?policyKey=" + KEY + "&policyVersion="));
        assertTrue(request.contains("&deviceId=" + Utils.getDeviceId() + "&sdkVer=" + Version.getVersion() + "&biz=inner"));
        assertEquals("Hangzhou", Utils.getCityEn());
        assertEquals("Telecom", Utils.getIspEn());
        assertEquals(300, Policy.mCircle);
        assertEquals("cn-id", Log.mAccessKeyId);
        assertEquals("sg-id", Log.mOverseaAccessKeyId);

        assertNotNull(Policy.getBusinessPolicy());
        JSONObject stored = stored();
        assertEquals(7, stored.getJSONObject("policy").getJSONObject("policy").getInt("version"));
        // Credentials are applied to Log but removed before the answer is written to storage.
        assertFalse(stored.has("slsCred"));
        assertFalse(stored.has("slsCredSg"));

        sync(periodicAnswer());
        // The stored version 7 is sent back on the next pull.
        assertTrue(requests.get(1).contains("&policyVersion=7&"));
    }

    @Test
    public void onceRunsItsUnitsThroughExecuteOneTask() throws Exception {
        JSONObject once = new JSONObject().put("traceId", "once-1")
                .put("destination", new JSONArray().put(destination("ping://127.0.0.1")));
        sync(new JSONObject().put("action", "once").put("policy", once));

        // A once policy runs without being stored.
        assertNull(stored());
        // The exact line logged when the once unit starts, polled for up to about 5 s because the
        // unit runs on another thread.
        String started = "start detect 127.0.0.1(at 0) by protool ping with interval 10000 with traceId: once-1";
        for (int i = 0; i < 50 && !logger.lines.contains(started); ++i) {
            Thread.sleep(100);
        }
        assertTrue(logger.lines.contains(started));
    }

    @Test
    public void deleteStopAndFrozenDropTheStoredPolicy() throws Exception {
        for (String action : new String[] {"delete", "stop", "frozen"}) {
            sync(periodicAnswer());
            assertNotNull(stored());
            // Each of these actions must clear the policy both in memory and on disk. The loop
            // stores a fresh one before each.
            sync(new JSONObject().put("action", action));
            assertNull(action, Policy.getBusinessPolicy());
            assertNull(action, stored());
        }
        // Even after a policy has been stored and deleted, appValid stays 0.
        assertEquals(0, Policy.appValid());
    }

    @Test
    public void answerWithoutANewPolicyOnlyRefreshesTheGeo() throws Exception {
        sync(periodicAnswer());
        Object business = Policy.getBusinessPolicy();
        sync(new JSONObject().put("action", "none").put("geo", geo("Ningbo")));
        assertEquals("Ningbo", Utils.getCityEn());
        // An answer with no policy keeps the same in-memory business policy object.
        assertSame(business, Policy.getBusinessPolicy());

        code = 500;
        // With a 500 status the body is ignored, so the earlier city remains.
        sync(new JSONObject().put("geo", geo("Wenzhou")));
        assertEquals("Ningbo", Utils.getCityEn());
    }
}
