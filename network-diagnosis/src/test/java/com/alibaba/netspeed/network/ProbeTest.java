/*
 * Runs each network probe against a peer it creates on loopback and checks the JSON result that
 * comes back. Each helper builds a config that points at the shared results sink and starts the
 * probe. Ping and tcpping start through Behind.runPing and Behind.runTcpPing; the other probes
 * start by registering the config and then calling the named start method with the key that
 * register returns. The helper then takes exactly one result from the sink. assertExtended checks
 * the fields that every finished result carries beyond the probe's own.
 */
package com.alibaba.netspeed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each probe behind the licence gate, against a peer made here on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    /**
     * Used both as the probe target and as the bind address for every peer socket, so no probe
     * traffic leaves the machine.
     */
    private static final String LOOPBACK = "127.0.0.1";
    /**
     * A single sink serves every probe in a test. A test that starts two probes must read two
     * results and tell them apart by trace_id, because they can arrive in either order.
     */
    private final Behind.Results results = new Behind.Results();

    @Before
    public void setUp() {
        // This runs before every test, because Robolectric builds a fresh application for each
        // test.
        Utils.storeApplication(RuntimeEnvironment.getApplication());
    }

    /** The result went through notify and fillExtensionInfo. */
    private static void assertExtended(JSONObject r, String taskId) throws Exception {
        assertEquals(taskId, r.getString("trace_id"));
        assertEquals("app", r.getString("src"));
        assertEquals(Version.getVersion(), r.getString("sdkVer"));
        // "wifi" is expected for every probe, including those started through runPing and
        // runTcpPing, which pass no network name here.
        assertEquals("wifi", r.getString("interface"));
    }

    private JSONObject ping(String domain, int times, int timeout) throws Exception {
        // The packet size is fixed at 32. The taskId is built from the domain, which is how
        // assertExtended can recompute it.
        Behind.runPing(new PingConfig("ping-" + domain, domain, 32, times, timeout, results, null));
        // Takes the one result this probe reports, waiting with the limit 10.
        return results.next(10);
    }

    private JSONObject tcpPing(int port) throws Exception {
        // Three connection attempts with a 1000 timeout. The taskId "tcp-" plus the port keeps an
        // open-port run and a closed-port run apart.
        Behind.runTcpPing(new TcpPingConfig("tcp-" + port, LOOPBACK, port, 3, 1000, results, null));
        return results.next(10);
    }

    private JSONObject udp(UdpDetectConfig config, int switchSrcPort, int exType) throws Exception {
        // The key from register becomes the first argument of the call. The config's own fields
        // fill the rest in the order that startUdpDetect takes.
        String key = Behind.register(config);
        Behind.call("startUdpDetect", key, config.taskId, -1L, "wifi", config.domain, config.port, config.payload, config.maxTimes, config.timeout, config.interval, config.prefer, switchSrcPort, exType);
        return results.next(10);
    }

    /** Echoes each datagram back, count times. */
    private static DatagramSocket echo(int count) throws Exception {
        // Port 0 lets the system pick a free port, which the caller reads back with getLocalPort.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(LOOPBACK));
        // The thread echoes exactly count datagrams and then ends. If fewer arrive, closing the
        // socket makes receive throw, and the empty catch ends the thread quietly.
        new Thread(() -> {
            try {
                for (int i = 0; i < count; ++i) {
                    // A fresh 2048-byte buffer for each datagram. A longer datagram would be cut
                    // to 2048 bytes.
                    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
                    socket.receive(p);
                    // Sends back the same bytes, only as many as were received, to the sender's
                    // address.
                    socket.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                }
            } catch (Exception ignored) {
            }
        }).start();
        return socket;
    }

    @Test
    public void ping() throws Exception {
        // Three 32-byte echoes with a 1000 timeout. A loss of 0.0 means all three were answered.
        JSONObject r = ping(LOOPBACK, 3, 1000);
        assertEquals("ping", r.getString("method"));
        assertEquals(LOOPBACK, r.getString("host_ip"));
        assertEquals(32, r.getInt("size"));
        assertEquals(3, r.getInt("count"));
        assertEquals(0.0, r.getDouble("loss"), 0);
        assertExtended(r, "ping-" + LOOPBACK);
    }

    @Test
    public void namesResolveWithTheFamilyThatPreferAsksFor() throws Exception {
        // This constructor takes no size. The literal "::1" keeps its IPv6 address even though
        // PREFER_IPV4 is set, while the IPv4 literal under ONLY_IPV6 is turned away.
        PingConfig v6 = new PingConfig("ping-v6", "::1", 1, 1000, results, null);
        v6.setPrefer(DetectConfig.PROTOCOL_PREFER.PREFER_IPV4);
        PingConfig onlyV6 = new PingConfig("ping-only-v6", LOOPBACK, 1, 1000, results, null);
        onlyV6.setPrefer(DetectConfig.PROTOCOL_PREFER.ONLY_IPV6);
        Behind.runPing(v6);
        Behind.runPing(onlyV6);
        JSONObject first = results.next(10);
        JSONObject second = results.next(10);
        JSONObject r = first.getString("trace_id").equals("ping-v6") ? first : second;
        JSONObject refused = r == first ? second : first;

        assertEquals("::1", r.getString("host_ip"));
        assertEquals(0.0, r.getDouble("loss"), 0);
        // A literal whose family the prefer setting forbids gives errCode -10001 and no host_ip.
        assertEquals(-10001, refused.getInt("errCode"));
        assertTrue(!refused.has("host_ip"));
    }

    @Test
    public void tcpPingAndAClosedPort() throws Exception {
        int closedPort;
        // A listening socket with backlog 50 is enough: the connections complete into the backlog
        // without any accept call.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName(LOOPBACK))) {
            JSONObject r = tcpPing(server.getLocalPort());
            assertEquals("tcpping", r.getString("method"));
            assertEquals(0.0, r.getDouble("loss"), 0);
            assertTrue(r.getDouble("avg") > 0);
            assertTrue(!r.has("errCode"));
            assertExtended(r, "tcp-" + server.getLocalPort());
            // The port is kept so it can be probed again after the try block closes the server.
            closedPort = server.getLocalPort();
        }

        JSONObject r = tcpPing(closedPort);
        // Loss is the failed share of attempts: 3 failures out of 3 gives 1.0. avg is 0.0 when no
        // attempt succeeded.
        assertEquals(1.0, r.getDouble("loss"), 0);
        assertEquals(0.0, r.getDouble("avg"), 0);
        assertEquals(-111, r.getInt("errCode"));  // ECONNREFUSED
    }

    @Test
    public void mtrReachesTheDestination() throws Exception {
        MtrConfig config = new MtrConfig("mtr-1", LOOPBACK, 5, 2, 2, 1000, results, null);
        String key = Behind.register(config);
        // The 1 after the taskId selects ICMP, which the "protocol" field confirms as "icmp". The
        // -1L and "wifi" are the network arguments, as in the UDP helper.
        Behind.call("startMtr", key, config.taskId, 1, -1L, "wifi", config.domain, config.maxTtl, config.maxPaths, config.maxTimes, config.timeout, config.prefer);
        JSONObject r = results.next(20);
        assertEquals("mtr", r.getString("method"));
        assertEquals("icmp", r.getString("protocol"));
        JSONArray paths = r.getJSONArray("paths");
        assertEquals(2, paths.length());
        // In path 1, the first hop is already the loopback destination, so that path reports
        // reached as 1 with no loss.
        JSONObject hop = paths.getJSONObject(1).getJSONArray("hops").getJSONObject(0);
        assertEquals(LOOPBACK, hop.getString("ip"));
        assertEquals(0.0, hop.getDouble("loss"), 0);
        assertEquals(1, paths.getJSONObject(1).getInt("reached"));
        assertExtended(r, "mtr-1");
    }

    @Test
    public void combinedCallbackJoinsBothMtrProtocols() throws Exception {
        MtrConfig config = new MtrConfig("mtr-all", LOOPBACK, 3, 1, 1, 1000, results, null);
        // Both keys below are registered with the same combined object, so the two protocol runs
        // report together once both finish.
        config.setCombineCallback(true);
        Object combined = Behind.newCombineResult();
        String icmpKey = Behind.register(config.taskId, "wifi", new JSONObject(), combined, config);
        String udpKey = Behind.register(config.taskId, "wifi", new JSONObject(), combined, config);
        Behind.call("startMtr", icmpKey, config.taskId, 1, -1L, "wifi", config.domain, config.maxTtl, config.maxPaths, config.maxTimes, config.timeout, config.prefer);
        // Protocol 17 runs the UDP variant of the same trace, against the same combined object.
        Behind.call("startMtr", udpKey, config.taskId, 17, -1L, "wifi", config.domain, config.maxTtl, config.maxPaths, config.maxTimes, config.timeout, config.prefer);

        // One queue entry holds both results as a JSON array. The poll waits up to 20 seconds.
        JSONArray both = new JSONArray(results.queue.poll(20, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(2, both.length());
        String protocols = both.getJSONObject(0).getString("protocol") + both.getJSONObject(1).getString("protocol");
        // Either run can finish first, so both orders of the two protocols are accepted.
        assertTrue(protocols.equals("icmpudp") || protocols.equals("udpicmp"));
        for (int i = 0; i < 2; ++i) {
            JSONObject hop = both.getJSONObject(i).getJSONArray("paths").getJSONObject(0).getJSONArray("hops").getJSONObject(0);
            assertEquals(LOOPBACK, hop.getString("ip"));
        }
        // An empty queue shows that only the single combined entry was reported, with no separate
        // result for each protocol.
        assertTrue(results.queue.isEmpty());
    }

    @Test
    public void dnsAsksTheNameServer() throws Exception {
        // Any 127.x.x.x address is loopback, so a responder on its own address can take port 53
        // without clashing with other sockets on 127.0.0.1.
        String server = "127.0.0.153";
        try (DatagramSocket responder = new DatagramSocket(53, InetAddress.getByName(server))) {
            new Thread(() -> {
                try {
                    // The responder answers exactly one query and then ends. Errors, including the
                    // socket closing, are swallowed.
                    DatagramPacket q = new DatagramPacket(new byte[512], 512);
                    responder.receive(q);
                    byte[] answer = {(byte) 0xc0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 10, 1, 2, 3};
                    // The reply is the whole query followed by one answer record. Copying the
                    // query keeps its id and question section unchanged for the reply.
                    byte[] reply = new byte[q.getLength() + answer.length];
                    System.arraycopy(q.getData(), 0, reply, 0, q.getLength());
                    System.arraycopy(answer, 0, reply, q.getLength(), answer.length);
                    // Only the header's flag bytes and answer count are overwritten in the copied
                    // query.
                    reply[2] = (byte) 0x81;
                    reply[3] = (byte) 0x80;
                    reply[7] = 1;  // one answer
                    responder.send(new DatagramPacket(reply, reply.length, q.getSocketAddress()));
                } catch (Exception ignored) {
                }
            }).start();

            // The domain, the record type "A" and the server are passed as given. The timeout is
            // 2000.
            DnsConfig config = new DnsConfig("dns-1", server, "probe.example", "A", 2000, results, null);
            String key = Behind.register(config);
            Behind.call("startDns", key, config.taskId, -1L, "wifi", config.domain, config.server, config.type, config.timeout);
            JSONObject r = results.next(10);
            assertEquals("dns", r.getString("method"));
            assertEquals(server, r.getString("server"));
            // An rcode of 0 means the responder's reply was accepted as a success.
            assertEquals(0, r.getInt("rcode"));
            JSONObject a = r.getJSONArray("answers").getJSONObject(0);
            assertEquals("probe.example", a.getString("name"));
            assertEquals("A", a.getString("type"));
            assertEquals(60, a.getInt("ttl"));
            assertEquals("10.1.2.3", a.getString("data"));
            assertExtended(r, "dns-1");
        }
    }

    @Test
    public void udpEchoAndNoReplyWithinTheTimeout() throws Exception {
        try (DatagramSocket peer = echo(3)) {
            // The payload is hex with two digits per byte, so its ten digits give a size of 5. The
            // echo peer is set to answer exactly the three sends.
            UdpDetectConfig config = new UdpDetectConfig("udp-1", LOOPBACK, peer.getLocalPort(), "68656c6c6f", 3, 1000, results, null);
            // A switchSrcPort of 0 and an exType of 0 give the plain UDP probe that reports method
            // "udp".
            JSONObject r = udp(config, 0, 0);
            assertEquals("udp", r.getString("method"));
            assertEquals(5, r.getInt("size"));
            assertEquals(0.0, r.getDouble("loss"), 0);
            assertExtended(r, "udp-1");
        }

        // This socket is bound but never reads, so each of the two sends waits the full 200
        // timeout without a reply.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getByName(LOOPBACK))) {
            UdpDetectConfig config = new UdpDetectConfig("udp-2", LOOPBACK, silent.getLocalPort(), "00", 2, 200, results, null);
            JSONObject r = udp(config, 0, 0);
            assertEquals(1.0, r.getDouble("loss"), 0);
            assertEquals(0.0, r.getDouble("avg"), 0);
            // With no reply at all, loss is 1.0 and avg is 0.0.
            assertEquals(-110, r.getInt("errCode"));  // ETIMEDOUT
        }
    }

    @Test
    public void quicProbeGoesOnToTheUdpStartAndReportsMethodQuic() throws Exception {
        // A concurrent list, because the logger may be called from any thread. The filter below
        // still counts only lines logged on the test thread.
        List<String> gateLines = new CopyOnWriteArrayList<>();
        Thread self = Thread.currentThread();
        Log.register(new Logger() {
            public void debug(String tag, String msg) {
                // Only the gate message logged on the test thread counts. That proves
                // startQuicDetectInner reached the UDP start on the same call stack.
                if (Thread.currentThread() == self && msg.equals("startDetect app not valid")) {
                    gateLines.add(msg);
                }
            }
            public void info(String tag, String msg) { }
            public void warm(String tag, String msg) { }
            public void error(String tag, String msg) { }
            public void report(Object context, String msg) { }
        });
        try (DatagramSocket peer = echo(2)) {
            QuicDetectConfig config = new QuicDetectConfig("quic-1", LOOPBACK, peer.getLocalPort(), 2, 1000, results, null);
            Diagnosis.startQuicDetectInner(config);
            assertEquals(1, gateLines.size());  // straight on to the UDP start, which meets the gate
            // startQuicDetectInner marks the config as a QUIC run by setting exType to "quic".
            assertEquals("quic", config.exType);

            // behind the gate, as the UDP DetectionFunc does for exType "quic"
            JSONObject r = udp(config, 1, 1);
            assertEquals("quic", r.getString("method"));
            assertEquals(1, r.getInt("exType"));
            // The size equals the config's hex payload length divided by two, one byte for each
            // pair of digits.
            assertEquals(config.payload.length() / 2, r.getInt("size"));
            assertEquals(0.0, r.getDouble("loss"), 0);
            assertExtended(r, "quic-1");
        } finally {
            // Unregistering in finally keeps this capturing logger from seeing later tests' logs,
            // even if an assertion fails.
            Log.register(null);
        }
    }
}
