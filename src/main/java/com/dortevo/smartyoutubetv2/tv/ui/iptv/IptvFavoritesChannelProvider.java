package com.dortevo.smartyoutubetv2.tv.ui.iptv;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dortevo.leanbackassistant.channels.ChannelsProvider;
import com.dortevo.leanbackassistant.media.Clip;
import com.dortevo.leanbackassistant.media.ClipService;
import com.dortevo.leanbackassistant.media.Playlist;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.common.prefs.IptvFavoritesStore;
import com.dortevo.smartyoutubetv2.tv.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the IPTV favorites ("Yêu thích") as an extra playlist.
 *
 * <p>Implements {@link ClipService.ExtraPlaylistProvider}: the playlist is rebuilt
 * from {@link IptvFavoritesStore} each time it is requested. It can also be pushed
 * to the Android TV home screen channel via {@link #triggerUpdate(Context)}.</p>
 */
public class IptvFavoritesChannelProvider implements ClipService.ExtraPlaylistProvider {
    private static final String TAG = "IptvFavoritesChannelProvider";

    /**
     * Channel key attached to the playlist, so home-screen updates target the same channel.
     */
    private static final String FAVORITES_CHANNEL_KEY = "iptv_favorites_channel";

    /** Synthetic playlist ID. */
    private static final String FAVORITES_PLAYLIST_ID = "iptv_favorites";

    private static final String FAVORITE_URI_SCHEME = "iptv://favorite/";

    private final Context mContext;

    public IptvFavoritesChannelProvider(Context context) {
        // Keeps only the application context, since the provider is registered statically and also
        // used from a background thread.
        mContext = context.getApplicationContext();
    }

    /**
     * Register this provider with the ClipService.
     */
    public static void register(Context context) {
        ClipService.addExtraPlaylistProvider(new IptvFavoritesChannelProvider(context));
    }

    @Override
    public Playlist getPlaylist(Context context) {
        List<IptvFavoritesStore.FavoriteEntry> entries = IptvFavoritesStore.instance(mContext).load();
        android.util.Log.d(TAG, "Loaded " + entries.size() + " entries from store");
        // Returning null when there are no entries, or when every entry is skipped, means the
        // caller gets no playlist rather than an empty one.
        if (entries.isEmpty()) {
            return null;
        }

        List<Clip> clips = new ArrayList<>();
        for (IptvFavoritesStore.FavoriteEntry entry : entries) {
            Clip clip = convertToClip(entry);
            if (clip != null) {
                clips.add(clip);
            }
        }

        android.util.Log.d(TAG, "Built " + clips.size() + " clips for playlist");
        if (clips.isEmpty()) {
            return null;
        }

        Playlist playlist = new Playlist("Y\u00eau th\u00edch", clips, FAVORITES_PLAYLIST_ID, null, true);
        playlist.setChannelKey(FAVORITES_CHANNEL_KEY);
        playlist.setPlaylistUrl("iptv://favorites");
        playlist.setLogoResId(R.drawable.generic_channels);
        return playlist;
    }

    /**
     * Trigger an immediate home screen ATV channel update with current favorites data
     * on a background thread.
     */
    public static void triggerUpdate(Context context) {
        if (!Helpers.isATVChannelsSupported(context)) return;
        // The store load and channel write run on a new thread for each call. Failures are logged
        // with the message only and never reach the caller.
        new Thread(() -> {
            try {
                IptvFavoritesChannelProvider provider = new IptvFavoritesChannelProvider(context);
                Playlist playlist = provider.getPlaylist(context);
                if (playlist != null) {
                    android.util.Log.d(TAG, "Triggering immediate ATV channel update for '"
                            + playlist.getName() + "' with " + playlist.getClips().size() + " clips");
                    ChannelsProvider.createOrUpdateChannel(context, playlist);
                } else {
                    android.util.Log.d(TAG, "No playlist to update (no favorites data)");
                }
            } catch (Exception e) {
                android.util.Log.e(TAG, "Failed to update ATV channel: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Returns null only when an entry has neither a tvg id nor a URL. A missing group title falls
     * back to the title for the second Clip argument. The raw group title is passed later as-is,
     * even when null.
     */
    private static Clip convertToClip(IptvFavoritesStore.FavoriteEntry entry) {
        String title = entry.getTitle() != null ? entry.getTitle() : "";
        String groupTitle = entry.getGroupTitle() != null ? entry.getGroupTitle() : title;
        String tvgId = entry.getTvgId();
        String playlistSource = entry.getPlaylistSource();
        String url = entry.getUrl();

        if (tvgId != null) {
            String favoritePlayUrl = FAVORITE_URI_SCHEME + android.net.Uri.encode(tvgId);
            if (playlistSource != null) {
                favoritePlayUrl += "?source=" + android.net.Uri.encode(playlistSource);
            }
            url = favoritePlayUrl;
        } else {
            if (url == null) {
                return null;
            }
            // With no tvg id, the stream URL doubles as the identifier in both id positions of the
            // Clip.
            tvgId = url;
        }

        return new Clip(
                title, groupTitle, 0,
                entry.getLogoUrl(),
                entry.getLogoUrl(),
                url,
                null,
                false,
                true,
                entry.getGroupTitle(),
                tvgId,
                tvgId,
                0
        );
    }
}
