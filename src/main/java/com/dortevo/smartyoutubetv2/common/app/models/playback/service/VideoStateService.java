package com.dortevo.smartyoutubetv2.common.app.models.playback.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;

/**
 * The saved playback states (position, duration, speed) of the videos, by video id, so that a
 * video opened again resumes where it was left.
 */
public class VideoStateService {
    private static final String PREFS_NAME = "video_state_service";
    private static VideoStateService sInstance;
    private final SharedPreferences mPrefs;

    public static class State {
        public final Video video;
        public final long positionMs;
        public final long durationMs;
        public final float speed;

        public State(Video video, long positionMs, long durationMs, float speed) {
            this.video = video;
            this.positionMs = positionMs;
            this.durationMs = durationMs;
            this.speed = speed;
        }
    }

    private VideoStateService(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized VideoStateService instance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoStateService(context);
        }
        return sInstance;
    }

    /**
     * Replaces the saved state of the state's video; a video without an id is not saved.
     */
    public void save(State state) {
        String videoId = state.video.videoId;
        if (videoId != null && !videoId.isEmpty()) {
            mPrefs.edit().putString(videoId, state.positionMs + "," + state.durationMs + "," + state.speed).apply();
        }
    }

    /**
     * @return the saved state, or null when the video has none
     */
    public State getByVideoId(String videoId) {
        String saved = videoId != null ? mPrefs.getString(videoId, null) : null;
        if (saved == null) {
            return null;
        }
        String[] parts = saved.split(",");
        return new State(Video.from(videoId), Long.parseLong(parts[0]), Long.parseLong(parts[1]), Float.parseFloat(parts[2]));
    }
}
