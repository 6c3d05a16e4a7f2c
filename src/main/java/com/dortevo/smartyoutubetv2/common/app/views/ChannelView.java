/*
 * Contract for a screen that shows one channel's video group, scroll position and loading state.
 */
package com.dortevo.smartyoutubetv2.common.app.views;

import com.dortevo.smartyoutubetv2.common.app.models.data.VideoGroup;

public interface ChannelView {
    void update(VideoGroup videoGroup);

    void setPosition(int index);

    void showProgressBar(boolean show);

    void clear();
}
