/*
 * The TV screen is LocalVideosBrowseFragment and the phone screen is MobileLocalVideosFragment.
 * Before each test, setUp writes to the external storage directory a 120 KB video that starts with
 * a short clip, a 40 KB song, and a 1 KB ring the screens must leave out. host applies a theme,
 * sets up the activity and commits the fragment into its content view. The scans run off the main
 * thread, so each check goes through waitFor. The last two tests detach and reattach the fragment
 * to rebuild its view.
 */
package com.dortevo.smartyoutubetv2.tv.ui.local;

import static com.dortevo.smartyoutubetv2.tv.ui.dailymotion.DmTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.prefs.LocalVideosPrefs;
import com.dortevo.smartyoutubetv2.testutil.Decoders;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerActivity;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.player.MobileIptvPlayerActivity;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileLocalVideosFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;

/** The TV and phone local media screens over a scanned folder holding a video and a song. */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
    private File mVideo;
    private File mSong;

    @Before
    public void setUp() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        mVideo = file(new File(root, "Movies/Mountain Trip.mp4"), 120 * 1024);
        try (RandomAccessFile out = new RandomAccessFile(mVideo, "rw")) {
            // Opening with "rw" does not truncate, so the clip bytes overwrite the start of the
            // 120 KB file and its length stays as file set it.
            out.write(LocalMediaTest.class.getResourceAsStream("/iptv/clip.mp4").readAllBytes()); // a 1 s clip, padded
        }
        mSong = file(new File(root, "Music/Evening Song.mp3"), 40 * 1024);
        file(new File(root, "Music/tiny ring.mp3"), 1024); // below the audio minimum: not listed
    }

    /**
     * Creates the parent folders and then extends or cuts the file to exactly size bytes.
     */
    private static File file(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    private static <A extends FragmentActivity> A host(ActivityController<A> controller, int theme, Fragment fragment) {
        // Theme 0 keeps the activity's own theme. A theme is set before setup so it applies when
        // the views are inflated.
        if (theme != 0) controller.get().setTheme(theme);
        A activity = controller.setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void tvScansFiltersPlaysAndTogglesRepeat() throws Exception {
        FragmentActivity activity = host(Robolectric.buildActivity(FragmentActivity.class),
                R.style.AppTheme_Leanback, new LocalVideosBrowseFragment());
        VerticalGridView grid = activity.findViewById(R.id.browse_grid);
        // Two items are expected: the video and the song, without the 1 KB ring.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);

        activity.findViewById(R.id.btn_tv_filter).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // audio
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals("Âm thanh", ((TextView) activity.findViewById(R.id.txt_tv_filter)).getText().toString());
        ((EditText) activity.findViewById(R.id.iptv_search_input)).setText("mountain");
        // With the audio filter on, the search "mountain" matches nothing, even though it would
        // match "Mountain Trip" without regard to case.
        waitFor(() -> grid.getAdapter().getItemCount() == 0);

        activity.findViewById(R.id.btn_tv_filter).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // video
        // Switching to the video filter keeps the search text, so "Mountain Trip" is the one item.
        // The wait also requires its view holder to exist before the click.
        waitFor(() -> grid.getAdapter().getItemCount() == 1 && grid.findViewHolderForAdapterPosition(0) != null);
        ((ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(0)).getViewHolder().view.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IptvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player is given the file's absolute path as its URL.
        assertEquals(mVideo.getAbsolutePath(), intent.getStringExtra("iptv_url"));

        int mode = LocalVideosPrefs.getRepeatMode(activity);
        activity.findViewById(R.id.btn_tv_repeat_mode).performClick();
        // Each press moves to the next of three modes, wrapping round: for example, mode 2 becomes
        // 0.
        assertEquals((mode + 1) % 3, LocalVideosPrefs.getRepeatMode(activity));

        // Repeat-all with the one file left: at its end it plays again from the start.
        while (LocalVideosPrefs.getRepeatMode(activity) != LocalVideosPrefs.REPEAT_MODE_ALL) {
            activity.findViewById(R.id.btn_tv_repeat_mode).performClick();
        }
        Decoders.add();
        ActivityController<IptvPlayerActivity> controller = Robolectric.buildActivity(IptvPlayerActivity.class, intent).setup();
        IptvPlayerActivity player = controller.get();
        // First wait until the position is past 600 ms. The second wait is met once playback is
        // back below 400 ms and still playing, which is the replay from the start.
        Wait.advancingUntil(() -> player.isPlayingNow() && player.getPlayer().getCurrentPosition() > 600, () -> "");
        Wait.advancingUntil(() -> player.isPlayingNow() && player.getPlayer().getCurrentPosition() < 400, () -> "");
        // Destroying the controller stops this player before the test ends.
        controller.destroy();
    }

    @Test
    public void phoneScansFiltersPlaysAndTogglesRepeat() throws Exception {
        AppCompatActivity activity = host(Robolectric.buildActivity(AppCompatActivity.class), 0,
                new MobileLocalVideosFragment());
        RecyclerView list = activity.findViewById(R.id.recycler_local_videos);
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        activity.findViewById(R.id.chip_filter_video).performClick();
        // The video chip leaves one item. "evening" then matches nothing among videos, and the
        // audio chip brings up the song.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        ((EditText) activity.findViewById(R.id.edt_local_search)).setText("evening");
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        activity.findViewById(R.id.chip_filter_audio).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MobileIptvPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(mSong.getAbsolutePath(), intent.getStringExtra("iptv_url"));
        // A song starts the phone player with is_audio set to true.
        assertTrue(intent.getBooleanExtra("is_audio", false));

        int mode = LocalVideosPrefs.getRepeatMode(activity);
        activity.findViewById(R.id.btn_mobile_repeat_mode).performClick();
        assertEquals((mode + 1) % 3, LocalVideosPrefs.getRepeatMode(activity));
    }

    /** The view is destroyed and made again (back-stack return): the cards bind again and read their media. */
    @Test
    public void tvCardsBindAgainWhenTheViewIsRecreated() throws Exception {
        LocalVideosBrowseFragment fragment = new LocalVideosBrowseFragment();
        FragmentActivity activity = host(Robolectric.buildActivity(FragmentActivity.class), R.style.AppTheme_Leanback, fragment);
        waitFor(() -> ((VerticalGridView) activity.findViewById(R.id.browse_grid)).getAdapter().getItemCount() == 2);
        // Detaching destroys the fragment's view and attaching builds it again, while the fragment
        // object stays the same.
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        VerticalGridView grid = activity.findViewById(R.id.browse_grid);
        // The wait needs a holder at position 1 as well, so the second card has been bound in the
        // new view.
        waitFor(() -> grid.getAdapter().getItemCount() == 2 && grid.findViewHolderForAdapterPosition(1) != null);
    }

    /** The view is destroyed and made again: the rows read the durations that are still unknown. */
    @Test
    public void phoneShowsADurationAfterTheViewIsRecreated() throws Exception {
        MobileLocalVideosFragment fragment = new MobileLocalVideosFragment();
        AppCompatActivity activity = host(Robolectric.buildActivity(AppCompatActivity.class), 0, fragment);
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler_local_videos)).getAdapter().getItemCount() == 2);
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        // The duration is added only while the view is gone, so 01:05 can only appear if the rows
        // read it after the view is rebuilt. 65000 ms is 65 s, shown as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(mVideo.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        RecyclerView list = activity.findViewById(R.id.recycler_local_videos);
        waitFor(() -> {
            // Only the rows currently laid out are checked. The wait passes as soon as any of them
            // shows 01:05.
            for (int i = 0; i < list.getChildCount(); i++) {
                if ("01:05".equals(((TextView) list.getChildAt(i).findViewById(R.id.txt_local_duration)).getText().toString())) return true;
            }
            return false;
        });
    }
}
