/*
 * Tests interval detection. A started detection keeps queuing single pings and tcppings that carry
 * the interval task id as their context. A Behind.RecordingQueue captures them and the test runs
 * them directly with Behind.runPing and runTcpPing. Their results are absorbed: nothing is
 * reported until stopIntervalDetection, which logs one aggregate per probe kind with count, loss
 * and timing statistics. The second test covers restarting on an updated address and the separate
 * trigger path, whose results are reported at once and tagged with the trigger config.
 */
package com.alibaba.netspeed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Interval detection: its single pings and tcppings run behind the licence gate and are absorbed;
 * the stop reports one aggregate per interface.
 */
@RunWith(RobolectricTestRunner.class)
public class IntervalDetectionTest {
    private final Behind.RecordingLogger logger = new Behind.RecordingLogger();
    private final List<Object[]> reports = logger.reports;
    /**
     * Fresh in every setUp, so each test sees only the probes queued since it began.
     */
    private Behind.RecordingQueue queue;

    @Before
    public void setUp() throws Exception {
        Utils.storeApplication(RuntimeEnvironment.getApplication());
        queue = Behind.recordQueue();
        // Reports go to this logger. tearDown unregisters it so other tests do not feed it.
        Log.register(logger);
    }

    @After
    public void tearDown() {
        Diagnosis.stopIntervalDetection("", false);
        Log.register(null);
    }

    /** The single probes (context: the interval task id) queued so far, once enough are. */
    private List<DetectConfig> singles(int count, int tcpCount) throws Exception {
        // Polls up to 50 times at 100 ms, about 5 s. Each pass rebuilds the list from scratch
        // because the queue keeps growing while it waits.
        List<DetectConfig> singles = new ArrayList<>();
        for (int i = 0; i < 50; ++i) {
            singles.clear();
            int pings = 0;
            for (DetectConfig c : queue.queued) {
                // A String context marks a single probe of a running detection. Trigger probes
                // carry an IntervalDetectionConfig instead and are skipped.
                if (c.context instanceof String) {
                    singles.add(c);
                    pings += c instanceof PingConfig ? 1 : 0;
                }
            }
            // Every non-ping single counts as a tcpping. Example: 3 pings and 2 others meet
            // singles(2, 2).
            if (pings >= count && singles.size() - pings >= tcpCount) {
                return singles;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("single probes not queued");
    }

    /**
     * Returns the first logged report whose method matches. r[1] holds the report as a JSON
     * string.
     */
    private JSONObject report(String method) throws Exception {
        for (Object[] r : reports) {
            JSONObject o = new JSONObject((String) r[1]);
            if (method.equals(o.optString("method"))) {
                return o;
            }
        }
        throw new AssertionError("no " + method + " report");
    }

    @Test
    public void singleProbesAreAbsorbedAndTheStopReportsOneAggregatePerInterface() throws Exception {
        int closedPort;
        // Binding and then closing a socket gives a port that refuses connections, used for the
        // tcppings that are meant to fail.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = closed.getLocalPort();
        }
        try (ServerSocket tcp = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            IntervalDetectionConfig config = new IntervalDetectionConfig(100, "room-1", "127.0.0.1", "127.0.0.1:" + tcp.getLocalPort(), 0, null);
            assertTrue(Diagnosis.startIntervalDetection(config));
            // A second start while one detection runs returns false and changes nothing.
            assertFalse(Diagnosis.startIntervalDetection(new IntervalDetectionConfig(100, "room-2", "127.0.0.2", null, 0, null)));

            List<DetectConfig> singles = singles(2, 2);
            int tcpPings = 0;
            for (DetectConfig single : singles) {
                if (single instanceof PingConfig) {
                    // Run directly, skipping the licence gate. The detection absorbs each result
                    // instead of reporting it.
                    Behind.runPing((PingConfig) single);
                } else {
                    if (tcpPings++ > 0) {
                        ((TcpPingConfig) single).port = closedPort;  // lost: only the first arrives
                    }
                    Behind.runTcpPing((TcpPingConfig) single);
                }
            }
            Behind.awaitNativeTasks();
            // Nothing has been reported yet: all results are held until the stop.
            assertTrue(reports.isEmpty());

            Diagnosis.stopIntervalDetection("room-1");
            JSONObject ping = report("intervalPing");
            assertEquals("room-1", ping.getString("roomId"));
            assertEquals("wifi", ping.getString("interface"));
            assertEquals("127.0.0.1", ping.getString("host_ip"));
            int pings = ping.getJSONArray("result").length();
            // Each aggregate holds one result entry per single probe run, so the ping and tcpping
            // entries together equal the singles run.
            assertEquals(singles.size() - pings, report("intervalTcpPing").getJSONArray("result").length());
            assertEquals(pings, ping.getInt("total"));
            assertEquals(0.0, ping.getDouble("loss"), 0);
            assertTrue(ping.getDouble("avg") > 0);
            assertTrue(ping.getDouble("min") <= ping.getDouble("max"));
            JSONObject tcpPing = report("intervalTcpPing");
            assertEquals(tcp.getLocalPort(), tcpPing.getInt("port"));
            // Only the first tcpping succeeds. Example: with 3 tcppings, loss = 1 − 1/3 ≈ 0.667.
            assertEquals(1 - 1.0 / tcpPings, tcpPing.getDouble("loss"), 1e-9);
            // A single successful sample makes min equal avg and gives a stddev of 0.
            assertEquals(tcpPing.getDouble("min"), tcpPing.getDouble("avg"), 1e-9);
            assertEquals(0.0, tcpPing.getDouble("stddev"), 1e-9);
            // Exactly two reports: one intervalPing and one intervalTcpPing.
            assertEquals(2, reports.size());
        }
    }

    @Test
    public void updateRestartsOnANewAddressAndTriggerTagsItsResults() throws Exception {
        IntervalDetectionConfig first = new IntervalDetectionConfig(100, "room-3", "127.0.0.3", null, 0, null);
        assertTrue(Diagnosis.startIntervalDetection(first));
        // Updating to a new address restarts the probes. The queue is cleared so the check below
        // sees only probes queued after the update.
        Diagnosis.updateIntervalDetectionConfig(new IntervalDetectionConfig(100, "room-3", "127.0.0.4", null, 0, null));
        queue.queued.clear();
        for (DetectConfig single : singles(3, 0)) {
            assertEquals("127.0.0.4", single.domain);
        }
        Diagnosis.stopIntervalDetection("room-3", false);

        Object context = "trigger-context";
        // Trigger probes carry an IntervalDetectionConfig of type "trigger" as their context,
        // unlike the String context of interval singles.
        Diagnosis.triggerDetection("room-4", "127.0.0.1", null, 0, context);
        for (int i = 0; i < 50 && queue.queued.stream().noneMatch(c -> c.context instanceof IntervalDetectionConfig && c instanceof PingConfig && "127.0.0.1".equals(c.domain)); ++i) {
            Thread.sleep(100);
        }
        PingConfig ping = queue.last(PingConfig.class);
        assertEquals("trigger", ((IntervalDetectionConfig) ping.context).getType());
        reports.clear();
        Behind.runPing(ping);
        Behind.awaitNativeTasks();
        // The logger receives the config context object itself as report[0], and its roomId and
        // type go into the report.
        assertSame(ping.context, reports.get(0)[0]);
        JSONObject r = new JSONObject((String) reports.get(0)[1]);
        assertEquals("room-4", r.getString("roomId"));
        assertEquals("trigger", r.getString("type"));
    }
}
