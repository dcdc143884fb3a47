/*
 * Exercises the public Diagnosis facade under Robolectric. Each test first gives Utils the
 * application, then drives init or preInit, logger registration or the debug switch, and checks
 * the state left behind in Utils, Policy, Crypto and Version. Probe results come back through a
 * Behind.Results collector that the config holds as its callback and that the test reads with
 * next(10). This state is static and outlives a single test, so tests that change it (privacy
 * authorisation, the registered logger, debug) set it back before they end.
 */
package com.alibaba.netspeed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The facade an app calls: init and the licence check, the logger, the version.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {
    /**
     * A probe config carries this collector; results.next(10) hands the test the next JSON result
     * a probe posted to it.
     */
    private final Behind.Results results = new Behind.Results();

    @Before
    public void setUp() {
        // Runs before every test, so Utils has an application before any facade call reads device
        // or storage settings.
        Utils.storeApplication(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initKeepsTheSettingsAndTheRefusedKeyRefusesEveryProbe() throws Exception {
        Diagnosis.init("any-secret-key", "device-1", "site-1", Collections.singletonMap("app", "demo"));
        assertEquals("device-1", Utils.getDeviceId());
        assertEquals("site-1", Utils.getSiteId());
        assertEquals("demo", Utils.getUserEx().getString("app"));
        assertTrue(Diagnosis.isPrivacyAuthorized());
        // No policy key comes from Crypto here, so appValid stays 0 and the gated ping below is
        // refused rather than run.
        assertEquals(0, Policy.appValid());
        assertNull(Crypto.getPolicyKey());

        Diagnosis.refreshSecretKey("another-key");
        Diagnosis.updateExtension(Collections.singletonMap("app", "demo2"));
        assertEquals("demo2", Utils.getUserEx().getString("app"));

        // startPing goes through the licence gate, so the result is the -90002 "not authorization"
        // error instead of a measurement.
        Diagnosis.startPing(new PingConfig("refused", "127.0.0.1", 1, 1000, results, null));
        JSONObject r = results.next(10);
        assertEquals("ping", r.getString("method"));
        assertEquals(-90002, r.getInt("errCode"));
        assertEquals("not authorization", r.getString("errMsg"));
    }

    @Test
    public void dnsWithoutANameServerNeedsPrivacyAuthorized() throws Exception {
        // preInit, unlike init in the test above, leaves privacy unauthorised.
        Diagnosis.preInit("any-secret-key", "device-2", null, null);
        assertFalse(Diagnosis.isPrivacyAuthorized());
        // With no name server and privacy unauthorised, the DNS probe is answered at once with
        // -90005.
        Diagnosis.startDns(new DnsConfig("dns-no-server", null, "probe.example", "A", 1000, results, null));
        JSONObject r = results.next(10);
        assertEquals(-90005, r.getInt("errCode"));
        // init authorises privacy again, so later tests in the same process start from the state
        // the other tests expect.
        Diagnosis.init("any-secret-key", "device-2", null, null);
    }

    @Test
    public void registeredLoggerGetsLogLinesAndReports() throws Exception {
        Behind.RecordingLogger logger = new Behind.RecordingLogger();
        // The finally block unregisters through Log.register(null), so log lines from later tests
        // do not reach this logger.
        Diagnosis.registerLogger(null, logger);
        try {
            // Behind.runPing skips the licence gate, so the probe really runs and its result is
            // reported to the logger.
            Behind.runPing(new PingConfig("logged", "127.0.0.1", 1, 1000, results, null));
            JSONObject r = results.next(10);

            // report[1] is the result as a JSON string, the same text the collector received.
            assertTrue(logger.reports.stream().anyMatch(report -> r.toString().equals(report[1])));
            assertTrue(logger.lines.stream().anyMatch(m -> m.startsWith("notify taskId logged, key ")));
        } finally {
            Log.register(null);
        }
    }

    @Test
    public void versionIsTheBuildsAndBuildTimeIsSet() {
        Diagnosis.enableDebug(true);
        assertEquals(System.getProperty("sdk.version"), Version.getVersion());
        // Month abbreviation, day padded with a space or a digit, four-digit year, then hh:mm:ss.
        assertTrue(Version.getBuildTime().matches("[A-Z][a-z]{2} [ 0-9]\\d \\d{4} \\d\\d:\\d\\d:\\d\\d"));
        Diagnosis.enableDebug(false);
    }
}
