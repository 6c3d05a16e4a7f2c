// Stand-in for the maker's youtubeapi library: YouTube's view of the signed-in Google account,
// kept by the GoogleSignInService stand-in.
package com.dortevo.youtubeapi.service;

import com.dortevo.googleapi.oauth2.impl.GoogleSignInService;
import com.dortevo.mediaserviceinterfaces.SignInService;
import com.dortevo.mediaserviceinterfaces.oauth.Account;

public class YouTubeSignInService implements SignInService {
    private static YouTubeSignInService sInstance;

    public static synchronized YouTubeSignInService instance() {
        if (sInstance == null) {
            sInstance = new YouTubeSignInService();
        }
        return sInstance;
    }

    @Override
    public Account getSelectedAccount() {
        return GoogleSignInService.instance().getSelectedAccount();
    }
}
