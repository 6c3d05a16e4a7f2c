/*
 * Tests the IPTV settings dialog through DialogRecorder: adding an online source by a redirecting
 * short URL, choosing it, scanning external storage for playlist files, and removing a source
 * ahead of the active one. setUp empties M3uSourceManager's list, so each test starts with no
 * sources. The MockWebServer answers queued responses in arrival order. M3uCache is inspected to
 * see how choosing a source affects the cached channels.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.os.Environment;

import com.dortevo.smartyoutubetv2.common.m3u.cache.M3uCache;
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource;
import com.dortevo.smartyoutubetv2.common.m3u.parser.M3uParser;
import com.dortevo.smartyoutubetv2.common.m3u.parser.M3uParserTest;
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class IptvSettingsPresenterTest {
    private final MockWebServer mServer = new MockWebServer();
    private Activity mActivity;
    private DialogRecorder mDialog;
    private M3uSourceManager mSources;

    @Before
    public void setUp() throws Exception {
        mServer.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mDialog = DialogRecorder.attach(mActivity);
        mSources = M3uSourceManager.instance(mActivity);
        while (!mSources.getSources().isEmpty()) mSources.removeSource(0);
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void addsSourceByShortUrlAndSwitchesToIt() throws Exception {
        String listUrl = mServer.url("/tv/list.m3u").toString();
        // The short URL /s answers with a redirect to /tv/list.m3u; the later queued responses
        // serve the following requests in the order they arrive.
        mServer.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/tv/list.m3u"));
        mServer.enqueue(new MockResponse().setResponseCode(200));
        mServer.enqueue(new MockResponse().setBody(M3uParserTest.PLAYLIST));
        mServer.enqueue(new MockResponse().setBody(M3uParserTest.PLAYLIST));
        M3uCache cache = new M3uCache(mActivity);
        // Seeds the cache with a one-channel list before any source is chosen, so the choice below
        // has cached channels to invalidate.
        cache.saveChannels(M3uParser.fetchChannels(new java.io.ByteArrayInputStream("#EXTM3U\n#EXTINF:-1,Old\nhttp://127.0.0.1/old\n".getBytes())));

        IptvSettingsPresenter.instance(mActivity).show();
        mDialog.click("Thêm nguồn online");
        DialogRecorder.fill("My TV", mServer.url("/s").toString());

        List<M3uSourceManager.M3uSourceItem> sources = mSources.getSources();
        assertEquals(1, sources.size());
        assertEquals("My TV", sources.get(0).name);
        // The source is stored under the redirect target, not the short /s URL that was typed.
        assertEquals(listUrl, sources.get(0).url);

        IptvSettingsPresenter.instance(mActivity).show();
        mDialog.click("Chọn nguồn");
        mDialog.click("My TV");
        DialogRecorder.waitForToast("Đã chọn nguồn: My TV");
        // Choosing a source leaves the cache invalid until channels from the new source are saved.
        assertFalse(new M3uCache(mActivity).isCacheValid());

        // The channel screens load the active source and keep its channels in the cache.
        List<M3uSource> channels = M3uParser.fetchChannels(mSources.getActiveSource().url);
        cache.saveChannels(channels);
        // A fresh M3uCache reads back the two channels of the test playlist from storage.
        assertEquals(2, new M3uCache(mActivity).loadChannels().size());
        assertTrue(cache.isCacheValid());
    }

    @Test
    public void scansStorageForPlaylistFiles() throws Exception {
        // All-files access granted, as the settings screen would.
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(mActivity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                mActivity.getApplicationInfo().uid, mActivity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root, "Download/iptv");
        // mkdirs returns false when the directory already exists, so isDirectory covers that case.
        assertTrue(dir.mkdirs() || dir.isDirectory());
        Files.write(new File(dir, "family.m3u").toPath(), M3uParserTest.PLAYLIST.getBytes(StandardCharsets.UTF_8));
        // A non-playlist file sits beside the playlist; the scan must not add it.
        Files.write(new File(dir, "notes.pdf").toPath(), new byte[]{1});

        IptvSettingsPresenter.instance(mActivity).show();
        mDialog.click("Quét tự động");
        // Scanning finishes after the click, so the test polls until a result dialog with three
        // categories is shown.
        DialogRecorder.waitFor(() -> mDialog.shown && mDialog.categories.size() == 3);
        mDialog.click("Nạp TOÀN BỘ");

        List<M3uSourceManager.M3uSourceItem> sources = mSources.getSources();
        assertEquals(1, sources.size());
        // The source is named after the file, without its .m3u extension.
        assertEquals("family", sources.get(0).name);
        assertTrue(sources.get(0).isLocalFile);
        assertEquals(2, M3uParser.fetchChannels(sources.get(0).url).size());
        // The pdf was skipped, so the single source is the playlist file.
        assertFalse(sources.get(0).url.endsWith(".pdf"));
    }

    @Test
    public void removingAnEarlierSourceKeepsTheActiveOne() {
        mSources.addSource("Kênh A", "http://127.0.0.1/a.m3u", false);
        mSources.addSource("Kênh B", "http://127.0.0.1/b.m3u", false);
        mSources.addSource("Kênh C", "http://127.0.0.1/c.m3u", false);
        // Index 1 is Kênh B.
        mSources.setActiveSource(1);

        IptvSettingsPresenter.instance(mActivity).show();
        mDialog.click("Xóa nguồn");
        // Removing index 0 shifts Kênh B to index 0. The active source must follow it rather than
        // stay at index 1, which now holds Kênh C.
        mDialog.click("Xóa: Kênh A");

        assertEquals("Kênh B", mSources.getActiveSource().name);
    }
}
