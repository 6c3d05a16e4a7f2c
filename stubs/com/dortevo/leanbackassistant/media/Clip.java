// Stand-in for the maker's leanbackassistant library: one programme of a TV home-screen channel.
package com.dortevo.leanbackassistant.media;

public class Clip {
    private final String mTitle;
    private final String mVideoUrl;

    public Clip(String title, String description, int duration, String cardImageUrl, String bgImageUrl,
                String videoUrl, String previewVideoUrl, boolean isVideoProtected, boolean isLive,
                String category, String clipId, String contentId, int position) {
        mTitle = title;
        mVideoUrl = videoUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    /** The link the launcher opens when the programme is chosen. */
    public String getVideoUrl() {
        return mVideoUrl;
    }
}
