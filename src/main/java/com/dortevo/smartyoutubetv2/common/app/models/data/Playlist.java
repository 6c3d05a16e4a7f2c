package com.dortevo.smartyoutubetv2.common.app.models.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The play queue: the videos played in this session, oldest first.
 */
public class Playlist {
    private static Playlist sInstance;
    private final List<Video> mVideos = new ArrayList<>();

    public static Playlist instance() {
        if (sInstance == null) {
            sInstance = new Playlist();
        }
        return sInstance;
    }

    /**
     * Appends the video, or moves it to the end when the same video id is already queued.
     */
    public void add(Video video) {
        for (int i = 0; i < mVideos.size(); i++) {
            String id = mVideos.get(i).videoId;
            if (id != null && id.equals(video.videoId)) {
                mVideos.remove(i);
                break;
            }
        }
        mVideos.add(video);
    }

    public List<Video> getAllReversed() {
        List<Video> result = new ArrayList<>(mVideos);
        Collections.reverse(result);
        return result;
    }
}
