// Stand-in for the maker's leanbackassistant library: the service that fills the TV home-screen
// channels. Here it only keeps the playlist providers handed to it.
package com.dortevo.leanbackassistant.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ClipService {
    private static final List<ExtraPlaylistProvider> sProviders = new ArrayList<>();

    public interface ExtraPlaylistProvider {
        Playlist getPlaylist(Context context);
    }

    public static void addExtraPlaylistProvider(ExtraPlaylistProvider provider) {
        sProviders.add(provider);
    }
}
