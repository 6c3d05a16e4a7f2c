package com.dortevo.smartyoutubetv2.tv.ui.dailymotion;

import static org.junit.Assert.assertEquals;
import static com.dortevo.smartyoutubetv2.tv.ui.dailymotion.DmTestSupport.startHost;
import static com.dortevo.smartyoutubetv2.tv.ui.dailymotion.DmTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.dailymotion.DailymotionApiService;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import webhost.StubWebHost;

/** The TV Dailymotion tab against the stand-in Dailymotion host. */
@RunWith(RobolectricTestRunner.class)
public class DailymotionBrowseFragmentTest {
    private StubWebHost mHost;
    private FragmentActivity mActivity;
    private DailymotionBrowseFragment mFragment;

    @Before
    public void setUp() throws Exception {
        mHost = startHost();
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(R.style.AppTheme_Leanback);
        mActivity = controller.setup().get();
        mFragment = new DailymotionBrowseFragment();
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, mFragment).commitNow();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    private Video first() throws InterruptedException {
        VerticalGridView grid = mFragment.getBrowseGrid();
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        return (Video) ((ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(0)).getItem();
    }

    private int size() {
        VerticalGridView grid = mFragment.getBrowseGrid();
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    @Test
    public void trendingPagesOnSelectionAndPlaysResolvedStream() throws Exception {
        waitFor(() -> size() == 30);
        // Trending is ordered by views: the most viewed video of the catalogue comes first
        assertEquals("Snow Trail", first().title);
        assertEquals("Nature Trails", first().author);
        assertEquals("8:05", ((TextView) mActivity.findViewById(R.id.dm_duration)).getText().toString());

        mFragment.getBrowseGrid().setSelectedPosition(25);
        waitFor(() -> size() == 36);

        mFragment.getBrowseGrid().setSelectedPosition(0);
        Video first = first();
        ((ItemBridgeAdapter.ViewHolder) mFragment.getBrowseGrid().findViewHolderForAdapterPosition(0))
                .getViewHolder().view.performClick();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(IptvPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.dailymotion.com/video/" + first.videoId, first.videoUrl);
        assertEquals("https://www.dailymotion.com/media/clip.mp4",
                DailymotionApiService.instance().getVideoStreamUrl(first.videoId));
    }

    @Test
    public void searchFromTheInputShowsMatchingVideos() throws Exception {
        waitFor(() -> size() == 30);
        EditText input = mActivity.findViewById(R.id.dm_search_input);
        input.setText("piano lesson");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> size() == 1);
        assertEquals("Piano Lesson", first().title);
        assertEquals("Jazz Corner", first().author);
    }
}
