package com.dortevo.smartyoutubetv2.common.exoplayer.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

import com.dortevo.smartyoutubetv2.testutil.Decoders;
import com.dortevo.smartyoutubetv2.testutil.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class IptvMedia3PlayerTest {
    private final MockWebServer mServer = new MockWebServer();
    /** Requests per path, and the number of 503 answers still owed per path. */
    private final Map<String, Integer> mHits = new ConcurrentHashMap<>();
    private final Map<String, Integer> mFailures = new ConcurrentHashMap<>();
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private IptvMedia3Player mPlayer;
    private Activity mActivity;

    @Before
    public void setUp() throws IOException {
        Decoders.add("video/avc", true);
        Decoders.add("audio/mp4a-latm", false);
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().split("\\?")[0];
                mHits.merge(path, 1, Integer::sum);
                if (mFailures.getOrDefault(path, 0) > 0) {
                    mFailures.merge(path, -1, Integer::sum);
                    return new MockResponse().setResponseCode(503);
                }
                if (path.equals("/licence")) {
                    return new MockResponse().setBody("{\"keys\":[{\"kty\":\"oct\",\"k\":\"AAECAwQFBgcICQoLDA0ODw\",\"kid\":\"EBESExQVFhcYGRobHB0eHw\"}],\"type\":\"temporary\"}");
                }
                String file = path.replaceFirst("^/(retry|clearkey)/", "/");
                try (InputStream in = getClass().getResourceAsStream("/iptv" + file)) {
                    if (in == null) return new MockResponse().setResponseCode(404);
                    return new MockResponse().setBody(new Buffer().readFrom(in));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        mServer.start();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mPlayer = new IptvMedia3Player(mActivity);
        mPlayer.setListener(new IptvMedia3Player.PlayerListener() {
            @Override public void onPlaybackStarted(String title) { mEvents.add("started:" + title); }
            @Override public void onError(String error) { mEvents.add("error:" + error); }
            @Override public void onBuffering(boolean isBuffering) { }
            @Override public void onPlaybackEnded() { }
            @Override public void onVideoFormatChanged(int width, int height, float fps, int bitrate) { }
            @Override public void onFpsMeasured(float fps) { }
            @Override public void onAudioOnlyDetected(int audioSessionId) { mEvents.add("audioOnly"); }
        });
    }

    @After
    public void tearDown() throws IOException {
        mPlayer.release();
        mServer.shutdown();
    }

    @Test
    public void playsHlsThenSwitchesToProgressiveClip() {
        play("News", "/hls/index.m3u8");
        waitFor(() -> mEvents.contains("started:News"));
        assertTrue(mHits.containsKey("/hls/seg0.ts"));

        play("Movies", "/clip.mp4");
        waitFor(() -> mEvents.contains("started:Movies"));
        assertTrue(mPlayer.getDuration() > 0);
        assertTrue(mEvents.stream().noneMatch(e -> e.startsWith("error")));
    }

    @Test
    public void retriesAfterServerError() {
        mFailures.put("/retry/clip.mp4", 1);
        play("Sports", "/retry/clip.mp4");
        waitFor(() -> mEvents.contains("started:Sports"));
        assertEquals(2, (int) mHits.get("/retry/clip.mp4"));
    }

    @Test
    public void reportsAudioOnlyStream() {
        play("Tone", "/tone.mp4");
        waitFor(() -> mEvents.contains("audioOnly"));
        mEvents.clear();
        play("Movies", "/clip.mp4");
        waitFor(() -> mEvents.contains("started:Movies"));
        Wait.advance(2000);
        assertTrue(!mEvents.contains("audioOnly"));
    }

    @Test
    public void fetchesClearKeyFromLicenceUrl() {
        Video video = video("Secure", "/clearkey/clip.mp4");
        video.drmLicenseType = "clearkey";
        video.drmLicenseKey = mServer.url("/licence").toString();
        mPlayer.play(video, new TextureView(mActivity), new FrameLayout(mActivity));
        waitFor(() -> !mEvents.isEmpty());
        assertEquals(1, (int) mHits.get("/licence"));
        assertTrue(video.drmLicenseKey.contains("\"keys\""));
    }

    private void play(String title, String path) {
        mPlayer.play(video(title, path), new TextureView(mActivity), new FrameLayout(mActivity));
    }

    private Video video(String title, String path) {
        Video video = new Video();
        video.title = title;
        video.videoUrl = mServer.url(path).toString();
        video.isIptv = true;
        return video;
    }

    private void waitFor(BooleanSupplier condition) {
        Wait.advancingUntil(condition, () -> ", events " + mEvents + " hits " + mHits);
    }
}
