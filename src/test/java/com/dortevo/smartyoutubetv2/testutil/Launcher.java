package com.dortevo.smartyoutubetv2.testutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.DeviceModeSelectionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as a user does: the launcher, a tap on a mode card, then the shell it starts. */
public final class Launcher {
    private Launcher() {
    }

    public static <T extends Activity> T choose(int cardId) throws ClassNotFoundException {
        return Launcher.<T>start(cardId).get();
    }

    /** As choose, keeping the shell's controller (to recreate the shell). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(int cardId) throws ClassNotFoundException {
        Activity launcher = Robolectric.buildActivity(DeviceModeSelectionActivity.class).setup().get();
        launcher.findViewById(cardId).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Class<T> shell = (Class<T>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(shell, next).setup();
    }

    /** Hands an intent the app started to the running screen it names, as the system does for a single-top screen. */
    public static void deliver(Activity running, Intent started) {
        assertEquals(running.getClass().getName(), started.getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(running, started);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
