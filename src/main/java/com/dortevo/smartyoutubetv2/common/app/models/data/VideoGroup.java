package com.dortevo.smartyoutubetv2.common.app.models.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled row of videos, such as a channel tab.
 */
public class VideoGroup {
    private final int mId;
    private final String mTitle;
    private final List<Video> mVideos;

    /**
     * @param id -1 when the group has none
     */
    public VideoGroup(int id, String title, List<Video> videos) {
        mId = id;
        mTitle = title;
        mVideos = videos != null ? videos : new ArrayList<>();
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<Video> getVideos() {
        return mVideos;
    }
}
