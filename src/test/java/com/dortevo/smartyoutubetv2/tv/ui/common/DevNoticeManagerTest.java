/*
 * Checks DevNoticeManager against the web host serving the notice JSON. In the first test a
 * handler counts requests and swaps the body. The notice shows once, is not shown again after
 * closing while its message is unchanged, and shows anew when the text changes. The second test
 * checks that the back key closes it.
 */
package com.dortevo.smartyoutubetv2.tv.ui.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.testutil.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import webhost.StubWebHost;

@RunWith(RobolectricTestRunner.class)
public class DevNoticeManagerTest {
    /**
     * The path on raw.githubusercontent.com under which the notice is served; the same path under
     * stubs/data holds the default body.
     */
    private static final String NOTICE = "/example-dev/dev-notes/main/notice.json";
    private StubWebHost mHost;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mHost = StubWebHost.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void noticeIsShownOnceUntilItsMessageChanges() throws Exception {
        AtomicInteger served = new AtomicInteger();
        // The default body is read relative to the working directory.
        String original = new String(Files.readAllBytes(new java.io.File("stubs/data/raw.githubusercontent.com" + NOTICE).toPath()), StandardCharsets.UTF_8);
        // An array, so that the handler lambda sees the body when it is swapped later.
        String[] body = {original};
        // Replaces the host's handler for this path, so each fetch is counted.
        StubWebHost.register("raw.githubusercontent.com", NOTICE, (exchange, dataDir) -> {
            served.incrementAndGet();
            StubWebHost.respond(exchange, 200, "application/json", body[0].getBytes(StandardCharsets.UTF_8));
        });

        DevNoticeManager.checkAndShow(mActivity);
        Dialog first = Wait.until(ShadowDialog::getLatestDialog);
        assertTrue(first.isShowing());
        // Taps the close button of the notice.
        findText(first.getWindow().getDecorView(), "ĐÓNG").performClick();

        DevNoticeManager.checkAndShow(mActivity);
        // The second check must still fetch the notice, which is why two requests are awaited.
        Wait.until(() -> served.get() == 2);
        // The sleep and the single idle that follows leave time for any dialog to be posted. The
        // latest dialog staying the same shows that none was.
        Thread.sleep(300);
        Wait.until(() -> true);
        assertSame(first, ShadowDialog.getLatestDialog());

        // A changed message counts as a new notice.
        body[0] = original.replace("cuối tuần", "thứ hai");
        DevNoticeManager.checkAndShow(mActivity);
        // Waits until a dialog other than the first one is shown.
        assertNotSame(first, Wait.until(() -> ShadowDialog.getLatestDialog() != first ? ShadowDialog.getLatestDialog() : null));
    }

    @Test
    public void backClosesTheNotice() {
        DevNoticeManager.checkAndShow(mActivity);
        Dialog dialog = Wait.until(ShadowDialog::getLatestDialog);
        // Wait.until idles the main looper before it tests the condition, so this runs pending
        // work once.
        Wait.until(() -> true);

        // A Dialog cancels on back at the key-up that follows a tracked key-down, so both events
        // are sent.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertFalse(dialog.isShowing());
    }

    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
