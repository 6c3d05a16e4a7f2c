/*
 * Exercises the TV Dailymotion tab in a LeanbackActivity against the local host. It covers paging
 * of the trending grid, opening a video in IptvPlayerActivity, search of each type, channel and
 * playlist pages, and the playlist queue in the player. It also covers leaving the screen while
 * background work is still running. The helpers read the items from the grid's view holders, which
 * exist only for laid-out positions, so the checks wait for them.
 */
package com.dortevo.smartyoutubetv2.tv.ui.dailymotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.dortevo.smartyoutubetv2.tv.ui.dailymotion.DmTestSupport.startHost;
import static com.dortevo.smartyoutubetv2.tv.ui.dailymotion.DmTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.dailymotion.DailymotionApiService;
import com.dortevo.smartyoutubetv2.testutil.Decoders;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import webhost.StubWebHost;

/** The TV Dailymotion tab against the stand-in Dailymotion host. */
@RunWith(RobolectricTestRunner.class)
public class DailymotionBrowseFragmentTest {
    private StubWebHost mHost;
    private ActivityController<LeanbackActivity> mController;
    private LeanbackActivity mActivity;
    private DailymotionBrowseFragment mFragment;

    @Before
    public void setUp() throws Exception {
        mHost = startHost();
        mController = Robolectric.buildActivity(LeanbackActivity.class);
        // The theme is set before setup(), so the leanback views inflate with it.
        mController.get().setTheme(R.style.AppTheme_Leanback);
        mActivity = mController.setup().get();
        mFragment = new DailymotionBrowseFragment();
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mFragment).commitNow();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    /** The video of the first card once it is laid out, else null. */
    private Video first() {
        return card(0);
    }

    /**
     * Returns null while the position has no view holder, which is why the waits test for it.
     */
    private Video card(int position) {
        Object holder = mFragment.getBrowseGrid().findViewHolderForAdapterPosition(position);
        return holder == null ? null : (Video) ((ItemBridgeAdapter.ViewHolder) holder).getItem();
    }

    /**
     * Counts the items in the adapter, including ones that are not laid out.
     */
    private int size() {
        VerticalGridView grid = mFragment.getBrowseGrid();
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    @Test
    public void trendingPagesOnSelectionAndPlaysResolvedStream() throws Exception {
        // The first trending page holds 30 videos.
        waitFor(() -> size() == 30 && first() != null);
        // Trending is ordered by views: the most viewed video of the catalogue comes first
        assertEquals("Snow Trail", first().title);
        assertEquals("Nature Trails", first().author);
        assertEquals("8:05", ((TextView) mActivity.findViewById(R.id.dm_duration)).getText().toString());

        // Selecting position 25 of 30 loads the next page of 6, making 36.
        mFragment.getBrowseGrid().setSelectedPosition(25);
        waitFor(() -> size() == 36);

        // Scrolls back so that position 0 is laid out again for first().
        mFragment.getBrowseGrid().setSelectedPosition(0);
        waitFor(() -> first() != null);
        Video first = first();
        open(0);
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(IptvPlayerActivity.class.getName(), started.getComponent().getClassName());
        // The page URL is built from the video id.
        assertEquals("https://www.dailymotion.com/video/" + first.videoId, first.videoUrl);
        assertEquals("https://www.dailymotion.com/media/clip.mp4",
                DailymotionApiService.instance().getVideoStreamUrl(first.videoId));

        // Once its stream plays, the card played again still opens its page (where its resume position is kept).
        Decoders.add();
        ActivityController<IptvPlayerActivity> player = Robolectric.buildActivity(IptvPlayerActivity.class, started).setup();
        // Advances the looper's clock until the player reports that it is playing. The empty state
        // string adds nothing to the timeout message.
        Wait.advancingUntil(player.get()::isPlayingNow, () -> "");
        // Opening the same card again passes its page URL as iptv_url.
        open(0);
        assertEquals("https://www.dailymotion.com/video/" + first.videoId,
                shadowOf(mActivity).getNextStartedActivity().getStringExtra("iptv_url"));
        player.destroy();
    }

    /** Types the query, then picks a search type in the filter dialog (which reruns it), or presses search. */
    private void search(String type, String query) throws InterruptedException {
        // A null type presses the keyboard's search action. Any other type is the label of a row
        // in the filter dialog, and tapping that row reruns the search.
        EditText input = mActivity.findViewById(R.id.dm_search_input);
        input.setText(query);
        if (type == null) {
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            return;
        }
        mActivity.findViewById(R.id.dm_search_filter).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
    }

    private static View find(View view, String text) {
        // Matches the exact text and returns the first match, depth-first.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Clicks the card view inside the grid's holder at that position.
     */
    private void open(int position) {
        ((ItemBridgeAdapter.ViewHolder) mFragment.getBrowseGrid().findViewHolderForAdapterPosition(position))
                .getViewHolder().view.performClick();
    }

    @Test
    public void searchesEachTypeAndOpensChannelAndPlaylist() throws Exception {
        waitFor(() -> size() == 30);
        search(null, "piano lesson");
        waitFor(() -> size() == 1 && first() != null);
        assertEquals("Piano Lesson", first().title);
        assertEquals("Jazz Corner", first().author);

        // "Kênh" is the channel search type; a result then has a channel.
        search("Kênh", "retro");
        waitFor(() -> size() == 1 && first() != null && first().hasChannel());
        // Opening the channel result fills the grid with its 9 videos.
        open(0);
        waitFor(() -> size() == 9 && first() != null && "Retro Games".equals(first().author));

        search("Playlist", "jazz night");
        waitFor(() -> size() == 1 && first() != null && first().hasPlaylist());
        assertEquals("Jazz Night Sessions", first().title);
        open(0);
        // Opening the playlist shows its 5 videos, with Piano Lesson first.
        waitFor(() -> size() == 5 && card(1) != null && "Piano Lesson".equals(first().title));
        // A card of the playlist plays in the playlist's queue, from that card on.
        open(1);
        // The player start may come after the queue loads, so the test waits for it before taking
        // the intent.
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        ActivityController<IptvPlayerActivity> player = Robolectric.buildActivity(IptvPlayerActivity.class,
                shadowOf(mActivity).getNextStartedActivity()).setup();
        // One DPAD_DOWN moves the player to the next item of the queue.
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("Blue Standards", player.get().getCurrent().title);
        // Back from the player: it closes and the tab's screen is in front again.
        player.pause().stop().destroy();
        // The tab's activity is paused and resumed as when it comes back to the front.
        mController.pause().resume();

        search("Hashtag", "#food");
        // A hashtag search returns 9 videos.
        waitFor(() -> size() == 9 && first() != null && "City Kitchen".equals(first().author));
    }

    /** Closing the activity unbinds the shown cards after it is destroyed. */
    @Test
    public void closingTheScreenWithCardsShown() throws Exception {
        waitFor(() -> size() == 30 && first() != null);
        // The test passes if the teardown with bound cards throws nothing.
        mController.pause().stop().destroy();
    }

    /** The screen is left right after a playlist card is picked, before the playlist's queue is loaded. */
    @Test
    public void leavingBeforeThePlaylistQueueIsReadyStartsNothing() throws Exception {
        waitFor(() -> size() == 30);
        search("Playlist", "jazz night");
        waitFor(() -> size() == 1 && first() != null && first().hasPlaylist());
        open(0);
        waitFor(() -> size() == 5 && card(1) != null);
        open(1);
        // The fragment is removed right after the click, before the queue has loaded.
        mActivity.getSupportFragmentManager().beginTransaction().remove(mFragment).commitNow();
        long end = System.currentTimeMillis() + 2000; // the queue loads meanwhile
        // Runs the looper for 2 s so that the queue load can finish.
        waitFor(() -> System.currentTimeMillis() > end);
        // No player is started once the fragment is gone.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    /** The screen is left while a search runs, and the search then fails. */
    @Test
    public void leavingWhileASearchFailsShowsNothing() throws Exception {
        waitFor(() -> size() == 30);
        // With the host stopped, the search request fails.
        mHost.stop();
        search(null, "piano lesson");
        mActivity.getSupportFragmentManager().beginTransaction().remove(mFragment).commitNow();
        long end = System.currentTimeMillis() + 2000; // the search fails meanwhile
        // The test passes if the failed search coming back to the removed fragment throws nothing.
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
