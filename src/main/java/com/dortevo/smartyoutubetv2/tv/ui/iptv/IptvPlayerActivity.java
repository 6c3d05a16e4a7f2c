package com.dortevo.smartyoutubetv2.tv.ui.iptv;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

import java.util.List;

/**
 * Early smallest version (dm-local), so that the callers compile until the iptv-players branch
 * brings the real TV player: it keeps the queue and starts itself.
 */
public class IptvPlayerActivity extends FragmentActivity {
    private static List<Video> sPlaylist;

    public static void setPlaylist(List<Video> playlist) {
        sPlaylist = playlist;
    }

    public static void start(Context context, Video video) {
        Intent intent = new Intent(context, IptvPlayerActivity.class);
        intent.putExtra("iptv_url", video.videoUrl);
        intent.putExtra("iptv_title", video.title);
        context.startActivity(intent);
    }
}
