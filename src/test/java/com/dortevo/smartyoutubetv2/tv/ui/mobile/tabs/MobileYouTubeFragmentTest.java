/*
 * Drives the phone feed fragment under Robolectric in two ways. The first test hosts it alone in a
 * bare activity to check paging, card clicks and the chip bar. The second reaches it through the
 * phone shell and follows a card into the player and on to the channel screen. Both read results
 * only through views and started-activity intents, and poll with Wait.until for the asynchronous
 * loads.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.testutil.Launcher;
import com.dortevo.smartyoutubetv2.testutil.Views;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.channel.MobileChannelActivity;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobilePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MobileYouTubeFragmentTest {
    @Test
    public void homeFeedPagesAtTheEndOpensCardsAndEachChipLoadsItsFeed() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow runs the transaction synchronously, so the feed and progress views can be
        // found straight away below.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MobileYouTubeFragment()).commitNow();
        RecyclerView feed = activity.findViewById(R.id.recycler_yt_feed);
        View progress = activity.findViewById(R.id.progress_yt_loading);

        // Home: the first page of Recommended (6), Shorts (4) and Trending (6); then Recommended's
        // second page (6).
        Wait.until(() -> feed.getAdapter().getItemCount() == 16);
        // A scroll far longer than the list reaches its end, which is what makes the fragment
        // fetch the next page: 16 + 6 = 22.
        feed.scrollBy(0, 1_000_000);
        Wait.until(() -> feed.getAdapter().getItemCount() == 22);

        feed.scrollToPosition(0);
        // After jumping back to the top, the wait lets the list lay out a child before the first
        // card is clicked.
        Wait.until(() -> feed.getChildCount() > 0);
        feed.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobilePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("video_id").startsWith("vid_"));

        // Each pair is a chip label and the title expected on the first card once that chip's feed
        // has loaded; several chips share a first title.
        String[][] chips = {
                {"Thịnh hành", "ABC song for kids"}, {"Âm nhạc", "Lofi beats to study to"},
                {"Trò chơi", "Pixel Quest speedrun in 12 minutes"}, {"Trực tiếp", "City News 24 live"},
                {"Thể thao", "Football highlights: derby night"}, {"Tin tức", "City News 24 live"},
                {"Trẻ em", "ABC song for kids"}};
        for (String[] chip : chips) {
            Views.tap(activity.findViewById(R.id.container_yt_chips), chip[0]);
            // Waits for both a hidden loading indicator and at least one laid-out card before the
            // first title is read.
            Wait.until(() -> progress.getVisibility() == View.GONE && feed.getChildCount() > 0);
            TextView title = feed.getChildAt(0).findViewById(R.id.txt_yt_title);
            // The chip label is passed as the assertion message, so a failure names the chip.
            assertEquals(chip[0], chip[1], title.getText().toString());
        }
        // The Shorts chip is checked on its own because only the title's suffix is fixed, not the
        // whole title.
        Views.tap(activity.findViewById(R.id.container_yt_chips), "Shorts");
        Wait.until(() -> progress.getVisibility() == View.GONE && feed.getChildCount() > 0);
        assertTrue(((TextView) feed.getChildAt(0).findViewById(R.id.txt_yt_title)).getText().toString().endsWith("#shorts"));
    }

    @Test
    public void aHomeFeedVideoOpensItsChannelFromThePlayer() throws Exception {
        // Launcher.choose returns the phone-mode shell, and the nav button opens its feed tab.
        MobileNavigationActivity shell = Launcher.choose(R.id.card_phone_mode);
        shell.findViewById(R.id.btn_nav_youtube).performClick();
        // The feed list is created asynchronously, so here Wait.until hands back the list once the
        // lookup finds it.
        RecyclerView feed = Wait.until(() -> shell.findViewById(R.id.recycler_yt_feed));
        Wait.until(() -> feed.getChildCount() > 0);
        feed.getChildAt(0).performClick();
        // The player is built from the very intent the card click started, so it receives the
        // extras the feed passed.
        ActivityController<MobilePlayerActivity> player =
                Robolectric.buildActivity(MobilePlayerActivity.class, shadowOf(shell).getNextStartedActivity()).setup();
        player.get().findViewById(R.id.txt_channel_name).performClick();
        Intent started = shadowOf(shell).getNextStartedActivity();
        // The player is torn down before the assertion, so the teardown runs whatever the check's
        // outcome.
        player.pause().stop().destroy();
        assertEquals(new ComponentName(shell, MobileChannelActivity.class), started.getComponent());
    }
}
