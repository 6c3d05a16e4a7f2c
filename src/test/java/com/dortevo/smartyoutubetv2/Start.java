/*
 * Runs the launcher screen under Robolectric with a local web host up and prints its visible view
 * tree. It can then click a mode card and print the activity that click started. The host is
 * started first and stopped in a finally block, so a failure on either screen still shuts it down.
 * The two print methods walk the decor view depth first, indenting two spaces per level.
 */
package com.dortevo.smartyoutubetv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.DeviceModeSelectionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webhost.StubWebHost;

/**
 * The README's start command: Android's part is played by Robolectric. It launches the launcher
 * activity with the stand-ins up, prints what the screen holds, picks the UI mode given by
 * -Dstart.mode (tv or phone, if any), prints the screen that opens, then ends.
 * Not a test: Surefire runs it only when named with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        StubWebHost host = StubWebHost.start();
        try {
            Activity launcher = Robolectric.buildActivity(DeviceModeSelectionActivity.class).setup().get();
            print(launcher);
            // An empty or missing property ends the run after the launcher dump; any value other
            // than tv clicks the phone card.
            String mode = System.getProperty("start.mode", "");
            if (mode.isEmpty()) {
                return;
            }
            launcher.findViewById(mode.equals("tv") ? R.id.card_tv_mode : R.id.card_phone_mode).performClick();
            // Under Robolectric a click's startActivity only records the Intent and creates
            // nothing, so the Intent is read back here and its activity is built by hand below.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // The recorded Intent is passed in so the new screen sees the same action and extras
            // as a real launch.
            Activity shell = Robolectric.buildActivity(screen, next).setup().get();
            Wait.until(() -> true);
            print(shell);
        } finally {
            host.stop();
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is dropped with its whole subtree, because the recursion into
        // children below is never reached.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id carry View.NO_ID (-1), so only positive ids are looked up as
        // resource entry names.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        // A view gets a line only when it has an id or non-empty text, but its children are
        // visited either way. For example, an unnamed FrameLayout holding a TextView "OK" prints
        // just the TextView, indented one level deeper than the FrameLayout would be.
        if (id != null || (text != null && !text.isEmpty())) {
            System.out.println(indent + view.getClass().getSimpleName() + (id != null ? " #" + id : "")
                    + (text != null && !text.isEmpty() ? " \"" + text + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
