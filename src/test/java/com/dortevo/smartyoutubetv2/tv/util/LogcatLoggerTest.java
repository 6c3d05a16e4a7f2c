/*
 * Checks that a crash written by writeCrash appears in dumpLogcat's output with a "===== crash_"
 * header and the exception's class and message.
 */
package com.dortevo.smartyoutubetv2.tv.util;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogcatLoggerTest {
    @Test
    public void crashFileIsFoundByTheLogViewer() {
        Context context = RuntimeEnvironment.getApplication();

        LogcatLogger.writeCrash(context, new IllegalStateException("boom in the player"));

        String dump = LogcatLogger.dumpLogcat(context);
        // The whole dump is the failure message, so a failing run shows what was found.
        assertTrue(dump, dump.contains("===== crash_"));
        assertTrue(dump, dump.contains("IllegalStateException: boom in the player"));
    }
}
