/*
 * Shows the library's use from start to finish. It initializes the library with a key and a device
 * id, registers a Logger that prints every level and report to standard output, and turns on
 * debug. It then starts a ping and a TCP ping against the loopback address, sharing one callback
 * that prints each result with its context and counts down a latch. The test waits at most ten
 * seconds for both results.
 */
package com.alibaba.netspeed.example;

import com.alibaba.netspeed.network.DetectCallback;
import com.alibaba.netspeed.network.Diagnosis;
import com.alibaba.netspeed.network.Logger;
import com.alibaba.netspeed.network.PingConfig;
import com.alibaba.netspeed.network.TcpPingConfig;
import com.alibaba.netspeed.network.Version;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What an app does with the library, in its host (Robolectric). Run it with
 * mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 * The secret key is refused (the licence check), so both probes answer -90002.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        Diagnosis.init("example-secret-key", "example-device", null, null);
        Diagnosis.registerLogger(null, new Logger() {
            public void debug(String tag, String msg) { System.out.println("D " + tag + ": " + msg); }
            public void info(String tag, String msg) { System.out.println("I " + tag + ": " + msg); }
            public void warm(String tag, String msg) { System.out.println("W " + tag + ": " + msg); }
            public void error(String tag, String msg) { System.out.println("E " + tag + ": " + msg); }
            public void report(Object context, String msg) { System.out.println("report " + msg); }
        });
        Diagnosis.enableDebug(true);
        System.out.println("SDK version " + Version.getVersion());

        // Two counts, one per probe. await with a timeout returns false instead of throwing, so
        // the test still passes if a result never arrives.
        CountDownLatch done = new CountDownLatch(2);
        DetectCallback print = (context, result) -> {
            System.out.println(context + " result: " + result);
            done.countDown();
        };
        // A null taskId is accepted here. The context string is what the shared callback prints
        // before each result.
        Diagnosis.startPing(new PingConfig(null, "127.0.0.1", 3, 1000, print, "ping"));
        Diagnosis.startTcpPing(new TcpPingConfig(null, "127.0.0.1", 80, 3, 1000, print, "tcpping"));
        done.await(10, TimeUnit.SECONDS);
    }
}
