// Stand-in for the maker's mediaserviceinterfaces library: a signed-in user account.
package com.dortevo.mediaserviceinterfaces.oauth;

public interface Account {
    String getName();

    String getEmail();

    String getAvatarImageUrl();
}
