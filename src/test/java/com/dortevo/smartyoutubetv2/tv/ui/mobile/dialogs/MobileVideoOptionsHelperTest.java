/*
 * Exercises the phone video options dialog against the service layer for one search result. It
 * checks four actions in turn: saving the video to the Favourites playlist and removing it again,
 * sharing, copying the link, and opening the video's channel. The test signs in, builds a bare
 * AppCompatActivity as host, and calls MobileVideoOptionsHelper.showOptions again before each
 * action, tapping rows by label through Views. Playlist changes are confirmed by polling the media
 * item service through inFavourites. Share, copy and channel results are read from the Robolectric
 * shadows, the system clipboard and ChannelPresenter.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.dortevo.googleapi.oauth2.impl.GoogleSignInService;
import com.dortevo.mediaserviceinterfaces.data.PlaylistInfo;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.testutil.Views;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.channel.MobileChannelActivity;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileYouTubeFragment;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MobileVideoOptionsHelperTest {
    @Test
    public void savesToAPlaylistAndRemovesSharesCopiesAndOpensTheChannel() {
        GoogleSignInService signIn = GoogleSignInService.instance();
        // Completes the device-code sign-in by blocking on the first token, so the playlist calls
        // below run for a signed-in account.
        signIn.pollTokenObserve(signIn.getDeviceCodeObserve().blockingFirst().getDeviceCode()).blockingFirst();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The first item of the first result group for the query is the video every action below
        // works on.
        Video video = Video.from(YouTubeServiceManager.instance().getContentService()
                .getSearchObserve("lofi beats").blockingFirst().get(0).getMediaItems().get(0));

        MobileVideoOptionsHelper.showOptions(activity, video, null);
        Views.tap(Views.dialog(), activity.getString(R.string.yt_playlists));
        Views.tap(Views.dialog(), "Favourites");
        // The playlist change lands asynchronously, so the test polls the service until Favourites
        // reads as selected. The second tap on the same label must then clear it.
        Wait.until(() -> inFavourites(video));
        Views.tap(Views.dialog(), "Favourites");
        Wait.until(() -> !inFavourites(video));

        MobileVideoOptionsHelper.showOptions(activity, video, null);
        Views.tap(Views.dialog(), activity.getString(R.string.yt_share));
        // Sharing starts a chooser, and the actual share intent travels inside it as EXTRA_INTENT.
        // Its text is expected to be the short share link built from the video id.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://youtu.be/vid_lofi_01", share.getStringExtra(Intent.EXTRA_TEXT));

        MobileVideoOptionsHelper.showOptions(activity, video, null);
        Views.tap(Views.dialog(), activity.getString(R.string.yt_copy_link));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://youtu.be/vid_lofi_01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Maps ChannelView to MobileChannelActivity, so ViewManager knows which activity to start
        // for the channel screen.
        ViewManager.instance(activity).register(ChannelView.class, MobileChannelActivity.class);

        ViewManager.instance(activity).setCurrentActivity(activity); // as the shell does on resume
        // With no active YouTube tab fragment, the channel is expected to open as its own
        // activity. The test checks this through the component of the next started intent, and the
        // presenter must hold the video's channel id.
        MobileYouTubeFragment.Companion.setActiveFragment(null);
        MobileVideoOptionsHelper.showOptions(activity, video, null);
        Views.tap(Views.dialog(), activity.getString(R.string.yt_open_channel));
        assertEquals(MobileChannelActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("UC_river_music", ChannelPresenter.instance(activity).getChannelId());
    }

    /**
     * Reads the Favourites entry from the playlist info returned for the video and reports whether
     * it is selected. If no entry has that title, the test fails instead of treating it as false.
     */
    private static boolean inFavourites(Video video) {
        for (PlaylistInfo info : YouTubeServiceManager.instance().getMediaItemService()
                .getPlaylistsInfoObserve(video.videoId).blockingFirst()) {
            if (info.getTitle().equals("Favourites")) {
                return info.isSelected();
            }
        }
        throw new AssertionError("no Favourites playlist");
    }
}
