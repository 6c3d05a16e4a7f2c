/*
 * Keeps one media session for phone-mode playback, publishes its playback state and metadata to
 * the system, and keeps RemoteControlService running with the session token. Callers drive it in
 * order: updatePlayback creates and activates the session, sets metadata and starts the service;
 * updatePlaybackState then pushes frequent position, speed and duration changes; clear releases
 * everything and stops the service. System media buttons arrive through the session callback,
 * which updates the reported state at once and posts the matching action to the main thread.
 * Artwork is loaded by Glide and merged into the metadata later, but only if its URL is still
 * current.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;
import com.dortevo.smartyoutubetv2.common.prefs.PlayerTweaksData;

/**
 * Manages the MediaSessionCompat and the lifecycle of RemoteControlService.
 *
 * Media session callbacks (play, pause, next, previous, seek) are routed
 * to MediaNotificationActions on the main thread.
 */
public class AppMediaNotificationManager {
    private static final String TAG = AppMediaNotificationManager.class.getSimpleName();
    /**
     * Volatile so the double-checked locking in instance() never hands out a half-built object.
     */
    private static volatile AppMediaNotificationManager sInstance;

    private MediaSessionCompat mMediaSession;
    private MediaNotificationActions mActions;
    private Bitmap mCachedBitmap;
    /**
     * URL of the artwork last requested; it is set when a load starts, not when it finishes.
     */
    private String mCurrentArtUrl;
    private String mTitle;
    private String mAuthor;
    private boolean mIsPlaying;
    private long mPositionMs; // Current position for onPlay/onSeekTo
    private long mDurationMs; // Last known duration
    /**
     * Speed last reported to the session: 0 while paused, positive while playing; onSeekTo reuses
     * it.
     */
    private float mPlaybackSpeed = 1f;

    /**
     * Session callbacks post caller actions here so MediaNotificationActions always runs on the
     * main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public interface MediaNotificationActions {
        void onPlay();
        void onPause();
        void onSkipToNext();
        void onSkipToPrevious();
        void onSeekTo(long positionMs);
    }

    public static AppMediaNotificationManager instance() {
        if (sInstance == null) {
            synchronized (AppMediaNotificationManager.class) {
                if (sInstance == null) {
                    sInstance = new AppMediaNotificationManager();
                }
            }
        }
        return sInstance;
    }

    private AppMediaNotificationManager() {}

    /**
     * A null context or any preferences error yields false, which makes updatePlayback return
     * early.
     */
    public static boolean isPhoneMode(Context context) {
        if (context == null) return false;
        try { return GeneralData.instance(context).isPhoneMode(); } catch (Exception e) { return false; }
    }

    /**
     * On a null context or failure this yields false, so notifications count as enabled.
     */
    public static boolean isNotificationsDisabled(Context context) {
        if (context == null) return false;
        try { return PlayerTweaksData.instance(context).isPlaybackNotificationsDisabled(); } catch (Exception e) { return false; }
    }

    /**
     * Full refresh used when playback starts or the item changes; any speed set earlier is reset
     * to 1 or 0 here.
     */
    public synchronized void updatePlayback(
            Context context, Class<? extends Activity> activityClass,
            String title, String author, String thumbnailUrl, boolean isPlaying,
            long positionMs, long durationMs, MediaNotificationActions actions) {

        // A null context fails isPhoneMode, so it returns here before getApplicationContext is
        // called.
        if (!isPhoneMode(context) || isNotificationsDisabled(context)) {
            return;
        }

        this.mActions = actions;
        this.mTitle = title;
        this.mAuthor = author;
        this.mIsPlaying = isPlaying;
        this.mPositionMs = positionMs;
        this.mDurationMs = durationMs;
        this.mPlaybackSpeed = isPlaying ? 1f : 0f;

        // The application context keeps the session and the Glide request from being tied to one
        // activity's lifetime.
        Context appCtx = context.getApplicationContext();
        // Creates the session only on the first call or after clear; later calls reuse it.
        initMediaSession(appCtx);
        mMediaSession.setActive(true);
        applyPlaybackState(isPlaying, positionMs, mPlaybackSpeed);
        updateMetadata(appCtx, title, author, thumbnailUrl, durationMs);

        // A service start failure is only logged; the session stays active with its state and
        // metadata already set.
        try {
            Intent intent = new Intent(appCtx, RemoteControlService.class);
            intent.putExtra("media_session_token", mMediaSession.getSessionToken());
            if (title != null) intent.putExtra("extra_title", title);
            if (author != null) intent.putExtra("extra_author", author);
            if (activityClass != null) intent.putExtra("extra_activity_class", activityClass.getName());
            // From Android O a background app must use startForegroundService, and the service is
            // then expected to call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(appCtx, intent);
            } else {
                appCtx.startService(intent);
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to start/update RemoteControlService: %s", e.getMessage());
        }
    }

    /**
     * Real-time playback state update.
     */
    public synchronized void updatePlaybackState(boolean isPlaying, long positionMs, long durationMs, float speed) {
        // Nothing happens before updatePlayback has created a session, or after clear.
        if (mMediaSession == null) return;

        this.mIsPlaying = isPlaying;
        this.mPositionMs = positionMs;

        // Copy the existing metadata and update only the duration,
        // and only when it is a real value that actually changed.
        if (durationMs > 0 && durationMs != mDurationMs) {
            mDurationMs = durationMs;
            MediaControllerCompat controller = mMediaSession.getController();
            android.support.v4.media.MediaMetadataCompat currentMetadata = controller.getMetadata();

            android.support.v4.media.MediaMetadataCompat.Builder builder =
                currentMetadata != null ?
                new android.support.v4.media.MediaMetadataCompat.Builder(currentMetadata) :
                new android.support.v4.media.MediaMetadataCompat.Builder();

            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
            mMediaSession.setMetadata(builder.build());
        }

        // Paused state reports zero speed; playing state needs a positive speed.
        if (!isPlaying) {
            speed = 0f;
        } else if (!(speed > 0)) {
            speed = 1f;
        }
        this.mPlaybackSpeed = speed;
        applyPlaybackState(isPlaying, positionMs, speed);
    }

    /** Push a PlaybackStateCompat to the system so seek bar tracks position */
    private void applyPlaybackState(boolean isPlaying, long positionMs, float speed) {
        if (mMediaSession == null) return;
        // The system extrapolates position from the timestamp: position 10000 at speed 1.5 shows
        // 13000 two seconds later.
        int state = isPlaying
                ? PlaybackStateCompat.STATE_PLAYING
                : PlaybackStateCompat.STATE_PAUSED;
        // The action mask tells system controls which buttons to offer; negative positions are
        // clamped to 0.
        PlaybackStateCompat psc = new PlaybackStateCompat.Builder()
                .setActions(
                        PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                        | PlaybackStateCompat.ACTION_SEEK_TO
                        | PlaybackStateCompat.ACTION_REWIND
                        | PlaybackStateCompat.ACTION_FAST_FORWARD
                )
                .setState(state, positionMs >= 0 ? positionMs : 0,
                        isPlaying ? (speed > 0 ? speed : 1f) : 0f,
                        SystemClock.elapsedRealtime())
                .build();
        mMediaSession.setPlaybackState(psc);
    }

    private void initMediaSession(Context context) {
        if (mMediaSession != null) return;

        // Created once; the callback reads the fields at the time each button is pressed, not at
        // creation.
        mMediaSession = new MediaSessionCompat(context, "SuperOK_MediaSession");
        mMediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                // The state is updated before posting so the system controls reflect the press
                // without waiting for the main thread.
                applyPlaybackState(true, mPositionMs, 1f);
                // mActions is read inside the runnable, so an action posted just before clear is
                // dropped.
                mMainHandler.post(() -> { if (mActions != null) mActions.onPlay(); });
            }
            @Override
            public void onPause() {
                applyPlaybackState(false, mPositionMs, 0f);
                mMainHandler.post(() -> { if (mActions != null) mActions.onPause(); });
            }
            @Override
            public void onSkipToNext() {
                mMainHandler.post(() -> { if (mActions != null) mActions.onSkipToNext(); });
            }
            @Override
            public void onSkipToPrevious() {
                mMainHandler.post(() -> { if (mActions != null) mActions.onSkipToPrevious(); });
            }
            @Override
            public void onSeekTo(long positionMs) {
                // Seeking keeps the playing or paused state and the current speed; only the
                // position changes.
                mPositionMs = positionMs;
                applyPlaybackState(mIsPlaying, positionMs, mIsPlaying ? mPlaybackSpeed : 0f);
                mMainHandler.post(() -> { if (mActions != null) mActions.onSeekTo(positionMs); });
            }
        });
    }

    /**
     * Builds metadata from scratch, so keys from the previous item are replaced; earlier artwork
     * survives only when the URL matches mCurrentArtUrl.
     */
    private void updateMetadata(Context context, String title, String author, String thumbnailUrl, long durationMs) {
        if (mMediaSession == null) return;

        android.support.v4.media.MediaMetadataCompat.Builder builder =
            new android.support.v4.media.MediaMetadataCompat.Builder();

        if (title != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title);
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title);
        }
        if (author != null) {
            builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, author);
            // Also set DISPLAY_SUBTITLE and AUTHOR
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, author);
            builder.putString(MediaMetadataCompat.METADATA_KEY_AUTHOR, author);
        }
        if (thumbnailUrl != null) {
            // Send URI immediately; the bitmap is loaded asynchronously below
            builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, thumbnailUrl);
            // Also set DISPLAY_ICON_URI
            builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, thumbnailUrl);
        }
        if (durationMs > 0) {
            builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, durationMs);
        }
        // If the cached bitmap belongs to this URL, include it immediately
        if (mCachedBitmap != null && Helpers.equals(thumbnailUrl, mCurrentArtUrl)
                && !mCachedBitmap.isRecycled()) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mCachedBitmap);
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, mCachedBitmap);
        }
        mMediaSession.setMetadata(builder.build());

        // Async bitmap download — only fetches if URL changed
        if (thumbnailUrl != null && !Helpers.equals(thumbnailUrl, mCurrentArtUrl)) {
            // Set before the load so repeat calls with this URL don't start another request and
            // the callback can spot stale results.
            mCurrentArtUrl = thumbnailUrl;
            try {
                Glide.with(context)
                        .asBitmap()
                        .load(thumbnailUrl)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(new CustomTarget<Bitmap>(512, 512) {
                            @Override
                            public void onResourceReady(Bitmap resource,
                                                        Transition<? super Bitmap> t) {
                                // If URL A finishes loading after URL B was requested, A's bitmap
                                // is dropped here.
                                if (!Helpers.equals(thumbnailUrl, mCurrentArtUrl)) return;
                                if (mMediaSession == null) return;

                                // Cached so the next updateMetadata for the same URL can include
                                // the artwork at once.
                                mCachedBitmap = resource;
                                // Rebuild the metadata with the identifying fields and the loaded artwork.
                                MediaMetadataCompat currentMetadata = mMediaSession.getController().getMetadata();
android.support.v4.media.MediaMetadataCompat.Builder updatedBuilder = currentMetadata != null ?
                                        new android.support.v4.media.MediaMetadataCompat.Builder(currentMetadata) :
                                        new android.support.v4.media.MediaMetadataCompat.Builder();

                                // Starts from the current session metadata, so the display,
                                // author and URI keys set in updateMetadata are kept; title,
                                // artist and duration come from the latest known values.
                                if (mTitle != null) updatedBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mTitle);
                                if (mAuthor != null) updatedBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mAuthor);
                                if (mDurationMs > 0) updatedBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, mDurationMs);

                                // Add the artwork bitmap
                                updatedBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, resource);
                                updatedBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, resource);

                                mMediaSession.setMetadata(updatedBuilder.build());
                            }
                            @Override
                            public void onLoadCleared(Drawable placeholder) {}
                        });
            } catch (Exception e) {
                // Ignore load failures, the art URI is already set
            }
        }
    }

    /**
     * Drops actions first so posted callbacks do nothing, then releases the session and resets the
     * cached fields.
     */
    public synchronized void clear(Context context) {
        mActions = null;
        if (mMediaSession != null) {
            try {
                mMediaSession.setActive(false);
                mMediaSession.release();
            } catch (Exception ignored) {}
            // Nulling the field lets the next updatePlayback build a fresh session and makes
            // updatePlaybackState a no-op until then.
            mMediaSession = null;
        }
        mCachedBitmap = null;
        mCurrentArtUrl = null;
        mTitle = null;
        mAuthor = null;
        mIsPlaying = false;
        mPositionMs = 0;
        mDurationMs = 0;
        // With a null context the session is still released, but the service is left running.
        if (context != null) {
            try {
                Intent intent = new Intent(context, RemoteControlService.class);
                context.stopService(intent);
            } catch (Exception ignored) {}
        }
    }
}
