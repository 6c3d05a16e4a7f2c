package com.dortevo.smartyoutubetv2.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.WindowManager;

import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager;
import com.dortevo.smartyoutubetv2.testutil.Launcher;
import com.dortevo.smartyoutubetv2.tv.util.LogcatLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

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

    /** The App's keep-alive: the TV shell keeps the screen on; the phone shell lets it sleep once idle. */
    @Test
    public void theTvShellKeepsTheScreenOnAndThePhoneShellLetsItSleepWhenIdle() throws Exception {
        // Robolectric makes an Application each test, while the manager keeps the first it met: it is
        // pointed at this test's one, as in a fresh process.
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(ScreenKeepAliveManager.instance(app), "mContext", app);
        Activity tv = Launcher.choose(R.id.card_tv_mode);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(keepsScreenOn(tv));
        Activity phone = Launcher.choose(R.id.card_phone_mode);
        assertTrue(keepsScreenOn(phone));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(false, keepsScreenOn(phone));
    }

    private static boolean keepsScreenOn(Activity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
