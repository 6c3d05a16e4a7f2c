/*
 * Loads the YouTube home groups once in onCreate, off the main thread, and adds each group as a
 * ListRow of Video cards to the fragment's row adapter. Each row is paired in mLastPages with its
 * last loaded page. Selecting the row's last card takes that page out and requests the next one,
 * appending its items and storing the new page back when it has any. A click plays the video
 * through PlaybackPresenter, and onDestroy disposes the home request and every page request.
 */
package com.dortevo.smartyoutubetv2.tv.ui.browse;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.dortevo.mediaserviceinterfaces.data.MediaGroup;
import com.dortevo.mediaserviceinterfaces.data.MediaItem;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.rx.RxHelper;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.presenters.PlaybackPresenter;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.youtubeapi.service.YouTubeServiceManager;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The TV YouTube tab: the home groups of the YouTube service as rows of cards; a card plays its
 * video.
 */
public class BrowseFragment extends RowsSupportFragment {
    /**
     * Row adapter set in onCreate; rows are appended as home groups arrive.
     */
    private final ArrayObjectAdapter mRows = new ArrayObjectAdapter(new ListRowPresenter());
    /** The last page loaded into each row that may have more; none while its next page loads. */
    private final Map<Object, MediaGroup> mLastPages = new HashMap<>();
    /**
     * The home request, held so onDestroy can dispose it.
     */
    private Disposable mHomeAction;
    /**
     * Every next-page request is added here so all of them can be cancelled at once.
     */
    private final CompositeDisposable mContinueActions = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setAdapter(mRows);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) ->
                PlaybackPresenter.instance(getContext()).openVideo((Video) item));
        setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
            // Every row here is a ListRow over an ArrayObjectAdapter, since the home loader below
            // builds each row that way.
            ArrayObjectAdapter cards = (ArrayObjectAdapter) ((ListRow) row).getAdapter();
            // Reaching a row's last card loads its next page into it.
            if (item == cards.get(cards.size() - 1) && mLastPages.containsKey(row)) {
                // Removing the page before the request starts means selecting the last card again
                // while it loads asks for nothing.
                MediaGroup group = mLastPages.remove(row);
                // On failure the old page is put back, so reaching the last card again retries the
                // same request.
                mContinueActions.add(YouTubeServiceManager.instance().getContentService().continueGroupObserve(group)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(next -> {
                            for (MediaItem mediaItem : next.getMediaItems()) {
                                // Adding to the row's adapter notifies it, so the new cards appear
                                // at the row's end.
                                cards.add(Video.from(mediaItem));
                            }
                            // An empty page leaves the row out of mLastPages, so no more pages are
                            // requested for it.
                            if (!next.getMediaItems().isEmpty()) {
                                mLastPages.put(row, next);
                            }
                        }, error -> mLastPages.put(row, group)));
            }
        });
        // Results are delivered on the main thread, where the adapters are changed.
        mHomeAction = YouTubeServiceManager.instance().getContentService().getHomeObserve()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(groups -> {
                    for (MediaGroup group : groups) {
                        ArrayObjectAdapter cards = new ArrayObjectAdapter(new CardPresenter());
                        for (MediaItem mediaItem : group.getMediaItems()) {
                            cards.add(Video.from(mediaItem));
                        }
                        // The header id is the row's index at insertion; for example, the third
                        // group gets id 2.
                        ListRow row = new ListRow(new HeaderItem(mRows.size(), group.getTitle()), cards);
                        // Every home row starts out able to load more pages, until a next page
                        // comes back empty.
                        mLastPages.put(row, group);
                        mRows.add(row);
                    }
                }, error -> {
                    Log.e("BrowseFragment", "Home groups failed to load", error);
                    MessageHelpers.showMessage(getContext(), "Lỗi tải dữ liệu: " + error.getMessage());
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops the callbacks from touching the rows after the fragment is gone.
        RxHelper.disposeActions(mHomeAction);
        // A disposed CompositeDisposable also disposes any request added to it afterwards.
        mContinueActions.dispose();
    }

    public boolean restoreFocus() {
        View view = getView();
        // False when there is no view yet or the view cannot take focus.
        return view != null && view.requestFocus();
    }

    private static class CardPresenter extends Presenter {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent) {
            ImageCardView card = new ImageCardView(parent.getContext());
            card.setFocusable(true);
            card.setFocusableInTouchMode(true);
            // A fixed size in pixels, not scaled by the display density.
            card.setMainImageDimensions(313, 176);
            return new ViewHolder(card);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, Object item) {
            Video video = (Video) item;
            ImageCardView card = (ImageCardView) viewHolder.view;
            card.setTitleText(video.title);
            card.setContentText(video.author);
            Glide.with(card.getContext()).load(video.cardImageUrl).placeholder(R.drawable.grid_bg).into(card.getMainImageView());
        }

        /**
         * Clearing the image drops the recycled card's reference to its old thumbnail.
         */
        @Override
        public void onUnbindViewHolder(ViewHolder viewHolder) {
            ((ImageCardView) viewHolder.view).setMainImage(null);
        }
    }
}
