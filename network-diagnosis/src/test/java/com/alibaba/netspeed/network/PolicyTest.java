/*
 * Feeds policy and command messages to Diagnosis.handleMessage and calls executeOneTask and
 * executeOncePolicy directly, with a RecordingQueue capturing every probe config instead of
 * running it. Whether a probe was queued shows whether the gates of the stored periodic policy let
 * it through: switch, expiration, whitelist or gray ratio, and interval. Stored policies persist
 * across tests in the app's storage, so each new periodic policy takes a rising version and tests
 * leave a permissive policy behind. One test reaches the BusinessPolicy parser reflectively to
 * check that its per-device pick is stable.
 */
package com.alibaba.netspeed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Commands and policies that handleMessage takes, executeOncePolicy, executeOneTask and the gates
 * of executePolicy. Behind the licence gate their probes end in the queue (recorded here) or in
 * the -90002 refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {
    /**
     * Starts at the epoch second when the class loads and is incremented for each policy, so every
     * new policy outranks any version stored by an earlier run.
     */
    private static int version = (int) (System.currentTimeMillis() / 1000);
    private final Behind.RecordingLogger logger = new Behind.RecordingLogger();
    private Behind.RecordingQueue queue;

    @Before
    public void setUp() throws Exception {
        Utils.storeApplication(RuntimeEnvironment.getApplication());
        queue = Behind.recordQueue();
        Log.register(logger);
    }

    @After
    public void tearDown() {
        Log.register(null);
    }

    /** A periodic policy that lets this device through every gate, under a new version. */
    private static JSONObject periodicPolicy() throws Exception {
        // The device id in the whitelist lets it past the gray ratio even at ratio 0, and interval
        // 0 imposes no wait between runs.
        return new JSONObject()
                .put("type", "policy")
                .put("switch", "on")
                .put("periodicity", true)
                .put("version", ++version)
                .put("whitelist", new JSONArray().put(Utils.getDeviceId()))
                .put("ratio", 0)
                .put("interval", 0)
                .put("methods", new JSONArray())
                .put("destination", new JSONArray());
    }

    private static void send(JSONObject message) {
        Diagnosis.handleMessage(null, "policy", message.toString());
    }

    /** Sends a one-shot ping policy to host; whether the stored policy's gates let it run. */
    private boolean oneShotRuns(String host) throws Exception {
        send(new JSONObject()
                .put("type", "policy")
                .put("periodicity", false)
                .put("methods", new JSONArray().put("ping"))
                .put("destination", new JSONArray().put(new JSONObject().put("ips", new JSONArray().put(host)))));
        for (DetectConfig config : queue.queued) {
            if (config instanceof PingConfig && host.equals(config.domain)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void persistentDetectionSuspendsAndResumesPolicyExecution() throws Exception {
        send(periodicPolicy());
        PersistentDetection detection = Diagnosis.startPersistentDetection();

        // While suspended, a one-shot policy queues nothing. After resume the same kind of message
        // does.
        detection.suspend();
        assertFalse(oneShotRuns("127.0.0.11"));

        detection.resume();
        assertTrue(oneShotRuns("127.0.0.12"));
    }

    @Test
    public void commandsQueueTheirProbesAndOneRunsToItsResult() throws Exception {
        Object context = "command-context";
        Diagnosis.handleMessage(context, "cmd", "{\"method\":\"mtr\",\"target\":\"127.0.0.1\",\"trace_id\":\"t-mtr\",\"maxTtl\":5,\"maxPaths\":2}");
        Diagnosis.handleMessage(context, "cmd", "{\"method\":\"ping\",\"target\":\"127.0.0.1\",\"trace_id\":\"t-ping\",\"maxTimes\":2}");
        Diagnosis.handleMessage(context, "cmd", "{\"method\":\"tcpping\",\"target\":\"127.0.0.1\",\"trace_id\":\"t-tcp\",\"port\":8443}");
        Diagnosis.handleMessage(context, "cmd", "{\"method\":\"http\",\"taskId\":\"t-http\",\"url\":\"http://127.0.0.1/\"}");
        Diagnosis.handleMessage(context, "cmd", "{\"method\":\"udp\",\"target\":\"127.0.0.1\",\"trace_id\":\"t-udp\",\"port\":5353,\"payload\":\"00ff\"}");
        // The unknown method queues nothing, so six messages leave five configs.
        Diagnosis.handleMessage(context, "cmd", "{\"method\":\"unknown\",\"target\":\"127.0.0.1\"}");

        assertEquals(5, queue.queued.size());
        MtrConfig mtr = queue.last(MtrConfig.class);
        assertEquals(5, mtr.maxTtl);
        assertEquals(2, mtr.maxPaths);
        assertEquals("t-mtr", mtr.taskId);
        assertEquals(8443, queue.last(TcpPingConfig.class).port);
        assertEquals("http://127.0.0.1/", queue.last(HttpConfig.class).url);
        UdpDetectConfig udp = queue.last(UdpDetectConfig.class);
        assertEquals("00ff", udp.payload);
        assertEquals(5353, udp.port);

        PingConfig ping = queue.last(PingConfig.class);
        assertEquals(2, ping.maxTimes);
        // Run directly, skipping the licence gate. The report carries the command's context object
        // and trace_id, and count equals maxTimes, 2.
        Behind.runPing(ping);
        Behind.awaitNativeTasks();
        Object[] report = logger.reports.get(logger.reports.size() - 1);
        assertSame(context, report[0]);
        JSONObject result = new JSONObject((String) report[1]);
        assertEquals("t-ping", result.getString("trace_id"));
        assertEquals(2, result.getInt("count"));
    }

    @Test
    public void policyMessageKeepsSwitchAndStoresPeriodicPolicyUnderItsVersionRule() throws Exception {
        JSONObject policy = periodicPolicy()
                .put("switch", "off")
                .put("destination", new JSONArray().put(new JSONObject()
                        .put("ips", new JSONArray().put("127.0.0.1").put("127.0.0.2:80/443"))));
        int stored = policy.getInt("version");
        send(policy);
        String path = Utils.getStoragePath() + "/.policy";
        JSONArray tcpdest = Utils.readJsonObject(path).getJSONArray("tcpdest");
        assertEquals(1, tcpdest.getJSONObject(0).getJSONArray("ips").length());
        assertEquals("127.0.0.2:80/443", tcpdest.getJSONObject(0).getJSONArray("ips").getString(0));
        assertEquals("off", Utils.readJsonObject(Utils.getStoragePath() + "/.switch").getString("switch"));

        JSONObject noVersion = periodicPolicy();
        noVersion.remove("version");
        // Both a repeat of the stored version and a policy with no version are rejected, and the
        // stored version stays unchanged.
        for (JSONObject rejected : new JSONObject[] {periodicPolicy().put("version", stored), noVersion}) {
            send(rejected);
            assertEquals(stored, Utils.readJsonObject(path).getInt("version"));
        }
        // The switch is still updated from each rejected message: the last one said "on".
        assertEquals("on", Utils.readJsonObject(Utils.getStoragePath() + "/.switch").getString("switch"));
    }

    @Test
    public void executePolicyGates() throws Exception {
        send(periodicPolicy().put("switch", "off"));
        assertFalse("switch off", oneShotRuns("127.0.0.21"));
        send(periodicPolicy().put("switch", "on"));
        assertTrue("switch on", oneShotRuns("127.0.0.22"));

        // An expiration 10 s in the past closes the gate.
        send(periodicPolicy().put("expiration", System.currentTimeMillis() / 1000 - 10));
        assertFalse("expired", oneShotRuns("127.0.0.23"));

        // With an empty whitelist, ratio 0 keeps this device out and ratio 1000 lets it in.
        send(periodicPolicy().put("whitelist", new JSONArray()).put("ratio", 0));
        assertFalse("out of the gray ratio", oneShotRuns("127.0.0.24"));
        send(periodicPolicy().put("whitelist", new JSONArray()).put("ratio", 1000));
        assertTrue("in the gray ratio", oneShotRuns("127.0.0.25"));

        send(periodicPolicy().put("interval", 3600));
        oneShotRuns("127.0.0.26");  // this or doTask's run takes the interval
        assertFalse("within the interval", oneShotRuns("127.0.0.27"));
        // Leaves a permissive policy stored so later tests are not held back by the 3600 interval.
        send(periodicPolicy());
    }

    @Test
    public void systemReportDestinationPicksThisDeviceTheSameWayOnEveryParse() throws Exception {
        // The private nested BusinessPolicy constructor is called reflectively to parse the policy
        // directly.
        Constructor<?> parse = Class.forName(Policy.class.getName() + "$BusinessPolicy").getDeclaredConstructor(JSONObject.class);
        parse.setAccessible(true);
        Field destinations = parse.getDeclaringClass().getDeclaredField("destinations");
        destinations.setAccessible(true);
        JSONObject policy = new JSONObject().put("destination", new JSONArray().put(new JSONObject()
                .put("reportType", "system").put("ratio", 500).put("target", new JSONArray().put("tcp://127.0.0.1:80"))));
        Set<Integer> picked = new HashSet<>();
        // Twenty parses of a ratio-500 system destination must all keep the same number of
        // destinations, so the pick depends on the device and not on chance.
        for (int i = 0; i < 20; ++i) {
            picked.add(((List<?>) destinations.get(parse.newInstance(policy))).size());
        }
        assertEquals(1, picked.size());
    }

    @Test
    public void oncePolicyAndExecuteOneTaskBuildAConfigForEachProtocol() throws Exception {
        String[][] tasks = {
                {"ping", "127.0.0.1", PingConfig.class.getName()},
                {"tcp", "127.0.0.1:80", TcpPingConfig.class.getName()},
                {"tcpping", "[::1]:443", TcpPingConfig.class.getName()},
                {"mtr", "127.0.0.1", MtrConfig.class.getName()},
                {"dnsaaaa", "probe.example", DnsConfig.class.getName()},
                {"http", "http://127.0.0.1/", HttpConfig.class.getName()},
                {"udp", "127.0.0.1:53|abcd", UdpDetectConfig.class.getName()},
                {"quic", "127.0.0.1:443", QuicDetectConfig.class.getName()},
        };
        for (String[] task : tasks) {
            // Each protocol name maps to its own config class. Every config keeps the trace id as
            // taskId and src "oncePolicy".
            Policy.executeOneTask(task[0], task[1], "trace-1", 0, false, 3, 100, 16, 500, false, null, null);
            DetectConfig config = queue.queued.get(queue.queued.size() - 1);
            assertEquals(task[2], config.getClass().getName());
            assertEquals("trace-1", config.taskId);
            assertEquals("oncePolicy", config.src);
        }
        assertEquals(443, queue.last(TcpPingConfig.class).port);
        assertEquals("::1", queue.last(TcpPingConfig.class).domain);
        assertEquals("AAAA", queue.last(DnsConfig.class).type);
        assertEquals("abcd", queue.last(UdpDetectConfig.class).payload);
        // An unknown protocol queues nothing, so the count stays at one config per table row.
        Policy.executeOneTask("smtp", "127.0.0.1", null, 0, false, 3, 100, 16, 500, false, null, null);
        assertEquals(tasks.length, queue.queued.size());

        JSONObject once = new JSONObject().put("action", "once").put("policy", new JSONObject()
                .put("traceId", "once-2")
                .put("destination", new JSONArray().put(new JSONObject().put("ratio", 1000)
                        .put("target", new JSONArray().put("tcp://127.0.0.31:80")))));
        Diagnosis.executeOncePolicy(once.toString());
        // The once policy's unit is queued on another thread, so the test polls up to about 5 s
        // for the queue to grow.
        for (int i = 0; i < 50 && queue.queued.size() == tasks.length; ++i) {
            Thread.sleep(100);
        }
        TcpPingConfig unit = queue.last(TcpPingConfig.class);
        assertEquals("127.0.0.31", unit.domain);
        assertEquals("once-2", unit.taskId);
    }
}
