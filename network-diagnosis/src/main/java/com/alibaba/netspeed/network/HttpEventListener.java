/*
 * Implements an OkHttp EventListener: each phase start stores System.nanoTime, and each phase end
 * puts the elapsed milliseconds into result. The peer address is recorded at connectStart and
 * again at connectionAcquired, and the later write wins. callEnd and callFailed both go to report,
 * which the reported flag lets run only once. report adds the summary fields, serializes the
 * result while holding the lock, and notifies after releasing it. put and report lock the same
 * monitor, the listener itself, so events arriving on different threads never interleave on the
 * JSONObject.
 */
package com.alibaba.netspeed.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Times one HTTP probe and reports it: at callEnd or callFailed the result goes to
 * Diagnosis.notify under the config's task id and key, once. Times are in ms.
 */
public class HttpEventListener extends EventListener {
    private static final String TAG = "ns-http";

    private final HttpConfig config;
    private final JSONObject result = new JSONObject();
    private long callStart;
    private long dnsStart;
    private long connectStart;
    private long secureConnectStart;
    /**
     * Set under the lock by the first of callEnd or callFailed; a later call that ends up in
     * report returns at once.
     */
    private boolean reported = false;

    public HttpEventListener(HttpConfig config) {
        this.config = config;
    }

    private static double since(long start) {
        // Example: a start taken 2,500,000 ns ago gives 2.5 ms.
        return (System.nanoTime() - start) / 1e6;
    }

    /**
     * A value JSON cannot hold throws JSONException; it is logged and the key is left out instead
     * of failing the probe.
     */
    private synchronized void put(String key, Object value) {
        try {
            result.put(key, value);
        } catch (JSONException e) {
            Log.e(TAG, "put " + key + ": " + e.getMessage());
        }
    }

    private void putPeer(InetSocketAddress address) {
        // An unresolved address has a null getAddress, so no "host_ip" is written for it.
        if (address != null && address.getAddress() != null) {
            put("host_ip", address.getAddress().getHostAddress());
        }
    }

    @Override
    public void callStart(Call call) {
        callStart = System.nanoTime();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        dnsStart = System.nanoTime();
    }

    @Override
    public void dnsEnd(Call call, String domainName, java.util.List<java.net.InetAddress> inetAddressList) {
        // When OkHttp fires no DNS events, as with an IP literal or a reused connection, the "dns"
        // key never appears.
        put("dns", since(dnsStart));
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        connectStart = System.nanoTime();
        putPeer(inetSocketAddress);
    }

    @Override
    public void secureConnectStart(Call call) {
        secureConnectStart = System.nanoTime();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        // Only https calls fire the secure-connect events, so plain http results have no "tls"
        // key.
        put("tls", since(secureConnectStart));
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        // OkHttp fires connectEnd after the TLS handshake, so "connect" covers both TCP and TLS
        // time.
        put("connect", since(connectStart));
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        // A pooled connection fires no connectStart, so this is where such a call gets its
        // "host_ip".
        putPeer(connection.route().socketAddress());
    }

    @Override
    public void responseHeadersStart(Call call) {
        // Measured from callStart, not from when the request was sent, so "firstByte" includes the
        // dns, connect and tls time.
        put("firstByte", since(callStart));
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        put("code", response.code());
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        put("size", byteCount);  // body bytes read: none with downloadHeaderOnly, about downloadBytesLimit
    }

    @Override
    public void callEnd(Call call) {
        report(null);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        report(ioe);
    }

    private void report(IOException ioe) {
        String json;
        synchronized (this) {
            if (reported) {
                return;
            }
            // Set before anything else so that any later call ending in report returns at once.
            reported = true;
            put("method", "http");
            put("url", config.url);
            put("interface", config.connectionType);
            put("total", since(callStart));
            if (ioe != null) {
                put("errCode", -1);
                // The empty-string prefix turns a null message into the text "null" rather than
                // omitting the field.
                put("errMsg", "" + ioe.getMessage());
            }
            // Serialized inside the lock so that no late event can change the result while it is
            // being turned into text.
            json = result.toString();
        }
        // Called outside the lock so that notify and anything it triggers do not run while holding
        // this listener's monitor.
        Diagnosis.notify(config.taskId, config.key, json);
    }
}
