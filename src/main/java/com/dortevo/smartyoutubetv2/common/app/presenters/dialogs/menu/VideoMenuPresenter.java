/*
 * Builds a string-list dialog for one video. The video's title is used for both the category and
 * the dialog header, and the rows pass the video to the playback presenter or the channel
 * presenter.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters.dialogs.menu;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.ChannelPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * A video's context menu as a presenter dialog: play it, open its channel.
 */
public class VideoMenuPresenter extends BasePresenter<Void> {
    private static VideoMenuPresenter sInstance;

    /**
     * Told of what a menu did to a video; action 3: removed from the playlist shown.
     */
    public interface VideoMenuCallback {
        void onItemAction(Video videoItem, int action);
    }

    private VideoMenuPresenter(Context context) {
        super(context);
    }

    public static VideoMenuPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new VideoMenuPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    public void showMenu(Video video) {
        // The context is read once here, so the row handlers use it even if another caller later
        // sets a different context.
        Context context = getContext();
        List<OptionItem> items = new ArrayList<>();
        // The first row always plays the video; its handler ignores the item it receives.
        items.add(UiOptionItem.from("Phát video", item -> PlaybackPresenter.instance(context).openVideo(video)));
        // The channel row appears only when the video has a channel id, since openChannel returns
        // without doing anything when the id is null.
        if (video.channelId != null) {
            items.add(UiOptionItem.from("Mở kênh", item -> ChannelPresenter.instance(context).openChannel(video)));
        }
        AppDialogPresenter dialog = AppDialogPresenter.instance(context);
        dialog.appendStringsCategory(video.title, items);
        // Categories are appended before showing, because showDialog takes the batch queued so
        // far.
        dialog.showDialog(video.title);
    }
}
