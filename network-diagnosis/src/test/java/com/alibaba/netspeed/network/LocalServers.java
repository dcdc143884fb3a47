package com.alibaba.netspeed.network;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP and HTTPS servers on 127.0.0.1; the HTTPS one has a certificate of its own (made with the
 * JDK's keytool), which trustManager and clientContext trust.
 */
final class LocalServers {
    /**
     * Used both as the store password and as the key password. keytool, the KeyStore load and the
     * KeyManagerFactory must all receive the same value.
     */
    private static final char[] PASSWORD = "local-test".toCharArray();
    static SSLContext serverContext;
    static X509TrustManager trustManager;
    static SSLContext clientContext;

    private LocalServers() {
    }

    /**
     * Builds the contexts once per process. It is synchronized so that concurrent first calls run
     * keytool only once.
     */
    private static synchronized void initTls() throws Exception {
        if (serverContext != null) {
            return;
        }
        File store = File.createTempFile("local-tls", ".p12");
        // keytool refuses a keystore file that exists but is empty, so the temporary file is
        // removed and keytool creates it itself.
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "local", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .inheritIO().start();
        // A keytool failure stops here instead of surfacing later as a confusing failure to load
        // the keystore.
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store acts as the trust store: the self-signed certificate is its own root, so
        // only clients using this trust accept the server.
        tmf.init(keyStore);
        // The default TrustManagerFactory yields one X509 trust manager, which HttpCredential
        // implementations return.
        trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
    }

    static HttpServer http(HttpHandler handler) throws Exception {
        // Port 0 lets the system pick a free port. Callers read it back from
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static HttpsServer https(HttpHandler handler) throws Exception {
        initTls();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** A handler answering code with body. */
    static HttpHandler answer(int code, byte[] body) {
        return exchange -> {
            // Sends the body length up front as the content length, so a client that stops early
            // still knows the full size.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            } catch (Exception ignored) {
                // the client may read only part of the body
            }
        };
    }

    static HttpHandler answer(int code, String body) {
        return answer(code, body.getBytes(StandardCharsets.UTF_8));
    }
}
