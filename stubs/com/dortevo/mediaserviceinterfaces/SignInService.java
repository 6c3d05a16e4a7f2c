// Stand-in for the maker's mediaserviceinterfaces library: the signed-in account of a media service.
package com.dortevo.mediaserviceinterfaces;

import com.dortevo.mediaserviceinterfaces.oauth.Account;

public interface SignInService {
    /**
     * The current account, or null when signed out.
     */
    Account getSelectedAccount();
}
