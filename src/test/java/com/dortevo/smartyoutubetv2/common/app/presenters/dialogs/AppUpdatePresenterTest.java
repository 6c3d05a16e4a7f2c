/*
 * Checks the app update flow against the local web host. With the default installed version, the
 * release the host reports (v9.9.9) is offered in a dialog, downloaded into the cache directory
 * and handed to the package installer. With a higher installed version, the only result is a
 * not-found toast. Each test starts its own host and activity, and tearDown releases the presenter
 * before the host stops.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dortevo.smartyoutubetv2.common.R;
import com.dortevo.smartyoutubetv2.testutil.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import webhost.StubWebHost;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePresenterTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so each test gets its own host.
     */
    private StubWebHost mHost;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mHost = StubWebHost.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        AppUpdatePresenter.unhold();
        mHost.stop();
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndHandedToTheInstaller() {
        AppUpdatePresenter.instance(mActivity).start(true);

        // The dialog appears only after the release check finishes, so it is awaited rather than
        // read at once.
        Dialog dialog = Wait.until(ShadowDialog::getLatestDialog);
        assertEquals("v9.9.9", ((TextView) dialog.findViewById(R.id.update_new_version)).getText().toString());
        dialog.findViewById(R.id.btn_update_now).performClick();

        // The installer Intent is started only after the download completes. A VIEW action with
        // the APK MIME type is what marks the hand-off to the installer.
        Intent install = Wait.until(() -> shadowOf(mActivity.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(mActivity.getCacheDir(), "app.apk");
        // A non-empty app.apk in the cache directory shows that the downloaded body was written to
        // disk.
        assertTrue(apk.length() > 0);
    }

    @Test
    public void olderReleaseSaysUpToDate() {
        // Raising the installed versionName to 10.0 makes the host's v9.9.9 older, so no update
        // should be offered.
        shadowOf(mActivity.getPackageManager())
                .getInternalMutablePackageInfo(mActivity.getPackageName()).versionName = "10.0";

        AppUpdatePresenter.instance(mActivity).start(true);

        assertEquals(mActivity.getString(R.string.update_not_found), Wait.until(ShadowToast::getTextOfLatestToast));
        // No dialog at all: the toast is the only feedback in this case.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
