package com.dortevo.smartyoutubetv2.tv.ui.dailymotion;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import webhost.DailymotionHandler;
import webhost.StubWebHost;

/** Waiting for background loads, and the stand-in Dailymotion host, for the Dailymotion and local media tests. */
public class DmTestSupport {
    /** Runs the main looper until the condition holds (the screens load on plain threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the stand-in host with the Dailymotion handler. */
    public static StubWebHost startHost() throws Exception {
        DailymotionHandler.install();
        return StubWebHost.start();
    }
}
