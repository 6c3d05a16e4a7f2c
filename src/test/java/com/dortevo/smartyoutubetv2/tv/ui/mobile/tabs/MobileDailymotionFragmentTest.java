/*
 * Hosts the phone Dailymotion tab in a bare AppCompatActivity, served by the web host from
 * startHost. The tests check searching by type, opening channels and playlists, starting the
 * player, and leaving before playback begins. setUp adds the fragment and waits for the first
 * feed. The helpers read the adapter's count and wait for view holders, because results arrive
 * asynchronously and rows exist only once the RecyclerView lays them out.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs;

import static com.dortevo.smartyoutubetv2.tv.ui.dailymotion.DmTestSupport.startHost;
import static com.dortevo.smartyoutubetv2.tv.ui.dailymotion.DmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.dailymotion.DailymotionApiService;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileIptvPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webhost.StubWebHost;

/** The phone Dailymotion tab against the stand-in Dailymotion host. */
@RunWith(RobolectricTestRunner.class)
public class MobileDailymotionFragmentTest {
    private StubWebHost mHost;
    private AppCompatActivity mActivity;
    private RecyclerView mFeed;

    @Before
    public void setUp() throws Exception {
        mHost = startHost();
        mActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow adds the fragment synchronously, so its views can be looked up on the next
        // line.
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new MobileDailymotionFragment()).commitNow();
        mFeed = mActivity.findViewById(R.id.recycler_dm_feed);
        // The opening feed holds 30 items; waiting for them keeps later count checks from racing
        // the initial load.
        waitFor(() -> count() == 30);
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private int count() {
        // Counts adapter items, including rows not yet laid out, so it follows the data rather
        // than what is on screen.
        return mFeed.getAdapter().getItemCount();
    }

    private View row(int position) throws InterruptedException {
        // A holder exists only for positions the RecyclerView has bound, so this waits for layout
        // before returning the row's view.
        waitFor(() -> mFeed.findViewHolderForAdapterPosition(position) != null);
        return mFeed.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) throws InterruptedException {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    /** Types the query, then taps the chip of a search type (Channels 1, Playlists 2, Hashtags 3), or else the keyboard's search. */
    private void search(String query, int chip) {
        EditText input = mActivity.findViewById(R.id.edt_dm_search);
        input.setText(query);
        // A chip value of 0 or less takes the keyboard path, so the chip at index 0 is never
        // tapped by these tests.
        if (chip > 0) {
            ((ViewGroup) mActivity.findViewById(R.id.container_dm_type_chips)).getChildAt(chip).performClick();
        } else {
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
    }

    @Test
    public void searchesEachTypeAndOpensChannelAndPlaylist() throws Exception {
        // Each search replaces the feed, and each tapped channel or playlist row replaces it again
        // with that item's videos. Here a channel search gives one row and its videos nine, a
        // playlist search gives one row and its videos three, and a hashtag search gives nine
        // videos directly.
        search("jazz", 1);
        waitFor(() -> count() == 1);
        assertEquals("Jazz Corner", text(0, R.id.txt_channel_title));
        row(0).performClick();
        waitFor(() -> count() == 9);
        assertTrue(text(0, R.id.txt_dm_views_date).startsWith("Jazz Corner"));

        search("street food", 2);
        waitFor(() -> count() == 1);
        assertEquals("Quick Street Food", text(0, R.id.txt_playlist_title));
        row(0).performClick();
        waitFor(() -> count() == 3);
        assertEquals("Noodle Soup", text(0, R.id.txt_dm_title));

        search("#retro", 3);
        waitFor(() -> count() == 9);
        assertTrue(text(0, R.id.txt_dm_views_date).startsWith("Retro Games"));
    }

    @Test
    public void playsAVideoWhosePageResolvesToTheStream() throws Exception {
        search("noodle soup", 0);
        waitFor(() -> count() == 1);
        row(0).performClick();
        // peekNextStartedActivity leaves the intent queued, so the wait does not swallow the
        // launch that getNextStartedActivity reads next.
        waitFor(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MobileIptvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player gets the video's page rather than its stream, with the Dailymotion flag set,
        // and the service resolves that page's id to the stream checked below.
        assertEquals("https://www.dailymotion.com/video/x8v02", intent.getStringExtra("iptv_url"));
        assertTrue(intent.getBooleanExtra("is_dailymotion", false));
        assertEquals("City Kitchen", intent.getStringExtra("author"));
        assertEquals("https://www.dailymotion.com/media/clip.mp4",
                DailymotionApiService.instance().getVideoStreamUrl("x8v02"));
    }

    /** The tab is left right after a tap, before the player's queue is ready. */
    @Test
    public void leavingBeforeThePlayerOpensStartsNothing() throws Exception {
        search("noodle soup", 0);
        waitFor(() -> count() == 1);
        // The spinner is looked up while the fragment is still attached, because after removal the
        // activity no longer has that view to find.
        View spinner = mActivity.findViewById(R.id.btn_dm_spinner);
        row(0).performClick();
        mActivity.getSupportFragmentManager().beginTransaction()
                .remove(mActivity.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }
}
