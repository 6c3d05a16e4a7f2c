// Stand-in for the maker's leanbackassistant library: publishes a playlist as a channel on the
// Android TV home screen. No launcher can be had here, so it keeps the channels it is given, by key.
package com.dortevo.leanbackassistant.channels;

import android.content.Context;

import com.dortevo.leanbackassistant.media.Playlist;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelsProvider {
    private static final Map<String, Playlist> sChannels = new ConcurrentHashMap<>();

    public static void createOrUpdateChannel(Context context, Playlist playlist) {
        String key = playlist.getChannelKey() != null ? playlist.getChannelKey() : playlist.getName();
        sChannels.put(key, playlist);
    }

    /** The channel published under the given key, or null. */
    public static Playlist getChannel(String key) {
        return sChannels.get(key);
    }
}
