/*
 * Robolectric tests that drive the TV shell, TabNavigationActivity, the way a user would. Each
 * test starts the shell in one of two ways: through Launcher.choose with the TV-mode card, or with
 * a share intent built directly. It then checks the outcome, such as D-pad moves along the tab
 * bar, shared M3U links and files becoming sources, settings actions switching to the phone shell
 * or hiding a tab, and a file picked in TvFilePickerActivity being copied in as a local source.
 * The helpers read the shell's views and fragments fresh on each call and keep no state between
 * tests.
 */
package com.dortevo.smartyoutubetv2.tv.ui.tabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager;
import com.dortevo.smartyoutubetv2.testutil.Launcher;
import com.dortevo.smartyoutubetv2.testutil.Views;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.browse.BrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.dailymotion.DailymotionBrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvBrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.TvFilePickerActivity;
import com.dortevo.smartyoutubetv2.tv.ui.local.LocalVideosBrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity;
import com.dortevo.smartyoutubetv2.tv.ui.movie.MoviesBrowseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabNavigationActivityTest {
    @Test
    public void tvModeMovesAlongTheTabBarWithTheDpadAndDownOpensEachTab() throws Exception {
        TabNavigationActivity tv = Launcher.choose(R.id.card_tv_mode);
        // Choosing the TV card must record device mode 1; the phone-UI test expects 2 after the
        // switch.
        assertEquals(1, GeneralData.instance(tv).getDeviceMode());
        // the tab bar takes focus again 300 ms after the resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewGroup bar = tv.findViewById(R.id.tab_bar);
        // The expected screens follow the bar's children from left to right, and the count check
        // below ties the array to the bar, so adding or removing a tab means editing this array.
        Class<?>[] screens = {IptvBrowseFragment.class, MoviesBrowseFragment.class, BrowseFragment.class,
                DailymotionBrowseFragment.class, LocalVideosBrowseFragment.class, TabSettingsFragment.class};
        assertEquals(screens.length, bar.getChildCount());
        // Tab 0 is focused directly; every later tab is reached by focusing the one before it and
        // pressing right, so each step also tests moving right from the previous tab.
        for (int i = 0; i < screens.length; i++) {
            if (i == 0) {
                assertTrue(bar.getChildAt(0).requestFocus());
            } else {
                assertTrue(bar.getChildAt(i - 1).requestFocus());
                press(tv, KeyEvent.KEYCODE_DPAD_RIGHT);
            }
            // (Robolectric's getCurrentFocus() doesn't follow focus: ask the window)
            assertSame(bar.getChildAt(i), tv.getWindow().getDecorView().findFocus());
            press(tv, KeyEvent.KEYCODE_DPAD_DOWN);
            // The screen is copied into a local so the lambda captures an effectively final value;
            // the loop index itself could not be captured.
            Class<?> screen = screens[i];
            Wait.until(() -> screen.isInstance(shown(tv)));
            assertTrue(bar.getChildAt(i).isSelected());
            // a screen may take focus once its content has loaded; the next step focuses the bar again
        }
    }

    @Test
    public void anM3uLinkSharedToTheTvShellIsAddedAsASource() {
        // The test expects a remote source named "list", the last part of this link without its
        // .m3u ending.
        String url = "http://127.0.0.1:8089/list.m3u";
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        // setup() runs the activity through create, start and resume, so the share is handled
        // while the shell starts.
        TabNavigationActivity tv = Robolectric.buildActivity(TabNavigationActivity.class, share).setup().get();
        boolean found = false;
        for (M3uSourceManager.M3uSourceItem source : M3uSourceManager.instance(tv).getSources()) {
            // The |= keeps found true once any source matches, so other sources already in the
            // list don't affect the result.
            found |= url.equals(source.url) && "list".equals(source.name) && !source.isLocalFile;
        }
        assertTrue(found);
        // The toast text is also the failure message, so a failing run shows what the toast said.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("list"));
    }

    @Test
    public void aPlaylistFileSharedToTheTvShellIsAddedOnceEvenWhenTheShellIsRecreated() throws Exception {
        File playlist = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.m3u");
        Files.write(playlist.toPath(), "#EXTM3U\n#EXTINF:-1,News\nhttp://127.0.0.1:8089/news.m3u8\n".getBytes("UTF-8"));
        Intent share = new Intent(Intent.ACTION_SEND).setType("audio/x-mpegurl").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(playlist));
        ActivityController<TabNavigationActivity> shell = Robolectric.buildActivity(TabNavigationActivity.class, share).setup();
        assertEquals(1, sharedCopies(shell.get()));
        // recreate() builds a new activity with the same intent, so the share arrives a second
        // time; the count must still be 1, not 2.
        shell.recreate();
        assertEquals(1, sharedCopies(shell.get()));
    }

    /**
     * Counts local-file sources whose name starts with "shared", the name of the file written
     * above: 0 if the share was lost, 2 if it was handled twice.
     */
    private static int sharedCopies(TabNavigationActivity tv) {
        int copies = 0;
        for (M3uSourceManager.M3uSourceItem source : M3uSourceManager.instance(tv).getSources()) {
            if (source.isLocalFile && source.name.startsWith("shared")) copies++;
        }
        return copies;
    }

    @Test
    public void thePhoneUiChosenInTheTvSettingsOpensThePhoneShell() throws Exception {
        TabNavigationActivity tv = Launcher.choose(R.id.card_tv_mode);
        Views.tap(settingsTab(tv).requireView(), "Chế độ giao diện (UI Mode)");
        Views.tap(Views.dialog(), "📱 Giao diện Điện thoại (Đang dùng)");
        assertEquals(2, GeneralData.instance(tv).getDeviceMode());
        // The switch must both finish the TV shell and start the phone shell as the next activity.
        assertTrue(tv.isFinishing());
        assertEquals(MobileNavigationActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTabHiddenInTheSettingsTabLeavesTheTabBar() throws Exception {
        TabNavigationActivity tv = Launcher.choose(R.id.card_tv_mode);
        ViewGroup bar = tv.findViewById(R.id.tab_bar);
        Views.tap(settingsTab(tv).requireView(), "Quản Lý Tab");
        Views.tap(Views.dialog(), "MOVIES");
        // Six tabs minus the hidden Movies tab leaves 5; the text check below confirms that it was
        // Movies that left and not another tab.
        assertEquals(5, bar.getChildCount());
        assertNull(Views.withText(bar, tv.getString(R.string.tab_movies)));
    }

    @Test
    public void aPlaylistFilePickedFromStorageIsAddedAsALocalSource() throws Exception {
        TabNavigationActivity tv = Launcher.choose(R.id.card_tv_mode);
        // all-files access granted, as the system settings screen would
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(tv.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                tv.getApplicationInfo().uid, tv.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File playlist = new File(Environment.getExternalStorageDirectory(), "Download/family.m3u");
        // mkdirs() returns false when the folder already exists, so isDirectory() covers a second
        // run.
        assertTrue(playlist.getParentFile().mkdirs() || playlist.getParentFile().isDirectory());
        byte[] bytes = "#EXTM3U\n#EXTINF:-1,News\nhttp://127.0.0.1:8089/news.m3u8\n".getBytes("UTF-8");
        Files.write(playlist.toPath(), bytes);
        List<M3uSourceManager.M3uSourceItem> sources = M3uSourceManager.instance(tv).getSources();
        // The count is taken first so the test holds whatever sources were there already.
        int before = sources.size();

        ShadowActivity.IntentForResult picking = pickFromIptvSettings(tv);
        // Robolectric only records the picker's start, so the picker is built by hand from the
        // recorded intent, and its result is passed back to the shell with receiveResult.
        Activity picker = Robolectric.buildActivity(TvFilePickerActivity.class, picking.intent).setup().get();
        Views.tap(picker.getWindow().getDecorView(), "Download");
        Views.tap(picker.getWindow().getDecorView(), "family.m3u");
        shadowOf(tv).receiveResult(picking.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        sources = M3uSourceManager.instance(tv).getSources();
        assertEquals(before + 1, sources.size());
        // The new source is expected at the end of the list.
        M3uSourceManager.M3uSourceItem added = sources.get(sources.size() - 1);
        assertEquals("family.m3u", added.name);
        assertTrue(added.isLocalFile);
        // The file is copied under its own name into m3u_local in the app's files folder, and the
        // copy must match the original byte for byte.
        assertEquals(new File(tv.getFilesDir(), "m3u_local/family.m3u").getAbsolutePath(), added.url);
        assertArrayEquals(bytes, Files.readAllBytes(new File(added.url).toPath()));
        // After the file is added, the IPTV dialog with its add-from-file choice must be showing.
        assertNotNull(Views.withText(Views.dialog(), tv.getString(R.string.iptv_add_local_file)));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // back out of the picker without choosing: nothing is added
        picking = pickFromIptvSettings(tv);
        picker = Robolectric.buildActivity(TvFilePickerActivity.class, picking.intent).setup().get();
        // Back is pressed until the picker finishes, at most 30 times, so a picker that never
        // finishes fails the assert below instead of looping forever.
        for (int i = 0; i < 30 && !picker.isFinishing(); i++) {
            picker.onBackPressed();
        }
        assertTrue(picker.isFinishing());
        shadowOf(tv).receiveResult(picking.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A picker left without a choice must not change the count.
        assertEquals(before + 1, M3uSourceManager.instance(tv).getSources().size());
    }

    /** Settings tab → the IPTV row → add from a file: the picker the TV shell starts. */
    private static ShadowActivity.IntentForResult pickFromIptvSettings(TabNavigationActivity tv) throws Exception {
        shadowOf(tv).clearNextStartedActivities(); // the launcher's start of this shell is on record too
        Views.tap(settingsTab(tv).requireView(), "Quản lý Nguồn Stream / IPTV");
        Views.tap(Views.dialog(), tv.getString(R.string.iptv_add_local_file));
        ShadowActivity.IntentForResult picking = shadowOf(tv).getNextStartedActivityForResult();
        assertEquals(TvFilePickerActivity.class.getName(), picking.intent.getComponent().getClassName());
        // The shell must start the picker with request code 1001.
        assertEquals(1001, picking.requestCode);
        return picking;
    }

    /** Opens the Settings tab, the last of the TV shell's tab bar. */
    private static Fragment settingsTab(TabNavigationActivity tv) {
        ViewGroup bar = tv.findViewById(R.id.tab_bar);
        // The settings tab is the last child of the bar, as in the screen order of the first test.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        // The supplier yields null until the settings screen is shown, then the fragment, which is
        // returned.
        return Wait.until(() -> shown(tv) instanceof TabSettingsFragment ? shown(tv) : null);
    }

    private static void press(TabNavigationActivity tv, int key) {
        // A down event and an up event are both sent, so a handler that reacts to either one sees
        // a full press.
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** The one screen shown in the content area. */
    private static Fragment shown(TabNavigationActivity tv) {
        Fragment shown = null;
        for (Fragment f : tv.getSupportFragmentManager().getFragments()) {
            // Only visible fragments in the content container count; none gives null, and two at
            // once fail the test.
            if (f.getId() == R.id.fragment_container && f.isVisible()) {
                assertTrue("two screens shown", shown == null);
                shown = f;
            }
        }
        return shown;
    }
}
