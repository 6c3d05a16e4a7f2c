package com.dortevo.smartyoutubetv2.tv;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dortevo.smartyoutubetv2.tv.util.LogcatLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** The App's handler runs on the crashing thread, then hands the error on to the previous one. */
    @Test
    public void anUncaughtCrashLeavesACrashFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Thread crashing = new Thread(() -> {
            throw new RuntimeException("crash in a worker thread");
        });
        crashing.start();
        crashing.join();

        File[] crashes = LogcatLogger.getCrashDir(app).listFiles((dir, name) -> name.startsWith("crash_"));
        boolean found = false;
        for (File crash : crashes) {
            found |= new String(Files.readAllBytes(crash.toPath()), "UTF-8")
                    .contains("RuntimeException: crash in a worker thread");
        }
        assertTrue(found);
    }
}
