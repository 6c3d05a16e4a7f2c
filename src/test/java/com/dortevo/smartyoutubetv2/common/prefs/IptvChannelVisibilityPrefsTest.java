/*
 * Checks IptvChannelVisibilityPrefs (hidden channels, hidden groups, favourites) and
 * IptvFavoritesStore, which saves favourites against a channel list. Favourites can be matched by
 * tvg-id within a playlist, so a channel whose URL changed stays a favourite. The store test shows
 * that a hidden group changes the index positions used by index-based favourite keys.
 */
package com.dortevo.smartyoutubetv2.common.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IptvChannelVisibilityPrefsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private IptvChannelVisibilityPrefs mPrefs;

    @Before
    public void setUp() {
        mPrefs = IptvChannelVisibilityPrefs.instance(mContext);
        // All prefs are cleared first, so entries left by another test cannot change the results.
        mPrefs.clearAll();
    }

    @Test
    public void hidesChannelAndGroupAndFavouritesAChannel() {
        mPrefs.setChannelHidden("http://127.0.0.1/a.m3u8", true);
        mPrefs.setGroupHidden("Phim", true);
        mPrefs.setChannelFavorite("http://127.0.0.1/b.m3u8", "b.vn", "http://127.0.0.1/list.m3u", true);

        assertTrue(mPrefs.isChannelHidden("http://127.0.0.1/a.m3u8"));
        assertTrue(mPrefs.isGroupHidden("Phim"));
        assertFalse(mPrefs.isGroupHidden("Tin tức"));
        // The URL differs from the one marked (b2 against b), yet the tvg-id and playlist match,
        // so it still counts as a favourite.
        assertTrue(mPrefs.isChannelFavorite("http://127.0.0.1/b2.m3u8", "b.vn", "http://127.0.0.1/list.m3u"));
        // The same tvg-id in a different playlist is not a favourite, so the match is scoped per
        // playlist.
        assertFalse(mPrefs.isChannelFavorite("http://127.0.0.1/b2.m3u8", "b.vn", "http://127.0.0.1/other.m3u"));

        mPrefs.setChannelHidden("http://127.0.0.1/a.m3u8", false);
        mPrefs.setChannelFavorite("http://127.0.0.1/b.m3u8", "b.vn", "http://127.0.0.1/list.m3u", false);
        assertFalse(mPrefs.isChannelHidden("http://127.0.0.1/a.m3u8"));
        // Removing the only favourite leaves the favourite URL list empty.
        assertTrue(mPrefs.getFavoriteChannelUrls().isEmpty());
    }

    @Test
    public void favouritesStoreKeepsFavouritesByVisibleIndexTvgIdOrName() {
        M3uSource news = channel("News", "Tin tức", "http://127.0.0.1/news.m3u8", "news.vn");
        M3uSource film = channel("Film", "Phim", "http://127.0.0.1/film.m3u8", null);
        M3uSource sport = channel("Sport", "Thể thao", "http://127.0.0.1/sport.m3u8", null);
        M3uSource music = channel("Music", "Nhạc", "http://127.0.0.1/music.m3u8", null);
        List<M3uSource> channels = Arrays.asList(news, film, sport, music);
        mPrefs.setGroupHidden("Phim", true);
        IptvFavoritesStore store = IptvFavoritesStore.instance(mContext);

        // Sport is the second visible channel (index 1) once the film group is hidden.
        store.save(channels, new java.util.HashSet<>(Arrays.asList("news.vn", "1|http://127.0.0.1/list.m3u", "Music")));

        // The keys given were a tvg-id, "index|playlist" and a plain name. With Film hidden, the
        // visible order is News 0, Sport 1, Music 2, so index 1 resolves to Sport.
        List<IptvFavoritesStore.FavoriteEntry> entries = store.load();
        // One entry per key, in channel order: News, Sport, Music.
        assertEquals(3, entries.size());
        assertEquals("news.vn", entries.get(0).getTvgId());
        assertEquals("Sport", entries.get(1).getTitle());
        assertEquals("Music", entries.get(2).getTitle());
        // After clear(), load() returns an empty list rather than null.
        store.clear();
        assertTrue(store.load().isEmpty());
    }

    private static M3uSource channel(String name, String group, String url, String tvgId) {
        M3uSource source = new M3uSource();
        source.setName(name);
        source.setGroupTitle(group);
        source.setUrl(url);
        source.setTvgId(tvgId);
        source.setPlaylistSource("http://127.0.0.1/list.m3u");
        return source;
    }
}
