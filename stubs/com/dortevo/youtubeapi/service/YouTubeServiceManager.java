// Stand-in for the maker's youtubeapi library: the entry to the YouTube services, here the
// stand-ins that work on the local catalogue (YouTubeCatalogue).
package com.dortevo.youtubeapi.service;

public class YouTubeServiceManager {
    private static YouTubeServiceManager sInstance;

    public static synchronized YouTubeServiceManager instance() {
        if (sInstance == null) {
            sInstance = new YouTubeServiceManager();
        }
        return sInstance;
    }

    public YouTubeContentService getContentService() {
        return YouTubeContentService.instance();
    }

    public YouTubeMediaItemService getMediaItemService() {
        return YouTubeMediaItemService.instance();
    }

    public YouTubeCommentsService getCommentsService() {
        return YouTubeCommentsService.instance();
    }

    public YouTubeSignInService getSignInService() {
        return YouTubeSignInService.instance();
    }
}
