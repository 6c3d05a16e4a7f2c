package com.dortevo.smartyoutubetv2.tv.ui.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import com.dortevo.smartyoutubetv2.tv.ui.local.LocalVideosBrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity;
import com.dortevo.smartyoutubetv2.tv.ui.movie.MoviesBrowseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TabNavigationActivityTest {
    @Test
    public void tvModeMovesAlongTheTabBarWithTheDpadAndDownOpensEachTab() throws Exception {
        TabNavigationActivity tv = Launcher.choose(R.id.card_tv_mode);
        assertEquals(1, GeneralData.instance(tv).getDeviceMode());
        // the tab bar takes focus again 300 ms after the resume
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ViewGroup bar = tv.findViewById(R.id.tab_bar);
        Class<?>[] screens = {IptvBrowseFragment.class, MoviesBrowseFragment.class, BrowseFragment.class,
                DailymotionBrowseFragment.class, LocalVideosBrowseFragment.class, TabSettingsFragment.class};
        assertEquals(screens.length, bar.getChildCount());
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
            Class<?> screen = screens[i];
            Wait.until(() -> screen.isInstance(shown(tv)));
            assertTrue(bar.getChildAt(i).isSelected());
            // a screen may take focus once its content has loaded; the next step focuses the bar again
        }
    }

    @Test
    public void anM3uLinkSharedToTheTvShellIsAddedAsASource() {
        String url = "http://127.0.0.1:8089/list.m3u";
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        TabNavigationActivity tv = Robolectric.buildActivity(TabNavigationActivity.class, share).setup().get();
        boolean found = false;
        for (M3uSourceManager.M3uSourceItem source : M3uSourceManager.instance(tv).getSources()) {
            found |= url.equals(source.url) && "list".equals(source.name) && !source.isLocalFile;
        }
        assertTrue(found);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("list"));
    }

    @Test
    public void thePhoneUiChosenInTheTvSettingsOpensThePhoneShell() throws Exception {
        TabNavigationActivity tv = Launcher.choose(R.id.card_tv_mode);
        Views.tap(settingsTab(tv).requireView(), "Chế độ giao diện (UI Mode)");
        Views.tap(Views.dialog(), "📱 Giao diện Điện thoại (Đang dùng)");
        assertEquals(2, GeneralData.instance(tv).getDeviceMode());
        assertTrue(tv.isFinishing());
        assertEquals(MobileNavigationActivity.class.getName(), shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTabHiddenInTheSettingsTabLeavesTheTabBar() throws Exception {
        TabNavigationActivity tv = Launcher.choose(R.id.card_tv_mode);
        ViewGroup bar = tv.findViewById(R.id.tab_bar);
        Views.tap(settingsTab(tv).requireView(), "Quản Lý Tab");
        Views.tap(Views.dialog(), "MOVIES");
        assertEquals(5, bar.getChildCount());
        assertNull(Views.withText(bar, tv.getString(R.string.tab_movies)));
    }

    /** Opens the Settings tab, the last of the TV shell's tab bar. */
    private static Fragment settingsTab(TabNavigationActivity tv) {
        ViewGroup bar = tv.findViewById(R.id.tab_bar);
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        return Wait.until(() -> shown(tv) instanceof TabSettingsFragment ? shown(tv) : null);
    }

    private static void press(TabNavigationActivity tv, int key) {
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    /** The one screen shown in the content area. */
    private static Fragment shown(TabNavigationActivity tv) {
        Fragment shown = null;
        for (Fragment f : tv.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.fragment_container && f.isVisible()) {
                assertTrue("two screens shown", shown == null);
                shown = f;
            }
        }
        return shown;
    }
}
