package com.alibaba.netspeed.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.aliyun.sls.android.producer.LogProducerClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
 * Log.report to the Logger or the SLS producer stand-in (whose file gets each line), the region
 * and credentials a policy gives, and Utils' public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    /**
     * Records each report as an array whose element 1 is the message.
     */
    private final Behind.RecordingLogger logger = new Behind.RecordingLogger();
    private File producerFile;

    @Before
    public void setUp() {
        Utils.storeApplication(RuntimeEnvironment.getApplication());
        Log.register(null);
        Log.logConfig = null;  // the producer is made again for this test's application
        // The client is cleared together with the config. Otherwise a client built for an earlier
        // test's application would keep writing to that application's files.
        Log.logClient = null;
        // The test expects Log's producer to write here. The file does not exist until something
        // is reported.
        producerFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".ipa_log.dat");
    }

    @After
    public void tearDown() {
        // policyGeoSwitchesTheRegionWithItsCredentials moves the country to SG. Resetting it keeps
        // later tests on the CN endpoint.
        Utils.setCountryId("CN");
        Log.register(null);
    }

    private List<JSONObject> producerLines() throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        // A missing file gives an empty list, and lastLine would then throw.
        if (producerFile.exists()) {
            for (String line : Files.readAllLines(producerFile.toPath(), StandardCharsets.UTF_8)) {
                lines.add(new JSONObject(line));
            }
        }
        return lines;
    }

    private JSONObject lastLine() throws Exception {
        List<JSONObject> lines = producerLines();
        return lines.get(lines.size() - 1);
    }

    private static JSONObject type(String reportType) throws Exception {
        return new JSONObject().put("reportType", reportType);
    }

    @Test
    public void reportGoesToTheLoggerOrTheProducerByReportType() throws Exception {
        // With no Logger registered and a null context, the line goes to the producer, stored
        // under the content key network_diagnosis.
        Log.report(null, "{\"n\":1}");
        JSONObject line = lastLine();
        assertEquals("{\"n\":1}", line.getJSONObject("contents").getString("network_diagnosis"));
        assertEquals("ipa-business", line.getString("topic"));
        assertEquals("Android", line.getJSONObject("tags").getString("ipa"));
        assertEquals(Log.mEndpoint, line.getString("endpoint"));

        Log.register(logger);
        // "default" goes only to the Logger, "all" goes to both, and "system" goes only to the
        // producer. So the Logger gets 2 reports and the file holds 3 lines, counting the first
        // one.
        Log.report(type("default"), "to-logger");
        Log.report(type("all"), "to-both");
        Log.report(type("system"), "to-producer");
        assertEquals(2, logger.reports.size());
        assertEquals("to-logger", logger.reports.get(0)[1]);
        assertEquals("to-both", logger.reports.get(1)[1]);
        List<JSONObject> lines = producerLines();
        assertEquals(3, lines.size());
        assertEquals("to-both", lines.get(1).getJSONObject("contents").getString("network_diagnosis"));
        assertEquals("to-producer", lines.get(2).getJSONObject("contents").getString("network_diagnosis"));

        // The exporter stub builds from any arguments, so the check is only that genExporter
        // returns one.
        assertNotNull(Diagnosis.genExporter("https://127.0.0.1", "project", "logstore", "id", "secret", "token"));
    }

    @Test
    public void policyGeoSwitchesTheRegionWithItsCredentials() throws Exception {
        // A single "once" policy carries both the CN credentials and the SG credentials.
        JSONObject creds = new JSONObject().put("action", "once")
                .put("slsCred", new JSONObject().put("AccessKeyId", "cn-id").put("AccessKeySecret", "s").put("SecurityToken", "t"))
                .put("slsCredSg", new JSONObject().put("AccessKeyId", "sg-id").put("AccessKeySecret", "s").put("SecurityToken", "t"));
        Diagnosis.executeOncePolicy(creds.toString());
        Log.report(null, "cn");
        assertEquals("cn-id", lastLine().getString("accessKeyId"));
        assertEquals(Log.mProject, lastLine().getString("project"));
        // The CN client is kept so the test can later check that it was retired.
        LogProducerClient cnClient = Log.logClient;

        JSONObject geo = new JSONObject().put("ip_country_id", "SG").put("ip_country_en", "Singapore")
                .put("ip_region_en", "Central").put("ip_city_en", "Singapore").put("ip_isp_en", "SingTel");
        // This policy carries only geo. The sg-id credentials seen after the switch were stored
        // from the earlier policy.
        Diagnosis.executeOncePolicy(new JSONObject().put("action", "once").put("geo", geo).toString());
        assertEquals("Singapore", Utils.getCoutryEn());
        assertEquals("Central", Utils.getProvinceEn());
        Log.report(null, "sg");
        JSONObject line = lastLine();
        assertEquals(Log.mOverseaEndpoint, line.getString("endpoint"));
        assertEquals(Log.mOverseaProject, line.getString("project"));
        assertEquals("sg-id", line.getString("accessKeyId"));

        com.aliyun.sls.android.producer.Log late = new com.aliyun.sls.android.producer.Log();
        late.putContent("network_diagnosis", "late");
        // The stub client ignores logs once it is destroyed, so an unchanged last line shows that
        // Log destroyed the replaced client.
        cnClient.addLog(late, 1);
        assertEquals("the replaced client is destroyed", line.toString(), lastLine().toString());
    }

    @Test
    public void deviceIdIsKeptInItsFileAndApnTypeFollowsTheNetwork() throws Exception {
        // Removing both the file and the cached field forces getDeviceId to make a new id, 32
        // lowercase hex digits.
        Utils.deleteFile(Utils.getStoragePath() + "/.deviceId");
        Utils.deviceId = null;
        String id = Utils.getDeviceId();
        assertTrue(id.matches("[0-9a-f]{32}"));
        // With only the cache cleared, the same id comes back, so it was read from the file.
        Utils.deviceId = null;
        assertEquals(id, Utils.getDeviceId());
        // An empty id is not taken: the stored id stays.
        Utils.setDeviceId("");
        assertEquals(id, Utils.getDeviceId());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals("2G", Utils.getAPNType());  // Robolectric's default: mobile, EDGE
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, getAPNType returns the literal "unknow".
        assertEquals("unknow", Utils.getAPNType());
        assertFalse(Utils.isOversea());
    }
}
