/*
 * Checks the phone shell after the launcher's phone card is chosen: the stored device mode, the
 * IPTV tab shown first, and each bottom tab bringing up its own screen. Tab ids and their expected
 * fragment classes sit in two parallel arrays walked by index. assertShown checks the fragment
 * container after every click.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.testutil.Launcher;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileDailymotionFragment;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileIptvFragment;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileLocalVideosFragment;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileSettingsFragment;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileYouTubeFragment;
import com.dortevo.smartyoutubetv2.tv.ui.movie.MoviesBrowseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileNavigationActivityTest {
    @Test
    public void phoneModeOpensTheIptvTabAndEachBottomTabShowsItsScreen() throws Exception {
        MobileNavigationActivity shell = Launcher.choose(R.id.card_phone_mode);
        // The test expects choosing the phone card to store device mode 2.
        assertEquals(2, GeneralData.instance(shell).getDeviceMode());
        assertShown(shell, R.id.btn_nav_iptv, MobileIptvFragment.class);

        // The order ends on IPTV again, so returning to a tab whose fragment already exists is
        // checked as well. tabs[i] and screens[i] must stay paired by position.
        int[] tabs = {R.id.btn_nav_movies, R.id.btn_nav_youtube, R.id.btn_nav_dailymotion,
                R.id.btn_nav_local, R.id.btn_nav_settings, R.id.btn_nav_iptv};
        Class<?>[] screens = {MoviesBrowseFragment.class, MobileYouTubeFragment.class, MobileDailymotionFragment.class,
                MobileLocalVideosFragment.class, MobileSettingsFragment.class, MobileIptvFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            shell.findViewById(tabs[i]).performClick();
            assertShown(shell, tabs[i], screens[i]);
        }
    }

    /** The tab's screen is the only one shown in the container. */
    static void assertShown(MobileNavigationActivity shell, int tab, Class<?> screen) {
        // Tab fragments are tagged with the tab's view id as a string. Waiting for that tag covers
        // a fragment transaction that commits after the click.
        Wait.until(() -> shell.getSupportFragmentManager().findFragmentByTag(String.valueOf(tab)) != null);
        for (Fragment f : shell.getSupportFragmentManager().getFragments()) {
            // Fragments outside the container, such as dialogs, are skipped. Inside the container,
            // visibility must equal whether the tag matches, and the fragment's own description
            // becomes the failure message.
            if (f.getId() == R.id.mobile_fragment_container) {
                boolean isTab = String.valueOf(tab).equals(f.getTag());
                assertEquals(f.toString(), isTab, f.isVisible());
                if (isTab) {
                    assertTrue(f.toString(), screen.isInstance(f));
                    // Checks the view is shown, not just the fragment flag, so a tab whose view is
                    // hidden fails.
                    assertTrue(f.getView().isShown());
                }
            }
        }
    }
}
