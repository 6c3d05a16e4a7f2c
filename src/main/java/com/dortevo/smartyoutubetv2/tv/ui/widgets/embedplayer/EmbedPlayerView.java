/*
 * openVideo drops any lookup still running, makes or stops the player, applies the quality setting
 * and asks the media item service for the video's formats on an io thread. play then runs on the
 * main thread, ignores answers for a video that is no longer current, picks a stream and starts
 * from pendingPosMs. Repeat mode, speed and muting live in fields and are applied whenever a
 * player is made, so they survive finish and restartEngine. The player listener passes state, size
 * and first-frame events to the single listener set for each kind. With no player the getters
 * return 0, false or an empty list.
 */
package com.dortevo.smartyoutubetv2.tv.ui.widgets.embedplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.dortevo.mediaserviceinterfaces.data.MediaItemFormatInfo;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.exoplayer.selector.FormatItem;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.TrackSelectionOverride;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The YouTube player view: an ExoPlayer drawing into a surface kept at the video's aspect ratio,
 * with no controls of its own (the screens draw theirs on top). It finds the streams of a video
 * through the YouTube media item service and starts playing them.
 */
public class EmbedPlayerView extends FrameLayout {
    private static final String TAG = EmbedPlayerView.class.getSimpleName();

    public interface OnVideoSizeChangedListener { void onVideoSizeChanged(int width, int height); }
    public interface OnVideoEndedListener { void onEnded(); }
    public interface OnBufferingListener { void onBuffering(boolean isBuffering); }
    public interface OnFirstFrameRenderedListener { void onFirstFrameRendered(); }
    public interface OnVideoLoadedListener { void onVideoLoaded(); }

    private final AspectRatioFrameLayout contentFrame;
    private final SurfaceView surfaceView;
    private ExoPlayer player;
    private Video video;
    private Disposable formatAction;
    private boolean isEmbed;
    private boolean isLoaded;
    /**
     * 1 means no cap; openVideo treats only 0 specially.
     */
    private int quality = 1;
    private int repeatMode = Player.REPEAT_MODE_OFF;
    private float speed = 1.0f;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnVideoEndedListener videoEndedListener;
    private OnBufferingListener bufferingListener;
    private OnFirstFrameRenderedListener firstFrameRenderedListener;
    private OnVideoLoadedListener videoLoadedListener;

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            if (bufferingListener != null) {
                // Every state change reports, so leaving the buffering state sends false.
                bufferingListener.onBuffering(state == Player.STATE_BUFFERING);
            }
            // isLoaded is reset by openVideo, so onVideoLoaded fires once per opened video and not
            // again after later buffering.
            if (state == Player.STATE_READY && !isLoaded) {
                isLoaded = true;
                if (videoLoadedListener != null) {
                    videoLoadedListener.onVideoLoaded();
                }
            } else if (state == Player.STATE_ENDED && videoEndedListener != null) {
                videoEndedListener.onEnded();
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize size) {
            if (size.width > 0 && size.height > 0) {
                // The ratio includes the pixel shape: 1440 × 1080 with a pixel ratio of 4/3 gives
                // 1440 × 1.333 / 1080 ≈ 1.78. A zero size keeps the last ratio but still reaches
                // the listener.
                contentFrame.setAspectRatio(size.width * size.pixelWidthHeightRatio / size.height);
            }
            if (videoSizeChangedListener != null) {
                videoSizeChangedListener.onVideoSizeChanged(size.width, size.height);
            }
        }

        @Override
        public void onRenderedFirstFrame() {
            if (firstFrameRenderedListener != null) {
                firstFrameRenderedListener.onFirstFrameRendered();
            }
        }
    };

    public EmbedPlayerView(Context context) {
        this(context, null);
    }

    public EmbedPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        contentFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        contentFrame.addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The surface fills the aspect frame, which is centred in this view.
        addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /**
     * Embedded (preview) mode plays muted; the full player plays with sound.
     */
    public void setIsEmbed(boolean isEmbed) {
        this.isEmbed = isEmbed;
        if (player != null) {
            // Applied now to an existing player; createPlayer applies it to later ones.
            player.setVolume(isEmbed ? 0f : 1f);
        }
    }

    public void setResizeMode(int resizeMode) {
        contentFrame.setResizeMode(resizeMode);
    }

    /**
     * 0 caps the picture at 360p (data saver); any other value leaves the choice to the track
     * selector. Applies from the next opened video.
     */
    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * A Player.REPEAT_MODE_* value, kept for players created later.
     */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        if (player != null) {
            player.setRepeatMode(repeatMode);
        }
    }

    /**
     * Looks up the streams of the video and plays them from video.pendingPosMs.
     */
    public void openVideo(Video video) {
        this.video = video;
        isLoaded = false;
        if (formatAction != null) {
            // A slow answer for the previous video must not start it; play also checks that the
            // video is still current.
            formatAction.dispose();
        }
        if (player == null) {
            createPlayer();
        } else {
            // Stopping keeps the player and the settings already given to it.
            player.stop();
        }
        // This runs after the player exists, since setFormat does nothing without one.
        if (quality == 0) {
            setFormat(FormatItem.VIDEO_SUB_SD_AVC_30);
        } else {
            // Any height cap left by an earlier data-saver open or by setFormat is lifted.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearVideoSizeConstraints().build());
        }
        // Errors are only logged, and the player then stays stopped.
        formatAction = YouTubeServiceManager.instance().getMediaItemService().getFormatInfoObserve(video.videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(info -> play(video, info), error -> Log.e(TAG, "No streams for " + video.videoId, error));
    }

    private void play(Video video, MediaItemFormatInfo info) {
        // The answer is dropped when finish has released the player or another video was opened in
        // the meantime; the check is by identity.
        if (player == null || video != this.video) {
            return;
        }
        String url;
        String mimeType = null;
        // HLS is used for live videos that have it, or when it is the only source; otherwise DASH,
        // else the plain stream. A non-live video with both manifests plays DASH.
        if (info.getHlsManifestUrl() != null && (video.isLive || info.getDashManifestUrl() == null && info.getStreamUrl() == null)) {
            url = info.getHlsManifestUrl();
            mimeType = MimeTypes.APPLICATION_M3U8;
        } else if (info.getDashManifestUrl() != null) {
            url = info.getDashManifestUrl();
            mimeType = MimeTypes.APPLICATION_MPD;
        } else {
            // No MIME type is set here, so ExoPlayer infers the format from the URL.
            url = info.getStreamUrl();
        }
        if (url == null) {
            Log.e(TAG, "No stream url for %s", video.videoId);
            return;
        }
        // Negative positions start at 0.
        player.setMediaItem(new MediaItem.Builder().setUri(url).setMimeType(mimeType).build(), Math.max(0, video.pendingPosMs));
        // The position is used once; a later open or restart starts at 0 unless pendingPosMs is
        // set again.
        video.pendingPosMs = 0;
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void createPlayer() {
        player = new ExoPlayer.Builder(getContext()).build();
        player.setRepeatMode(repeatMode);
        player.setPlaybackSpeed(speed);
        player.setVolume(isEmbed ? 0f : 1f);
        player.setVideoSurfaceView(surfaceView);
        // The listener is added to each new player and removed in finish.
        player.addListener(playerListener);
    }

    /**
     * Rebuilds the player and opens the current video again, from video.pendingPosMs.
     */
    public void restartEngine() {
        Video current = video;
        finish();
        // Callers who want to continue from the current point must store it in pendingPosMs first,
        // since play zeroed it; with no video opened this only releases.
        if (current != null) {
            openVideo(current);
        }
    }

    public void onPause() {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Stops loading and playing and releases the player.
     */
    public void finish() {
        if (formatAction != null) {
            formatAction.dispose();
            formatAction = null;
        }
        if (player != null) {
            // The listener is removed before release, so no event arrives from a released player.
            player.removeListener(playerListener);
            player.release();
            // With the player null, the getters return defaults and the next openVideo builds a
            // new one.
            player = null;
        }
    }

    public Player getPlayer() {
        return player;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean getPlayWhenReady() {
        return player != null && player.getPlayWhenReady();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (player != null) {
            player.setPlayWhenReady(playWhenReady);
        }
    }

    public long getPositionMs() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public void setPositionMs(long positionMs) {
        if (player != null) {
            player.seekTo(positionMs);
        }
    }

    /**
     * The duration, or the seekable window of a live stream; 0 while unknown.
     */
    public long getDurationMs() {
        long duration = player != null ? player.getDuration() : C.TIME_UNSET;
        // TIME_UNSET, returned while the length is unknown, becomes 0.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    public float getSpeed() {
        // Returned from the field, so it holds even with no player.
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
        if (player != null) {
            player.setPlaybackSpeed(speed);
        }
    }

    public int getVideoWidth() {
        return player != null ? player.getVideoSize().width : 0;
    }

    public int getVideoHeight() {
        return player != null ? player.getVideoSize().height : 0;
    }

    public List<FormatItem> getVideoFormats() {
        return getFormats(C.TRACK_TYPE_VIDEO, FormatItem.TYPE_VIDEO);
    }

    public List<FormatItem> getSubtitleFormats() {
        return getFormats(C.TRACK_TYPE_TEXT, FormatItem.TYPE_SUBTITLE);
    }

    /**
     * Collects every supported track of the type across all groups of the current tracks; the list
     * is empty before tracks are known.
     */
    private List<FormatItem> getFormats(int trackType, int itemType) {
        List<FormatItem> result = new ArrayList<>();
        if (player == null) {
            return result;
        }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) {
                continue;
            }
            for (int i = 0; i < group.length; i++) {
                if (group.isTrackSupported(i)) {
                    result.add(new FormatItem(itemType, 0, new FormatItem.MediaTrack(group.getMediaTrackGroup(), i)));
                }
            }
        }
        return result;
    }

    /**
     * Selects a track, a quality cap (a preset without a track) or subtitles off.
     */
    public void setFormat(FormatItem format) {
        if (player == null || format == null) {
            return;
        }
        // Subtitle items address text tracks; every other item is treated as video.
        int trackType = format.type == FormatItem.TYPE_SUBTITLE ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_VIDEO;
        // Earlier overrides of this type are cleared first; the type is disabled only for
        // SUBTITLE_NONE and enabled for any other item.
        TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(trackType)
                .setTrackTypeDisabled(trackType, format == FormatItem.SUBTITLE_NONE);
        if (format.track != null) {
            params.setOverrideForType(new TrackSelectionOverride(format.track.group, format.track.index));
        } else if (trackType == C.TRACK_TYPE_VIDEO) {
            if (format.maxHeight > 0) {
                params.setMaxVideoSize(Integer.MAX_VALUE, format.maxHeight);
            } else {
                params.clearVideoSizeConstraints();
            }
        }
        player.setTrackSelectionParameters(params.build());
    }

    /**
     * Each setter holds one listener and replaces the previous one; null stops the callbacks.
     */
    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnVideoEndedListener(OnVideoEndedListener listener) {
        videoEndedListener = listener;
    }

    public void setOnBufferingListener(OnBufferingListener listener) {
        bufferingListener = listener;
    }

    public void setOnFirstFrameRenderedListener(OnFirstFrameRenderedListener listener) {
        firstFrameRenderedListener = listener;
    }

    public void setOnVideoLoadedListener(OnVideoLoadedListener listener) {
        videoLoadedListener = listener;
    }
}
