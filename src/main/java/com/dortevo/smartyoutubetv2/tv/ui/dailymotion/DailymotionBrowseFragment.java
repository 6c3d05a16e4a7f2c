/*
 * Shows Dailymotion content in a card grid: trending videos on start, search results of four kinds
 * (videos, channels, playlists, hashtag videos), and the videos of an opened channel or playlist.
 * Each list load calls DailymotionApiService on a new thread and posts the result to a main-thread
 * Handler, which either replaces the grid contents through updateAdapter or appends a further page
 * through addToAdapter, with mIsLoading keeping these loads from overlapping. Channel and playlist
 * results become Video cards carrying a channelId or playlistId, so onCardClick opens them for
 * browsing instead of playing them. Key listeners move D-pad focus between the search field, its
 * clear and filter buttons, the context back button and the grid, and Back leaves browsing first,
 * then search. Playback passes a queue to IptvPlayerActivity, fetching a playlist first when one
 * can be found.
 */
package com.dortevo.smartyoutubetv2.tv.ui.dailymotion;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.ViewHolderTask;
import androidx.recyclerview.widget.RecyclerView;

import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.dailymotion.DailymotionApiService;
import com.dortevo.smartyoutubetv2.common.dailymotion.DailymotionModels;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.adapter.VideoGroupObjectAdapter;
import com.dortevo.smartyoutubetv2.tv.presenter.CustomVerticalGridPresenter;
import com.dortevo.smartyoutubetv2.tv.presenter.DailymotionCardPresenter;
import com.dortevo.smartyoutubetv2.tv.ui.browse.video.GridFragmentHelper;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvPlayerActivity;
import com.dortevo.smartyoutubetv2.tv.ui.mod.fragments.GridFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Relies on GridFragment for the grid itself: getBrowseGrid, setGridPresenter, setAdapter and the
 * item click and selection listeners all come from it.
 */
public class DailymotionBrowseFragment extends GridFragment {
    private static final String TAG = "DailymotionBrowseFragment";
    /**
     * Size of every paged request. A page of exactly 30 items leaves mHasMore true, so another
     * page may be asked for; a page of 29 or fewer ends paging for that list.
     */
    private static final int PAGE_SIZE = 30;

    private VideoGroupObjectAdapter mAdapter;
    /**
     * Raw first trending page, kept so that leaving a search can show trending again without a new
     * request. Further trending pages loaded by loadMore are not added here.
     */
    private List<DailymotionModels.Video> mTrendingVideos = new ArrayList<>();
    /**
     * The list the adapter currently shows. updateAdapter swaps in a new reference and loadMore
     * appends to it; loadMore compares references to tell whether the screen has changed lists.
     */
    private List<Video> mCurrentItems = new ArrayList<>();
    /**
     * Grid contents saved when a channel or playlist is opened, put back by exitBrowsing.
     */
    private List<Video> mPreviousItems = new ArrayList<>();
    /**
     * Main-thread handler. Every result from a worker thread is posted here before it touches
     * views or fields.
     */
    private Handler mHandler;

    private View mLoadingView;
    private TextView mLoadingText;
    private View mErrorView;
    private TextView mErrorText;
    private Button mRetryButton;
    private EditText mSearchInput;
    private ImageView mSearchClear;
    private ImageView mSearchFilter;

    private View mContextBar;
    private ImageView mContextBack;
    private TextView mContextTitle;
    /**
     * True while a channel's or a playlist's videos are shown; mIsBrowsingChannel picks which of
     * the two, and mBrowseId holds that channel or playlist id.
     */
    private boolean mIsBrowsing;
    private boolean mIsBrowsingChannel;
    private String mBrowseId;

    /**
     * One flag covers every kind of load. While any first-page load or next page is running, a new
     * load returns early instead of queueing. The flag is set on the main thread and cleared in
     * posted callbacks, after both success and failure, unless the screen has been left.
     */
    private boolean mIsLoading;
    /**
     * Set when a non-empty search starts and cleared by clearSearch, an empty search or
     * loadTrending; mCurrentQuery holds the trimmed query for retries and further pages.
     */
    private boolean mIsSearchMode;
    private String mCurrentQuery;
    /**
     * Last page loaded for the current list, counting from 1; loadMore asks for the page after it.
     */
    private int mCurrentPage = 1;
    private boolean mHasMore = true;
    /**
     * Read when a search starts or pages. performSearch copies it into a local, so a change made
     * during a running search does not alter that search.
     */
    private int mSearchType = SEARCH_TYPE_VIDEO;
    private static final int SEARCH_TYPE_VIDEO = 0;
    private static final int SEARCH_TYPE_CHANNEL = 1;
    private static final int SEARCH_TYPE_PLAYLIST = 2;
    private static final int SEARCH_TYPE_HASHTAG = 3;

    /**
     * ARGB tints for the filter icon: white when searching videos, orange for any other search
     * type.
     */
    private static final int FILTER_COLOR_DEFAULT = 0xFFFFFFFF;
    private static final int FILTER_COLOR_ACTIVE = 0xFFFFA500;

    /**
     * Grid position saved in onPause, -1 until then. restoreFocus uses it only while it is still
     * inside the adapter's size.
     */
    private int mSavedGridPosition = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before anything posts to it; the load methods and showLoading and showError all
        // depend on it.
        mHandler = new Handler(Looper.getMainLooper());
        
        mSearchType = SEARCH_TYPE_VIDEO;
        DailymotionCardPresenter cardPresenter = new DailymotionCardPresenter();
        // Clicks reach onCardClick both from the card presenter's own listener and from the grid's
        // item click listener below.
        cardPresenter.setOnCardClickListener(this::onCardClick);
        mAdapter = new VideoGroupObjectAdapter(cardPresenter);
        
        mSearchType = SEARCH_TYPE_VIDEO;

        // Must run after mAdapter exists, because setupGridPresenter hands it to the grid.
        setupGridPresenter();
        setOnItemViewClickedListener((viewHolder, item, row, row2) -> {
            if (item instanceof Video) {
                onCardClick((Video) item);
            }
        });
        
        // Each newly selected card is checked against the end of the list, which is how further
        // pages are loaded.
        setOnItemViewSelectedListener((viewHolder, item, row, row2) -> {
            if (item instanceof Video && mAdapter != null) {
                checkScrollEnd((Video) item);
            }
        });
    }
    
    private void setupGridPresenter() {
        VerticalGridPresenter presenter = new CustomVerticalGridPresenter(
                R.layout.lb_vertical_grid_centered, R.id.browse_grid);
        // Column count comes from the card width resource and the user's grid scale, as worked out
        // by GridFragmentHelper.
        float scaleX = MainUIData.instance(getContext()).getVideoGridScale();
        presenter.setNumberOfColumns(GridFragmentHelper.getMaxColsNum(getContext(), R.dimen.card_width, scaleX));
        setGridPresenter(presenter);
        setAdapter(mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dailymotion_browse, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mLoadingView = view.findViewById(R.id.loading_view);
        mLoadingText = view.findViewById(R.id.loading_text);
        mErrorView = view.findViewById(R.id.error_view);
        mErrorText = view.findViewById(R.id.error_text);
        mRetryButton = view.findViewById(R.id.retry_button);
        mSearchInput = view.findViewById(R.id.dm_search_input);
        mSearchClear = view.findViewById(R.id.dm_search_clear);
        mSearchFilter = view.findViewById(R.id.dm_search_filter);
        mContextBar = view.findViewById(R.id.dm_context_bar);
        mContextBack = view.findViewById(R.id.dm_context_back);
        mContextTitle = view.findViewById(R.id.dm_context_title);
        
        // Retry repeats whichever load matches the current state; see retryLastAction.
        mRetryButton.setOnClickListener(v -> retryLastAction());

        if (mSearchFilter != null) {
            mSearchFilter.setOnClickListener(v -> showSearchTypeDialog());
            // Left or Back moves to the search field, Down moves to the grid only when it has
            // cards; returning false leaves any other key to default handling.
            mSearchFilter.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (mSearchInput != null) {
                        mSearchInput.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (mAdapter != null && mAdapter.size() > 0) {
                        focusGrid();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mSearchInput != null) {
                        mSearchInput.requestFocus();
                        return true;
                    }
                }
                return false;
            });
            // Sets the starting tint and the matching search hint.
            updateFilterButton();
        }

        if (mContextBack != null) {
            mContextBack.setOnClickListener(v -> exitBrowsing());
            // Right enters the grid when it has cards; Back, like a click, leaves browsing.
            mContextBack.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (mAdapter != null && mAdapter.size() > 0) {
                        focusGrid();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    exitBrowsing();
                    return true;
                }
                return false;
            });
        }

        // Needs the view to exist, because it also hides title views inside this fragment's own
        // tree.
        hideParentTitleView();

        if (mSearchInput != null) {
            // Plain text without suggestions.
            mSearchInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
            mSearchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear icon shows only for non-blank text, so typing just spaces keeps it
                    // hidden.
                    String query = s.toString().trim();
                    if (mSearchClear != null) {
                        mSearchClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
            // Right goes to the clear icon when visible, otherwise to the filter. Back leaves
            // browsing first; only when not browsing does it clear a search, and otherwise it is
            // not consumed.
            mSearchInput.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (mSearchClear != null && mSearchClear.getVisibility() == View.VISIBLE) {
                        mSearchClear.requestFocus();
                        return true;
                    }
                    if (mSearchFilter != null) {
                        mSearchFilter.requestFocus();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (mAdapter != null && mAdapter.size() > 0) {
                        focusGrid();
                        return true;
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (mIsBrowsing) {
                        exitBrowsing();
                        return true;
                    }
                    if (mIsSearchMode) {
                        clearSearch();
                        return true;
                    }
                }
                return false;
            });
            // The keyboard's search action starts the search. focusGrid acts only if the grid
            // already holds cards at this moment, since results arrive later.
            mSearchInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(mSearchInput.getText().toString());
                    hideKeyboard();
                    focusGrid();
                    return true;
                }
                return false;
            });
        }

        if (mSearchClear != null) {
            mSearchClear.setOnClickListener(v -> clearSearch());
            mSearchClear.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    if (mSearchInput != null) {
                        mSearchInput.requestFocus();
                        return true;
                    }
                }
                return false;
            });
        }

        VerticalGridView browseGrid = getBrowseGrid();
        if (browseGrid != null) {
            // Lets cards draw outside the grid's bounds and padding.
            browseGrid.setClipChildren(false);
            browseGrid.setClipToPadding(false);

            // Up on the top row leaves the grid. The row test compares the selected position with
            // the column count, falling back to 5 columns: with 5 columns, position 3 is on the
            // top row and moves focus, while position 7 scrolls up inside the grid as usual.
            browseGrid.setOnKeyInterceptListener(event -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    int selectedPos = browseGrid.getSelectedPosition();
                    int numColumns = getGridPresenter() != null ? getGridPresenter().getNumberOfColumns() : 5;
                    if (selectedPos >= 0 && selectedPos < numColumns) {
                        // While browsing, the visible context back button takes focus in
                        // preference to the search field.
                        if (mIsBrowsing && mContextBack != null && mContextBack.getVisibility() == View.VISIBLE) {
                            mContextBack.requestFocus();
                        } else if (mSearchInput != null) {
                            mSearchInput.requestFocus();
                        }
                        return true;
                    }
                }
                return false;
            });
        }

        view.setFocusable(false);
        // Fallback keys for the whole screen: Search focuses the search field, Back leaves
        // browsing, then search, and any other key is left unhandled.
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                if (mSearchInput != null) {
                    mSearchInput.requestFocus();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mIsBrowsing) {
                    exitBrowsing();
                    return true;
                }
                if (mIsSearchMode) {
                    clearSearch();
                    return true;
                }
            }
            return false;
        });

        // First load of the screen.
        loadTrending();
    }

    /**
     * Called from outside when this tab is shown. It moves focus only when nothing inside this
     * fragment has it, preferring the grid when the grid has cards.
     */
    public void onTabSelected() {
        View root = getView();
        if (root == null) return;
        View focused = root.findFocus();
        if (focused == null) {
            if (mAdapter != null && mAdapter.size() > 0) {
                focusGrid();
            } else if (mSearchInput != null) {
                mSearchInput.requestFocus();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment leaves focus alone.
        if (isHidden()) return;
        restoreFocusIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();
        VerticalGridView browseGrid = getBrowseGrid();
        if (browseGrid != null) {
            // Saves the selection so restoreFocus can return to the same card.
            mSavedGridPosition = browseGrid.getSelectedPosition();
        }
    }

    /**
     * Returns true when focus is already on a grid card or has been moved to the grid or the
     * search field, and false only when neither can take it.
     */
    public boolean restoreFocus() {
        VerticalGridView browseGrid = getBrowseGrid();
        if (browseGrid != null) {
            View focusedChild = browseGrid.findFocus();
            if (focusedChild != null && focusedChild != browseGrid) {
                return true;
            }
        }
        
        if (browseGrid != null && mAdapter != null && mAdapter.size() > 0) {
            int positionToFocus = 0;
            // A saved position beyond the current list falls back to 0: with 30 cards, a saved 40
            // focuses the first card.
            if (mSavedGridPosition >= 0 && mSavedGridPosition < mAdapter.size()) {
                positionToFocus = mSavedGridPosition;
            }
            
            final int finalPos = positionToFocus;
            // The task runs once the view holder at that position exists; without a holder view,
            // focus goes to the grid itself.
            browseGrid.setSelectedPosition(finalPos, new ViewHolderTask() {
                @Override
                public void run(RecyclerView.ViewHolder holder) {
                    if (holder != null && holder.itemView != null) {
                        holder.itemView.requestFocus();
                    } else {
                        if (browseGrid != null) {
                            browseGrid.requestFocus();
                        }
                    }
                }
            });
            return true;
        }
        
        if (mSearchInput != null && mSearchInput.isFocusable()) {
            mSearchInput.requestFocus();
            return true;
        }
        
        return false;
    }

    /**
     * Cards built from channel search carry a channelId and those from playlist search a
     * playlistId. The channel check comes first, so a card with both opens the channel; any other
     * card plays.
     */
    private void onCardClick(Video video) {
        if (video == null) return;
        
        if (video.hasChannel()) {
            openChannel(video);
        } else if (video.hasPlaylist()) {
            openPlaylist(video);
        } else {
            startPlayback(video);
        }
    }

    /**
     * Radio list of the four search types with the current one checked; a choice goes to
     * setSearchType.
     */
    private void showSearchTypeDialog() {
        AppDialogPresenter dialogPresenter = AppDialogPresenter.instance(getContext());
        List<OptionItem> options = new ArrayList<>();
        options.add(UiOptionItem.from(getString(R.string.dailymotion_filter_video),
                item -> setSearchType(SEARCH_TYPE_VIDEO), mSearchType == SEARCH_TYPE_VIDEO));
        options.add(UiOptionItem.from(getString(R.string.dailymotion_filter_channel),
                item -> setSearchType(SEARCH_TYPE_CHANNEL), mSearchType == SEARCH_TYPE_CHANNEL));
        options.add(UiOptionItem.from(getString(R.string.dailymotion_filter_playlist),
                item -> setSearchType(SEARCH_TYPE_PLAYLIST), mSearchType == SEARCH_TYPE_PLAYLIST));
        options.add(UiOptionItem.from(getString(R.string.dailymotion_filter_hashtag),
                item -> setSearchType(SEARCH_TYPE_HASHTAG), mSearchType == SEARCH_TYPE_HASHTAG));
        dialogPresenter.appendRadioCategory(getString(R.string.dailymotion_filter_title), options);
        dialogPresenter.showDialog(getString(R.string.dailymotion_filter_title));
    }

    /**
     * Changing the type leaves browsing and reruns the field's text with the new type if it is not
     * blank. performSearch returns early while another load is running, so the rerun is skipped in
     * that case.
     */
    private void setSearchType(int type) {
        mSearchType = type;
        updateFilterButton();
        if (mIsBrowsing) exitBrowsing();
        if (mSearchInput != null && !TextUtils.isEmpty(mSearchInput.getText().toString().trim())) {
            performSearch(mSearchInput.getText().toString());
        }
    }

    private void updateFilterButton() {
        if (mSearchFilter != null) {
            mSearchFilter.setColorFilter(mSearchType == SEARCH_TYPE_VIDEO ? FILTER_COLOR_DEFAULT : FILTER_COLOR_ACTIVE);
            if (mSearchInput != null) {
                mSearchInput.setHint(getSearchHint());
            }
        }
    }

    /**
     * Returns a string resource id for the hint that fits the search type.
     */
    private int getSearchHint() {
        switch (mSearchType) {
            case SEARCH_TYPE_CHANNEL: return R.string.dailymotion_search_hint_channel;
            case SEARCH_TYPE_PLAYLIST: return R.string.dailymotion_search_hint_playlist;
            case SEARCH_TYPE_HASHTAG: return R.string.dailymotion_search_hint_hashtag;
            default: return R.string.dailymotion_search_hint;
        }
    }

    /**
     * Keeps the current list in mPreviousItems before loading, so exitBrowsing can show it again.
     * The card's title labels the context bar.
     */
    private void openChannel(Video video) {
        mIsBrowsing = true;
        mIsBrowsingChannel = true;
        mBrowseId = video.channelId;
        mPreviousItems = mCurrentItems;
        showContextBar(video.title);
        loadBrowsingFirstPage();
    }

    private void openPlaylist(Video video) {
        mIsBrowsing = true;
        mIsBrowsingChannel = false;
        mBrowseId = video.playlistId;
        mPreviousItems = mCurrentItems;
        showContextBar(video.title);
        loadBrowsingFirstPage();
    }

    private void showContextBar(String title) {
        if (mContextBar != null) mContextBar.setVisibility(View.VISIBLE);
        if (mContextTitle != null) mContextTitle.setText(title);
    }

    /**
     * Puts back mPreviousItems and hides the context bar. mHasMore becomes false, so the restored
     * list does not page again until a first-page load resets it; swapping mCurrentItems also
     * makes any page already in flight get dropped.
     */
    private void exitBrowsing() {
        if (!mIsBrowsing) return;
        mIsBrowsing = false;
        mBrowseId = null;
        mCurrentPage = 1;
        mHasMore = false;
        if (mContextBar != null) mContextBar.setVisibility(View.GONE);
        updateAdapter(mPreviousItems);
        focusGrid();
    }

    /**
     * Loads page 1 of the opened channel or playlist. The id and kind are copied before the thread
     * starts, and the posted result is used only if the same id is still being browsed.
     */
    private void loadBrowsingFirstPage() {
        if (mIsLoading) return;
        mIsLoading = true;
        mCurrentPage = 1;
        showLoading(true);
        showError(false, null);
        String id = mBrowseId;
        boolean isChannel = mIsBrowsingChannel;
        
        new Thread(() -> {
            try {
                List<DailymotionModels.Video> videos;
                if (isChannel) {
                    videos = DailymotionApiService.instance().getUserVideos(id, 1, PAGE_SIZE);
                } else {
                    videos = DailymotionApiService.instance().getPlaylistVideos(id, 1, PAGE_SIZE);
                }
                mHandler.post(() -> {
                    if (!isAdded()) return;
                    if (!mIsBrowsing || !TextUtils.equals(id, mBrowseId)) {
                        // Browsing was left meanwhile: release the loading state
                        showLoading(false);
                        mIsLoading = false;
                        return;
                    }
                    updateAdapter(toVideoList(videos));
                    showLoading(false);
                    mIsLoading = false;
                    // A full page of 30 allows paging; an empty page shows the no-results message,
                    // which hides the retry button.
                    mHasMore = videos.size() >= PAGE_SIZE;
                    if (videos.size() == 0) showError(true, getString(R.string.dailymotion_no_results));
                });
            } catch (Exception e) {
                mHandler.post(() -> {
                    if (!isAdded()) return;
                    showLoading(false);
                    showError(true, getString(R.string.dailymotion_error_load, e.getMessage()));
                    mIsLoading = false;
                });
            }
        }).start();
    }

    /**
     * Unlike exitBrowsing, this drops browsing state without putting mPreviousItems back. The grid
     * changes only in search mode, to the cached trending page, with no request.
     */
    private void clearSearch() {
        if (mSearchInput != null) mSearchInput.setText("");
        hideKeyboard();
        if (mIsBrowsing) {
            mIsBrowsing = false;
            mBrowseId = null;
            if (mContextBar != null) mContextBar.setVisibility(View.GONE);
        }
        if (mIsSearchMode) {
            mIsSearchMode = false;
            mCurrentQuery = null;
            mCurrentPage = 1;
            updateAdapter(toVideoList(mTrendingVideos));
        }
        focusGrid();
    }

    /**
     * Closes the soft keyboard for the search field's window, if there is a context and a keyboard
     * service.
     */
    private void hideKeyboard() {
        if (mSearchInput != null && getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        }
    }

    /**
     * Does nothing when the grid is empty, so focus stays where it is.
     */
    private void focusGrid() {
        VerticalGridView gridView = getBrowseGrid();
        if (gridView != null && mAdapter != null && mAdapter.size() > 0) {
            gridView.requestFocus();
        }
    }

    /**
     * Loads more when the selected card is within the last 10 of the list: with 30 cards, indexes
     * 20 to 29 trigger it.
     */
    private void checkScrollEnd(Video video) {
        if (mAdapter != null) {
            int size = mAdapter.size();
            int index = mAdapter.indexOf(video);
            if (index >= size - 10 && mHasMore && !mIsLoading) loadMore();
        }
    }

    /**
     * Browsing is checked first, then a search with a query, and trending is the fallback.
     */
    private void retryLastAction() {
        if (mIsBrowsing) loadBrowsingFirstPage();
        else if (mIsSearchMode && mCurrentQuery != null) performSearch(mCurrentQuery);
        else loadTrending();
    }

    /**
     * Resets search state and reloads trending from page 1. The result also refreshes the trending
     * cache used to leave a search.
     */
    private void loadTrending() {
        if (mIsLoading) return;
        mIsLoading = true;
        mIsSearchMode = false;
        mCurrentQuery = null;
        mCurrentPage = 1;
        showLoading(true);
        showError(false, null);
        new Thread(() -> {
            try {
                List<DailymotionModels.Video> videos = DailymotionApiService.instance().getTrendingVideos(1, PAGE_SIZE);
                mHandler.post(() -> {
                    mTrendingVideos = videos;
                    updateAdapter(toVideoList(videos));
                    showLoading(false);
                    mIsLoading = false;
                    mHasMore = videos.size() >= PAGE_SIZE;
                });
            } catch (Exception e) {
                mHandler.post(() -> {
                    if (!isAdded()) return;
                    showLoading(false);
                    showError(true, getString(R.string.dailymotion_error_load, e.getMessage()));
                    mIsLoading = false;
                });
            }
        }).start();
    }

    /**
     * A blank query leaves browsing and, in search mode, shows the cached trending page without a
     * request.
     */
    private void performSearch(String originalQuery) {
        String query = (originalQuery == null) ? "" : originalQuery.trim();
        if (TextUtils.isEmpty(query)) {
            if (mIsBrowsing) exitBrowsing();
            if (mIsSearchMode) {
                mIsSearchMode = false;
                mCurrentQuery = null;
                mCurrentPage = 1;
                updateAdapter(toVideoList(mTrendingVideos));
            }
            return;
        }
        // Browsing is left before the loading check, so a blank or a blocked search still closes
        // an open channel or playlist.
        if (mIsBrowsing) exitBrowsing();
        if (mIsLoading) return;
        mIsLoading = true;
        mIsSearchMode = true;
        mCurrentQuery = query;
        mCurrentPage = 1;
        showLoading(true);
        showError(false, null);
        final int searchType = mSearchType;
        new Thread(() -> {
            try {
                List<Video> allResults = new ArrayList<>();
                boolean noResults = false;
                // Each type calls its own API method and conversion. Playlist search takes only
                // the query and no page.
                if (searchType == SEARCH_TYPE_CHANNEL) {
                    List<DailymotionModels.Channel> channels = DailymotionApiService.instance().searchUsers(query, 1, PAGE_SIZE);
                    allResults.addAll(toChannelVideoList(channels));
                    // The empty check is made on the raw result list, before any conversion.
                    noResults = channels.isEmpty();
                } else if (searchType == SEARCH_TYPE_PLAYLIST) {
                    List<DailymotionModels.Playlist> playlists = DailymotionApiService.instance().searchPlaylists(query);
                    allResults.addAll(toPlaylistVideoList(playlists));
                    noResults = playlists.isEmpty();
                } else if (searchType == SEARCH_TYPE_HASHTAG) {
                    List<DailymotionModels.Video> videos = DailymotionApiService.instance().searchVideosByTag(query, 1, PAGE_SIZE);
                    allResults.addAll(toVideoList(videos));
                    noResults = videos.isEmpty();
                } else {
                    // SEARCH_TYPE_VIDEO - regular video search
                    List<DailymotionModels.Video> videos = DailymotionApiService.instance().searchVideos(query, 1, PAGE_SIZE);
                    allResults.addAll(toVideoList(videos));
                    noResults = videos.isEmpty();
                }
                final boolean finalNoResults = noResults;
                mHandler.post(() -> {
                    if (!isAdded()) return;
                    updateAdapter(allResults);
                    showLoading(false);
                    mIsLoading = false;
                    // Playlist searches never page. Other types page after a full page: 30 channel
                    // cards allow more, 12 do not.
                    mHasMore = searchType != SEARCH_TYPE_PLAYLIST && allResults.size() >= PAGE_SIZE;
                    if (finalNoResults) showError(true, getString(R.string.dailymotion_no_results));
                });
            } catch (Exception e) {
                mHandler.post(() -> {
                    if (!isAdded()) return;
                    showLoading(false);
                    showError(true, getString(R.string.dailymotion_error_search, e.getMessage()));
                    mIsLoading = false;
                });
            }
        }).start();
    }

    /**
     * Asks for the page after mCurrentPage of whichever list is shown, choosing the request from
     * the browsing and search state. The current list reference is captured so the result can be
     * matched to it.
     */
    private void loadMore() {
        if (mIsLoading || !mHasMore) return;
        mIsLoading = true;
        final int nextPage = mCurrentPage + 1;
        final List<Video> items = mCurrentItems;
        new Thread(() -> {
            try {
                List<Video> moreVideos = new ArrayList<>();
                if (mIsBrowsing) {
                    List<DailymotionModels.Video> videos;
                    if (mIsBrowsingChannel) {
                        videos = DailymotionApiService.instance().getUserVideos(mBrowseId, nextPage, PAGE_SIZE);
                    } else {
                        videos = DailymotionApiService.instance().getPlaylistVideos(mBrowseId, nextPage, PAGE_SIZE);
                    }
                    moreVideos.addAll(toVideoList(videos));
                } else if (mIsSearchMode && mCurrentQuery != null) {
                    // Playlist searches set mHasMore false, so they do not page; video and any
                    // other type use plain video search here.
                    final int searchType = mSearchType;
                    if (searchType == SEARCH_TYPE_CHANNEL) {
                        List<DailymotionModels.Channel> channels = DailymotionApiService.instance().searchUsers(mCurrentQuery, nextPage, PAGE_SIZE);
                        moreVideos.addAll(toChannelVideoList(channels));
                    } else if (searchType == SEARCH_TYPE_HASHTAG) {
                        List<DailymotionModels.Video> videos = DailymotionApiService.instance().searchVideosByTag(mCurrentQuery, nextPage, PAGE_SIZE);
                        moreVideos.addAll(toVideoList(videos));
                    } else {
                        // SEARCH_TYPE_VIDEO
                        List<DailymotionModels.Video> videos = DailymotionApiService.instance().searchVideos(mCurrentQuery, nextPage, PAGE_SIZE);
                        moreVideos.addAll(toVideoList(videos));
                    }
                } else {
                    List<DailymotionModels.Video> videos = DailymotionApiService.instance().getTrendingVideos(nextPage, PAGE_SIZE);
                    moreVideos.addAll(toVideoList(videos));
                }
                mHandler.post(() -> {
                    // A page of a list the screen has left (a cleared search, a closed channel) is dropped.
                    if (items != mCurrentItems) { mIsLoading = false; return; }
                    // The page counter moves on only when the page is accepted.
                    mCurrentPage = nextPage;
                    mCurrentItems.addAll(moreVideos);
                    addToAdapter(moreVideos);
                    mIsLoading = false;
                    mHasMore = moreVideos.size() >= PAGE_SIZE;
                });
            } catch (Exception e) {
                // A failed page only clears the flag; mHasMore stays as it was, so selecting a
                // card near the end again retries the same page.
                mHandler.post(() -> mIsLoading = false);
            }
        }).start();
    }

    /**
     * Stores the reference before filling the adapter, so later pages appended by loadMore go into
     * the same list the adapter shows.
     */
    private void updateAdapter(List<Video> videos) {
        mCurrentItems = videos;
        mAdapter.clear();
        mAdapter.add(videos);
    }

    private void addToAdapter(List<Video> videos) {
        mAdapter.add(videos);
    }

    /**
     * Each card's index sets its id, so ids restart at -1 for every converted list.
     */
    private List<Video> toVideoList(List<DailymotionModels.Video> dmVideos) {
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < dmVideos.size(); i++) videos.add(toVideo(dmVideos.get(i), i));
        return videos;
    }

    private List<Video> toChannelVideoList(List<DailymotionModels.Channel> dmChannels) {
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < dmChannels.size(); i++) videos.add(toChannelVideo(dmChannels.get(i), i));
        return videos;
    }

    private List<Video> toPlaylistVideoList(List<DailymotionModels.Playlist> dmPlaylists) {
        List<Video> videos = new ArrayList<>();
        for (int i = 0; i < dmPlaylists.size(); i++) videos.add(toPlaylistVideo(dmPlaylists.get(i), i));
        return videos;
    }

    /**
     * Maps one API video to a playable card. The id is negative, -(index + 1), so index 0 gives
     * -1. Duration is multiplied by 1000, so 125 becomes 125000 ms.
     */
    private Video toVideo(DailymotionModels.Video dmVideo, int index) {
        Video video = new Video();
        video.id = -(index + 1);
        video.title = dmVideo.title;
        video.author = dmVideo.ownerName;
        video.logoUrl = dmVideo.ownerAvatarUrl;
        video.cardImageUrl = dmVideo.thumbnail360Url;
        video.bgImageUrl = dmVideo.thumbnail360Url;
        video.videoId = dmVideo.id;
        video.durationMs = dmVideo.duration * 1000;
        video.isIptv = false;
        // The player receives the video page address built from the id, together with a fixed user
        // agent and referrer.
        video.videoUrl = "https://www.dailymotion.com/video/" + dmVideo.id;
        video.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36";
        video.referrer = "https://www.dailymotion.com/";
        // The views badge and the upload date are set only when present.
        if (dmVideo.viewsTotal > 0) video.badge = formatViews(dmVideo.viewsTotal);
        if (dmVideo.uploadDate != null) video.secondTitle = dmVideo.uploadDate;
        video.description = dmVideo.description;
        return video;
    }

    /**
     * Channel card: the title is the screen name, falling back to the username. The author is the
     * screen name, or the username with an "@" prefix, or null. It has a channelId but no video
     * URL.
     */
    private Video toChannelVideo(DailymotionModels.Channel dmChannel, int index) {
        Video video = new Video();
        video.id = -(index + 1);
        video.title = dmChannel.screenname != null ? dmChannel.screenname : dmChannel.username;
        video.author = dmChannel.screenname != null ? dmChannel.screenname : (dmChannel.username != null ? "@" + dmChannel.username : null);
        video.logoUrl = dmChannel.avatarUrl;
        video.cardImageUrl = dmChannel.avatarUrl; // Show avatar for channels
        video.bgImageUrl = dmChannel.avatarUrl;
        video.channelId = dmChannel.id;
        video.isIptv = false;
        // The badge adds a fixed suffix to the shortened video count, and the second title adds
        // one to the follower count; each is set only when its count is above 0.
        if (dmChannel.videosTotal > 0) video.badge = formatCount(dmChannel.videosTotal) + " video";
        if (dmChannel.followersTotal > 0) video.secondTitle = formatCount(dmChannel.followersTotal) + " theo dõi";
        return video;
    }

    /**
     * Playlist card: the thumbnail fills every image field, and the playlistId routes a click to
     * openPlaylist.
     */
    private Video toPlaylistVideo(DailymotionModels.Playlist dmPlaylist, int index) {
        Video video = new Video();
        video.id = -(index + 1);
        video.title = dmPlaylist.name;
        video.author = dmPlaylist.ownerName;
        video.logoUrl = dmPlaylist.thumbnailUrl;
        video.cardImageUrl = dmPlaylist.thumbnailUrl;
        video.bgImageUrl = dmPlaylist.thumbnailUrl;
        video.playlistId = dmPlaylist.id;
        video.isIptv = false;
        if (dmPlaylist.videosTotal > 0) video.badge = formatCount(dmPlaylist.videosTotal) + " video";
        return video;
    }

    /**
     * Shortens with one decimal and a fixed suffix: 1240000 gives "1.2M", 1500 gives "1.5K", and
     * 999 stays "999". Locale.US keeps the dot as the decimal separator.
     */
    private String formatViews(long views) {
        if (views >= 1_000_000) return String.format(Locale.US, "%.1fM lượt xem", views / 1_000_000.0);
        else if (views >= 1_000) return String.format(Locale.US, "%.1fK lượt xem", views / 1_000.0);
        else return views + " lượt xem";
    }

    /**
     * Same scaling as formatViews without the suffix: 2500 gives "2.5K".
     */
    private String formatCount(long count) {
        if (count >= 1_000_000) return String.format(Locale.US, "%.1fM", count / 1_000_000.0);
        else if (count >= 1_000) return String.format(Locale.US, "%.1fK", count / 1_000.0);
        else return String.valueOf(count);
    }

    /**
     * Posted, so it runs after work already queued on the main thread. The grid is hidden while
     * loading, and focus is restored once loading ends.
     */
    private void showLoading(boolean show) {
        mHandler.post(() -> {
            if (mLoadingView != null) mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show && mErrorView != null) mErrorView.setVisibility(View.GONE);
            if (getBrowseGrid() != null) getBrowseGrid().setVisibility(show ? View.GONE : View.VISIBLE);
            if (!show) restoreFocusIfNeeded();
        });
    }

    /**
     * Posts run in order, so showLoading(false) followed by showError(true) ends with the error
     * shown and the grid hidden.
     */
    private void showError(boolean show, String error) {
        mHandler.post(() -> {
            if (!isAdded()) return;
            if (mErrorView != null) mErrorView.setVisibility(show ? View.VISIBLE : View.GONE);
            if (mErrorText != null && error != null) mErrorText.setText(error);
            // Retry is hidden only for the no-results message, found by comparing its text. A null
            // error leaves the previous text in place.
            if (mRetryButton != null) mRetryButton.setVisibility(show && error != null && error.equals(getString(R.string.dailymotion_no_results)) ? View.GONE : View.VISIBLE);
            if (show && mLoadingView != null) mLoadingView.setVisibility(View.GONE);
            if (getBrowseGrid() != null) getBrowseGrid().setVisibility(show ? View.GONE : View.VISIBLE);
            if (!show) restoreFocusIfNeeded();
        });
    }

    /**
     * Leaves focus alone when a grid card or the search field already has it.
     */
    private void restoreFocusIfNeeded() {
        if (getView() == null) return;
        VerticalGridView gridView = getBrowseGrid();
        if (gridView != null) {
            View focusedChild = gridView.findFocus();
            if (focusedChild != null && focusedChild != gridView) return;
        }
        if (mSearchInput != null && mSearchInput.isFocused()) return;
        restoreFocus();
    }

    /**
     * The queue comes from the playlist being browsed, or else from a playlist link found in the
     * video's description.
     */
    private void startPlayback(Video video) {
        if (getContext() == null) return;
        
        String playlistId = null;
        if (mIsBrowsing && !mIsBrowsingChannel) {
            playlistId = mBrowseId;
        } else {
            playlistId = extractPlaylistId(video.description);
        }
        
        if (playlistId != null) {
            final String finalPlaylistId = playlistId;
            new Thread(() -> {
                try {
                    List<DailymotionModels.Video> playlistVideos = 
                            DailymotionApiService.instance().getPlaylistVideos(finalPlaylistId, 1, 100);
                    if (playlistVideos != null && !playlistVideos.isEmpty()) {
                        List<Video> videos = new ArrayList<>();
                        for (int i = 0; i < playlistVideos.size(); i++) {
                            DailymotionModels.Video dmVideo = playlistVideos.get(i);
                            Video v = new Video();
                            // Ids here run 0, 1, 2… in playlist order, unlike the negative ids of
                            // grid cards.
                            v.id = i;
                            v.title = dmVideo.title;
                            v.author = dmVideo.ownerName;
                            v.logoUrl = dmVideo.thumbnail360Url;
                            v.cardImageUrl = dmVideo.thumbnail360Url;
                            v.bgImageUrl = dmVideo.thumbnail360Url;
                            v.videoId = dmVideo.id;
                            v.isIptv = false;
                            v.videoUrl = "https://www.dailymotion.com/video/" + dmVideo.id;
                            v.userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36";
                            v.referrer = "https://www.dailymotion.com/";
                            if (dmVideo.viewsTotal > 0) v.badge = formatViews(dmVideo.viewsTotal);
                            if (dmVideo.uploadDate != null) v.secondTitle = dmVideo.uploadDate;
                            videos.add(v);
                        }
                        mHandler.post(() -> {
                            if (!isAdded()) return;
                            IptvPlayerActivity.setPlaylist(videos);
                            IptvPlayerActivity.start(getContext(), video);
                        });
                        // Skips the fallback once the playlist queue has been posted.
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to fetch playlist: " + e.getMessage());
                }
                mHandler.post(() -> {
                    if (!isAdded()) return;
                    IptvPlayerActivity.setPlaylist(mCurrentItems);
                    IptvPlayerActivity.start(getContext(), video);
                });
            }).start();
        } else {
            IptvPlayerActivity.setPlaylist(mCurrentItems);
            IptvPlayerActivity.start(getContext(), video);
        }
    }

    /**
     * Returns the first id in a dailymotion.com/playlist/ link, matched without regard to case:
     * the id starts with x followed by letters or digits, so text holding ".../playlist/x7abc"
     * gives "x7abc". Otherwise returns null.
     */
    private String extractPlaylistId(String text) {
        if (text == null || text.isEmpty()) return null;
        Pattern pattern = Pattern.compile(
            "dailymotion\\.com/playlist/(x[0-9a-z]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) return matcher.group(1);
        return null;
    }

    /**
     * Walks up the parent fragments and hides the title of the first BrowseSupportFragment it
     * finds, then hides title views inside this fragment's own views.
     */
    private void hideParentTitleView() {
        View root = getView();
        if (root == null) return;
        Fragment parentFragment = getParentFragment();
        while (parentFragment != null) {
            if (parentFragment instanceof BrowseSupportFragment) {
                ((BrowseSupportFragment) parentFragment).showTitle(false);
                break;
            }
            parentFragment = parentFragment.getParentFragment();
        }
        hideTitleViews(root);
    }

    /**
     * Hides a view whose id is android.R.id.title or whose tag text contains "title", then
     * recurses into every child, so the children of a hidden group are still checked.
     */
    private void hideTitleViews(View view) {
        if (view == null) return;
        if (view.getId() == android.R.id.title || 
            (view.getTag() != null && view.getTag().toString().contains("title"))) {
            view.setVisibility(View.GONE);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                hideTitleViews(vg.getChildAt(i));
            }
        }
    }
}
