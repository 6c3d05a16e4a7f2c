/*
 * Wraps one Media3 ExoPlayer so that IPTV, network and local streams play onto a TextureView or
 * SurfaceView the caller supplies, with an overlay FrameLayout that holds a spinner, a retry label
 * and subtitles. Each play() call starts a new session id, resets per-stream state and calls
 * playInternal. On a worker thread, playInternal refreshes the channel from a cached M3U playlist,
 * resolves ClearKey keys and Dailymotion or embed URLs, and guesses the manifest type. It then
 * posts to the main thread, which builds the per-play data source, the DRM provider and the
 * MediaItem, and prepares the shared player. PlayerEventListener drops events from older sessions
 * and drives the spinner, the first-frame reveal, audio-only detection and FPS/format reports to
 * PlayerListener. It also runs the retry ladder: token or DRM refresh, audio fallback, then timed
 * backoff. The ExoPlayer is built once and reused across channels until release(), and the static
 * playlist cache is shared by all instances.
 */
package com.dortevo.smartyoutubetv2.common.exoplayer.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.DefaultLivePlaybackSpeedControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback;
import androidx.media3.exoplayer.metadata.MetadataOutput;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.dailymotion.DailymotionApiService;
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource;
import com.dortevo.smartyoutubetv2.common.m3u.parser.M3uParser;
import com.dortevo.smartyoutubetv2.common.m3u.resolver.EmbedUrlResolver;
import com.dortevo.smartyoutubetv2.common.misc.ScreenKeepAliveManager;
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class IptvMedia3Player {
    private static final String TAG = "IptvMedia3Player";

    // Playlist cache shared between player instances (keyed by playlist URL)
    private static final Map<String, List<M3uSource>> sPlaylistCache = new HashMap<>();
    /**
     * Load time, in System.currentTimeMillis(), for each playlist URL. playInternal refetches when
     * an entry is missing or older than CACHE_DURATION_MS. invalidatePlaylistCache and
     * invalidateAllPlaylistCaches clear this map together with sPlaylistCache, so both stay keyed
     * alike. Worker threads from playInternal and the main-thread invalidation both touch these
     * plain HashMaps.
     */
    private static final Map<String, Long> sPlaylistCacheTime = new HashMap<>();
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms. A playlist loaded 50 minutes ago (3,000,000 ms) is
     * reused; one loaded 61 minutes ago is refetched.
     */
    private static final long CACHE_DURATION_MS = 3_600_000;
    
    /**
     * UI callbacks fed by this player. notifyError sends onVideoFormatChanged(0, 0, 0, 0) and then
     * onError. recordFrameForFps sends onFpsMeasured at most once per second.
     * maybeConfirmAudioOnly, and later audio session changes, send onAudioOnlyDetected.
     */
    public interface PlayerListener {
        void onPlaybackStarted(String title);
        void onError(String error);
        void onBuffering(boolean isBuffering);
        /**
         * The only method with a default body. It fires on STATE_ENDED, except for streams that
         * isTsLiveStream restarts instead.
         */
        default void onPlaybackEnded() {}
        /**
         * Bitrate is in bits per second. The zero call from notifyError lets the UI clear its
         * badges before the error message arrives.
         */
        void onVideoFormatChanged(int width, int height, float fps, int bitrate);
        /** FPS đo từ thời điểm các frame được render. */
        void onFpsMeasured(float fps);
        /** Khi xác nhận luồng chỉ có âm thanh (không có video track). */
        void onAudioOnlyDetected(int audioSessionId);
    }
    
    /**
     * Holds the Activity when one is passed, so onIsPlayingChanged can hand it to
     * ScreenKeepAliveManager. Otherwise it holds the application context, and keep-alive handling
     * is skipped.
     */
    private final Context mContext;
    /**
     * May be null; every call site checks it first.
     */
    private PlayerListener mListener;
    /**
     * Built lazily by buildPlayer on the first resolved play and reused for later channels. It is
     * set to null by release(), or when prepare/play throws, so the next play builds a fresh one.
     */
    private ExoPlayer mPlayer;
    /**
     * After a play() call at most one of mTextureView and mSurfaceView is non-null. playInternal
     * checks mSurfaceView != null to choose playResolvedSurface over playResolved.
     */
    private TextureView mTextureView;
    private SurfaceView mSurfaceView;
    /**
     * Hosts mLoadingSpinner, mRetryTextView and mCustomSubtitleView. All three are moved here when
     * a later play passes a different overlay.
     */
    private FrameLayout mOverlayView;
    private ProgressBar mLoadingSpinner;
    private TextView mRetryTextView;
    private SubtitleView mCustomSubtitleView;
    /**
     * Created in the constructor and released in release(). When enabled, onCues routes subtitle
     * text through it and applySubtitleStyle switches to preference-driven styling.
     */
    private MlKitSubtitleTranslator mTranslator;
    /**
     * Shared between the ExoPlayer and each OkHttpDataSource factory, where it is the transfer
     * listener. Its estimate is the last fallback in getEffectiveBitrate.
     */
    private DefaultBandwidthMeter mBandwidthMeter;
    private String mCurrentTitle;
    private Video mVideo;
    /**
     * True while a timed retry is pending. It keeps STATE_IDLE/ENDED in onPlaybackStateChanged
     * from hiding the spinner and retry label during the wait.
     */
    private boolean mIsRetrying = false;
    /**
     * Counts timed-backoff retries; onPlayerError allows three. It is reset on STATE_READY, by
     * each play() call, and whenever a token or DRM refresh starts.
     */
    private int mRetryCount = 0;
    /**
     * Shared by DRM failures, which are allowed 3 refreshes, and HTTP 401/403, which are allowed
     * 2. It is reset on STATE_READY and by each play() call.
     */
    private int mTokenRefreshCount = 0;
    // --user preference (-1 = chua dat)
    private int mUserResizeMode = -1;
    // Xoay/lat video (chi ap dung khi phat voi TextureView; SurfaceView khong xoay duoc)
    private int mRotation = 0;
    /**
     * Applied as scaleX = -1 on the TextureView. Unlike mRotation, play() does not reset it, so a
     * flip carries over to the next channel.
     */
    private boolean mFlipHorizontal = false;
    /**
     * Set to width × pixelWidthHeightRatio / height in onVideoSizeChanged; for example, 1920×1080
     * with square pixels gives about 1.778. Zero means unknown, and updateFrameAspectRatio then
     * uses 1.
     */
    private float mVideoAspectRatio = 0f; // luu de tinh lai transform khi xoay
    /** Cho toi khi nhan video size that tu player bang hinh moi hien (tranh bong den/khung mac dinh). */
    private boolean mWaitingForFirstSize = false;
    // Cookies shared by all OkHttp clients of this player (matched by host)
    private final CookieJar mCookieJar = new CookieJar() {
        // Keyed by the full HttpUrl of the response, so each URL keeps its own list. A later
        // response from the same URL replaces the list instead of merging with it.
        private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            // Replaces the stored list for this exact URL, even with an empty list.
            cookieStore.put(url, cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // Gathers cookies from every stored URL with the same host, then lets Cookie.matches
            // apply the domain, path and secure-flag rules for the request URL.
            List<Cookie> result = new ArrayList<>();
            for (HttpUrl storedUrl : cookieStore.keySet()) {
                if (url.host().equals(storedUrl.host())) {
                    for (Cookie cookie : cookieStore.get(storedUrl)) {
                        if (cookie.matches(url)) {
                            result.add(cookie);
                        }
                    }
                }
            }
            return result;
        }
    };
    // Track audio retry state separately so audio failures don't consume stream retries.
    private boolean mAudioFailed = false;
    /**
     * Together with mAudioFailed this forms a two-step ladder. The first audio renderer error sets
     * mAudioFailed and retries unchanged. The second sets this flag and retries, and playResolved
     * then disables the audio track type. STATE_READY clears both flags.
     */
    private boolean mAudioRetryDone = false;
    /**
     * Main-looper handler for delayed retries and the audio-only check. play() and release()
     * remove all of its pending callbacks in one call.
     */
    private final Handler mRetryHandler = new Handler(Looper.getMainLooper());
    // Session tracking: only handle analytics events for the current active session.
    // Stale players (stopped during switch but release() not yet called) will have old sessionId.
    private String mCurrentSessionId;
    // Time of the last play() call; analytics events older than this are stale
    private long mLastPlayTimeMs = 0;

    /**
     * Used by the DRM lambda in buildPlayer whenever buildDrmProvider returned null. That happens
     * with no DRM fields, or with a type or key combination that buildDrmProvider does not build
     * itself.
     */
    private final DefaultDrmSessionManagerProvider mDefaultDrmProvider = new DefaultDrmSessionManagerProvider();
    // Dynamic DRM provider per-play (set before prepare, read by lambda at prepare-time)
    private volatile DrmSessionManagerProvider mCurrentDrmProvider;
    // Dynamic DataSource factory per-play (set before prepare, read by DataSource.Factory lambda)
    private volatile DataSource.Factory mCurrentDataSourceFactory;

    // Host markers of audio-only streams (radio / music)
    private static final String[] AUDIO_ONLY_HOST_MARKERS = {"zmp3", "zmdcdn", "radiovietnam", "stream.vov", "vov.vn", "voh.com.vn", "icecast", "shoutcast"};
    
    // Current selected track indices
    private int mSelectedVideoGroupIndex = -1;
    /**
     * The selected-track indices are set only by selectVideoTrack, selectAudioTrack and
     * selectSubtitleTrack, and only mark isSelected in the track lists. play() does not reset
     * them. The subtitle group uses -2 to mean off.
     */
    private int mSelectedVideoTrackIndex = -1;
    private int mSelectedAudioGroupIndex = -1;
    private int mSelectedAudioTrackIndex = -1;
    private int mSelectedSubtitleGroupIndex = -1;
    private int mSelectedSubtitleTrackIndex = -1;
    
    // Video info cached locally
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private float mVideoFrameRate = 0f;
    /**
     * In bits per second. It takes the format's declared bitrate, else its average, else its peak.
     */
    private int mVideoBitrate = 0;

    // FPS thực tế: đo từ thời điểm frame được render
    private long mLastFrameTimeMs = 0;
    /**
     * Latest rate from recordFrameForFps that passed the 5–150 check. getEffectiveFps prefers it
     * over any declared frame rate.
     */
    private float mMeasuredFps = 0f;
    // Circular buffer lưu timestamp của 30 frame gần nhất để tính FPS
    private static final int FPS_SAMPLE_SIZE = 30;
    /**
     * Upper bound on onFpsMeasured calls: at most one per 1000 ms, even though FPS is recomputed
     * on almost every frame.
     */
    private static final long FPS_NOTIFY_INTERVAL_MS = 1_000;
    /**
     * Ring of the last 30 accepted record times, in elapsedRealtime ms. mFrameTimestampIndex
     * points at the oldest slot, which the next record reads and then overwrites.
     */
    private final long[] mFrameTimestamps = new long[FPS_SAMPLE_SIZE];
    private int mFrameTimestampIndex = 0;
    /**
     * Turns true after the 30th record wraps the index back to 0. Until then, no FPS is computed,
     * because the oldest slots still hold zeros.
     */
    private boolean mFrameTimestampsFilled = false;
    private long mLastFpsNotifyTimeMs = 0;
    /**
     * Time of the last accepted record, for the 2 ms de-duplication gate in recordFrameForFps.
     */
    private long mLastFrameRecordedMs = 0;

    // Audio-only detection — track if we've ever seen a video size changed
    private boolean mHasVideoTrack = false;
    /**
     * -1 means unknown. It is filled from onAudioSessionIdChanged, or read from the player at
     * STATE_READY and in maybeConfirmAudioOnly when it is still ≤ 0.
     */
    private int mAudioSessionId = -1;
    /**
     * Ensures onAudioOnlyDetected is sent once per session through maybeConfirmAudioOnly. Later
     * session id changes re-send it directly.
     */
    private boolean mAudioOnlyNotified = false;
    // Grace window: chi kích hoạt audio-only fallback sau khi đã cho player thời gian xác nhận
    // có video track.
    private static final long AUDIO_ONLY_CONFIRM_MS = 1_000;
    /**
     * The session captured by scheduleAudioOnlyConfirm. A delayed check that fires after a channel
     * switch sees a different mCurrentSessionId and does nothing.
     */
    private String mScheduledAudioOnlySessionId;
    /**
     * Posted with a delay of AUDIO_ONLY_CONFIRM_MS on mRetryHandler. Callbacks that confirm a real
     * video track remove it.
     */
    private final Runnable mAudioOnlyCheckRunnable = new Runnable() {
        @Override
        public void run() {
            maybeConfirmAudioOnly(mScheduledAudioOnlySessionId);
        }
    };

    // Volume gain processor — volatile so it can be set before player exists
    private volatile float mSoftwareVolumeScale = 1.0f;
    /**
     * Remembers the last setVolumeBoost value so STATE_READY can push it again once an audio
     * session exists.
     */
    private float mPendingVolumeBoost = 1.0f; // tracks latest setter call before player ready
    /**
     * Created once by buildPlayer and kept across player rebuilds. The same instance goes into
     * IptvRenderersFactory's audio sink, so setGain takes effect on the next buffer.
     */
    private GainAudioProcessor mGainProcessor;

    // Flag to track if player has been released by lifecycle
    private volatile boolean mReleased = false;

    public MlKitSubtitleTranslator getTranslator() {
        return mTranslator;
    }

    /**
     * Runs on every onCues call. With translation enabled, it styles the view from preferences:
     * text color, an optional translucent black background, a drop shadow, a scaled text size and
     * a bottom padding. With translation off, it restores embedded styles and the default size and
     * padding.
     */
    public void applySubtitleStyle() {
        if (mCustomSubtitleView == null) return;
        
        M3uSourceManager mgr = M3uSourceManager.instance(mContext);
        if (mTranslator != null && mTranslator.isEnabled()) {
            mCustomSubtitleView.setApplyEmbeddedStyles(false);
            mCustomSubtitleView.setApplyEmbeddedFontSizes(false);
            int textColor = mgr.getSubtitleColor();
            // 0x88000000 is black at alpha 0x88, about 53% opacity. 0x00000000 is fully
            // transparent.
            int bgColor = mgr.isSubtitleBackgroundEnabled() ? 0x88000000 : 0x00000000;
            CaptionStyleCompat style = new CaptionStyleCompat(textColor, bgColor, 0x00000000, CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW, 0xFF000000, Typeface.DEFAULT);
            mCustomSubtitleView.setStyle(style);
            
            // The preference scale multiplies the default body size. For example, a scale of 1.5
            // gives 0.0533 × 1.5 ≈ 0.08 of the view height.
            float scale = mgr.getSubtitleSizeScale();
            // Default Media3 SubtitleView uses 5.33% of viewport height as body text size
            mCustomSubtitleView.setFractionalTextSize(0.0533f * scale, false);
            
            // Position is represented as 0.01f increments between 0.08f and 0.80f
            float snapped = Math.round(mgr.getSubtitlePositionFraction() * 100f) / 100f;
            // Maps the snapped 0..1 preference linearly onto 0.08..0.80. For example, 0.5 gives
            // 0.08 + 0.5 × 0.72 = 0.44 of the view height as bottom padding.
            float paddingFraction = 0.08f + snapped * 0.72f;
            mCustomSubtitleView.setBottomPaddingFraction(paddingFraction);
        } else {
            mCustomSubtitleView.setApplyEmbeddedStyles(true);
            mCustomSubtitleView.setApplyEmbeddedFontSizes(true);
            mCustomSubtitleView.setUserDefaultStyle();
            // Reset scaling and padding to default system ones
            mCustomSubtitleView.setBottomPaddingFraction(0.08f);
            mCustomSubtitleView.setFractionalTextSize(0.0533f, false);
        }
    }

    /**
     * Only prepares the translator and the bandwidth meter. No ExoPlayer exists until the first
     * play() reaches playResolved or playResolvedSurface.
     */
    public IptvMedia3Player(Context context) {
        // Keeps an Activity as is, because ScreenKeepAliveManager needs one. Any other context is
        // narrowed to the application context.
        mContext = context instanceof Activity ? context : context.getApplicationContext();
        mTranslator = new MlKitSubtitleTranslator(mContext);
        mTranslator.setEnabled(M3uSourceManager.instance(mContext).isMlKitTranslationEnabled());
        mTranslator.setReadEnabled(M3uSourceManager.instance(mContext).isTtsReadEnabled());
        
        mBandwidthMeter = new DefaultBandwidthMeter.Builder(mContext)
                .setSlidingWindowMaxWeight(2000)
                .build();
    }
    
    public void setListener(PlayerListener listener) {
        mListener = listener;
    }
    
    /**
     * Play stream using TextureView.
     */
    public void play(Video video, TextureView textureView, FrameLayout overlayView) {
        // On a missing URL only onError is sent. The method returns before any session state is
        // reset or the current player is stopped.
        if (video == null || video.videoUrl == null) {
            notifyError("No stream URL");
            return;
        }

        // New session — invalidate any pending callbacks from previous playback
        mCurrentSessionId = UUID.randomUUID().toString();
        // isEventStale treats analytics events whose realtimeMs is earlier than this as leftovers
        // from the previous channel.
        mLastPlayTimeMs = SystemClock.elapsedRealtime();

        // Clears the released flag, so an instance that was released can play again. mPlayer is
        // null then, so playResolved builds a new player.
        mReleased = false;
        mCurrentTitle = video.title;
        // The Video is kept by reference. playInternal rewrites its URL, headers, DRM fields and
        // manifestType in place from a worker thread, so the caller's object holds the resolved
        // values afterwards.
        mVideo = video;
        mTextureView = textureView;
        mSurfaceView = null;
        mOverlayView = overlayView;
        mHasVideoTrack = false;
        mAudioSessionId = -1;
        // Audio-only detection restarts per channel. A new video size, or the delayed
        // confirmation, decides it again.
        mAudioOnlyNotified = false;

        // Reset cached video info from previous playback session
        mVideoWidth = 0;
        mVideoHeight = 0;
        mVideoFrameRate = 0f;
        mVideoBitrate = 0;
        mMeasuredFps = 0f;
        mVideoAspectRatio = 0f;
        // Emptying the FPS ring keeps frames from the previous channel out of the new measurement.
        mFrameTimestampIndex = 0;
        mFrameTimestampsFilled = false;
        mLastFpsNotifyTimeMs = 0;
        mLastFrameRecordedMs = 0;

        // Reset user resize/rotation (do not carry over).
        mUserResizeMode = -1;
        // Rotation is reset per channel, but mFlipHorizontal is not. The TextureView keeps its old
        // rotation property until applyVideoTransforms runs again.
        mRotation = 0;

        // Reset stale callbacks (audio-only check, pending retry) from previous session
        mRetryHandler.removeCallbacksAndMessages(null);
        
        // Hide video and blank any stale player frame from a previous channel before new bitmap is drawn
        mWaitingForFirstSize = true;
        // Stopping the player and detaching both surfaces keeps the previous channel's last frame
        // from appearing on the new view before the new stream renders.
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.clearMediaItems();
            mPlayer.setVideoTextureView(null);
            mPlayer.setVideoSurfaceView(null);
        }
        // The view stays invisible until onRenderedFirstFrame, STATE_READY or the first
        // onVideoSizeChanged clears mWaitingForFirstSize and shows it.
        if (mTextureView != null) {
            mTextureView.setVisibility(View.INVISIBLE);
        }
        if (mSurfaceView != null) {
            mSurfaceView.setVisibility(View.INVISIBLE);
        }
        
        // All retry ladders restart for the new channel, so failures on the previous one do not
        // use up its attempts.
        mRetryCount = 0;
        mTokenRefreshCount = 0;
        mAudioFailed = false;
        mAudioRetryDone = false;
        mIsRetrying = false;
        showLoadingSpinner();
        
        // Resolve embed URL in background if needed
        playInternal(false);
    }

    /**
     * Play stream using SurfaceView.
     */
    public void play(Video video, SurfaceView surfaceView, FrameLayout overlayView) {
        // Same steps as the TextureView overload, except that it stores mSurfaceView. That makes
        // playInternal and its retries route to playResolvedSurface.
        if (video == null || video.videoUrl == null) {
            notifyError("No stream URL");
            return;
        }

        mCurrentSessionId = UUID.randomUUID().toString();
        mLastPlayTimeMs = SystemClock.elapsedRealtime();

        mReleased = false;
        mCurrentTitle = video.title;
        mVideo = video;
        mTextureView = null;
        mSurfaceView = surfaceView;
        mOverlayView = overlayView;
        mHasVideoTrack = false;
        mAudioSessionId = -1;
        mAudioOnlyNotified = false;

        mVideoWidth = 0;
        mVideoHeight = 0;
        mVideoFrameRate = 0f;
        mVideoBitrate = 0;
        mMeasuredFps = 0f;
        mVideoAspectRatio = 0f;
        mFrameTimestampIndex = 0;
        mFrameTimestampsFilled = false;
        mLastFpsNotifyTimeMs = 0;
        mLastFrameRecordedMs = 0;
        mUserResizeMode = -1;
        mRotation = 0;

        // Also drops any timed retry or audio-only check still pending from the previous channel.
        mRetryHandler.removeCallbacksAndMessages(null);
        // Hide SurfaceView and blank stale frame until a frame actually renders.
        mWaitingForFirstSize = true;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.clearMediaItems();
            mPlayer.setVideoTextureView(null);
            mPlayer.setVideoSurfaceView(null);
        }
        if (mSurfaceView != null) mSurfaceView.setVisibility(View.INVISIBLE);
        if (mTextureView != null) mTextureView.setVisibility(View.INVISIBLE);

        mRetryCount = 0;
        mTokenRefreshCount = 0;
        mAudioFailed = false;
        mAudioRetryDone = false;
        mIsRetrying = false;
        showLoadingSpinner();
        playInternal(false);
    }

    /**
     * Creates the spinner and the retry label once. It moves them into mOverlayView when a later
     * play uses a different overlay, then shows the spinner on top and hides the label. Any view
     * exception is logged instead of thrown.
     */
    private void showLoadingSpinner() {
        if (mOverlayView == null) return;
        try {
            // 64 dp in pixels; for example, density 2.0 gives a 128 × 128 px spinner.
            final int spinnerSize = (int) (64 * mContext.getResources().getDisplayMetrics().density);
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(spinnerSize, spinnerSize);
            params.gravity = android.view.Gravity.CENTER;
            
            if (mLoadingSpinner == null) {
                mLoadingSpinner = new ProgressBar(mContext);
                mLoadingSpinner.setIndeterminate(true);
                // Opaque orange tint (alpha FF, RGB FFA500).
                mLoadingSpinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFFFA500));
                mOverlayView.addView(mLoadingSpinner, params);
            } else if (mLoadingSpinner.getParent() != mOverlayView) {
                if (mLoadingSpinner.getParent() != null) {
                    ((ViewGroup) mLoadingSpinner.getParent()).removeView(mLoadingSpinner);
                }
                mOverlayView.addView(mLoadingSpinner, params);
            }

            if (mRetryTextView == null) {
                mRetryTextView = new TextView(mContext);
                mRetryTextView.setTextColor(0xFFFFFFFF);
                mRetryTextView.setTextSize(14);
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                textParams.gravity = android.view.Gravity.CENTER;
                // 50 dp below center, so the label sits under the centered spinner.
                textParams.topMargin = (int) (50 * mContext.getResources().getDisplayMetrics().density);
                mOverlayView.addView(mRetryTextView, textParams);
            } else if (mRetryTextView.getParent() != mOverlayView) {
                if (mRetryTextView.getParent() != null) {
                    ((ViewGroup) mRetryTextView.getParent()).removeView(mRetryTextView);
                }
                FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                textParams.gravity = android.view.Gravity.CENTER;
                textParams.topMargin = (int) (50 * mContext.getResources().getDisplayMetrics().density);
                mOverlayView.addView(mRetryTextView, textParams);
            }

            mLoadingSpinner.setVisibility(View.VISIBLE);
            // Raises the spinner above the subtitle view and the other overlay children that were
            // added after it.
            mLoadingSpinner.bringToFront();
            mRetryTextView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(TAG, "Failed to show loading spinner: " + e.getMessage());
        }
    }

    /**
     * Called by both play() overloads and by every retry path. forceRefresh = true refetches the
     * playlist even when the cached copy is under an hour old. The session id captured here guards
     * both the worker thread and the posted main-thread step, so work for an old channel is
     * dropped once play() has started another.
     */
    private void playInternal(boolean forceRefresh) {
        // Capture session and URL on the calling (main) thread
        final String capturedSessionId = mCurrentSessionId;
        final String videoUrl = mVideo.videoUrl;
        final boolean isLocalFile = videoUrl != null &&
                (videoUrl.startsWith("file://") || videoUrl.startsWith("/"));

        // Local files: skip network thread, play on main thread directly
        if (isLocalFile) {
            // Posting rather than calling directly lets the play() call that started this finish
            // before the player is built.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                if (!mReleased && Objects.equals(capturedSessionId, mCurrentSessionId)) {
                    if (mSurfaceView != null) playResolvedSurface(mVideo, mSurfaceView, mOverlayView);
                    else playResolved(mVideo, mTextureView, mOverlayView);
                }
            });
            return;
        }

        // Resolve embed URL in background thread
        new Thread(() -> {
            try {
                // Bails out early if release() or another play() ran between starting the thread
                // and this point.
                if (mReleased || !Objects.equals(capturedSessionId, mCurrentSessionId)) return;

                // Skip M3U token refresh for catchup/timeshift URLs: their videoUrl already
                // contains the time range, which a refreshed URL would lose.
                boolean isCatchupUrl = mVideo.catchupSource != null
                        && mVideo.videoUrl != null
                        && (mVideo.videoUrl.contains("startTime=") || mVideo.videoUrl.contains("start="));

                // Only channels that came from a playlist are refreshed. A failed or empty fetch
                // keeps the previous list, which may itself be null; in that case nothing is
                // matched and mVideo is left unchanged.
                if (!isCatchupUrl && mVideo.playlistUrl != null && !mVideo.playlistUrl.isEmpty()) {
                    long now = System.currentTimeMillis();
                    Long lastLoad = sPlaylistCacheTime.get(mVideo.playlistUrl);
                    // For example, an entry loaded at t=0 is reused at t=3,000,000 ms, because
                    // 3,000,000 ≤ 3,600,000, and reloaded at t=3,700,000 ms.
                    boolean needsReload = (lastLoad == null) || (now - lastLoad > CACHE_DURATION_MS);

                    if (forceRefresh) needsReload = true;

                    List<M3uSource> cachedChannels = sPlaylistCache.get(mVideo.playlistUrl);

                    if (needsReload) {
                        try {
                            List<M3uSource> newChannels = M3uParser.fetchChannels(mVideo.playlistUrl);
                            if (newChannels != null && !newChannels.isEmpty()) {
                                cachedChannels = newChannels;
                                sPlaylistCache.put(mVideo.playlistUrl, cachedChannels);
                                sPlaylistCacheTime.put(mVideo.playlistUrl, now);
                            } else {
                                Log.w(TAG, "M3U fetch returned empty list, keeping previous cache");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to refresh M3U playlist: " + e.getMessage());
                        }
                    }

                    if (cachedChannels != null) {
                        // The first matching channel wins. For each source the checks run in
                        // order: base URL with token parameters removed, then tvgId, then exact
                        // title. The match overwrites mVideo's URL, headers, DRM fields and
                        // manifestType, copying nulls as well.
                        for (M3uSource source : cachedChannels) {
                            // Match criteria: same base url, same tvgId or same channel name
                            boolean matched = false;
                            String baseUrlExisting = stripTokens(mVideo.videoUrl);
                            String baseUrlNew = stripTokens(source.getUrl());
                            if (baseUrlExisting != null && baseUrlExisting.equals(baseUrlNew)) matched = true;
                            if (!matched && mVideo.tvgId != null && mVideo.tvgId.equals(source.getTvgId())) {
                                matched = true;
                                Log.d(TAG, "Matched by tvgId: " + mVideo.tvgId);
                            }
                            if (!matched && mVideo.title != null && mVideo.title.equals(source.getName())) {
                                matched = true;
                                Log.d(TAG, "Matched by channel name: " + mVideo.title);
                            }

                            if (matched) {
                                // This URL may carry fresh token parameters. Later steps,
                                // including the ClearKey fetch and manifest detection, work on it.
                                mVideo.videoUrl = source.getUrl();
                                mVideo.userAgent = source.getUserAgent();
                                mVideo.referrer = source.getReferrer();
                                mVideo.origin = source.getOrigin();
                                mVideo.drmLicenseType = source.getDrmLicenseType();
                                mVideo.drmLicenseKey = source.getDrmLicenseKey();
                                mVideo.drmUuid = source.getDrmUuid();
                                mVideo.manifestType = source.getManifestType();
                                Log.d(TAG, "Refreshed token/URL for channel: " + mVideo.title);
                                break;
                            }
                        }
                    }
                }

                // Resolve ClearKey URL to actual content before playback (with retry + M3U refresh)
                if (mVideo.drmLicenseType != null && mVideo.drmLicenseType.toLowerCase().contains("clearkey") &&
                        mVideo.drmLicenseKey != null && mVideo.drmLicenseKey.startsWith("http")) {

                    // Runs only when the ClearKey "key" is itself a URL. The key body is
                    // downloaded. On failure the playlist is refreshed once and the download
                    // retried. Last of all, a hex pair embedded in the URL is used.
                    // buildDrmProvider needs the key to end up local, not a URL.
                    OkHttpClient clearKeyClient = null;
                    try {
                        clearKeyClient = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .retryOnConnectionFailure(true)
                            .followRedirects(true)
                            .followSslRedirects(true)
                            .build();
                    } catch (Exception e) {
                        Log.e(TAG, "ClearKey client creation failed: " + e.getMessage());
                    }

                    boolean resolved = false;

                    // Attempt 1: fetch with existing (possibly expired) token
                    if (clearKeyClient != null) {
                        // Each fetchClearKeyFromHttp call makes up to two requests, so this path
                        // can issue four requests before falling back to the hex pair.
                        resolved = fetchClearKeyFromHttp(clearKeyClient, false);

                        // Attempt 2: M3U refresh then retry the authenticated URL
                        if (!resolved && mVideo.playlistUrl != null && !mVideo.playlistUrl.isEmpty()) {
                            Log.d(TAG, "ClearKey fetch failed; force-refreshing M3U playlist for fresh tokens...");
                            refreshClearKeyTokenFromM3U();
                            // The refresh may replace the key with a value that is not a URL. In
                            // that case the second fetch is skipped, and the new value is used
                            // directly as a local key.
                            if (mVideo.drmLicenseKey != null && mVideo.drmLicenseKey.startsWith("http")) {
                                resolved = fetchClearKeyFromHttp(clearKeyClient, true);
                            }
                        }
                    }

                    // Attempt 3: extract HEX key directly from URL as last resort
                    if (!resolved && mVideo.drmLicenseKey != null && mVideo.drmLicenseKey.startsWith("http")) {
                        // Takes the first 32-hex:32-hex pair found anywhere in the URL and keeps
                        // only that pair, in the kid:key form that createClearKeyResponse reads.
                        Matcher m = Pattern.compile("([0-9a-fA-F]{32}):([0-9a-fA-F]{32})").matcher(mVideo.drmLicenseKey);
                        if (m.find()) {
                            mVideo.drmLicenseKey = m.group(1) + ":" + m.group(2);
                            Log.d(TAG, "Fallback: extracted ClearKey from URL");
                        }
                    }
                }

                // Resolve Dailymotion video ID to HLS stream URL
                if (mVideo.videoUrl != null
                        && (mVideo.videoUrl.contains("dailymotion.com/video/")
                            || mVideo.videoUrl.contains("dai.ly/"))) {
                    // extractDailymotionId returns null for an empty id, which leaves the original
                    // URL in place.
                    String videoId = extractDailymotionId(mVideo.videoUrl);
                    if (videoId != null) {
                        Log.d(TAG, "Resolving Dailymotion stream URL for video ID: " + videoId);
                        // A null result keeps the page URL. That URL then reaches the player
                        // unchanged and is handled like any other network URL.
                        String streamUrl = DailymotionApiService.instance().getVideoStreamUrl(videoId);
                        if (streamUrl != null) {
                            mVideo.videoUrl = streamUrl;
                            // The default headers only fill fields the playlist left empty; values
                            // the playlist supplied are kept.
                            if (mVideo.userAgent == null) {
                                mVideo.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36";
                            }
                            if (mVideo.referrer == null) {
                                mVideo.referrer = "https://www.dailymotion.com/";
                            }
                            if (mVideo.origin == null) {
                                mVideo.origin = "https://www.dailymotion.com";
                            }
                            Log.d(TAG, "Resolved Dailymotion stream URL: " + mVideo.videoUrl);
                        }
                    }
                } else if (mVideo.videoUrl != null) {
                    // Besides isEmbedUrl, a few fixed host markers send the URL through
                    // EmbedUrlResolver.resolve with the channel's current headers.
                    if (EmbedUrlResolver.isEmbedUrl(mVideo.videoUrl) 
                            || mVideo.videoUrl.contains("streamvsmov") 
                            || mVideo.videoUrl.contains("phimapi")
                            || mVideo.videoUrl.contains("opstream")
                            || mVideo.videoUrl.contains("streamxx")
                            || mVideo.videoUrl.contains("vicdn")) {
                        mVideo.videoUrl = EmbedUrlResolver.resolve(
                                mVideo.videoUrl, mVideo.userAgent, mVideo.referrer, mVideo.origin, null);
                    }
                }

                // Auto-detect manifest type when not already set.
                if (mVideo.manifestType == null && mVideo.videoUrl != null) {
                    // Runs only when neither the playlist nor an earlier step set a type.
                    // buildMediaItem uses this value when the URL itself gives no hint.
                    String lowerUrl = mVideo.videoUrl.toLowerCase();
                    // These query and path markers are treated as raw MPEG-TS without any network
                    // request. For example, ".../live/user/pass/123" or "live.php?..." gives "ts".
                    if (lowerUrl.contains("extension=ts") || lowerUrl.contains("live.php")
                            || lowerUrl.contains("/live/") || lowerUrl.endsWith(".ts")) {
                        mVideo.manifestType = "ts";
                        Log.d(TAG, "Fast-detected TS stream type for URL: " + mVideo.videoUrl);
                    } else if (!(lowerUrl.contains(".m3u8") || lowerUrl.contains(".mpd")
                            || lowerUrl.contains(".mp4") || lowerUrl.contains(".ts"))) {
                        // URL không rõ định dạng → sniff Content-Type/body.
                        try {
                            // The network probe runs only when the URL shows none of .m3u8, .mpd,
                            // .mp4 or .ts. A failed or inconclusive probe leaves manifestType
                            // null, so ExoPlayer infers the type itself.
                            String probed = probeManifestType(mVideo.videoUrl, mVideo.userAgent, mVideo.referrer);
                            if (probed != null) {
                                mVideo.manifestType = probed;
                                Log.d(TAG, "Auto-detected manifest type: " + probed + " for URL: " + mVideo.videoUrl);
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Manifest type probe failed: " + e.getMessage());
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception during resolution is only logged. Playback still goes ahead with
                // whatever mVideo holds at that point.
                Log.e(TAG, "Failed to resolve embed URL: " + e.getMessage());
            }
            // Switch to main thread to build the player
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!mReleased && Objects.equals(capturedSessionId, mCurrentSessionId)) {
                    if (mSurfaceView != null) playResolvedSurface(mVideo, mSurfaceView, mOverlayView);
                    else playResolved(mVideo, mTextureView, mOverlayView);
                }
            });
        }).start();
    }

    /**
     * Main-thread half of playback for a TextureView. It checks DRM support, installs the per-play
     * data source and DRM provider, builds or stops the shared player, and attaches the surface
     * and subtitle view. Then it sets the MediaItem, applies the audio-off fallback and starts
     * playback.
     */
    private void playResolved(Video video, TextureView textureView, FrameLayout overlayView) {
        // Ensure main thread
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // Re-posts itself when called from any other thread.
            new Handler(Looper.getMainLooper()).post(() -> playResolved(video, textureView, overlayView));
            return;
        }

        // A play that finishes resolving after release() must not recreate the player.
        if (mReleased) return;

        // A failed pre-flight ends here with a user-facing error and no retry.
        if (!ensureDrmAvailable(video)) {
            notifyError("Thiết bị không hỗ trợ giải mã DRM cho kênh này. Thử kênh khác.");
            return;
        }

        // Setup dynamic DataSource and DRM provider for this playback session
        mCurrentDataSourceFactory = buildDataSourceFactory(video);
        // Both volatile fields must be set before prepare(). The factories that buildPlayer
        // installed read them lazily when the media source is created, so each channel gets its
        // own headers, cookies and keys.
        mCurrentDrmProvider = buildDrmProvider(video);

        // Reuse existing player, only create if null
        if (mPlayer == null) {
            // A construction failure reports the exception message as the error and leaves mPlayer
            // null.
            try {
                mPlayer = buildPlayer();
                // One listener object serves both as Player.Listener and, through
                // mAnalyticsListener, as AnalyticsListener. It is added only when a new player is
                // built, so reusing the player never registers it twice.
                PlayerEventListener listener = new PlayerEventListener();
                mPlayer.addListener(listener);
                mPlayer.addAnalyticsListener(listener.mAnalyticsListener);
            } catch (Exception e) {
                Log.e(TAG, "Failed to create Media3 player: " + e.getMessage());
                notifyError(e.getMessage());
                return;
            }
        } else {
            // The reused player is stopped before the new item is set, which ends the previous
            // source and its loading.
            mPlayer.stop();
        }

        if (textureView != null) {
            // Attaching also detaches any SurfaceView that play() had cleared earlier.
            mPlayer.setVideoTextureView(textureView);
            mTextureView = textureView;
        }

        if (overlayView != null) {
            // Created once and moved between overlays like the spinner. It is added before
            // showLoadingSpinner, which brings the spinner to the front above it.
            if (mCustomSubtitleView == null) {
                mCustomSubtitleView = new SubtitleView(mContext);
                overlayView.addView(mCustomSubtitleView,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        ));
            } else if (mCustomSubtitleView.getParent() != overlayView) {
                if (mCustomSubtitleView.getParent() != null) {
                    ((ViewGroup) mCustomSubtitleView.getParent()).removeView(mCustomSubtitleView);
                }
                overlayView.addView(mCustomSubtitleView,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        ));
            }
            showLoadingSpinner();
        }

        try {
            // buildMediaItem tags the item with mCurrentSessionId as its mediaId. The listener
            // callbacks compare against this id to ignore events from earlier items.
            mPlayer.setMediaItem(buildMediaItem(video));
            mPlayer.prepare();

        // Disable audio track if we already tried an audio retry and still failed (second pass only).
        if (mAudioFailed && mAudioRetryDone) {
            // Reached only on the retry after a second audio renderer error. Audio tracks are
            // disabled so the video can play without the failing decoder.
            TrackSelectionParameters params =
                    mPlayer.getTrackSelectionParameters().buildUpon()
                            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                            .build();
            mPlayer.setTrackSelectionParameters(params);
            Log.d(TAG, "Audio disabled for this retry (codec may be unsupported)");
        }

            mPlayer.play();
        } catch (Exception e) {
            Log.e(TAG, "Media3 prepare/play crashed (SurfaceView): " + e.getMessage(), e);
            // A player that failed during prepare/play is released and discarded, so the next play
            // builds a fresh one.
            try { mPlayer.release(); } catch (Exception ignored) {}
            mPlayer = null;
            notifyError("Lỗi khởi tạo trình phát. Thiết bị không tương thích codec.");
        }
    }

    /**
     * Same steps as playResolved, but attaches a SurfaceView, which does not support the rotation
     * and flip transforms.
     */
    private void playResolvedSurface(Video video, SurfaceView surfaceView, FrameLayout overlayView) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            new Handler(Looper.getMainLooper()).post(() -> playResolvedSurface(video, surfaceView, overlayView));
            return;
        }
        if (mReleased) return;

        if (!ensureDrmAvailable(video)) {
            notifyError("Thiết bị không hỗ trợ giải mã DRM cho kênh này. Thử kênh khác.");
            return;
        }

        mCurrentDataSourceFactory = buildDataSourceFactory(video);
        mCurrentDrmProvider = buildDrmProvider(video);

        if (mPlayer == null) {
            try {
                mPlayer = buildPlayer();
                PlayerEventListener listener = new PlayerEventListener();
                mPlayer.addListener(listener);
                mPlayer.addAnalyticsListener(listener.mAnalyticsListener);
            } catch (Exception e) {
                Log.e(TAG, "Failed to create Media3 player: " + e.getMessage());
                notifyError(e.getMessage());
                return;
            }
        } else {
            mPlayer.stop();
        }

        if (surfaceView != null) {
            mPlayer.setVideoSurfaceView(surfaceView);
            mSurfaceView = surfaceView;
        }

        if (overlayView != null) {
            if (mCustomSubtitleView == null) {
                mCustomSubtitleView = new SubtitleView(mContext);
                overlayView.addView(mCustomSubtitleView,
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
            } else if (mCustomSubtitleView.getParent() != overlayView) {
                if (mCustomSubtitleView.getParent() != null) {
                    ((ViewGroup) mCustomSubtitleView.getParent()).removeView(mCustomSubtitleView);
                }
                overlayView.addView(mCustomSubtitleView,
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
            }
            showLoadingSpinner();
        }

        try {
            mPlayer.setMediaItem(buildMediaItem(video));
            mPlayer.prepare();

            // The same audio-off fallback as in playResolved, applied after prepare().
            if (mAudioFailed && mAudioRetryDone) {
                TrackSelectionParameters params =
                        mPlayer.getTrackSelectionParameters().buildUpon()
                                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, true)
                                .build();
                mPlayer.setTrackSelectionParameters(params);
                Log.d(TAG, "Audio disabled for this retry (codec may be unsupported)");
            }

            mPlayer.play();
        } catch (Exception e) {
            Log.e(TAG, "Media3 prepare/play crashed (SurfaceView): " + e.getMessage(), e);
            try {
                mPlayer.release();
            } catch (Exception ignored) {
            }
            mPlayer = null;
            notifyError("Lỗi khởi tạo trình phát. Thiết bị không tương thích codec.");
        }
    }
    
    /**
     * Builds the single ExoPlayer around indirections. The data source factory and DRM provider
     * installed here delegate, at media-source build time, to mCurrentDataSourceFactory and
     * mCurrentDrmProvider. Per-channel headers, cookies and keys can therefore change without
     * rebuilding the player.
     */
    private ExoPlayer buildPlayer() {
        if (mGainProcessor == null) {
            mGainProcessor = new GainAudioProcessor();
        }
        // Carries over a boost set through setVolumeBoost before any player existed.
        mGainProcessor.setGain(mSoftwareVolumeScale);

        // Dynamic DataSource: use the per-play factory set before prepare
        DataSource.Factory dynamicDataSourceFactory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                // Reads the volatile field once, so one createDataSource call uses a consistent
                // factory.
                DataSource.Factory current = mCurrentDataSourceFactory;
                if (current != null) {
                    return current.createDataSource();
                }
                // Used only when no per-play factory is set. The true flag allows redirects
                // between http and https.
                return new DefaultDataSource(mContext, true);
            }
        };

        // MediaSourceFactory with dynamic DRM provider
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dynamicDataSourceFactory);
        // Calls current.get for every media item. A ClearKey provider builds a new manager for
        // each call, while a Widevine provider returns one shared manager.
        mediaSourceFactory.setDrmSessionManagerProvider(mediaItem -> {
            // Use per-play DRM provider (set before prepare)
            DrmSessionManagerProvider current = mCurrentDrmProvider;
            if (current != null) {
                return current.get(mediaItem);
            }
            // Media3's default provider, which builds DRM from the MediaItem's DrmConfiguration
            // set in buildMediaItem.
            return mDefaultDrmProvider.get(mediaItem);
        });

        if (mBandwidthMeter == null) {
            mBandwidthMeter = new DefaultBandwidthMeter.Builder(mContext)
                    .setSlidingWindowMaxWeight(2000)
                    .build();
        }

        // With extension mode ON, platform decoders are preferred and extension renderers serve as
        // fallbacks. IptvRenderersFactory then removes extension video renderers, so extension
        // decoders remain only for the other track types.
        ExoPlayer player = new ExoPlayer.Builder(mContext)
                // Extension renderers enabled (ON): used only when no platform decoder handles the format.
                .setRenderersFactory(new IptvRenderersFactory(mContext, mGainProcessor)
                        .setExtensionRendererMode(
                                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON))
                .setMediaSourceFactory(mediaSourceFactory)
                .setBandwidthMeter(mBandwidthMeter)
                .setLivePlaybackSpeedControl(
                        new DefaultLivePlaybackSpeedControl.Builder()
                            .setFallbackMaxPlaybackSpeed(1.04f)                                   // cap catch-up speed
                            .build()
                )
                .build();

        // Track rendered video frames for FPS calculations
        player.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
            // Called for each video frame about to be rendered. A frame rate read from the codec's
            // MediaFormat is stored, and onVideoInputFormatChanged may later overwrite it. Every
            // call also feeds recordFrameForFps.
            if (mediaFormat != null && mediaFormat.containsKey("frame-rate")) {
                // KEY_FRAME_RATE may be stored as float or integer
                try {
                    // The key may not be set even after containsKey on some formats. Only positive
                    // values replace the cached rate.
                    float mf = mediaFormat.getFloat("frame-rate");
                    if (mf > 0) {
                        mVideoFrameRate = mf;
                    }
                } catch (Exception ignored) {
                    // MediaFormat.getFloat throws ClassCastException when the key holds an
                    // Integer, so the integer read is tried next.
                    try {
                        int mf = mediaFormat.getInteger("frame-rate");
                        if (mf > 0) {
                            mVideoFrameRate = mf;
                        }
                    } catch (Exception ignored2) {}
                }
            }
            // One of two feeders, with onVideoFrameProcessingOffset as the other. The 2 ms gate in
            // recordFrameForFps drops any call within 2 ms of the previous accepted one, whichever
            // source made it.
            recordFrameForFps();
        });
        
        // Holds a wake lock and a Wi-Fi lock while playing, so network streaming continues with
        // the screen off.
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // The true flag lets the player manage audio focus: it pauses or ducks for other apps and
        // resumes according to Media3's focus handling.
        player.setAudioAttributes(audioAttributes, true);
        
        // Scales decoded frames to fit the surface while keeping aspect. The
        // AspectRatioFrameLayout resize mode then decides cropping or letterboxing.
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);

        // Prefers Vietnamese text tracks under several codes. When none is present, it still
        // allows a track with no language tag, such as a sidecar or in-stream subtitle.
        TrackSelectionParameters params = player.getTrackSelectionParameters().buildUpon()
                .setPreferredTextLanguages("vi", "vie", "vi_VN", "vie_VN")
                .setSelectUndeterminedTextLanguage(true)
                .build();
        player.setTrackSelectionParameters(params);

        return player;
    }

    private String stripTokens(String url) {
        if (url == null) return null;
        return url.replaceAll("([?&])(expires|token|mac|signature)=[^&]*", "$1")
                  .replaceAll("&+", "&")
                  .replace("?&", "?")
                  .replaceAll("[?&]$", "");
    }

    // ==============================================================
    // Dailymotion helpers
    // ==============================================================

    /** Trích xuất video ID từ URL Dailymotion: .../video/xXXXXX → "xXXXXX" */
    private String extractDailymotionId(String url) {
        // Returns null when neither pattern is present, or when nothing follows the prefix.
        if (url == null) return null;
        // Pattern: /video/{id} or dai.ly/{id}
        if (url.contains("dailymotion.com/video/")) {
            int idx = url.indexOf("video/") + 6;
            int end = url.indexOf("?", idx);
            String id = url.substring(idx, end == -1 ? url.length() : end);
            // Remove trailing slash if present
            if (id.endsWith("/")) id = id.substring(0, id.length() - 1);
            return id.isEmpty() ? null : id;
        }
        if (url.contains("dai.ly/")) {
            int idx = url.indexOf("dai.ly/") + 7;
            int end = url.indexOf("?", idx);
            String id = url.substring(idx, end == -1 ? url.length() : end);
            return id.isEmpty() ? null : id;
        }
        return null;
    }

    // ==============================================================
    // ClearKey helpers
    // ==============================================================

    /**
     * Fetch ClearKey content from the HTTP license URL.
     * @param client The OkHttp client to use.
     * @param isRetry Whether this is a retry after M3U refresh.
     * @return true if key was successfully fetched and updated.
     */
    private boolean fetchClearKeyFromHttp(OkHttpClient client, boolean isRetry) {
        // On success the whole trimmed response body replaces mVideo.drmLicenseKey. Later code
        // then treats it as a local key (JSON or a hex pair), no longer as a URL. Runs on the
        // playInternal worker thread.
        String url = mVideo.drmLicenseKey;
        // Only the first 80 characters go to the log, since license URLs can be long and carry
        // query tokens.
        if (url != null && url.length() > 80) {
            Log.d(TAG, "Fetching ClearKey license URL (truncated): " + url.substring(0, 80) + "...");
        } else {
            Log.d(TAG, "Fetching ClearKey license URL: " + url);
        }

        // Only an exception leads to the 1 s pause. A non-2xx status or an empty body moves
        // straight to the second attempt. After two failures the method returns false.
        final int maxAttempts = 2;
        for (int attempt = 0; attempt < maxAttempts; attempt++) {
            try {
                Request.Builder reqBuilder = new Request.Builder().url(url);
                reqBuilder.header("User-Agent", mVideo.userAgent != null ? mVideo.userAgent :
                        "Dalvik/2.1.0 (Linux; U; Android 13; Pixel 7 Build/TQ3A.230705.001)");

                // Without a playlist referrer, the stream URL itself is sent as Referer, and its
                // scheme and host as Origin.
                String referrer = mVideo.referrer != null ? mVideo.referrer : mVideo.videoUrl;
                if (referrer != null) {
                    reqBuilder.header("Referer", referrer);
                    String origin = referrer.replaceAll("(https?://[^/]+).*", "$1");
                    reqBuilder.header("Origin", origin);
                }

                Response response = client.newCall(reqBuilder.build()).execute();

                if (response.isSuccessful() && response.body() != null) {
                    String responseBody = response.body().string().trim();
                    if (!responseBody.isEmpty()) {
                        // Overwrites the URL in mVideo, so a second call after refresh would fetch
                        // whatever URL the playlist now supplies.
                        mVideo.drmLicenseKey = responseBody;
                        Log.d(TAG, "Successfully fetched ClearKey content from URL" + (isRetry ? " after M3U refresh" : ""));
                        return true;
                    }
                } else {
                    Log.w(TAG, "ClearKey fetch failed with code: " + response.code() + (isRetry ? " (after refresh)" : ""));
                    response.close();
                }
            } catch (Exception e) {
                final boolean isLastAttempt = (attempt == maxAttempts - 1);
                if (isLastAttempt) {
                    Log.e(TAG, "Failed to fetch ClearKey from URL: " + e.getMessage() + (isRetry ? " (after refresh)" : ""));
                } else {
                    // Short backoff before retry attempt 2
                    try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
                }
            }
        }
        return false;
    }

    /**
     * Force-refresh M3U playlist cache to get fresh tokens before ClearKey fetch retry.
     * Matches by videoUrl base (strip tokens), tvgId or channel name so the same channel
     * with different token/expires still gets updated licenseKey + userAgent.
     */
    private void refreshClearKeyTokenFromM3U() {
        // Uses the same catchup guard and the same match order as playInternal, but always
        // refetches. The cache entry is invalidated first, so a failed or empty fetch leaves this
        // playlist uncached until the next successful load.
        if (mVideo.catchupSource != null && mVideo.videoUrl != null
                && (mVideo.videoUrl.contains("startTime=") || mVideo.videoUrl.contains("start="))) {
            Log.d(TAG, "Skip ClearKey M3U refresh during catchup playback");
            return;
        }
        invalidatePlaylistCache(mVideo.playlistUrl);
        try {
            List<M3uSource> newChannels = M3uParser.fetchChannels(mVideo.playlistUrl);
            if (newChannels == null || newChannels.isEmpty()) {
                Log.w(TAG, "ClearKey M3U refresh returned empty list");
                return;
            }
            sPlaylistCache.put(mVideo.playlistUrl, newChannels);
            sPlaylistCacheTime.put(mVideo.playlistUrl, System.currentTimeMillis());

            for (M3uSource source : newChannels) {
                boolean matched = false;
                String baseUrlExisting = stripTokens(mVideo.videoUrl);
                String baseUrlNew = stripTokens(source.getUrl());
                if (baseUrlExisting != null && baseUrlExisting.equals(baseUrlNew)) {
                    matched = true;
                }
                if (!matched && mVideo.tvgId != null && mVideo.tvgId.equals(source.getTvgId())) {
                    matched = true;
                    Log.d(TAG, "ClearKey refresh: matched by tvgId=" + mVideo.tvgId);
                }
                if (!matched && mVideo.title != null && mVideo.title.equals(source.getName())) {
                    matched = true;
                    Log.d(TAG, "ClearKey refresh: matched by name=" + mVideo.title);
                }
                if (matched) {
                    mVideo.videoUrl = source.getUrl();
                    mVideo.userAgent = source.getUserAgent();
                    mVideo.referrer = source.getReferrer();
                    mVideo.origin = source.getOrigin();
                    mVideo.drmLicenseType = source.getDrmLicenseType();
                    mVideo.drmLicenseKey = source.getDrmLicenseKey();
                    mVideo.drmUuid = source.getDrmUuid();
                    mVideo.manifestType = source.getManifestType();
                    Log.d(TAG, "Force-refreshed ClearKey token from M3U: " + mVideo.title);
                    break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to force-refresh M3U for ClearKey: " + e.getMessage());
        }
    }

    // ==============================================================
    // Manifest type auto-detection
    // ==============================================================

    /**
     * Probe the stream URL to detect manifest type (m3u8, mpd, ts) from the
     * Content-Type header or the first bytes of the body. Returns null if unknown.
     */
    private String probeManifestType(String urlString, String userAgent, String referrer) throws Exception {
        // A GET with 5 s timeouts and the player's shared cookie jar, so cookies set during the
        // probe are sent later by the playback client for the same host.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .cookieJar(mCookieJar)
                .build();

        Request.Builder builder = new Request.Builder().url(urlString);
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        } else {
            builder.header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
        }
        if (referrer != null) {
            builder.header("Referer", referrer);
        }

        // try-with-resources closes the response, and with it the unread rest of the body.
        try (Response response = client.newCall(builder.build()).execute()) {
            String contentType = response.header("Content-Type", "");
            if (contentType == null) contentType = "";
            // Header checks come first. For example, application/vnd.apple.mpegurl gives m3u8,
            // application/dash+xml gives mpd, and video/mp2t gives ts.
            String ctLow = contentType.toLowerCase();

            // Content-Type headers — fastest path, no body read needed.
            if (ctLow.contains("mpegurl") || ctLow.contains("m3u8") || ctLow.contains("x-mpegURL")) {
                return "m3u8";
            }
            if (ctLow.contains("dash") || ctLow.contains("mpd")) {
                return "mpd";
            }
            if (ctLow.contains("video/mp2t") || ctLow.contains("video/ts")
                    || ctLow.contains("video/mpegts")) {
                return "ts";
            }

            // Sniff first 512 bytes to distinguish M3U8/MPD text from raw binary MPEG-TS.
            if (response.body() == null) {
                return null;
            }
            // One read may return fewer than 512 bytes even when more data follows. Only what
            // arrived is inspected.
            byte[] probe = new byte[512];
            int read = response.body().byteStream().read(probe);
            if (read <= 0) {
                return null;
            }
            int len = Math.min(read, 512);
            // Lowercased and trimmed, so leading whitespace or a lowercase #EXTM3U still counts as
            // HLS.
            String bodyStart = new String(probe, 0, len, Charset.forName("UTF-8")).toLowerCase().trim();
            if (bodyStart.startsWith("#extm3u") || bodyStart.contains("#extinf")) {
                Log.d(TAG, "Body sniff: detected HLS/M3U8");
                return "m3u8";
            }
            // An XML prolog counts as DASH. The TS check looks only at the first raw byte, so text
            // formats must be ruled out first.
            if (bodyStart.startsWith("<?xml") || bodyStart.contains("<mpd")) {
                Log.d(TAG, "Body sniff: detected MPEG-DASH");
                return "mpd";
            }
            // MPEG-TS sync byte 0x47 at start → direct transport stream
            if (read > 0 && probe[0] == 0x47) {
                // 0x47 is the MPEG-TS packet sync byte.
                Log.d(TAG, "Body sniff: detected MPEG-TS");
                return "ts";
            }
            return null;
        }
    }

    /**
     * Checks if the device can handle the DRM scheme required by this video
     * by creating and releasing a test MediaDrm instance.
     */
    private boolean ensureDrmAvailable(Video video) {
        // Streams with no DRM fields pass without a check. Otherwise the scheme is chosen as in
        // buildMediaItem: an explicit drmUuid, then ClearKey when the type contains lowercase
        // "clearkey", then Widevine.
        if (video.drmLicenseType == null && video.drmLicenseKey == null) return true;
        UUID uuid;
        if (video.drmUuid != null && !video.drmUuid.isEmpty()) {
            uuid = parseUuid(video.drmUuid);
        } else if (video.drmLicenseType != null && video.drmLicenseType.contains("clearkey")) {
            uuid = C.CLEARKEY_UUID;
        } else {
            uuid = C.WIDEVINE_UUID;
        }
        try {
            // Opening and releasing a framework MediaDrm throws when the device cannot create one
            // for this scheme. That is caught and turned into false.
            FrameworkMediaDrm.newInstance(uuid).release();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "DRM pre-flight failed for scheme " + uuid + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * True when the exception chain indicates the device itself cannot decrypt.
     * Further retries will not succeed.
     */
    private static boolean isDrmHardwareError(Throwable t) {
        // Walks the cause chain and matches on class simple names containing MediaDrm or
        // UnsupportedScheme. Callers then report an error instead of retrying.
        Throwable cur = t;
        while (cur != null) {
            String cls = cur.getClass().getSimpleName();
            if (cls.contains("MediaDrm") || cls.contains("UnsupportedScheme")) return true;
            cur = cur.getCause();
        }
        return false;
    }

    /**
     * Build a DrmSessionManagerProvider from the given Video metadata.
     * Returns null for streams handled by the default provider.
     * Supports ClearKey (local key) and Widevine (HTTP license URL).
     */
    private DrmSessionManagerProvider buildDrmProvider(Video video) {
        // ClearKey with local key (already fetched or fallback extracted)
        if (video.drmLicenseType != null &&
                video.drmLicenseType.contains("clearkey") &&
                video.drmLicenseKey != null &&
                !video.drmLicenseKey.startsWith("http")) {
            // Captures the local key. Each media item gets a new session manager, whose
            // LocalMediaDrmCallback answers license requests with the JSON from
            // createClearKeyResponse instead of contacting a server.
            final String localKey = video.drmLicenseKey;
            return mediaItem -> {
                DefaultDrmSessionManager manager = new DefaultDrmSessionManager.Builder()
                        .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                        .setMultiSession(true)
                        .setPlayClearSamplesWithoutKeys(true)
                        .build(new LocalMediaDrmCallback(createClearKeyResponse(localKey)));
                return manager;
            };
        }

        // Widevine
        if (video.drmLicenseType != null &&
                video.drmLicenseType.toLowerCase().contains("widevine") &&
                video.drmLicenseKey != null &&
                video.drmLicenseKey.startsWith("http")) {
            // The video's User-Agent, Referer and Origin go on every license POST. A desktop
            // browser user agent is used when the playlist gives none.
            Map<String, String> headers = getDrmHeaders(video);
            String userAgent = video.userAgent != null ? video.userAgent :
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36";
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory();
            httpFactory.setUserAgent(userAgent);
            // Allows 15 s for both connecting to and reading from the license server.
            httpFactory.setConnectTimeoutMs(15000);
            httpFactory.setReadTimeoutMs(15000);
            httpFactory.setAllowCrossProtocolRedirects(true);
            if (!headers.isEmpty()) {
                httpFactory.setDefaultRequestProperties(headers);
            }

            HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(video.drmLicenseKey, httpFactory);
            final DefaultDrmSessionManager widevineManager = new DefaultDrmSessionManager.Builder()
                    .setMultiSession(true)
                    .setPlayClearSamplesWithoutKeys(true)
                    .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                    .build(drmCallback);
            // One Widevine manager is built per play and returned for every media item of that
            // play.
            return mediaItem -> widevineManager;
        }

        // Otherwise the default provider is used
        return null;
    }

    /**
     * Extract 16-byte HEX KID from a ClearKey value for the MPD interceptor.
     * Supports: HEX:HEX and JSON (Base64 kid).
     * Returns the raw HEX KID string (no dashes), or null.
     */
    private String extractKidHexFromClearKey(String value) {
        // Returns 32 lowercase or original-case hex characters for the MPD interceptor, or null
        // when neither the JSON nor the hex-pair form yields a 16-byte key id.
        if (value == null || value.isEmpty()) return null;
        try {
            String trimmed = value.trim();
            // JSON format: extract kid Base64 → HEX
            if (trimmed.startsWith("{")) {
                Matcher kidMatcher = Pattern.compile("\"kid\"\\s*:\\s*\"([^\"]+)\"").matcher(trimmed);
                String kidBase64 = kidMatcher.find() ? kidMatcher.group(1) : null;
                if (kidBase64 == null || kidBase64.isEmpty()) return null;
                // The kid in a JWK is base64url without padding. A 16-byte kid gives 32 hex
                // characters, and any other length is rejected below.
                byte[] kidBytes = Base64.decode(kidBase64, Base64.URL_SAFE | Base64.NO_PADDING);
                StringBuilder hex = new StringBuilder();
                // b & 0xff avoids sign extension; for example, byte -1 prints as "ff", not
                // "ffffffff".
                for (byte b : kidBytes) hex.append(String.format("%02x", b & 0xff));
                String result = hex.toString();
                if (result.length() == 32) {
                    Log.d(TAG, "Extracted KID hex from JSON: " + result);
                    return result;
                }
                Log.w(TAG, "KID from JSON has unexpected length: " + result.length() + " hex=" + result);
                return null;
            }
            // HEX:HEX format → return KID part
            Matcher m = Pattern.compile("([0-9a-fA-F]{32}):([0-9a-fA-F]{32})").matcher(trimmed);
            if (m.find()) {
                String result = m.group(1);
                Log.d(TAG, "Extracted KID hex from HEX:HEX: " + result);
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to extract KID hex: " + e.getMessage());
        }
        return null;
    }

    /**
     * Trả về body JSON ClearKey cho {@link LocalMediaDrmCallback}.
     * Chuẩn: {@code {"keys":[{"kty":"oct","k":"base64","kid":"base64"}],"type":"temporary"}}.
     */
    private byte[] createClearKeyResponse(String value) {
        // A JSON value passes through unchanged as UTF-8. A kid:key hex pair becomes a one-key JWK
        // set, with both halves converted by hexToBase64Url. Anything else yields an empty array.
        try {
            if (value.trim().startsWith("{")) {
                return value.getBytes(Charset.forName("UTF-8"));
            }
            Matcher m = Pattern.compile("([0-9a-fA-F]{32}):([0-9a-fA-F]{32})").matcher(value);
            if (m.find()) {
                String kid = m.group(1);
                String key = m.group(2);
                if (kid != null && key != null) {
                    String kidB64 = hexToBase64Url(kid);
                    String keyB64 = hexToBase64Url(key);
                    // The JSON puts the key in "k" and the key id in "kid", as the ClearKey
                    // license response format expects.
                    String json = "{\"keys\":[{\"kty\":\"oct\",\"k\":\"" + keyB64 + "\",\"kid\":\"" + kidB64 + "\"}],\"type\":\"temporary\"}";
                    return json.getBytes(Charset.forName("UTF-8"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to parse clear key");
        }
        // Trả mảng trống khi không đọc được key.
        return new byte[0];
    }

    /**
     * Expects an even-length hex string. For example, "0a0b" gives the bytes 0x0a, 0x0b, which
     * encode to "Cgs" in unpadded base64url.
     */
    private String hexToBase64Url(String hex) {
        int len = hex.length() / 2;
        byte[] data = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            data[i] = (byte) Integer.parseInt(hex.substring(pos, pos + 2), 16);
        }
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Builds the per-play data source factory. File paths get a FileDataSource. Network URLs get
     * an OkHttp client with the shared cookie jar and a socket factory that widens TLS versions.
     * The client adds an MPD-rewriting interceptor when a local ClearKey key exists, and always an
     * interceptor for image-wrapped segments. Default headers go on every request.
     */
    private DataSource.Factory buildDataSourceFactory(Video video) {
        String streamUrl = video.videoUrl;

        // Handle local files - use FileDataSource to bypass OkHttp
        if (streamUrl != null && (streamUrl.startsWith("file://") || streamUrl.startsWith("/"))) {
            // Network headers, interceptors and the bandwidth meter do not apply to local files.
            return new FileDataSource.Factory();
        }
        
        // Header mặc định cho toàn bộ DataSource (dùng cho Manifest và Segment)
        Map<String, String> defaultHeaders = new HashMap<>();
        // Referer and Origin are only added when known. The map also receives the Accept headers
        // just before it is set on the factory.
        if (video.referrer != null) defaultHeaders.put("Referer", video.referrer);
        if (video.origin != null) defaultHeaders.put("Origin", video.origin);

        // Detect ClearKey local key for MPD interceptor injection
        boolean hasClearKeyHex = video.drmLicenseType != null 
                && video.drmLicenseType.toLowerCase().contains("clearkey")
                && video.drmLicenseKey != null 
                && !video.drmLicenseKey.startsWith("http");

        // 30 s connect, read and write timeouts. Redirects are followed, including between http
        // and https.
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .cookieJar(mCookieJar);

        // Chống lỗi SSL
        try {
            // Uses the platform default trust store, through a null KeyStore, and its first
            // X509TrustManager. Only the enabled protocol versions are changed below.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (defaultTrustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{defaultTrustManager}, new SecureRandom());
            SSLSocketFactory rawFactory = sslContext.getSocketFactory();

            // Wraps each socket-creating overload so that every new socket passes through
            // enableTls before use.
            SSLSocketFactory statefulFactory = new SSLSocketFactory() {
                @Override public String[] getDefaultCipherSuites() { return rawFactory.getDefaultCipherSuites(); }
                @Override public String[] getSupportedCipherSuites() { return rawFactory.getSupportedCipherSuites(); }
                @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException { return enableTls(rawFactory.createSocket(s, host, port, autoClose)); }
                @Override public Socket createSocket(String host, int port) throws IOException { return enableTls(rawFactory.createSocket(host, port)); }
                @Override public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException { return enableTls(rawFactory.createSocket(host, port, localHost, localPort)); }
                @Override public Socket createSocket(InetAddress host, int port) throws IOException { return enableTls(rawFactory.createSocket(host, port)); }
                @Override public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException { return enableTls(rawFactory.createSocket(address, port, localAddress, localPort)); }

                // Enables those of TLSv1 through TLSv1.3 that the socket supports. If none are
                // supported, the socket keeps its defaults. Any exception is swallowed, leaving
                // the socket unchanged.
                private Socket enableTls(Socket socket) {
                    if (socket instanceof SSLSocket) {
                        SSLSocket sslSocket = (SSLSocket) socket;
                        try {
                            // Enable all supported TLS protocol versions for maximum compatibility
                            String[] supported = sslSocket.getSupportedProtocols();
                            List<String> targetProtocols = new ArrayList<>();
                            for (String proto : supported) {
                                if (proto.equals("TLSv1.3") || proto.equals("TLSv1.2") || proto.equals("TLSv1.1") || proto.equals("TLSv1")) {
                                    targetProtocols.add(proto);
                                }
                            }
                            if (!targetProtocols.isEmpty()) {
                                sslSocket.setEnabledProtocols(targetProtocols.toArray(new String[0]));
                            }
                        } catch (Exception ignored) {}
                    }
                    return socket;
                }
            };
            // OkHttp needs the trust manager together with a custom socket factory. The connection
            // specs that follow let it try modern and compatible TLS suites, as well as plain
            // http.
            clientBuilder.sslSocketFactory(statefulFactory, defaultTrustManager);
            
            // Allow plain text + modern and compatible TLS
            clientBuilder.connectionSpecs(Arrays.asList(
                ConnectionSpec.MODERN_TLS,
                ConnectionSpec.COMPATIBLE_TLS,
                ConnectionSpec.CLEARTEXT
            ));
        } catch (Exception e) {
            // On any failure here the client keeps OkHttp's default TLS configuration.
            Log.w(TAG, "Failed to set TLS socket factory, some streams may fail: " + e.getMessage());
        }

        // ===== ClearKey MPD interceptor: inject default_KID into ContentProtection elements =====
        if (hasClearKeyHex) {
            // Pre-extract KID hex once — avoids re-extracting in every intercept() call
            final String preExtractedKidHex = extractKidHexFromClearKey(video.drmLicenseKey);
            // Extracted once per play, so each intercepted response reuses the same id.
            if (preExtractedKidHex != null) {
                Log.d(TAG, "Pre-extracted KID hex for MPD interceptor: " + preExtractedKidHex);
            } else {
                Log.w(TAG, "Could not extract KID hex from ClearKey value, MPD interceptor may not work");
            }
            
            // Set when the playlist or the probe declared a DASH manifest. It enables body
            // sniffing for manifest URLs that do not look like .mpd.
            final boolean isMpdManifest = video.manifestType != null
                    && video.manifestType.toLowerCase().contains("mpd");
            
            // Added only for local ClearKey keys. It buffers every response body this client
            // receives, segments included, and always returns a rebuilt response.
            clientBuilder.addInterceptor(chain -> {
                Request request = chain.request();
                Response response = chain.proceed(request);

                // Matched on the lowercased full URL, so a "manifest" path or query segment also
                // counts.
                String urlLower = request.url().toString().toLowerCase();
                
                // Read body once
                byte[] bodyData = response.body().bytes();

                // Detect MPD by URL, or by sniffing the body start when manifestType is mpd
                boolean isMpdResponse = urlLower.contains(".mpd") || urlLower.contains("manifest");
                // Sniffs the first 200 bytes only when the URL lacks .mpd and "manifest" but the
                // channel was declared mpd.
                if (!isMpdResponse && isMpdManifest) {
                    String head = new String(bodyData, 0, Math.min(bodyData.length, 200), StandardCharsets.UTF_8);
                    isMpdResponse = head.contains("<?xml") || head.contains("<MPD") || head.contains("<mpd");
                }

                if (isMpdResponse) {
                    try {
                        String xml = new String(bodyData, StandardCharsets.UTF_8);
                        // Checked again on the full text, so a URL match whose body is not XML
                        // passes through unchanged.
                        if (xml.contains("<?xml") || xml.contains("<MPD") || xml.contains("<mpd")) {
                            String kidHex = preExtractedKidHex;
                            // Without a valid 32-character id, the MPD is returned unmodified
                            // through the fresh-body path below.
                            if (kidHex != null && kidHex.length() == 32) {
                                // Format KID to UUID: 8-4-4-4-12
                                String kidUuid = (kidHex.substring(0, 8) + "-" + kidHex.substring(8, 12)
                                        + "-" + kidHex.substring(12, 16) + "-" + kidHex.substring(16, 20)
                                        + "-" + kidHex.substring(20)).toLowerCase();
                                // The 32 hex characters are split 8-4-4-4-12; for example,
                                // 00112233445566778899aabbccddeeff becomes
                                // 00112233-4455-6677-8899-aabbccddeeff.
                                Log.d(TAG, "Injecting default_KID into MPD ContentProtection: " + kidUuid);
                                // Fix empty open elements: <ContentProtection ...>\n</AdaptationSet> → self-closing.
                                xml = xml.replaceAll("(?i)<ContentProtection([^>]*?)(?<!/)>\\s*\\n?\\s*(?=</AdaptationSet>)", "<ContentProtection$1/>");
                                // The replaceAll above made any ContentProtection left open just
                                // before </AdaptationSet> self-closing, so each start tag matches
                                // as a whole. Every ContentProtection start tag, with or without a
                                // namespace prefix, then gets cenc:default_KID unless it already
                                // has one.
                                String before = xml;
                                // Group 1 is the tag up to its end and group 2 is ">" or "/>". For
                                // example, <ContentProtection schemeIdUri="x"/> becomes
                                // <ContentProtection schemeIdUri="x" cenc:default_KID="…" />.
                                Pattern cpPattern = Pattern.compile("(?i)(<(?:\\w+:)?ContentProtection[^>]*?)(/?\\s*>)");
                                Matcher cpMatcher = cpPattern.matcher(before);
                                StringBuffer sb = new StringBuffer();
                                while (cpMatcher.find()) {
                                    String tagPart = cpMatcher.group(1);
                                    String closing = cpMatcher.group(2);
                                    // Skip elements that already have default_KID
                                    if (tagPart.toLowerCase().contains("default_kid")) {
                                        // quoteReplacement keeps any $ or \ in the XML from being
                                        // read as group references.
                                        cpMatcher.appendReplacement(sb, Matcher.quoteReplacement(cpMatcher.group(0)));
                                    } else {
                                        cpMatcher.appendReplacement(sb,
                                                Matcher.quoteReplacement(tagPart + " cenc:default_KID=\"" + kidUuid + "\" " + closing));
                                    }
                                }
                                cpMatcher.appendTail(sb);
                                xml = sb.toString();
                                // Add cenc namespace to MPD root if missing
                                if (!xml.toLowerCase().contains("xmlns:cenc")) {
                                    // Declares the cenc prefix on the root element when no
                                    // xmlns:cenc exists anywhere, so the added attributes are
                                    // namespace-valid.
                                    xml = xml.replaceFirst("(?i)<MPD ", "<MPD xmlns:cenc=\"urn:mpeg:cenc:2013\" ");
                                }
                                // Both the body's media type and the Content-Type header are set
                                // to DASH, so the rewritten manifest is served as DASH.
                                ResponseBody responseBody = ResponseBody.create(
                                        MediaType.parse("application/dash+xml"),
                                        xml.getBytes(StandardCharsets.UTF_8)
                                );
                                return response.newBuilder()
                                        .header("Content-Type", "application/dash+xml")
                                        .body(responseBody)
                                        .build();
                            }
                        }
                    } catch (Exception e) {
                        // On any error the original buffered bytes are returned through the path
                        // below.
                        Log.e(TAG, "MPD interceptor error: " + e.getMessage());
                    }
                }

                // Return with fresh body (already read above)
                ResponseBody freshBody = ResponseBody.create(
                        response.body().contentType(), bodyData);
                // The original body was consumed by bytes(), so the response must carry a new body
                // built from the buffered copy.
                return response.newBuilder().body(freshBody).build();
            });
        }

        // Interceptor bóc dữ liệu video khỏi các segment ngụy trang thành ảnh PNG
        clientBuilder.addInterceptor(chain -> {
            // Applies only to URLs carrying image-like or CDN markers. Playlists (.m3u8, .mpd) on
            // those hosts pass through untouched, because they are text.
            Request request = chain.request();
            String urlLower = request.url().toString().toLowerCase();
            if (urlLower.contains("tiktokcdn") || urlLower.contains(".image") || urlLower.contains("vicdn") || urlLower.endsWith(".png") || urlLower.contains(".png?")) {
                if (urlLower.contains(".m3u8") || urlLower.contains(".mpd")) {
                    return chain.proceed(request);
                }
                Response response = chain.proceed(request);
                ResponseBody body = response.body();
                // With no body there is nothing to unwrap, and the response is returned as is.
                if (body == null) return response;
                byte[] bytes = body.bytes();
                
                // PNG signature, then find the IEND chunk type; payload starts after type(4) + crc(4)
                if (bytes.length > 8 && (bytes[0]& 0xFF) == 0x89 && bytes[1] == 0x50 && bytes[2] == 0x4E && bytes[3] == 0x47 &&
                    bytes[4] == 0x0D && bytes[5] == 0x0A && bytes[6] == 0x1A && bytes[7] == 0x0A) {
                    // Scans from byte 8 for the first "IEND" chunk type. The payload starts after
                    // the 4-byte type and 4-byte CRC; for example, IEND at index 100 means the
                    // video data begins at 108 and is served as video/mp4.
                    for (int i = 8; i + 8 <= bytes.length; i++) {
                        if (bytes[i] == 0x49 && bytes[i+1] == 0x45 && bytes[i+2] == 0x4E && bytes[i+3] == 0x44) {
                            // When nothing follows the CRC, the loop stops and the buffered bytes
                            // are returned unchanged.
                            if (i + 8 < bytes.length) {
                                byte[] stripped = Arrays.copyOfRange(bytes, i + 8, bytes.length);
                                ResponseBody strippedBody = ResponseBody.create(MediaType.parse("video/mp4"), stripped);
                                return response.newBuilder().header("Content-Type", "video/mp4").body(strippedBody).build();
                            }
                            break;
                        }
                    }
                }
                
                // A body that is not PNG, or a PNG with no payload, is returned byte-for-byte
                // under its original content type.
                ResponseBody newBody = ResponseBody.create(body.contentType(), bytes);
                return response.newBuilder().body(newBody).build();
            }
            return chain.proceed(request);
        });

        OkHttpClient okHttpClient = clientBuilder.build();

        // Configure default request properties on the DataSource
        OkHttpDataSource.Factory factory = new OkHttpDataSource.Factory(okHttpClient);
        // Each download reports to the shared meter, which feeds adaptive selection and
        // getEffectiveBitrate.
        if (mBandwidthMeter != null) {
            factory.setTransferListener(mBandwidthMeter);
        }
        // The playlist user agent, or a desktop browser string when none is given.
        factory.setUserAgent(video.userAgent != null ? video.userAgent :
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36");
        // Added to the same map as Referer and Origin, so every manifest and segment request
        // carries all of these headers.
        defaultHeaders.put("Accept", "*/*");
        defaultHeaders.put("Accept-Language", "en-US,en;q=0.9,vi;q=0.8");
        factory.setDefaultRequestProperties(defaultHeaders);
        
        return factory;
    }
    
    /**
     * Turns the resolved Video into a MediaItem tagged with the session id. It splits off a
     * "#sub=" sidecar subtitle URL and picks a MIME type from URL patterns and then manifestType.
     * It adds a live configuration for likely live streams, and a DRM configuration unless the
     * ClearKey key is already local.
     */
    private MediaItem buildMediaItem(Video video) {
        String url = video.videoUrl;
        String subtitleUrl = null;
        
        // Extract subtitle from URL if present (e.g., #sub=http://...)
        if (url != null && url.contains("#sub=")) {
            String[] parts = url.split("#sub=");
            url = parts[0];
            try {
                subtitleUrl = URLDecoder.decode(parts[1], "UTF-8");
            } catch (Exception e) {
                subtitleUrl = parts[1];
            }
        }

        Log.d(TAG, "buildMediaItem: url=" + url + " subUrl=" + subtitleUrl + 
                " manifestType=" + video.manifestType + " userAgent=" + video.userAgent + 
                " referrer=" + video.referrer + " catchupSource=" + video.catchupSource);

        // Scheme-relative URLs such as //cdn/x.m3u8 are given https.
        if (url.startsWith("//")) {
            url = "https:" + url;
        }
        
        // The session id as mediaId is what the listener's stale-event filters compare against.
        MediaItem.Builder builder = new MediaItem.Builder()
                .setMediaId(mCurrentSessionId)
                .setUri(Uri.parse(url));
        
        String lowerUrl = url.toLowerCase();
        
        // Local files: skip all network/DRM/MIME detection
        if (url.startsWith("file://") || url.startsWith("/")) {
            // Local files get a MIME type from the extension only. When it returns null, ExoPlayer
            // sniffs the container.
            String mime = getLocalFileMimeType(lowerUrl);
            if (mime != null) {
                builder.setMimeType(mime);
            }
            return builder.build();
        }

        // Network streams: explicit MIME type for ts detection
        boolean explicitTs = lowerUrl.contains("extension=ts")
                || lowerUrl.contains("ext=ts")
                || lowerUrl.contains("type=ts");

        // Path-segment heuristic: URLs ending with /m3u8, /hls, /m3u, /playlist or /ts.
        String pathOnly = lowerUrl.contains("?") ? lowerUrl.substring(0, lowerUrl.indexOf('?')) : lowerUrl;
        int lastSlash = pathOnly.lastIndexOf('/');
        String lastSegment = (lastSlash >= 0 && lastSlash < pathOnly.length() - 1)
                ? pathOnly.substring(lastSlash + 1) : "";
        boolean endsWithM3u8 = lastSegment.equals("m3u8") || lastSegment.equals("hls")
                || lastSegment.equals("m3u") || lastSegment.equals("playlist");
        boolean endsWithTs = lastSegment.equals("ts");
        boolean isMpegUrlLike = lowerUrl.contains(".m3u8")
                || lowerUrl.startsWith("data:application/x-mpegurl")
                || lowerUrl.startsWith("data:application/vnd.apple.mpegurl");

        // Order decides: .m3u8 or an HLS data URI wins over .mpd, which wins over any ".ts"
        // substring, then the TS query markers, then the HLS path segments, then manifestType. A
        // bare /ts segment is treated as HLS only when none of these applied.
        if (isMpegUrlLike) {
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (lowerUrl.contains(".mpd")) {
            builder.setMimeType(MimeTypes.APPLICATION_MPD);
            Log.d(TAG, "buildMediaItem: URL chứa .mpd → set MIME APPLICATION_MPD (DASH)");
        } else if (lowerUrl.contains(".ts")) {
            builder.setMimeType(MimeTypes.VIDEO_MP2T);
        } else if (explicitTs) {
            builder.setMimeType(MimeTypes.VIDEO_MP2T);
        } else if (endsWithM3u8) {
            Log.d(TAG, "buildMediaItem: path segment /" + lastSegment + " → APPLICATION_M3U8");
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (video.manifestType != null) {
            String mt = video.manifestType.toLowerCase();
            if (mt.equals("mpd") || mt.equals("dash")) {
                builder.setMimeType(MimeTypes.APPLICATION_MPD);
            } else if (mt.equals("m3u8") || mt.equals("hls")) {
                if (explicitTs) {
                    builder.setMimeType(MimeTypes.VIDEO_MP2T);
                } else {
                    builder.setMimeType(MimeTypes.APPLICATION_M3U8);
                }
            } else if (mt.equals("ts") || mt.equals("mpeg-ts") || mt.equals("mpegts")) {
                builder.setMimeType(MimeTypes.VIDEO_MP2T);
            }
        } else if (endsWithTs) {
            // Path segments ending in /ts without any other hint are mapped to HLS.
            Log.d(TAG, "buildMediaItem: path segment /" + lastSegment + " with no manifestType → default APPLICATION_M3U8");
            builder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        // else: no manifestType, no heuristic → ExoPlayer detects the type itself.

        // Live stream configuration: cho phep chasing live edge (khong ap dung cho catchup).
        boolean looksLikeLive = (video.isIptv && !video.hasCatchup)
                || lowerUrl.contains(".m3u8")
                || endsWithM3u8
                || endsWithTs
                || "m3u8".equalsIgnoreCase(video.manifestType)
                || "hls".equalsIgnoreCase(video.manifestType)
                || "ts".equalsIgnoreCase(video.manifestType);

        // Catchup items never get a live configuration. The speed bounds of 0.96–1.04 limit how
        // far playback may slow down or speed up to hold the target live offset.
        if (looksLikeLive && video.catchupSource == null) {
            builder.setLiveConfiguration(
                new MediaItem.LiveConfiguration.Builder()
                    .setMaxPlaybackSpeed(1.04f)
                    .setMinPlaybackSpeed(0.96f)
                    .build()
            );
        }

        // DRM configuration — skip for ClearKey with local key (all info configured in DrmSessionManager).
        if (video.drmLicenseType != null || video.drmLicenseKey != null) {
            // A local ClearKey key is served by the manager from buildDrmProvider, so the
            // MediaItem carries no DRM configuration for it.
            boolean isClearKeyWithLocalKey = (video.drmLicenseType != null &&
                    video.drmLicenseType.contains("clearkey") &&
                    video.drmLicenseKey != null &&
                    !video.drmLicenseKey.startsWith("http"));

            // The scheme is chosen as in ensureDrmAvailable, so the pre-flight checks the same
            // UUID that playback will use.
            if (!isClearKeyWithLocalKey) {
                UUID uuid;
                if (video.drmUuid != null && !video.drmUuid.isEmpty()) {
                    uuid = parseUuid(video.drmUuid);
                } else if (video.drmLicenseType != null && video.drmLicenseType.contains("clearkey")) {
                    uuid = C.CLEARKEY_UUID;
                } else {
                    uuid = C.WIDEVINE_UUID;
                }

                // An empty license URI is passed when only the type is known. Media3 then relies
                // on any license URL the media itself declares.
                String licenseUri = "";
                if (video.drmLicenseKey != null) {
                    licenseUri = video.drmLicenseKey;
                }

                // Forcing the default license URI makes Media3 use this URI even when the manifest
                // names its own. Clear content plays before keys arrive.
                builder.setDrmConfiguration(
                    new MediaItem.DrmConfiguration.Builder(uuid)
                        .setLicenseUri(licenseUri)
                        .setLicenseRequestHeaders(getDrmHeaders(video))
                        .setForceDefaultLicenseUri(true)
                        .setMultiSession(true)
                        .setPlayClearContentWithoutKey(true)
                        .build()
                );
            }
        }

        // Attach sidecar VTT subtitle if present
        if (subtitleUrl != null && !subtitleUrl.isEmpty()) {
            try {
                // The sidecar is always treated as WebVTT and tagged Vietnamese and default, which
                // matches the preferred text languages set in buildPlayer.
                MediaItem.SubtitleConfiguration subConfig =
                        new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
                                .setMimeType(MimeTypes.TEXT_VTT)
                                .setLanguage("vi")
                                .setLabel("Tiếng Việt")
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build();
                builder.setSubtitleConfigurations(Collections.singletonList(subConfig));
                Log.d(TAG, "buildMediaItem: Đã gắn phụ đề rời VTT -> " + subtitleUrl);
            } catch (Exception e) {
                Log.e(TAG, "buildMediaItem: Lỗi gắn phụ đề VTT", e);
            }
        }
        
        return builder.build();
    }

    /**
     * MIME type for local files by extension.
     */
    private String getLocalFileMimeType(String lowerUrl) {
        // Expects the already lowercased URL. The first matching extension wins.
        if (lowerUrl.endsWith(".mp4")) {
            return "video/mp4";
        }
        if (lowerUrl.endsWith(".mkv")) {
            return "video/x-matroska";
        }
        if (lowerUrl.endsWith(".webm")) {
            return "video/webm";
        }
        if (lowerUrl.endsWith(".avi")) {
            return "video/avi";
        }
        if (lowerUrl.endsWith(".mov")) {
            return "video/quicktime";
        }
        if (lowerUrl.endsWith(".flv")) {
            return "video/x-flv";
        }
        if (lowerUrl.endsWith(".wmv")) {
            return "video/x-ms-wmv";
        }
        if (lowerUrl.endsWith(".3gp")) {
            return "video/3gpp";
        }
        if (lowerUrl.endsWith(".ts")) {
            return "video/mp2t";
        }
        if (lowerUrl.endsWith(".m4v")) {
            return "video/x-m4v";
        }
        if (lowerUrl.endsWith(".mpg") || lowerUrl.endsWith(".mpeg")) {
            return "video/mpeg";
        }
        if (lowerUrl.endsWith(".ogv")) {
            return "video/ogg";
        }
        if (lowerUrl.endsWith(".divx")) {
            return "video/divx";
        }
        // Unknown — let ExoPlayer probe the file content automatically
        return null;
    }

    /**
     * The same headers go on DRM license requests, both in the MediaItem DrmConfiguration and in
     * the Widevine data source.
     */
    private Map<String, String> getDrmHeaders(Video video) {
        Map<String, String> headers = new HashMap<>();
        if (video.userAgent != null) {
            headers.put("User-Agent", video.userAgent);
        } else {
            headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Safari/537.36");
        }
        if (video.referrer != null) headers.put("Referer", video.referrer);
        if (video.origin != null) headers.put("Origin", video.origin);
        return headers;
    }
    
    /**
     * Strips braces and spaces; for example, "{xxxxxxxx-…}" is parsed without the braces. Any
     * string that cannot be parsed falls back to the Widevine UUID.
     */
    private static UUID parseUuid(String uuidString) {
        try {
            return UUID.fromString(uuidString.replace("{", "").replace("}", "").trim());
        } catch (IllegalArgumentException e) {
            return C.WIDEVINE_UUID;
        }
    }

    /** True nếu danh sách track hiện tại có nhóm video. */
    private boolean hasVideoTrackGroup() {
        // Looks only at the current track groups. It returns false before tracks are known, and on
        // any exception.
        if (mPlayer == null) return false;
        try {
            Tracks tracks = mPlayer.getCurrentTracks();
            if (tracks == null) return false;
            for (int i = 0; i < tracks.getGroups().size(); i++) {
                if (tracks.getGroups().get(i).getType() == C.TRACK_TYPE_VIDEO) return true;
            }
        } catch (Exception ignore) { }
        return false;
    }

    /**
     * Name-based guess, checked before any track data. It matches the category (radio, music,
     * audio, podcast and the like), the title (for example, "Radio X", "VOV1", or a trailing "
     * fm"), host markers, and audio file extensions in the URL.
     */
    private boolean isAudioOnlyDomain() {
        if (mVideo == null) return false;
        if (mVideo.category != null) {
            String cat = mVideo.category.toLowerCase(Locale.US);
            if (cat.contains("radio") || cat.contains("nhạc") || cat.contains("nhac")
                    || cat.contains("music") || cat.contains("audio") || cat.contains("podcast")) return true;
        }
        if (mVideo.title != null) {
            String t = mVideo.title.toLowerCase(Locale.US);
            if (t.startsWith("radio ") || t.startsWith("vov") || t.startsWith("voh")
                    || t.contains(" fm ") || t.endsWith(" fm") || t.contains("radio online")) return true;
        }
        if (mVideo.videoUrl == null) return false;
        String url = mVideo.videoUrl.toLowerCase(Locale.US);
        for (String m : AUDIO_ONLY_HOST_MARKERS) if (url.contains(m)) return true;
        return url.contains("/audio/") || url.contains("/audio.")
                || url.contains(".mp3") || url.contains(".aac") || url.contains(".m4a")
                || url.contains(".ogg") || url.contains(".flac");
    }

    /**
     * A true domain guess wins. Otherwise the stream is audio-only only when no video size was
     * seen and the current tracks contain no video group.
     */
    private boolean isEffectivelyAudioOnly() {
        return isAudioOnlyDomain() || (!mHasVideoTrack && !hasVideoTrackGroup());
    }

    /**
     * Only runs while no video is known and nothing has been sent yet. Name-matched audio domains
     * are confirmed at once. Others wait AUDIO_ONLY_CONFIRM_MS so that video tracks can appear
     * before the check.
     */
    private void scheduleAudioOnlyConfirm() {
        if (mReleased || mHasVideoTrack || mAudioOnlyNotified) return;
        mScheduledAudioOnlySessionId = mCurrentSessionId;
        mRetryHandler.removeCallbacks(mAudioOnlyCheckRunnable);
        if (isAudioOnlyDomain()) {
            maybeConfirmAudioOnly(mScheduledAudioOnlySessionId);
            return;
        }
        mRetryHandler.postDelayed(mAudioOnlyCheckRunnable, AUDIO_ONLY_CONFIRM_MS);
    }

    /**
     * Drops the check when the session changed since scheduling, when a listener is missing, or
     * when the stream no longer looks audio-only. It reads the session id from the player if none
     * was reported yet.
     */
    private void maybeConfirmAudioOnly(String scheduledSessionId) {
        if (mReleased || mListener == null) return;
        if (!Objects.equals(scheduledSessionId, mCurrentSessionId)) return;
        if (mAudioOnlyNotified || !isEffectivelyAudioOnly()) return;
        mAudioOnlyNotified = true;
        if (mAudioSessionId <= 0 && mPlayer != null) {
            try { mAudioSessionId = mPlayer.getAudioSessionId(); } catch (Exception ignore) {}
        }
        mListener.onAudioOnlyDetected(mAudioSessionId);
        Log.d(TAG, "Audio-only confirmed, notifying UI (session=" + mAudioSessionId + ")");
    }

    /**
     * Handles player and analytics callbacks for the shared player. Each callback first discards
     * events from earlier sessions, then updates views, counters and the listener.
     */
    private class PlayerEventListener implements Player.Listener {
        public final AnalyticsListener mAnalyticsListener = new AnalyticsListener() {
            // Three gates: an event time earlier than the last play(), an empty timeline (stale
            // whenever a session exists), or a window whose MediaItem id differs from the current
            // session. An exception during the lookup counts as fresh.
            private boolean isEventStale(AnalyticsListener.EventTime eventTime) {
                // Time gate: event predates play() call = stale from a dead session.
                if (eventTime.realtimeMs < mLastPlayTimeMs) return true;
                if (eventTime.timeline.isEmpty()) {
                    // Events that arrive after stop()/clearMediaItems() have an empty timeline and
                    // are dropped.
                    return mCurrentSessionId != null;
                }
                // Session gate: the event's media item must belong to the current session.
                try {
                    Timeline.Window window = eventTime.timeline.getWindow(eventTime.windowIndex, new Timeline.Window());
                    MediaItem eventItem = window.mediaItem;
                    return eventItem == null || !Objects.equals(eventItem.mediaId, mCurrentSessionId);
                } catch (Exception ignored) {
                    return false;
                }
            }

            // Caches size, frame rate and bitrate from the decoder input format.
            @Override
            public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                // Ignore stale events from previous stopped-but-not-released players
                if (isEventStale(eventTime)) return;

                // Cache video info from decoded stream format
                if (format.width > 0 && format.height > 0) {
                    mVideoWidth = format.width;
                    mVideoHeight = format.height;
                }
                if (format.frameRate > 0) {
                    mVideoFrameRate = format.frameRate;
                }
                // Bitrate falls back from declared to average to peak. A format with none of them
                // keeps the previous mVideoBitrate.
                int dropThreshold = 0;
                if (format.bitrate > dropThreshold) {
                    mVideoBitrate = format.bitrate;
                } else if (format.averageBitrate > dropThreshold) {
                    mVideoBitrate = format.averageBitrate;
                } else if (format.peakBitrate > dropThreshold) {
                    mVideoBitrate = format.peakBitrate;
                }
                Log.d(TAG, "Video format: " + mVideoWidth + "x" + mVideoHeight +
                        " @" + mVideoFrameRate + "fps, bitrate=" + mVideoBitrate);

                // Ghi nhận là video thật chỉ khi format có kích thước hợp lệ và domain không phải audio-only.
                if (mVideoWidth > 0 && mVideoHeight > 0 && !isAudioOnlyDomain()) {
                    // Valid dimensions on a stream that is not an audio domain prove real video.
                    // The pending audio-only check is cancelled.
                    mHasVideoTrack = true;
                    mRetryHandler.removeCallbacks(mAudioOnlyCheckRunnable);
                    if (mListener != null) {
                        mListener.onVideoFormatChanged(mVideoWidth, mVideoHeight, getEffectiveFps(), getEffectiveBitrate());
                    }
                }
            }

            // Only logged, for diagnosing audio codec errors that the onPlayerError ladder
            // handles.
            @Override
            public void onAudioInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation decoderReuseEvaluation) {
                Log.d(TAG, "Audio input format: " + format.sampleMimeType +
                        " channels=" + format.channelCount + " sampleRate=" + format.sampleRate +
                        " bitrate=" + (format.bitrate > 0 ? (format.bitrate / 1000) + "kbps" : "unknown"));
            }

            // Like the format callback, but it uses the rendered size. It is also ignored for
            // audio-domain streams, so cover art does not count as video.
            @Override
            public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, VideoSize vs) {
                if (isEventStale(eventTime)) return;
                if (vs.width > 0 && vs.height > 0 && !isAudioOnlyDomain()) {
                    mVideoWidth = vs.width;
                    mVideoHeight = vs.height;
                    mHasVideoTrack = true; // Phát hiện video có kích thước hợp lệ
                    mRetryHandler.removeCallbacks(mAudioOnlyCheckRunnable);
                    if (mListener != null) {
                        mListener.onVideoFormatChanged(mVideoWidth, mVideoHeight, getEffectiveFps(), getEffectiveBitrate());
                    }
                }
            }

            // Re-sends the format so the UI bitrate can follow getEffectiveBitrate. That value may
            // come from the meter when the format has none.
            @Override
            public void onBandwidthEstimate(AnalyticsListener.EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
                if (isEventStale(eventTime)) return;
                if (bitrateEstimate > 0 && mListener != null && mHasVideoTrack) {
                    // Only notify bandwidth if we know it has video
                    mListener.onVideoFormatChanged(mVideoWidth, mVideoHeight, getEffectiveFps(), getEffectiveBitrate());
                }
            }

            // Once READY with a valid id, it either re-sends the new id to a UI that already
            // showed the audio-only view, or schedules the first confirmation.
            @Override
            public void onAudioSessionIdChanged(AnalyticsListener.EventTime eventTime, int audioSessionId) {
                if (isEventStale(eventTime)) return;
                mAudioSessionId = audioSessionId;
                Log.d(TAG, "Audio session ID (filtered): " + audioSessionId);
                // Khi đang READY và có session id hợp lệ: báo lại UI hoặc lên lịch xác nhận audio-only
                if (mAudioSessionId > 0 && mListener != null && mPlayer != null && mPlayer.getPlaybackState() == Player.STATE_READY) {
                    if (mAudioOnlyNotified) {
                        // Already confirmed: notify UI with the new session id
                        mListener.onAudioOnlyDetected(mAudioSessionId);
                    } else {
                        scheduleAudioOnlyConfirm();
                    }
                }
            }

            // Errors raised by the DRM session manager itself, which may arrive without an
            // onPlayerError.
            @Override
            public void onDrmSessionManagerError(AnalyticsListener.EventTime eventTime, Exception e) {
                if (isEventStale(eventTime)) return;

                // DRM hardware error — never retry
                if (isDrmHardwareError(e)) {
                    // A device that cannot decrypt gets no retry: the spinner and label are hidden
                    // and the error is shown.
                    mIsRetrying = false;
                    if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.GONE);
                    if (mRetryTextView != null) mRetryTextView.setVisibility(View.GONE);
                    Log.e(TAG, "DRM hardware error (session manager): " + e.getMessage());
                    notifyError("Thiết bị không hỗ trợ giải mã DRM cho kênh này. Thử kênh khác.");
                    return;
                }

                // Up to three playlist refreshes for fresh keys or tokens, with the same limit and
                // counter as the DRM branch of onPlayerError. Each refresh restarts the
                // timed-retry count.
                if (mTokenRefreshCount < 3) {
                    mTokenRefreshCount++;
                    Log.w(TAG, "DRM license key failed (session manager), refreshing M3U (attempt " + mTokenRefreshCount + ")...");
                    invalidatePlaylistCache(mVideo != null ? mVideo.playlistUrl : null);
                    mRetryCount = 0;
                    playInternal(true);
                } else {
                    Log.e(TAG, "DRM license key failed after refresh attempts: " + e.getMessage());
                    notifyError("Không lấy được key giải mã (token hết hạn). Thử tắt/bật kênh.");
                }
            }

            // Reported in batches during rendering. Each call adds one record to the FPS ring,
            // subject to the 2 ms gate.
            @Override
            public void onVideoFrameProcessingOffset(AnalyticsListener.EventTime eventTime, long totalProcessingOffsetUs, int frameCount) {
                if (isEventStale(eventTime)) return;
                // Ghi nhận thời điểm frame được render để tính FPS thực tế.
                recordFrameForFps();
            }

            // One of three reveal points, alongside STATE_READY and the first video size.
            // Whichever comes first clears mWaitingForFirstSize, so the view is shown once.
            @Override
            public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
                if (isEventStale(eventTime)) return;
                Log.d(TAG, "First frame rendered for session: " + mCurrentSessionId);
                // Hiện view ngay khi frame đầu tiên được render.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (mWaitingForFirstSize) {
                        mWaitingForFirstSize = false;
                        if (mTextureView != null) {
                            mTextureView.setVisibility(View.VISIBLE);
                        } else if (mSurfaceView != null) {
                            mSurfaceView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        };

        /**
         * Keeps the screen awake only while playing, and only when the player was created with an
         * Activity.
         */
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (mReleased || !(mContext instanceof Activity)) {
                return;
            }

            ScreenKeepAliveManager.instance(mContext).setPlaybackPlaying(
                (Activity) mContext,
                isPlaying
            );
        }

        /**
         * Drives the spinner, view reveal, counter resets, audio boost and listener from state
         * changes. Events are ignored unless the current item carries this session's id.
         */
        @Override
        public void onPlaybackStateChanged(@Player.State int state) {
            if (mReleased) return;
            // Filter: chỉ xử lý state từ player hiện tại (session này), bỏ qua event từ player cũ chưa release
            if (mPlayer != null) {
                // A null current item, as after clearMediaItems, also drops the event.
                MediaItem currentItem = mPlayer.getCurrentMediaItem();
                if (currentItem == null || !Objects.equals(currentItem.mediaId, mCurrentSessionId)) return;
            }
            // IDLE or ENDED hides the spinner only when no timed retry is pending, so the spinner
            // stays up between retry attempts.
            if (mLoadingSpinner != null) {
                if (state == Player.STATE_BUFFERING) {
                    mLoadingSpinner.setVisibility(View.VISIBLE);
                } else if (state == Player.STATE_READY) {
                    mIsRetrying = false;
                    mLoadingSpinner.setVisibility(View.GONE);
                    if (mRetryTextView != null) mRetryTextView.setVisibility(View.GONE);
                } else if (state == Player.STATE_ENDED || state == Player.STATE_IDLE) {
                    if (!mIsRetrying) {
                        mLoadingSpinner.setVisibility(View.GONE);
                        if (mRetryTextView != null) mRetryTextView.setVisibility(View.GONE);
                    }
                }
            }

            // READY means the new stream recovered. All retry counters and audio flags are
            // cleared, so a later failure starts the ladders from scratch.
            if (state == Player.STATE_READY) {
                // Reveal the video view if it is still hidden
                if (mWaitingForFirstSize) {
                    mWaitingForFirstSize = false;
                    if (mTextureView != null) {
                        mTextureView.setVisibility(View.VISIBLE);
                    } else if (mSurfaceView != null) {
                        mSurfaceView.setVisibility(View.VISIBLE);
                    }
                }

                mIsRetrying = false;
                if (mRetryTextView != null) mRetryTextView.setVisibility(View.GONE);
                mRetryCount = 0;
                mTokenRefreshCount = 0;
                mAudioFailed = false;
                mAudioRetryDone = false;

                // The session id may not have been reported yet, so it is read from the player.
                if (mAudioSessionId <= 0 && mPlayer != null) {
                    try {
                        mAudioSessionId = mPlayer.getAudioSessionId();
                    } catch (Exception ignored) {
                    }
                }
                // A pending boost above 1 is applied again once an audio session exists. Values at
                // or below 1 already reached the processor through setVolumeBoost.
                if (mPendingVolumeBoost > 1.0f && mAudioSessionId > 0) {
                    applyVolumeBoostInternal(mPendingVolumeBoost);
                }

                if (mListener != null) {
                    mListener.onPlaybackStarted(mCurrentTitle);
                    mListener.onBuffering(false);
                    // Scheduled only with a listener present, since maybeConfirmAudioOnly returns
                    // without one anyway.
                    scheduleAudioOnlyConfirm();
                }
            } else if (state == Player.STATE_BUFFERING) {
                if (mListener != null) {
                    mListener.onBuffering(true);
                }
            } else if (state == Player.STATE_ENDED) {
                // Raw TS live streams can report ENDED when the server closes the connection.
                // Seeking to 0 and playing reopens the stream instead of ending.
                if (isTsLiveStream()) {
                    Log.d(TAG, "TS live stream ended, restarting...");
                    mPlayer.seekTo(0);
                    mPlayer.play();
                } else {
                    if (mListener != null) {
                        mListener.onPlaybackEnded();
                    }
                }
            }
        }

        /**
         * True when the item was given the MPEG-TS MIME type, or when the URL carries the TS live
         * markers also used for detection in playInternal. An empty timeline returns false.
         */
        private boolean isTsLiveStream() {
            if (mPlayer == null || mVideo == null || mVideo.videoUrl == null) return false;
            Timeline timeline = mPlayer.getCurrentTimeline();
            if (timeline == null || timeline.getWindowCount() == 0) return false;

            MediaItem item = mPlayer.getCurrentMediaItem();
            if (item != null) {
                // The MIME type is whatever buildMediaItem set; for example, VIDEO_MP2T for a URL
                // containing ".ts".
                String mimeType = item.playbackProperties != null ? item.playbackProperties.mimeType : null;
                if (mimeType != null && mimeType.equals(MimeTypes.VIDEO_MP2T)) return true;
            }
            String url = mVideo.videoUrl.toLowerCase();
            return url.contains("extension=ts") ||
                   url.contains("live.php") ||
                   url.contains("/live/");
        }
        
        /**
         * Updates the aspect ratio and, when the layout can be changed, resizes the
         * AspectRatioFrameLayout around the video view and reveals the view on its first size.
         */
        @Override
        public void onVideoSizeChanged(VideoSize vs) {
            if (mReleased) return;
            // Filter: chỉ xử lý video size từ player hiện tại (session này), bỏ qua event từ player cũ chưa release
            if (mPlayer != null) {
                MediaItem currentItem = mPlayer.getCurrentMediaItem();
                if (currentItem == null || !Objects.equals(currentItem.mediaId, mCurrentSessionId)) return;
            }
            if (vs.width > 0 && vs.height > 0) {
                // Applies the pixel aspect ratio; for example, 1440×1080 with ratio 4/3 gives
                // 1920/1080 ≈ 1.778.
                float aspect = (vs.width * vs.pixelWidthHeightRatio) / vs.height;
                mVideoAspectRatio = aspect;
                mVideoWidth = vs.width;
                mVideoHeight = vs.height;
                // Chỉ cập nhật layout khi player READY hoặc đang chờ kích thước đầu tiên
                if (mPlayer != null && (mPlayer.getPlaybackState() == Player.STATE_READY || mWaitingForFirstSize)) {
                    if (mTextureView != null && mTextureView.getParent() instanceof AspectRatioFrameLayout) {
                        AspectRatioFrameLayout layout = (AspectRatioFrameLayout) mTextureView.getParent();
                        updateFrameAspectRatio(layout);
                        applyResizeMode(layout);
                        // The flag is copied before clearing it, so the posted step knows whether
                        // to reveal the view once the size is adjusted.
                        final boolean wasWaitingSize = mWaitingForFirstSize;
                        if (wasWaitingSize) mWaitingForFirstSize = false;
                        // Posted so it runs after the frame's new aspect ratio has been laid out,
                        // when the parent's size is current.
                        mTextureView.post(() -> {
                            adjustTextureViewSize();
                            if (wasWaitingSize) mTextureView.setVisibility(View.VISIBLE);
                        });
                    } else if (mSurfaceView != null && mSurfaceView.getParent() instanceof AspectRatioFrameLayout) {
                        AspectRatioFrameLayout layout = (AspectRatioFrameLayout) mSurfaceView.getParent();
                        updateFrameAspectRatio(layout);
                        applyResizeMode(layout);
                        if (mWaitingForFirstSize) {
                            mWaitingForFirstSize = false;
                            mSurfaceView.post(() -> mSurfaceView.setVisibility(View.VISIBLE));
                        }
                    }
                }
            }
        }

        /**
         * Applies the current subtitle style, then shows either the translated text (through the
         * translator callback) or the original cues. The preference to show originals is honored
         * only when translation is off.
         */
        @Override
        public void onCues(CueGroup cues) {
            if (mReleased || mCustomSubtitleView == null) return;
            // Filter: chi xu ly cues tu player hien tai
            if (mPlayer != null) {
                MediaItem currentItem = mPlayer.getCurrentMediaItem();
                if (currentItem == null || !Objects.equals(currentItem.mediaId, mCurrentSessionId)) return;
            }

            // Apply dynamic subtitle style adjustments
            applySubtitleStyle();

            // Joins the text of all cues with newlines. Cues without text, such as bitmap
            // subtitles, add nothing.
            StringBuilder cueTextBuilder = new StringBuilder();
            if (cues.cues != null) {
                for (Cue cue : cues.cues) {
                    if (cue.text != null) {
                        if (cueTextBuilder.length() > 0) {
                            cueTextBuilder.append("\n");
                        }
                        cueTextBuilder.append(cue.text);
                    }
                }
            }
            String originalText = cueTextBuilder.toString();
            // An empty join clears the view. For image-only cue groups this means nothing is
            // drawn.
            if (originalText.isEmpty()) {
                mCustomSubtitleView.setCues(Collections.emptyList());
                return;
            }

            // The callback replaces the cues with one plain-text cue, which setCuesText builds.
            if (mTranslator != null && mTranslator.isEnabled()) {
                // Translation is on: Translate AND speak the translated text via callback
                mTranslator.translateAndSpeak(originalText, translatedText -> {
                    setCuesText(translatedText);
                });
            } else {
                // Translation is OFF: Display original media3 cues
                M3uSourceManager sourceMgr = M3uSourceManager.instance(mContext);
                if (sourceMgr.isOriginalSubtitleVisible()) {
                    mCustomSubtitleView.setCues(cues.cues);
                } else {
                    mCustomSubtitleView.setCues(Collections.emptyList());
                }

                // Speak original text if TTS is enabled
                if (mTranslator != null && mTranslator.isReadEnabled()) {
                    // Original text is passed to the translator only for speech; the empty
                    // callback leaves the display as set above.
                    mTranslator.translateAndSpeak(originalText, translatedText -> { });
                }
            }
        }

        /**
         * Builds one default-styled cue, so the style from applySubtitleStyle applies, or clears
         * the view for empty text.
         */
        private void setCuesText(String text) {
            if (text != null && !text.isEmpty()) {
                Cue cue = new Cue.Builder()
                        .setText(text)
                        .build();
                mCustomSubtitleView.setCues(Collections.singletonList(cue));
            } else {
                mCustomSubtitleView.setCues(Collections.emptyList());
            }
        }
        
        /**
         * Classifies the error from its code and cause chain, then tries in order: DRM refresh or
         * stop, audio retry then audio-off retry, token refresh on 401/403, and up to three timed
         * retries. After that the error is shown. Only one path runs per error.
         */
        @Override
        public void onPlayerError(PlaybackException error) {
            if (mReleased) return;
            // Filter: chỉ xử lý lỗi từ player hiện tại (session này), bỏ qua lỗi từ player cũ
            if (mPlayer != null) {
                MediaItem currentItem = mPlayer.getCurrentMediaItem();
                if (currentItem == null || !Objects.equals(currentItem.mediaId, mCurrentSessionId)) return;
            }
            if (mLoadingSpinner != null) {
                mLoadingSpinner.setVisibility(View.GONE);
            }
            Log.e(TAG, "Playback error [" + error.getClass().getSimpleName() + "]: " + error.getMessage());

            // Check error types from exception chain
            boolean is401 = false;
            boolean is403 = false;
            boolean is5xx = false;
            boolean audioRendererError = false;
            boolean drmError = false;
            boolean is509 = false;

            // Check by error code range too
            if (error.errorCode >= 6001 && error.errorCode <= 6010) {
                drmError = true;
            }

            // HTTP status codes and renderer or DRM class names can sit at any depth of the cause
            // chain, so every link is checked.
            Throwable cause = error;
            while (cause != null) {
                if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                    int responseCode = ((HttpDataSource.InvalidResponseCodeException) cause).responseCode;
                    // A 509 also counts as 5xx, so it gets the extra second of delay. Only its
                    // final message differs.
                    if (responseCode >= 500) is5xx = true;
                    if (responseCode == 509) is509 = true;
                    if (responseCode == 401) is401 = true;
                    if (responseCode == 403) is403 = true;
                }
                String name = cause.getClass().getSimpleName();
                if (name.contains("AudioRenderer")) {
                    audioRendererError = true;
                }
                if (name.contains("MediaDrm") || name.contains("DrmSession") ||
                        name.contains("UnsupportedScheme") || name.contains("Provisioned")) {
                    drmError = true;
                }
                cause = cause.getCause();
            }

            // DRM errors: distinguish hardware unsupport vs. transient/recoverable
            if (drmError) {
                // Device cannot decrypt → do NOT retry
                if (isDrmHardwareError(error)) {
                    // A device that cannot decrypt gets no retry; the spinner and label are hidden
                    // before the error is shown.
                    mIsRetrying = false;
                    if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.GONE);
                    if (mRetryTextView != null) mRetryTextView.setVisibility(View.GONE);
                    Log.e(TAG, "DRM hardware error — device cannot decrypt protected stream: " + error.getMessage());
                    notifyError("Thiết bị không hỗ trợ giải mã DRM cho kênh này. Thử kênh khác.");
                    return;
                }

                // Otherwise refresh M3U tokens and retry
                if (mTokenRefreshCount < 3) {
                    // A playlist refresh invalidates the cache and re-resolves with forceRefresh.
                    // mRetryCount is reset so the new URL gets its own timed retries.
                    mTokenRefreshCount++;
                    Log.w(TAG, "DRM license key failed, refreshing M3U tokens (attempt " + mTokenRefreshCount + ")...");
                    invalidatePlaylistCache(mVideo != null ? mVideo.playlistUrl : null);
                    mRetryCount = 0;
                    playInternal(true);
                    return;
                }

                mIsRetrying = false;
                if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.GONE);
                if (mRetryTextView != null) mRetryTextView.setVisibility(View.GONE);

                Log.e(TAG, "DRM license key failed after " + mTokenRefreshCount + " refresh attempts");
                notifyError("Không lấy được key giải mã (token hết hạn). Thử tắt/bật kênh.");
                return;
            }

            // The first audio renderer error retries with audio still enabled. The second retries
            // with audio disabled. A third falls through to the timed retries.
            if (audioRendererError && !mAudioFailed) {
                Log.w(TAG, "Audio renderer error, retrying with audio enabled (1st attempt)");
                mAudioFailed = true;
                playInternal(true);
                return;
            }
            // Second pass: still failed → retry without audio
            if (audioRendererError && mAudioFailed && !mAudioRetryDone) {
                Log.w(TAG, "Audio renderer error again, retrying without audio");
                mAudioRetryDone = true;
                playInternal(true);
                return;
            }

            // HTTP 401/403: token likely expired, refresh M3U up to 2 times then stop
            if (is401 || is403) {
                // HTTP 401 and 403 allow two refreshes, one fewer than DRM failures. The counter
                // is shared, so refreshes already used for DRM in the same session count toward
                // this limit.
                if (mTokenRefreshCount < 2) {
                    mTokenRefreshCount++;
                    Log.w(TAG, "Token expired (HTTP " + (is401 ? "401" : "403") + "), refreshing M3U (attempt " + mTokenRefreshCount + ")...");
                    invalidatePlaylistCache(mVideo != null ? mVideo.playlistUrl : null);
                    mRetryCount = 0;
                    playInternal(true);
                } else {
                    Log.e(TAG, "Token expired after " + mTokenRefreshCount + " refresh attempts");
                    notifyError("Token hết hạn. Thử tắt/bật kênh để refresh.");
                }
                return;
            }

            // Retry with increasing delay
            if (mRetryCount < 3) {
                // Retry n (1..3) waits delays[n-1]: 1 s, 2 s and 3 s, plus 1 s each on a 5xx
                // error. For example, the second retry after a 503 waits 3000 ms.
                int backoffIdx = Math.min(mRetryCount, 5);
                long[] delays = {1000, 2000, 3000, 5000, 8000, 12000};
                long delay = delays[backoffIdx];
                
                if (is5xx) {
                    delay += 1000; // extra 1s for server errors
                }
                
                mRetryCount++;
                String tag = is5xx ? " (server 5xx)" : "";
                Log.d(TAG, "Retrying playback... attempt " + mRetryCount + tag + " in " + delay + "ms");

                // Keeps the spinner up, and shows "n/3" progress while the player sits idle with
                // the error.
                mIsRetrying = true;
                if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.VISIBLE);
                if (mRetryTextView != null) {
                    mRetryTextView.setText("Đang kết nối lại " + mRetryCount + "/3");
                    mRetryTextView.setVisibility(View.VISIBLE);
                }

                // play() and release() also remove this callback, together with all other
                // messages on mRetryHandler.
                mRetryHandler.postDelayed(() -> {
                    // Guards a retry that fires after release(). A channel switch removes the
                    // callback through play() instead.
                    if (mReleased) return;
                    playInternal(true);
                }, delay);
            } else {
                // Retries exhausted: 509 and other 5xx errors get fixed user messages, and all
                // other errors show the exception message.
                mIsRetrying = false;
                if (mLoadingSpinner != null) mLoadingSpinner.setVisibility(View.GONE);
                if (mRetryTextView != null) mRetryTextView.setVisibility(View.GONE);
                String errorMsg = error.getMessage();
                if (is509) {
                    errorMsg = "Server giới hạn băng thông. Thử tắt/bật kênh hoặc chờ 30s.";
                } else if (is5xx) {
                    errorMsg = "Server không phản hồi. Thử lại sau.";
                }
                notifyError(errorMsg);
            }
        }

        @Override
        public void onAudioSessionIdChanged(int audioSessionId) {
        }
    }

    /**
     * Adds the gain processor to the audio sink and removes extension video renderers, along with
     * any FFmpeg video renderer.
     */
    private static class IptvRenderersFactory extends DefaultRenderersFactory {

        private final AudioProcessor mGainProcessor;

        IptvRenderersFactory(Context context, AudioProcessor gainProcessor) {
            super(context);
            mGainProcessor = gainProcessor;
        }

        @Override
        protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
            // Float output is forced off whatever the argument says. The gain processor accepts
            // both 16-bit and float PCM input.
            DefaultAudioSink.Builder builder = new DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(false)
                    .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams);
            if (mGainProcessor != null) {
                // The gain processor is the only audio processor in the chain; with none, the
                // chain is empty.
                builder.setAudioProcessors(new AudioProcessor[]{mGainProcessor});
            } else {
                builder.setAudioProcessors(new AudioProcessor[0]);
            }
            return builder.build();
        }

        /**
         * Bỏ các video renderer của extension và FfmpegVideoRenderer, giữ lại các renderer còn lại.
         */
        @Override
        public Renderer[] createRenderers(
                Handler eventHandler,
                VideoRendererEventListener videoRendererEventListener,
                AudioRendererEventListener audioRendererEventListener,
                TextOutput textRendererOutput,
                MetadataOutput metadataRendererOutput) {
            // Takes the default renderer list, then filters it by class name.
            Renderer[] base = super.createRenderers(
                    eventHandler,
                    videoRendererEventListener,
                    audioRendererEventListener,
                    textRendererOutput,
                    metadataRendererOutput);
            ArrayList<Renderer> filtered = new ArrayList<>();
            for (Renderer r : base) {
                String cn = r.getClass().getName();
                // Any video renderer from an ".ext." package, and any FfmpegVideoRenderer, is
                // dropped. Audio and other extension renderers are kept.
                if (r.getTrackType() == C.TRACK_TYPE_VIDEO && cn.contains(".ext.")) {
                    continue;
                }
                if (cn.contains("FfmpegVideoRenderer")) {
                    continue;
                }
                filtered.add(r);
            }
            return filtered.toArray(new Renderer[0]);
        }
    }

    /**
     * AudioProcessor with volatile gain.
     * Gain is read per buffer from a volatile float, supporting live changes
     * without re-creating the player.
     */
    private static final class GainAudioProcessor extends BaseAudioProcessor {

        /**
         * Volatile so setGain from the main thread is seen by the audio thread on the next buffer.
         */
        private volatile float mGain = 1.0f;
        /**
         * Recorded per configuration so queueInput knows the sample width: 2 bytes for 16-bit and
         * 4 bytes for float.
         */
        private int mInputEncoding;

        void setGain(float gain) {
            mGain = gain;
        }

        float getGain() {
            return mGain;
        }

        @Override
        public AudioFormat onConfigure(AudioFormat inputAudioFormat)
                throws UnhandledAudioFormatException {
            // Accepts 16-bit and float PCM only; any other encoding is rejected with
            // UnhandledAudioFormatException.
            if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT
                    && inputAudioFormat.encoding != C.ENCODING_PCM_FLOAT) {
                throw new UnhandledAudioFormatException(inputAudioFormat);
            }
            mInputEncoding = inputAudioFormat.encoding;
            return inputAudioFormat;
        }

        /**
         * Writes one output sample per input sample, scaled by the gain read once per buffer and
         * clamped. For example, a 16-bit sample of 20000 at gain 2.0 gives 40000, which is clamped
         * to 32767; a float of 0.7 gives 1.4, which is clamped to 1.0.
         */
        @Override
        public void queueInput(ByteBuffer inputBuffer) {
            int remaining = inputBuffer.remaining();
            ByteBuffer output = replaceOutputBuffer(remaining);
            float gain = mGain;
            if (mInputEncoding == C.ENCODING_PCM_FLOAT) {
                while (inputBuffer.remaining() >= 4) {
                    float sample = inputBuffer.getFloat() * gain;
                    if (sample > 1f) sample = 1f;
                    else if (sample < -1f) sample = -1f;
                    output.putFloat(sample);
                }
            } else {
                // The number of 2-byte samples in the buffer; for example, 4096 bytes hold 2048
                // samples.
                int pos = remaining / 2;
                for (int i = 0; i < pos; i++) {
                    float sample = inputBuffer.getShort() * gain;
                    if (sample > Short.MAX_VALUE) sample = Short.MAX_VALUE;
                    else if (sample < Short.MIN_VALUE) sample = Short.MIN_VALUE;
                    output.putShort((short) sample);
                }
            }
            // The output is flipped so the next stage reads from its start.
            output.flip();
        }
    }

    /**
     * Describes one audio track for a picker. The indices identify it for selectAudioTrack, and
     * isSelected reflects only the last selectAudioTrack call.
     */
    public static class AudioTrackInfo {
        public final int groupIndex;
        public final int trackIndex;
        public final String language;
        public final int channelCount;
        public final int sampleRate;
        public final int bitrate;
        public final String label;
        public final boolean isSelected;

        public AudioTrackInfo(int groupIndex, int trackIndex, String language,
                              int channelCount, int sampleRate, int bitrate,
                              String label, boolean isSelected) {
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            this.language = language;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.bitrate = bitrate;
            this.label = label;
            this.isSelected = isSelected;
        }
    }
    
    /**
     * Describes one video track for a picker. The indices identify it for selectVideoTrack.
     */
    public static class VideoTrackInfo {
        public final int groupIndex;
        public final int trackIndex;
        public final int width;
        public final int height;
        public final int bitrate;
        public final String label;
        public final boolean isSelected;
        
        public VideoTrackInfo(int groupIndex, int trackIndex, int width, int height,
                              int bitrate, String label, boolean isSelected) {
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.label = label;
            this.isSelected = isSelected;
        }
    }
    
    /**
     * Detaches any surface and forgets both views. A later play() passes the new view again.
     */
    public void clearSurface() {
        if (mPlayer != null) {
            mPlayer.clearVideoSurface();
            mTextureView = null;
            mSurfaceView = null;
        }
    }
    
    /**
     * Stops playback but keeps the player, listener and session for reuse.
     */
    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    /**
     * Marks the instance released first, so pending retries, posted builds and callbacks bail out.
     * It then cancels handler work, releases the player, removes the overlay views it added and
     * releases the translator. The retry label stays attached.
     */
    public void release() {
        mReleased = true;
        mRetryHandler.removeCallbacksAndMessages(null);

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        if (mOverlayView != null) {
            if (mLoadingSpinner != null) {
                mOverlayView.removeView(mLoadingSpinner);
                mLoadingSpinner = null;
            }
            if (mCustomSubtitleView != null) {
                mOverlayView.removeView(mCustomSubtitleView);
                mCustomSubtitleView = null;
            }
        }

        if (mTranslator != null) {
            mTranslator.release();
        }
    }

    /**
     * Removes both cache entries for one playlist, so the next playInternal for it refetches.
     */
    public static void invalidatePlaylistCache(String url) {
        if (url != null) {
            sPlaylistCache.remove(url);
            sPlaylistCacheTime.remove(url);
        }
    }

    /**
     * Clears all cached playlists shared by all instances.
     */
    public static void invalidateAllPlaylistCaches() {
        sPlaylistCache.clear();
        sPlaylistCacheTime.clear();
    }
    
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    /**
     * Returns 0 when the duration is unknown (C.TIME_UNSET is negative) and for live streams
     * without a known duration.
     */
    public long getDuration() {
        if (mPlayer == null) return 0;
        long duration = mPlayer.getDuration();
        return duration > 0 ? duration : 0;
    }

    public long getCurrentPosition() {
        if (mPlayer == null) return 0;
        long position = mPlayer.getCurrentPosition();
        return position > 0 ? position : 0;
    }

    public long getBufferedPosition() {
        if (mPlayer == null) return 0;
        long buffered = mPlayer.getBufferedPosition();
        return buffered > 0 ? buffered : 0;
    }

    public void seekTo(long ms) {
        if (mPlayer == null) return;
        mPlayer.seekTo(ms);
    }

    /**
     * Clamps to [0, duration] when the duration is known, else only at 0. For example, at 5 s with
     * a 60 s duration, a delta of -10 s seeks to 0.
     */
    public void seekRelative(long deltaMs) {
        if (mPlayer == null) return;
        long current = getCurrentPosition();
        long dur = getDuration();
        long target = current + deltaMs;
        if (dur > 0) target = Math.max(0, Math.min(target, dur));
        else target = Math.max(0, target);
        mPlayer.seekTo(target);
    }

    /**
     * Trusts the player's live or dynamic flags first. It falls back to the Video metadata: IPTV
     * without catchup counts as live.
     */
    public boolean isLive() {
        if (mPlayer == null) return false;
        if (mPlayer.isCurrentMediaItemLive()
                || mPlayer.isCurrentMediaItemDynamic()
                || mPlayer.isCurrentWindowLive()
                || mPlayer.isCurrentWindowDynamic()) return true;
        return mVideo != null && mVideo.isIptv && mVideo.catchupSource == null && !mVideo.hasCatchup;
    }

    public void pause() {
        if (mPlayer == null) return;
        mPlayer.pause();
    }

    public void play() {
        if (mPlayer == null) return;
        mPlayer.play();
    }

    /**
     * Changes speed only; pitch is kept at the default of 1.
     */
    public void setPlaybackSpeed(float speed) {
        if (mPlayer == null) return;
        mPlayer.setPlaybackParameters(new PlaybackParameters(speed));
    }

    public float getPlaybackSpeed() {
        if (mPlayer == null) return 1.0f;
        return mPlayer.getPlaybackParameters().speed;
    }

    /**
     * The value is stored as pending and applied to the processor at once when one exists.
     * Otherwise buildPlayer picks it up through mSoftwareVolumeScale.
     */
    public void setVolumeBoost(float boost) {
        mPendingVolumeBoost = boost;
        applyVolumeBoostInternal(boost);
    }

    /**
     * The new gain reaches the attached GainAudioProcessor without rebuilding the player.
     */
    private void applyVolumeBoostInternal(float boost) {
        mSoftwareVolumeScale = boost;
        // Apply immediately through the already-attached GainAudioProcessor
        // (no need to recreate player — the processor reads mGain per buffer)
        if (mGainProcessor != null) {
            mGainProcessor.setGain(boost);
        }
    }

    public int getAudioSessionId() {
        return mAudioSessionId;
    }

    /**
     * Also true when isLive's metadata fallback says the stream is live, even if the player does
     * not report it.
     */
    public boolean isCurrentWindowLive() {
        if (mPlayer == null) return false;
        return mPlayer.isCurrentWindowLive()
                || mPlayer.isCurrentMediaItemLive()
                || isLive();
    }

    public boolean isCurrentWindowDynamic() {
        if (mPlayer == null) return false;
        return mPlayer.isCurrentWindowDynamic()
                || mPlayer.isCurrentMediaItemDynamic()
                || isLive();
    }

    /**
     * Attaches a new view without changing mTextureView, so transforms and layout still target the
     * view given to play().
     */
    public void setPlayerView(TextureView textureView) {
        if (mPlayer != null && textureView != null) {
            mPlayer.setVideoTextureView(textureView);
        }
    }

    public void setPlayerView(SurfaceView surfaceView) {
        if (mPlayer != null && surfaceView != null) {
            mPlayer.setVideoSurfaceView(surfaceView);
        }
    }
    
    /**
     * Set user preference resize mode (RESIZE_MODE_FIT / FILL / ZOOM).
     * Applied via AspectRatioFrameLayout.
     */
    public void setUserResizeMode(int mode) {
        // A negative mode means no preference, and applyResizeMode then uses RESIZE_MODE_FIT.
        mUserResizeMode = mode;
        applyResizeMode();
    }

    /** Xoay video theo goc (0/90/180/270). Chi ap dung khi dang phat voi TextureView. */
    public void setRotationAngle(int degrees) {
        // Normalizes into 0..359; for example, -90 becomes 270 and 450 becomes 90.
        mRotation = ((degrees % 360) + 360) % 360;
        applyVideoTransforms();
    }

    /** Lat ngang video bang scaleX tren TextureView. */
    public void setFlipHorizontal(boolean flip) {
        mFlipHorizontal = flip;
        applyVideoTransforms();
    }

    /**
     * On a TextureView, rotation and flip are plain View transforms, so the codec is untouched. A
     * SurfaceView only gets its frame aspect updated.
     */
    private void applyVideoTransforms() {
        if (mTextureView != null) {
            // Direct View transforms — no codec reconfiguration
            mTextureView.setRotation(mRotation);
            mTextureView.setScaleX(mFlipHorizontal ? -1f : 1f);
            // Update parent aspect ratio for swapped-dimension rotation (90/270)
            if (mTextureView.getParent() instanceof AspectRatioFrameLayout) {
                updateFrameAspectRatio((AspectRatioFrameLayout) mTextureView.getParent());
            }
            // Posted so that the parent's size, after the aspect change, is known when the view is
            // resized.
            mTextureView.post(() -> adjustTextureViewSize());
        } else if (mSurfaceView != null && mSurfaceView.getParent() instanceof AspectRatioFrameLayout) {
            // SurfaceView can't rotate; just fix aspect ratio frame
            updateFrameAspectRatio((AspectRatioFrameLayout) mSurfaceView.getParent());
        }
    }

    /**
     * Adjust TextureView size so View rotation works correctly.
     * - 90/270: use the parent's width/height (swapped by the rotation).
     * - otherwise: match_parent.
     */
    private void adjustTextureViewSize() {
        // Exits silently when there is no view or parent, or when a 90/270 rotation finds a parent
        // not yet measured.
        if (mTextureView == null) return;
        ViewGroup parent = (ViewGroup) mTextureView.getParent();
        if (parent == null) return;
        
        int targetW, targetH;
        // For a quarter turn the view takes the parent's size swapped. For example, a 1920×1080
        // parent gives a 1080-wide, 1920-tall view that fills the parent once rotated.
        if (mRotation == 90 || mRotation == 270) {
            targetW = parent.getHeight();
            targetH = parent.getWidth();
            // A zero size means the parent has not been laid out yet. The next posted call
            // retries.
            if (targetW == 0 || targetH == 0) return;
        } else {
            targetW = FrameLayout.LayoutParams.MATCH_PARENT;
            targetH = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        
        // Layout params are replaced only when they change, which avoids a needless layout pass.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTextureView.getLayoutParams();
        if (lp.width != targetW || lp.height != targetH) {
            lp.width = targetW;
            lp.height = targetH;
            lp.gravity = android.view.Gravity.CENTER;
            mTextureView.setLayoutParams(lp);
        }
    }

    /** Update AspectRatioFrameLayout ratio. Swap for 90/270 rotation. */
    private void updateFrameAspectRatio(AspectRatioFrameLayout layout) {
        // A quarter turn inverts the ratio; for example, 16:9 (1.778) becomes 0.5625. An unknown
        // aspect uses 1.
        float aspect = mVideoAspectRatio > 0 ? mVideoAspectRatio : 1f;
        if (mRotation == 90 || mRotation == 270) {
            layout.setAspectRatio(1f / aspect);
        } else {
            layout.setAspectRatio(aspect);
        }
    }

    /**
     * Applies the resize mode to whichever video view sits in an AspectRatioFrameLayout. For a
     * TextureView it also re-fits the view to the current rotation.
     */
    public void applyResizeMode() {
        if (mTextureView != null && mTextureView.getParent() instanceof AspectRatioFrameLayout) {
            AspectRatioFrameLayout layout = (AspectRatioFrameLayout) mTextureView.getParent();
            applyResizeMode(layout);
            // Re-adjust size for whatever rotation we ended up with
            mTextureView.post(() -> adjustTextureViewSize());
            return;
        }
        if (mSurfaceView != null && mSurfaceView.getParent() instanceof AspectRatioFrameLayout) {
            applyResizeMode((AspectRatioFrameLayout) mSurfaceView.getParent());
        }
    }

    /**
     * Refreshes the aspect ratio first, so a resize-mode change also picks up a new video size.
     */
    private void applyResizeMode(AspectRatioFrameLayout layout) {
        // Update aspect ratio (in case video size changed since frame setup)
        updateFrameAspectRatio(layout);

        // User preference: apply now if set
        if (mUserResizeMode >= 0) {
            layout.setResizeMode(mUserResizeMode);
            return;
        }

        // Default: RESIZE_MODE_FIT
        layout.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    /**
     * Lists every track of every video group in the current tracks, with indices that
     * selectVideoTrack accepts. It is empty without a player.
     */
    public List<VideoTrackInfo> getVideoTracks() {
        List<VideoTrackInfo> tracks = new ArrayList<>();
        if (mPlayer == null) return tracks;
        Tracks currentTracks = mPlayer.getCurrentTracks();
        if (currentTracks == null) return tracks;
        
        for (int i = 0; i < currentTracks.getGroups().size(); i++) {
            Tracks.Group group = currentTracks.getGroups().get(i);
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int j = 0; j < group.length; j++) {
                Format format = group.getTrackFormat(j);
                String label = buildTrackLabel(format);
                // Reflects the last selectVideoTrack call, not the player's actual selection.
                boolean isSelected = (mSelectedVideoGroupIndex == i && mSelectedVideoTrackIndex == j);
                tracks.add(new VideoTrackInfo(
                    i, j,
                    format.width, format.height,
                    format.bitrate,
                    label,
                    isSelected
                ));
            }
        }
        return tracks;
    }

    /**
     * Clears existing video overrides, then pins one track when the indices are valid. A negative
     * groupIndex, or indices that no longer match the current tracks, leave video on automatic
     * selection.
     */
    public void selectVideoTrack(int groupIndex, int trackIndex) {
        if (mPlayer == null) return;
        mSelectedVideoGroupIndex = groupIndex;
        mSelectedVideoTrackIndex = trackIndex;
        TrackSelectionParameters params = mPlayer.getTrackSelectionParameters().buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
            .build();
        
        if (groupIndex >= 0) {
            Tracks currentTracks = mPlayer.getCurrentTracks();
            if (currentTracks != null && groupIndex < currentTracks.getGroups().size()) {
                Tracks.Group group = currentTracks.getGroups().get(groupIndex);
                if (group.getType() == C.TRACK_TYPE_VIDEO) {
                    TrackGroup mediaGroup = group.getMediaTrackGroup();
                    if (trackIndex < mediaGroup.length) {
                        params = params.buildUpon()
                            .addOverride(new TrackSelectionOverride(mediaGroup, trackIndex))
                            .build();
                    }
                }
            }
        }
        mPlayer.setTrackSelectionParameters(params);
    }

    /**
     * Lists every audio track, labeled by language, channels, sample rate and bitrate.
     */
    public List<AudioTrackInfo> getAudioTracks() {
        List<AudioTrackInfo> tracks = new ArrayList<>();
        if (mPlayer == null) return tracks;
        Tracks currentTracks = mPlayer.getCurrentTracks();
        if (currentTracks == null) return tracks;
        
        for (int i = 0; i < currentTracks.getGroups().size(); i++) {
            Tracks.Group group = currentTracks.getGroups().get(i);
            if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
            for (int j = 0; j < group.length; j++) {
                Format format = group.getTrackFormat(j);
                String label = buildAudioTrackLabel(format);
                boolean isSelected = (mSelectedAudioGroupIndex == i && mSelectedAudioTrackIndex == j);
                tracks.add(new AudioTrackInfo(
                    i, j,
                    format.language,
                    format.channelCount,
                    format.sampleRate,
                    format.bitrate,
                    label,
                    isSelected
                ));
            }
        }
        return tracks;
    }

    /**
     * Same pattern as selectVideoTrack, for audio. A negative groupIndex returns to automatic
     * selection.
     */
    public void selectAudioTrack(int groupIndex, int trackIndex) {
        if (mPlayer == null) return;
        mSelectedAudioGroupIndex = groupIndex;
        mSelectedAudioTrackIndex = trackIndex;
        TrackSelectionParameters params = mPlayer.getTrackSelectionParameters().buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .build();
        
        if (groupIndex >= 0) {
            Tracks currentTracks = mPlayer.getCurrentTracks();
            if (currentTracks != null && groupIndex < currentTracks.getGroups().size()) {
                Tracks.Group group = currentTracks.getGroups().get(groupIndex);
                if (group.getType() == C.TRACK_TYPE_AUDIO) {
                    TrackGroup mediaGroup = group.getMediaTrackGroup();
                    if (trackIndex < mediaGroup.length) {
                        params = params.buildUpon()
                            .addOverride(new TrackSelectionOverride(mediaGroup, trackIndex))
                            .build();
                    }
                }
            }
        }
        mPlayer.setTrackSelectionParameters(params);
    }

    /**
     * For example, in an English default locale, language "en" with 2 channels at 48000 Hz and
     * 128000 bps gives "English (en) [2ch 48kHz] 128 kbps". With no language, the format label or
     * "Audio" is used.
     */
    private String buildAudioTrackLabel(Format format) {
        StringBuilder label = new StringBuilder();
        if (format.language != null && !format.language.isEmpty()) {
            Locale locale = new Locale(format.language);
            String displayLang = locale.getDisplayLanguage();
            label.append(displayLang);
            if (!displayLang.equalsIgnoreCase(format.language)) {
                label.append(" (").append(format.language).append(")");
            }
        } else {
            label.append(format.label != null ? format.label : "Audio");
        }
        if (format.channelCount > 0) {
            label.append(" [").append(format.channelCount).append("ch");
            if (format.sampleRate > 0) {
                label.append(" ").append(format.sampleRate / 1000).append("kHz");
            }
            label.append("]");
        }
        if (format.bitrate > 0) {
            label.append(" ").append(String.format(Locale.US, "%d kbps", format.bitrate / 1000));
        }
        return label.toString();
    }

    /**
     * Lists every text track. Labels that fall back to the generic "Phụ đề" are numbered per
     * group, so identical fallbacks can be told apart.
     */
    public List<SubtitleTrackInfo> getSubtitleTracks() {
        List<SubtitleTrackInfo> tracks = new ArrayList<>();
        if (mPlayer == null) return tracks;
        
        Tracks currentTracks = mPlayer.getCurrentTracks();
        if (currentTracks == null) return tracks;
        
        int genericIndex = 0;
        for (int i = 0; i < currentTracks.getGroups().size(); i++) {
            Tracks.Group group = currentTracks.getGroups().get(i);
            if (group.getType() != C.TRACK_TYPE_TEXT) continue;
            
            // Numbering restarts for each text group.
            genericIndex = 0;
            for (int j = 0; j < group.length; j++) {
                Format format = group.getTrackFormat(j);
                String label = buildSubtitleTrackLabel(format);
                // Number generic "Phụ đề" labels so they can be told apart
                if (label.startsWith("Phụ đề")) {
                    genericIndex++;
                    // substring(6) keeps what follows the 6-character prefix. For example, "Phụ đề
                    // [WebVTT]" becomes "Phụ đề 1 [WebVTT]".
                    label = "Phụ đề " + genericIndex + label.substring(6);
                }
                boolean isSelected = (mSelectedSubtitleGroupIndex == i && mSelectedSubtitleTrackIndex == j);
                tracks.add(new SubtitleTrackInfo(i, j, format.language, label, isSelected));
            }
        }
        return tracks;
    }

    /**
     * groupIndex -2 disables all text tracks. Any other value re-enables them; a valid pair pins
     * one track, and a negative group leaves selection automatic.
     */
    public void selectSubtitleTrack(int groupIndex, int trackIndex) {
        if (mPlayer == null) return;
        mSelectedSubtitleGroupIndex = groupIndex;
        mSelectedSubtitleTrackIndex = trackIndex;
        TrackSelectionParameters params = mPlayer.getTrackSelectionParameters().buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .build();
        
        if (groupIndex == -2) {
            // Off - disable all text tracks
            params = params.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build();
        } else {
            // Enable and select specific track
            params = params.buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build();
            if (groupIndex >= 0) {
                Tracks currentTracks = mPlayer.getCurrentTracks();
                if (currentTracks != null && groupIndex < currentTracks.getGroups().size()) {
                    Tracks.Group group = currentTracks.getGroups().get(groupIndex);
                    if (group.getType() == C.TRACK_TYPE_TEXT) {
                        TrackGroup mediaGroup = group.getMediaTrackGroup();
                        if (trackIndex < mediaGroup.length) {
                            params = params.buildUpon()
                                .addOverride(new TrackSelectionOverride(mediaGroup, trackIndex))
                                .build();
                        }
                    }
                }
            }
        }
        mPlayer.setTrackSelectionParameters(params);
    }
    
    /** Check if subtitle is off */
    public boolean isSubtitleOff() {
        // Reflects only the last selectSubtitleTrack call.
        return mSelectedSubtitleGroupIndex == -2;
    }
    
    /**
     * Combines a language name (or the generic fallback), an SDH tag when a closed-caption channel
     * is set, and a bracketed format tag taken from the MIME type.
     */
    private String buildSubtitleTrackLabel(Format format) {
        StringBuilder label = new StringBuilder();
        
        // Try to get readable language name
        String languageName = resolveSubtitleLanguage(format);
        
        if (languageName != null) {
            label.append(languageName);
        } else {
            label.append("Phụ đề");
        }
        
        // Add accessibility/SDH tag
        if (format.accessibilityChannel > 0) {
            label.append(" (SDH)");
        }
        
        // Add subtitle format type
        if (format.sampleMimeType != null) {
            String mime = format.sampleMimeType.toLowerCase(Locale.US);
            if (mime.contains("webvtt")) {
                label.append(" [WebVTT]");
            } else if (mime.contains("ttml")) {
                label.append(" [TTML]");
            } else if (mime.contains("subrip") || mime.contains("srt")) {
                label.append(" [SRT]");
            } else if (mime.contains("ssa")) {
                label.append(" [SSA]");
            } else if (mime.contains("cea")) {
                label.append(" [CC]");
            } else if (mime.contains("tx3g")) {
                label.append(" [TX3G]");
            } else if (mime.contains("dvb")) {
                label.append(" [DVB]");
            }
        }
        
        return label.toString();
    }
    
    /**
     * Resolve subtitle language - try multiple strategies:
     * 1. Use format.language field (ISO 639-1/2/3)
     * 2. Parse format.label if it contains a language name
     * 3. Return null if cannot determine
     */
    private String resolveSubtitleLanguage(Format format) {
        // Strategy 1: Use language field
        if (format.language != null && !format.language.isEmpty() 
                && !("und".equalsIgnoreCase(format.language))) {
            // A code the locale cannot name is returned raw. For example, in an English default
            // locale, "vi" gives "Vietnamese (vi)".
            String lang = format.language;
            Locale locale = new Locale(lang);
            String displayLang = locale.getDisplayLanguage();
            if (!displayLang.equalsIgnoreCase(lang)) {
                return displayLang + " (" + lang + ")";
            }
            return lang;
        }
        
        // Strategy 2: Parse label - some streams put language in label
        if (format.label != null && !format.label.isEmpty()) {
            String label = format.label.trim();
            // Check if label matches known language names
            String detected = matchKnownLanguageName(label);
            if (detected != null) {
                return detected;
            }
            // If label looks like a language code, resolve it
            if (label.matches("(?i)[a-z]{2,3}")) {
                // Only 2- or 3-letter labels are treated as codes. Anything else falls through and
                // is returned as the label itself.
                Locale locale = new Locale(label.toLowerCase(Locale.US));
                String displayLang = locale.getDisplayLanguage();
                if (!displayLang.equalsIgnoreCase(label)) {
                    return displayLang + " (" + label + ")";
                }
            }
            return label;
        }
        
        return null;
    }
    
    /**
     * Match known language names commonly found in IPTV streams.
     * Returns display name or null.
     */
    private String matchKnownLanguageName(String text) {
        // A substring match in table order, on lowercased text: the first row whose key appears
        // anywhere wins. For example, "English Subtitles" returns English because that row comes
        // before "subtitle". A row with a null value means a generic subtitle label; it returns
        // null and skips the ISO-code check.
        if (text == null || text.isEmpty()) return null;
        String lower = text.toLowerCase(Locale.US);
        
        // Known mappings: keyword → display name
        String[][] mappings = {
            {"vietnam", "Tiếng Việt"},
            {"viet", "Tiếng Việt"},
            {"việt", "Tiếng Việt"},
            {"english", "English"},
            {"england", "English"},
            {"anh", "Tiếng Anh"},
            {"chinese", "Tiếng Trung"},
            {"mandarin", "Tiếng Trung"},
            {"quan thoại", "Tiếng Trung"},
            {"trung quốc", "Tiếng Trung"},
            {"trung hoa", "Tiếng Trung"},
            {"cantonese", "Tiếng Quảng Đông"},
            {"quảng đông", "Tiếng Quảng Đông"},
            {"japanese", "Tiếng Nhật"},
            {"nhật", "Tiếng Nhật"},
            {"korean", "Tiếng Hàn"},
            {"hàn quốc", "Tiếng Hàn"},
            {"tiếng hàn", "Tiếng Hàn"},
            {"french", "Tiếng Pháp"},
            {"pháp", "Tiếng Pháp"},
            {"german", "Tiếng Đức"},
            {"đức", "Tiếng Đức"},
            {"spanish", "Tiếng Tây Ban Nha"},
            {"tây ban nha", "Tiếng Tây Ban Nha"},
            {"portuguese", "Tiếng Bồ Đào Nha"},
            {"bồ đào nha", "Tiếng Bồ Đào Nha"},
            {"thai", "Tiếng Thái"},
            {"thái", "Tiếng Thái"},
            {"russian", "Tiếng Nga"},
            {"tiếng nga", "Tiếng Nga"},
            {"hindi", "Tiếng Hindi"},
            {"arabic", "Tiếng Ả Rập"},
            {"ả rập", "Tiếng Ả Rập"},
            {"italian", "Tiếng Ý"},
            {"indonesian", "Tiếng Indonesia"},
            {"malay", "Tiếng Malay"},
            {"mã lai", "Tiếng Malay"},
            {"tagalog", "Tiếng Filipino"},
            {"filipino", "Tiếng Filipino"},
            {"burmese", "Tiếng Miến Điện"},
            {"miến điện", "Tiếng Miến Điện"},
            {"khmer", "Tiếng Khmer"},
            {"khơ me", "Tiếng Khmer"},
            {"lao", "Tiếng Lào"},
            {"subtitle", null},
            {"subtitles", null},
            {"sub", null},
            {"subs", null},
        };
        
        for (String[] mapping : mappings) {
            if (lower.contains(mapping[0])) {
                return mapping[1]; // null means skip (generic label)
            }
        }
        
        // Check if label contains a 2/3-letter ISO code, e.g. "vie", "eng", "chi"
        Matcher m = Pattern.compile("(?i)\\b(vi|en|zh|ja|ko|fr|de|es|pt|th|ru|hi|ar|it|id|ms|tl|my|km|lo|eng|vie|chi|jpn|kor|fre|ger|spa|por|tha|rus)\\b").matcher(lower);
        if (m.find()) {
            String code = m.group(1);
            Locale locale = new Locale(code);
            String displayLang = locale.getDisplayLanguage();
            if (!displayLang.equalsIgnoreCase(code)) {
                return displayLang + " (" + code + ")";
            }
            return code;
        }
        
        return null;
    }
    
    /**
     * For example, a 1920×1080 track at 4,500,000 bps gives "1080p (1920x1080) 4.5 Mbps", and at
     * 800,000 bps "… 800 kbps".
     */
    private String buildTrackLabel(Format format) {
        StringBuilder label = new StringBuilder();
        if (format.height > 0) {
            label.append(format.height).append("p");
            if (format.width > 0) {
                label.append(" (").append(format.width).append("x").append(format.height).append(")");
            }
        } else {
            label.append(format.label != null ? format.label : "Unknown");
        }
        if (format.bitrate > 0) {
            if (format.bitrate >= 1_000_000) {
                label.append(" ").append(String.format(Locale.US, "%.1f Mbps", format.bitrate / 1_000_000f));
            } else {
                label.append(" ").append(String.format(Locale.US, "%d kbps", format.bitrate / 1000));
            }
        }
        return label.toString();
    }
    
    /**
     * Describes one text track for a picker. The indices identify it for selectSubtitleTrack.
     */
    public static class SubtitleTrackInfo {
        public final int groupIndex;
        public final int trackIndex;
        public final String language;
        public final String label;
        public final boolean isSelected;
        
        public SubtitleTrackInfo(int groupIndex, int trackIndex, String language,
                                 String label, boolean isSelected) {
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
            this.language = language;
            this.label = label;
            this.isSelected = isSelected;
        }
    }
    
    /**
     * Clears the cached stream info so badges and getters read 0. It then sends a zero format and
     * the error to the listener, in that order.
     */
    private void notifyError(String error) {
        mVideoWidth = 0;
        mVideoHeight = 0;
        mVideoFrameRate = 0f;
        mVideoBitrate = 0;
        mMeasuredFps = 0f;
        mVideoAspectRatio = 0f;
        mFrameTimestampIndex = 0;
        mFrameTimestampsFilled = false;
        mLastFpsNotifyTimeMs = 0;
        mLastFrameRecordedMs = 0;
        if (mListener != null) {
            mListener.onVideoFormatChanged(0, 0, 0f, 0);
            mListener.onError(error);
        }
    }

    /**
     * Ghi timestamp của frame vào circular buffer.
     * FPS = 30 frame / thời gian giữa frame hiện tại và frame cách đó 30 lần ghi.
     */
    private void recordFrameForFps() {
        // For example, once the ring is full, 30 records spanning 1000 ms give 30 × 1000 / 1000 =
        // 30 fps. Records spanning 1200 ms give 25 fps.
        long now = SystemClock.elapsedRealtime();
        // Bỏ qua các lần ghi cách nhau dưới 2ms
        if (now - mLastFrameRecordedMs < 2) return;
        mLastFrameRecordedMs = now;

        // Slot sắp bị ghi đè giữ timestamp của frame cách đây 30 lần ghi
        long oldest = mFrameTimestamps[mFrameTimestampIndex];
        mFrameTimestamps[mFrameTimestampIndex] = now;
        mFrameTimestampIndex = (mFrameTimestampIndex + 1) % FPS_SAMPLE_SIZE;

        // The first 30 records only fill the ring, and no rate is computed until the index wraps
        // to 0.
        if (!mFrameTimestampsFilled) {
            // chưa đủ 30 frame
            if (mFrameTimestampIndex == 0) mFrameTimestampsFilled = true;
            return;
        }

        // oldest is the time from 30 records ago, since the slot just overwritten was the next to
        // expire.
        long elapsed = now - oldest;
        if (elapsed <= 0) return;

        // Values outside 5–150 fps are dropped as noise from bursts or gaps and are not stored.
        float fps = (FPS_SAMPLE_SIZE * 1000f) / elapsed;
        // Chỉ chấp nhận giá trị hợp lý (5 – 150 fps)
        if (fps < 5f || fps > 150f) return;

        mMeasuredFps = fps;

        // Notify listener tối đa 1 lần/giây để tránh spam UI
        if (now - mLastFpsNotifyTimeMs >= FPS_NOTIFY_INTERVAL_MS) {
            mLastFpsNotifyTimeMs = now;
            if (mListener != null) mListener.onFpsMeasured(fps);
        }
    }

    /**
     * Chọn FPS tốt nhất có thể dùng ngay bây giờ.
     * Ưu tiên: FPS đo thực tế → frame rate đã biết → format.frameRate → 0
     */
    private float getEffectiveFps() {
        // Priority: the measured rate, then the codec or format frame rate cached earlier, then
        // the player's current video format, then 0.
        if (mMeasuredFps > 0) return mMeasuredFps;
        if (mVideoFrameRate > 0) return mVideoFrameRate;
        if (mPlayer != null) {
            Format f = mPlayer.getVideoFormat();
            if (f != null && f.frameRate != Format.NO_VALUE && f.frameRate > 0) {
                return f.frameRate;
            }
        }
        return 0f;
    }

    /**
     * Trả về bitrate tốt nhất có thể (bps): từ video format, hoặc ước lượng của bandwidth meter.
     */
    private int getEffectiveBitrate() {
        // Priority: the cached format bitrate, then the current video format's declared, average
        // or peak bitrate, then the bandwidth meter's estimate. The meter figure is network
        // throughput, not the video bitrate.
        if (mVideoBitrate > 0) return mVideoBitrate;
        Format f = mPlayer != null ? mPlayer.getVideoFormat() : null;
        if (f != null) {
            if (f.bitrate != Format.NO_VALUE && f.bitrate > 0) return f.bitrate;
            if (f.averageBitrate != Format.NO_VALUE && f.averageBitrate > 0) return f.averageBitrate;
            if (f.peakBitrate != Format.NO_VALUE && f.peakBitrate > 0) return f.peakBitrate;
        }
        if (mBandwidthMeter != null) {
            long est = mBandwidthMeter.getBitrateEstimate();
            if (est > 0) return (int) est;
        }
        return 0;
    }

    /**
     * Trả về string thông tin ngắn gọn:
     * "1080 | 25fps | 9.0 Mbps" (chỉ gồm các phần đã biết)
     */
    public String getStreamInfoString() {
        // Only known parts are joined with " | ". For example, 1920×1080 at 25 fps and 9,000,000
        // bps gives "1080 | 25fps | 9.0 Mbps", and with nothing known it gives "".
        StringBuilder sb = new StringBuilder();

        int w = getVideoWidth();
        int h = getVideoHeight();
        if (w > 0 && h > 0) {
            sb.append(Math.min(w, h)); // cạnh nhỏ hơn (1080, 720, ...)
        }

        float fps = getEffectiveFps();
        if (fps > 0) {
            if (sb.length() > 0) sb.append(" | ");
            sb.append(Math.round(fps)).append("fps");
        }

        int br = getEffectiveBitrate();
        if (br > 0) {
            if (sb.length() > 0) sb.append(" | ");
            if (br >= 1_000_000) {
                sb.append(String.format(Locale.US, "%.1f Mbps", br / 1_000_000f));
            } else {
                sb.append(String.format(Locale.US, "%d kbps", br / 1000));
            }
        }

        return sb.toString();
    }

    /**
     * Trả về mảng 3 thành phần cho từng badge:
     * [0] = "1080"
     * [1] = "50fps"
     * [2] = "6200 kbps"
     * Các phần tử trống nếu chưa có data.
     */
    public String[] getStreamInfoBadges() {
        // The same values as getStreamInfoString, but kept in fixed slots. An unknown part stays
        // "" so its badge can be hidden.
        String[] badges = {"", "", ""};

        int w = getVideoWidth();
        int h = getVideoHeight();
        if (w > 0 && h > 0) {
            // Độ phân giải theo cạnh nhỏ hơn: 1080, 720, 480
            badges[0] = String.valueOf(Math.min(w, h));
        }

        float fps = getEffectiveFps();
        if (fps > 0) {
            badges[1] = Math.round(fps) + "fps";
        }

        int br = getEffectiveBitrate();
        if (br > 0) {
            if (br >= 1_000_000) {
                badges[2] = String.format(Locale.US, "%.1f Mbps", br / 1_000_000f);
            } else {
                badges[2] = String.format(Locale.US, "%d kbps", br / 1000);
            }
        }

        return badges;
    }

    /**
     * The cached width is used first, then the player's rendered size, then its format width. 0
     * means unknown.
     */
    public int getVideoWidth() {
        if (mVideoWidth > 0) return mVideoWidth;
        if (mPlayer != null) {
            VideoSize vs = mPlayer.getVideoSize();
            if (vs != null && vs.width > 0) return vs.width;
            Format vf = mPlayer.getVideoFormat();
            if (vf != null && vf.width != Format.NO_VALUE && vf.width > 0) return vf.width;
        }
        return 0;
    }
    
    public int getVideoHeight() {
        if (mVideoHeight > 0) return mVideoHeight;
        if (mPlayer != null) {
            VideoSize vs = mPlayer.getVideoSize();
            if (vs != null && vs.height > 0) return vs.height;
            Format vf = mPlayer.getVideoFormat();
            if (vf != null && vf.height != Format.NO_VALUE && vf.height > 0) return vf.height;
        }
        return 0;
    }
    
    /**
     * Raw cached rate, 0 until known. getEffectiveFps also considers the measured rate.
     */
    public float getVideoFrameRate() {
        return mVideoFrameRate;
    }
    
    public int getVideoBitrate() {
        return mVideoBitrate;
    }

    public float getMeasuredFps() {
        return mMeasuredFps;
    }
}
