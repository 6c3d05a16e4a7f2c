/*
 * Opens the phone YouTube player and the Shorts player the way the app does, then checks their
 * behaviour: details, related videos, comments and their paging, playback controls, the options
 * sheet, repeat and autoplay, sign-in gated like and subscribe, saved position and history,
 * keep-screen-on, the media notification, and picture-in-picture on back. open() calls
 * MobilePlaybackHelper.open on caller, takes the intent it started, and builds the player from it.
 * The controller and activity fields shared by every helper are set there, and tearDown winds the
 * controller down. Waiting goes through Wait, advancing the clock, either until a condition holds
 * or for a fixed span after each click.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import com.dortevo.googleapi.oauth2.impl.GoogleSignInService;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.service.VideoStateService;
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager;
import com.dortevo.smartyoutubetv2.common.misc.RemoteControlService;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.dialogs.MobileShortsOptionsBottomSheetDialog;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.DeviceModeSelectionActivity;
import com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer.EmbedPlayerView;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

import com.dortevo.smartyoutubetv2.testutil.Decoders;
import com.dortevo.smartyoutubetv2.testutil.Launcher;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.main.MobileNavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The phone YouTube player and the Shorts player, opened as MobilePlaybackHelper opens them. */
@RunWith(RobolectricTestRunner.class)
public class MobilePlayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity that MobilePlaybackHelper starts the player from. open() reads its next started
     * intent, and phoneShell replaces it with the navigation shell.
     */
    private android.app.Activity caller;
    /**
     * Controller of the player under test. A test that destroys the player itself sets it to null
     * so tearDown does not run it twice.
     */
    private ActivityController<? extends AppCompatActivity> controller;
    /**
     * Refreshed after recreate, because the controller then holds a new activity instance.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        Decoders.add();
        caller = Robolectric.setupActivity(android.app.Activity.class);
    }

    /** Players left registered would be released by the next test, after their threads are gone. */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void watchesVideoWithDetailsRelatedAndPlayback() {
        // The later checks are read only after waits, since details, related videos and the player
        // load asynchronously.
        open("vid_lofi_01");
        assertEquals("Lofi beats to study to", text(R.id.txt_player_title));
        assertEquals("River Music", text(R.id.txt_channel_name));
        waitFor(() -> related().getAdapter() != null && related().getAdapter().getItemCount() > 0);
        assertEquals("An hour of calm lofi beats.", text(R.id.txt_full_description));
        Player player = waitForReady();
        assertTrue(player.getPlayWhenReady());
    }

    @Test
    public void playPauseSeekAndOptionsSheet() {
        open("vid_lofi_01");
        Player player = waitForReady();
        // Each click advances 40 ms, so the toggle is expected to show in playWhenReady right
        // after it.
        click(R.id.btn_player_play_pause);
        assertTrue(!player.getPlayWhenReady());
        click(R.id.btn_player_play_pause);
        assertTrue(player.getPlayWhenReady());

        SeekBar seekBar = activity.findViewById(R.id.seekbar_player_timeline);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Start tracking, setProgress, stop tracking is the order of a real drag. setProgress
        // reports fromUser as false, so the seek itself is expected when tracking stops.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(500);
        listener.onStopTrackingTouch(seekBar);
        // The test expects progress 500 to land at half the duration, within 100 ms.
        assertEquals(player.getDuration() / 2, player.getCurrentPosition(), 100);

        chooseOption(R.id.btn_option_quality, "720p HD");
        assertEquals(720, player.getTrackSelectionParameters().maxVideoHeight);
        // This label is the subtitle choice that the assertion expects to disable text tracks.
        chooseOption(R.id.btn_option_subtitles, "Tắt");
        assertTrue(player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        chooseOption(R.id.btn_option_speed, "1.5x");
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0.001f);
    }

    @Test
    public void anOptionsSheetOpenWhenThePlayerIsRecreatedCloses() {
        open("vid_lofi_01");
        waitForReady();
        click(R.id.btn_player_options);
        // recreate() destroys the activity and builds a fresh one. The looper is idled so restored
        // fragments attach before the check; no options sheet may survive without its player.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a sheet without its player is left", activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MobileShortsOptionsBottomSheetDialog));
    }

    @Test
    public void screenStaysOnWhileTheVideoPlaysAndTurnsOffAfterPause() {
        // Phone mode is chosen through the selection screen before the player opens.
        Robolectric.setupActivity(DeviceModeSelectionActivity.class).findViewById(R.id.card_phone_mode).performClick();
        // The manager outlives a test's application; on a device the process has one.
        ReflectionHelpers.setField(ScreenKeepAliveManager.instance(app), "mContext", app);
        open("vid_lofi_01");
        waitForReady();
        // After 16 s of playback the window must keep the screen on, and after 16 s of pause it
        // must have cleared that flag.
        Wait.advance(16_000);
        assertTrue(keepsScreenOn());
        click(R.id.btn_player_play_pause);
        Wait.advance(16_000);
        assertFalse(keepsScreenOn());
    }

    @Test
    public void repeatModeCyclesAndAutoplayOpensNextRelated() {
        open("vid_lofi_01");
        Player player = waitForReady();
        click(R.id.btn_player_repeat); // 2 -> 3: loop one
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        click(R.id.btn_player_repeat); // 3 -> 0: stop at end
        assertEquals(Player.REPEAT_MODE_OFF, player.getRepeatMode());
        // Repeat clicks are also stored as the playback mode in PlayerData, which the assertions
        // read back.
        assertEquals(0, PlayerData.instance(app).getPlaybackMode());
        click(R.id.btn_player_repeat); // 0 -> 2: play the next related video
        assertEquals(2, PlayerData.instance(app).getPlaybackMode());

        waitFor(() -> related().getAdapter() != null && related().getAdapter().getItemCount() > 0);
        // Seeking 200 ms before the end lets playback finish quickly. With the mode set to play
        // the next related video, the title is expected to change to a non-empty one.
        player.seekTo(player.getDuration() - 200);
        waitFor(() -> !"Lofi beats to study to".equals(text(R.id.txt_player_title)));
        assertNotEquals("", text(R.id.txt_player_title));
    }

    @Test
    public void opensRelatedVideoWithItsTitle() {
        open("vid_lofi_01");
        waitFor(() -> related().getAdapter() != null && related().getAdapter().getItemCount() > 0);
        // The list is measured at 1080 px wide and laid out by hand, because Robolectric does not
        // lay it out and getChildAt(0) would otherwise be null.
        related().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        related().layout(0, 0, 1080, 4000);
        View card = related().getChildAt(0);
        // The title is read from the card before the click, so the player's title can be compared
        // against it after 100 ms.
        String title = ((TextView) card.findViewById(R.id.txt_yt_title)).getText().toString();
        card.performClick();
        Wait.advance(100);
        assertEquals(title, text(R.id.txt_player_title));
    }

    @Test
    public void readsCommentsAndLoadsTheNextPage() {
        open("vid_lofi_01");
        waitFor(() -> related().getAdapter() != null);
        click(R.id.btn_tab_comments);
        RecyclerView comments = activity.findViewById(R.id.recycler_comments);
        // The first page is expected to hold five comments with the load-more button shown. One
        // more page brings the total to seven and hides the button.
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_load_more_comments).getVisibility());
        click(R.id.btn_load_more_comments);
        waitFor(() -> comments.getAdapter().getItemCount() == 7);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_load_more_comments).getVisibility());
    }

    @Test
    public void openingARelatedVideoDropsThePreviousComments() {
        open("vid_lofi_01");
        waitFor(() -> related().getAdapter() != null && related().getAdapter().getItemCount() > 0);
        click(R.id.btn_tab_comments);
        // The same RecyclerView reference is kept across the switch, so the check sees whether its
        // adapter was emptied.
        RecyclerView comments = activity.findViewById(R.id.recycler_comments);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 5);
        related().measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        related().layout(0, 0, 1080, 4000);
        related().getChildAt(0).performClick();
        Wait.advance(100);
        // After a related video opens, the previous video's comments must be gone and load-more
        // must be hidden.
        assertEquals(0, comments.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_load_more_comments).getVisibility());
    }

    @Test
    public void aRefusedSubscribeAndLikeTurnBackWhenSignedOut() {
        // Clears the selected account so the player acts as signed out.
        GoogleSignInService.instance().selectAccount(null);
        open("vid_guitar_02");
        waitFor(() -> related().getAdapter() != null);
        ImageView subscribe = activity.findViewById(R.id.btn_player_favorite);
        ImageView like = activity.findViewById(R.id.btn_player_like);
        // The filters are captured before the clicks, so the test can see whether the buttons end
        // where they started.
        ColorFilter subscribedBefore = subscribe.getColorFilter();
        ColorFilter likedBefore = like.getColorFilter();
        click(R.id.btn_player_favorite);
        waitFor(() -> "Sign in to your Google account first".equals(ShadowToast.getTextOfLatestToast()));
        // Clears the recorded toast so the next wait needs a new toast from the like click, not
        // the one left by subscribe.
        ShadowToast.reset();
        click(R.id.btn_player_like);
        waitFor(() -> "Sign in to your Google account first".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(subscribedBefore, subscribe.getColorFilter());
        assertEquals(likedBefore, like.getColorFilter());
    }

    @Test
    public void likesAndSubscribesWhenSignedIn() {
        GoogleSignInService signIn = GoogleSignInService.instance();
        // Completes the device-code sign-in by blocking on the first token before the player
        // opens.
        signIn.pollTokenObserve(signIn.getDeviceCodeObserve().blockingFirst().getDeviceCode()).blockingFirst();
        open("vid_guitar_02");
        waitFor(() -> related().getAdapter() != null);
        click(R.id.btn_player_like);
        click(R.id.btn_player_favorite);
        // Subscribe is confirmed through the service's metadata for the video. Like status is read
        // once that has arrived.
        waitFor(() -> YouTubeServiceManager.instance().getMediaItemService().getMetadataObserve("vid_guitar_02").blockingFirst().isSubscribed());
        assertEquals(1, YouTubeServiceManager.instance().getMediaItemService().getMetadataObserve("vid_guitar_02").blockingFirst().getLikeStatus());
    }

    @Test
    public void savesPositionAndHistoryOnPause() {
        open("vid_piano_03");
        Player player = waitForReady();
        player.seekTo(3000);
        // The position is asserted right after pause with no wait, so it must be stored during
        // pause. History is written later and is polled.
        controller.pause();
        // With the 3000 ms seek, the stored position must be within 100 ms of it.
        assertEquals(3000, VideoStateService.instance(app).getByVideoId("vid_piano_03").positionMs, 100);
        waitFor(() -> YouTubeServiceManager.instance().getContentService().getHistoryObserve().blockingFirst()
                .getMediaItems().stream().anyMatch(i -> "vid_piano_03".equals(i.getVideoId())));
    }

    @Test
    public void shortsFeedShowsCommentsAndPagesToTheNextShort() {
        // Builds MobileShortsPlayerActivity from the intent the helper started for the short,
        // mirroring open().
        MobilePlaybackHelper.open(caller, Video.from(item("sht_cat_14")));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(MobileShortsPlayerActivity.class, intent).setup();
        activity = controller.get();
        ViewPager2 pager = activity.findViewById(R.id.shorts_view_pager);
        // More than two pages must be loaded before page 1 can be shown and read.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getItemCount() > 2);
        shortsPage(pager, 0).findViewById(R.id.btn_shorts_comments).performClick();
        Wait.advance(100);
        // The comment sheet is the first DialogFragment the manager lists, and it must fill with
        // comments before it is dismissed.
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
        RecyclerView comments = sheet.getDialog().findViewById(R.id.recycler_shorts_comments);
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() > 0);
        sheet.dismiss();

        // Jumps straight to page 1 without smooth scrolling. The 200 ms advance lets the page
        // bind.
        pager.setCurrentItem(1, false);
        Wait.advance(200);
        String title = ((TextView) shortsPage(pager, 1).findViewById(R.id.txt_shorts_title)).getText().toString();
        // The title is the assertion message, so a failure shows what page 1 held.
        assertTrue(title, title.contains("#shorts") && !title.startsWith("Cat"));
    }

    @Test
    public void aPlayingVideoShowsItsMediaNotificationUntilThePlayerCloses() throws Exception {
        phoneShell();
        open("vid_lofi_01");
        waitForReady();
        // Reads the started-service queue for the media notification's service. The service is
        // then built from that intent and started, so its foreground notification can be checked.
        Intent start = remoteControl(shadowOf(app)::getNextStartedService);
        RemoteControlService service = Robolectric.buildService(RemoteControlService.class, start).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("Lofi beats to study to", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The player is destroyed here, and controller is set to null so tearDown does not destroy
        // it again. The service must then have been stopped.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(remoteControl(shadowOf(app)::getNextStoppedService) != null);
    }

    @Test
    public void backFromAPlayingVideoGoesIntoPictureInPictureBesideTheYouTubeTab() throws Exception {
        // Picture-in-picture is declared available so back can enter it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        phoneShell();
        open("vid_lofi_01");
        Player player = waitForReady();
        click(R.id.btn_player_back);
        // Back must leave the player alive and still playing in picture-in-picture, with the
        // overlay controls hidden.
        assertTrue(activity.isInPictureInPictureMode() && !activity.isFinishing() && player.getPlayWhenReady());
        assertEquals(View.GONE, activity.findViewById(R.id.player_overlay_controls).getVisibility());
        // The shell must be restarted on the YouTube tab. The -1 default makes a missing extra
        // fail.
        Intent shell = shadowOf(app).getNextStartedActivity();
        assertEquals(MobileNavigationActivity.class.getName(), shell.getComponent().getClassName());
        assertEquals(R.id.btn_nav_youtube, shell.getIntExtra("tab_id", -1));
    }

    /** The phone shell, chosen in the launcher, opens the player. */
    private void phoneShell() throws ClassNotFoundException {
        // Launcher.choose returns the shell, which becomes the caller, so the player is opened
        // from it.
        caller = Launcher.choose(R.id.card_phone_mode);
        // Clears activities already started, so later reads of the started-activity queue only see
        // what the player starts.
        shadowOf(app).clearNextStartedActivities();
    }

    /** The next start or stop of the media notification's service. */
    private static Intent remoteControl(Supplier<Intent> next) {
        // Each call takes one intent off the queue, so intents for other services are consumed and
        // dropped. The result is null once the queue is empty.
        for (Intent i = next.get(); i != null; i = next.get()) {
            if (RemoteControlService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static View shortsPage(ViewPager2 pager, int position) {
        // ViewPager2's first child is its internal RecyclerView. A page that is not laid out has
        // no holder, and the lookup then fails.
        return ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void open(String videoId) {
        // The helper picks which player activity to start. The test builds MobilePlayerActivity
        // from that intent and keeps both the controller and the activity.
        MobilePlaybackHelper.open(caller, Video.from(item(videoId)));
        Intent intent = shadowOf(caller).getNextStartedActivity();
        controller = Robolectric.buildActivity(MobilePlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    private static MediaItem item(String videoId) {
        // The search query is cut from the id by dropping the first four and the last three
        // characters, so "vid_lofi_01" searches "lofi" and "sht_cat_14" searches "cat". The item
        // is then matched by exact id across all result groups.
        return YouTubeServiceManager.instance().getContentService().getSearchObserve(videoId.substring(4, videoId.length() - 3))
                .blockingFirst().stream().flatMap(g -> g.getMediaItems().stream())
                .filter(i -> videoId.equals(i.getVideoId())).findFirst().get();
    }

    private void chooseOption(int row, String label) {
        click(R.id.btn_player_options);
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).reduce((a, b) -> b).get();
        sheet.getDialog().findViewById(row).performClick();
        RecyclerView items = sheet.getDialog().findViewById(R.id.recycler_options_items);
        // The items list is measured and laid out by hand so its rows exist as children. Each row
        // is read as a TextView, and the first one whose text equals the label is clicked; if none
        // matches, the test fails and names the label.
        items.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 1080, 4000);
        for (int i = 0; i < items.getChildCount(); i++) {
            if (label.equals(((TextView) items.getChildAt(i)).getText().toString())) {
                items.getChildAt(i).performClick();
                Wait.advance(100);
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    private Player waitForReady() {
        EmbedPlayerView view = activity.findViewById(R.id.embed_player_view);
        // Returns only once the embedded view has a player and that player reports STATE_READY.
        waitFor(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY);
        return view.getPlayer();
    }

    private RecyclerView related() {
        return activity.findViewById(R.id.recycler_vertical_related);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean keepsScreenOn() {
        // Tests the FLAG_KEEP_SCREEN_ON bit in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Advances 40 ms after each click so work posted by the click runs before the next step.
        Wait.advance(40);
    }

    private static void waitFor(BooleanSupplier condition) {
        // Waits with an empty failure message, unlike the IPTV tests, which list the requests
        // made.
        Wait.advancingUntil(condition, () -> "");
    }
}
