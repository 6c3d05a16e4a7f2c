/*
 * Robolectric tests of the phone channel screen opened from MobileYouTubeFragment: its tabs, paged
 * video list, pull-to-refresh and subscribe button. open registers MobileChannelActivity for
 * ChannelView in ViewManager, asks the YouTube fragment to open the channel and builds the
 * activity from the intent that was started. page and videosCount reach through ViewPager2's inner
 * RecyclerView to the first tab's list. They return null and -1 while it is not bound, so
 * Wait.until can poll them.
 */
package com.dortevo.smartyoutubetv2.tv.ui.mobile.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.dortevo.googleapi.oauth2.impl.GoogleSignInService;
import com.dortevo.mediaserviceinterfaces.oauth.Account;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.testutil.Wait;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.mobile.tabs.MobileYouTubeFragment;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MobileChannelFragmentTest {
    @Test
    public void channelOpensWithItsTabsPagesAtTheEndAndRefreshes() {
        MobileChannelActivity activity = open("River Music", "UC_river_music");
        TabLayout tabs = activity.findViewById(R.id.tabs_channel);
        // Three tabs are expected: Videos first and Playlists last.
        Wait.until(() -> tabs.getTabCount() == 3);
        assertEquals("Videos", tabs.getTabAt(0).getText());
        assertEquals("Playlists", tabs.getTabAt(2).getText());
        assertEquals("River Music", ((TextView) activity.findViewById(R.id.txt_channel_title)).getText().toString());

        ViewPager2 pager = activity.findViewById(R.id.pager_channel);
        // The first load gives 6 videos. Each poll then scrolls far down, until a seventh item
        // shows that the next page was added at the end.
        Wait.until(() -> videosCount(pager) == 6);
        Wait.until(() -> {
            page(pager).scrollBy(0, 1_000_000);
            return videosCount(pager) == 7;
        });

        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_channel_refresh);
        // Calls the listener stored in SwipeRefreshLayout's private mListener field, which a swipe
        // gesture would call. After the refresh, the list is back to its first 6 videos.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        Wait.until(() -> tabs.getTabCount() == 3 && videosCount(pager) == 6);
    }

    @Test
    public void subscribeReachesTheServiceAndIsRefusedSignedOut() {
        GoogleSignInService signIn = GoogleSignInService.instance();
        // Completes device-code sign-in with the first device code and its token, so an account is
        // signed in before subscribe is pressed.
        Account account = signIn.pollTokenObserve(signIn.getDeviceCodeObserve().blockingFirst().getDeviceCode()).blockingFirst();
        View subscribe = open("Pixel Games", "UC_pixel_games").findViewById(R.id.btn_channel_subscribe);
        subscribe.performClick();
        Wait.until(() -> "Đã đăng ký kênh".equals(ShadowToast.getTextOfLatestToast()));
        // The subscription is read back through getMetadataObserve for vid_speedrun_04.
        assertTrue(YouTubeServiceManager.instance().getMediaItemService().getMetadataObserve("vid_speedrun_04").blockingFirst().isSubscribed());

        signIn.removeAccount(account);
        subscribe.performClick();
        Wait.until(() -> "Sign in to your Google account first".equals(ShadowToast.getTextOfLatestToast()));
        // Signed out, the click only shows the sign-in message, and the earlier subscription still
        // reads as subscribed.
        assertTrue(YouTubeServiceManager.instance().getMediaItemService().getMetadataObserve("vid_speedrun_04").blockingFirst().isSubscribed());
    }

    private static MobileChannelActivity open(String name, String channelId) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Without this registration the channel request has no activity to open.
        ViewManager.instance(host).register(ChannelView.class, MobileChannelActivity.class);
        ViewManager.instance(host).setCurrentActivity(host); // as the shell does on resume
        MobileYouTubeFragment youTube = new MobileYouTubeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, youTube).commitNow();

        // The YouTube fragment is expected to start MobileChannelActivity rather than show the
        // channel inside itself.
        youTube.openChannelInFragment(name, channelId);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MobileChannelActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MobileChannelActivity.class, started).setup().get();
    }

    private static RecyclerView page(ViewPager2 pager) {
        // ViewPager2 keeps its pages in an inner RecyclerView, child 0. Page 0 is the first tab,
        // whose item view is itself a RecyclerView.
        RecyclerView.ViewHolder holder = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(0);
        return holder != null ? (RecyclerView) holder.itemView : null;
    }

    private static int videosCount(ViewPager2 pager) {
        RecyclerView page = page(pager);
        return page != null && page.getAdapter() != null ? page.getAdapter().getItemCount() : -1;
    }
}
