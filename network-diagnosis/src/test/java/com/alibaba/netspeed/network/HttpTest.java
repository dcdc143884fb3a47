/*
 * Drives the HTTP probe directly, skipping the licence gate, against HTTP and HTTPS servers on
 * loopback. Each probe is first registered to get its key and then started through
 * Behind.call("startHttp"). The result arrives through a shared Behind.Results collector. The
 * tests cover the reported status code, the timings, the body-size limits, the queueing of probes
 * that overlap, refused connections, and the three ways an HTTPS probe can trust the local
 * certificate.
 */
package com.alibaba.netspeed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The HTTP ping behind the licence gate: startHttp after addToTaskMap, as startHttpPingInner's
 * DetectionFunc does, against servers on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    /**
     * Large enough that the 10000-byte limit in the bounded-read test stops the read well before
     * the end of the body.
     */
    private static final int BODY = 200_000;
    private final Behind.Results results = new Behind.Results();

    @Before
    public void setUp() {
        Utils.storeApplication(RuntimeEnvironment.getApplication());
    }

    /**
     * The order matters: the key from registration and the connection type must be on the config
     * before startHttp reads them.
     */
    private void start(HttpConfig config) throws Exception {
        // A 3000 ms timeout keeps probes that fail short, well inside the 10 s each result is
        // waited for.
        config.timeout = 3000;
        String key = Behind.register(config.taskId, "wifi", new JSONObject(), null, config);
        config.key = key;
        config.connectionType = "wifi";
        Behind.call("startHttp", null, config);
    }

    private JSONObject httpPing(HttpConfig config) throws Exception {
        start(config);
        return results.next(10);
    }

    @Test
    public void httpPingReportsCodeAndTimings() throws Exception {
        // A 404 still has its body read, so the code is reported and size equals the full 200000
        // bytes.
        HttpServer server = LocalServers.http(LocalServers.answer(404, new byte[BODY]));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/probe";
            JSONObject r = httpPing(new HttpConfig("http-1", url, results, null));
            assertEquals("http", r.getString("method"));
            assertEquals(url, r.getString("url"));
            assertEquals("wifi", r.getString("interface"));
            assertEquals("127.0.0.1", r.getString("host_ip"));
            assertEquals(404, r.getInt("code"));
            // The timings are cumulative from the start: connect ≤ firstByte ≤ total.
            assertTrue(r.getDouble("total") >= r.getDouble("firstByte"));
            assertTrue(r.getDouble("firstByte") >= r.getDouble("connect"));
            assertFalse(r.has("errCode"));
            assertEquals(BODY, r.getLong("size"));
            assertEquals("http-1", r.getString("trace_id"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void headerOnlyAndBytesLimitBoundTheBodyRead() throws Exception {
        HttpServer server = LocalServers.http(LocalServers.answer(200, new byte[BODY]));
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            HttpConfig headerOnly = new HttpConfig("http-head", url, results, null);
            headerOnly.downloadHeaderOnly = true;
            // With headers only, no body bytes are counted, so size is 0.
            assertEquals(0, httpPing(headerOnly).getLong("size"));

            HttpConfig limited = new HttpConfig("http-limit", url, results, null);
            limited.downloadBytesLimit = 10_000;
            long size = httpPing(limited).getLong("size");
            // The read stops once the limit is reached, so size is at least 10000 and less than
            // the full body.
            assertTrue(size >= 10_000 && size < BODY);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void moreProbesInFlightThanThreadsWaitTheirTurn() throws Exception {
        HttpHandler ok = LocalServers.answer(200, "ok");
        // Each answer is held back 300 ms so that all six probes are in flight at the same time.
        HttpServer server = LocalServers.http(exchange -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
                // answers at once
            }
            ok.handle(exchange);
        });
        try {
            for (int i = 1; i <= 6; ++i) {  // six hosts, one address: each its own per-host slot
                // Names under .test never resolve, so each probe reaches the server only through
                // the address it is given, 127.0.0.1.
                start(new HttpConfig("http-host-" + i, "http://host" + i + ".test:" + server.getAddress().getPort() + "/", "127.0.0.1", results, null));
            }
            // All six must answer 200 even though some wait for a free thread. Each has its own 10
            // s wait.
            for (int i = 1; i <= 6; ++i) {
                assertEquals(200, results.next(10).getInt("code"));
            }
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void refusedConnectionReportsItsError() throws Exception {
        int port;
        // Binding and then closing a socket gives a port that nothing listens on, so the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        JSONObject r = httpPing(new HttpConfig("http-refused", "http://127.0.0.1:" + port + "/", results, null));
        // A connection failure gives errCode -1, an errMsg naming the address and port, and no
        // status code.
        assertEquals(-1, r.getInt("errCode"));
        assertTrue(r.getString("errMsg").contains("127.0.0.1:" + port));
        assertFalse(r.has("code"));
    }

    @Test
    public void httpsTrustsTheAppsCredential() throws Exception {
        HttpServer server = LocalServers.https(LocalServers.answer(200, "ok"));
        HttpCredential credential = new HttpCredential() {
            public X509TrustManager getTrustManager() { return LocalServers.trustManager; }
            public SSLContext getSslContext() { return LocalServers.clientContext; }
        };
        try {
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/";

            // With no credential the probe uses the default trust, which rejects the self-made
            // certificate.
            JSONObject untrusted = httpPing(new HttpConfig("https-0", url, results, null));
            assertEquals(-1, untrusted.getInt("errCode"));

            HttpConfig withCredential = new HttpConfig("https-1", url, results, null);
            withCredential.httpCredential = credential;
            JSONObject r = httpPing(withCredential);
            assertEquals(200, r.getInt("code"));
            // A positive tls time shows that a handshake was timed.
            assertTrue(r.getDouble("tls") > 0);

            // The callback returns the credential only for this URL, so the third probe succeeds
            // without httpCredential being set on its config.
            Diagnosis.registerHttpCredentialCallback((u, context) -> url.equals(u) ? credential : null);
            assertEquals(200, httpPing(new HttpConfig("https-2", url, results, null)).getInt("code"));
        } finally {
            // Unregistering the callback makes later HTTPS probes fall back to the default trust.
            Diagnosis.registerHttpCredentialCallback(null);
            server.stop(0);
        }
    }
}
