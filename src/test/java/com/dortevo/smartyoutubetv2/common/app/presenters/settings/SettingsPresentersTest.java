/*
 * Checks that choices made in two settings dialogs are written to stored preferences. The test
 * hosts a real dialog view in a Robolectric activity and taps options by their visible titles
 * through the Views test helpers. It then reads the results back from SponsorBlockData and
 * M3uSourceManager. The SponsorBlock part also checks that the callback passed to show() runs once
 * the option is tapped.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager;
import com.dortevo.smartyoutubetv2.common.prefs.SponsorBlockData;
import com.dortevo.smartyoutubetv2.testutil.Views;
import com.dortevo.smartyoutubetv2.tv.ui.common.TvAppDialogView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsPresentersTest {
    @Test
    public void sponsorBlockAndSubtitleChoicesAreStored() {
        // AppDialogPresenter is given a real TvAppDialogView so the presenters below draw an
        // actual dialog that Views.dialog() can find and tap into.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppDialogPresenter.instance(host).setView(new TvAppDialogView(host));
        // This is a one-element array because the lambda below may only capture effectively final
        // locals, yet it still has to record that it ran.
        boolean[] changed = {false};

        SponsorBlockSettingsPresenter.instance(host).show(() -> changed[0] = true);
        Views.tap(Views.dialog(), "Bật SponsorBlock");
        assertTrue(changed[0]);
        assertTrue(SponsorBlockData.instance(host).isSponsorBlockEnabled());

        SubtitleSettingsPresenter.instance(host).show();
        // Each subtitle choice is made on a dialog that has just been shown; the size choice
        // "150%" is expected to come back as a scale of exactly 1.5f, checked with a zero delta.
        Views.tap(Views.dialog(), "150%");
        SubtitleSettingsPresenter.instance(host).show();
        Views.tap(Views.dialog(), "Vàng");
        M3uSourceManager prefs = M3uSourceManager.instance(host);
        assertEquals(1.5f, prefs.getSubtitleSizeScale(), 0f);
        assertEquals(0xFFFFEB3B, prefs.getSubtitleColor());
    }
}
