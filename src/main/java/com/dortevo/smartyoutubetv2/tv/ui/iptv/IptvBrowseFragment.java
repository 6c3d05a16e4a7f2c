/*
 * Shows the channels of the active M3U playlist as leanback rows of channel cards, grouped by
 * group title, with a favorites row first, an inline name filter, a source picker, a refresh
 * button and an EPG overlay for a channel. Loading runs on a worker thread that reads the M3uCache
 * or fetches the active source through M3uParser, then posts to a main-looper Handler, which turns
 * M3uSource entries into Video items in buildAndSetRows and replaces the contents of mRowsAdapter.
 * Hidden groups, hidden URLs and favorites come from IptvChannelVisibilityPrefs, and a signature
 * string of those sets lets onResume rebuild only after they change. The static sChannelList holds
 * the Videos of the group rows in display order and is passed to IptvPlayerActivity as the
 * playlist when playback starts from the EPG overlay. The Handler and rows adapter made in
 * onCreate are used by the loading and row-building steps, so onCreate must have run before them.
 */
package com.dortevo.smartyoutubetv2.tv.ui.iptv;

import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.VerticalGridView;
import androidx.leanback.widget.ViewHolderTask;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.models.data.Video;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.UiOptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.AppDialogPresenter;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.EpgSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.m3u.cache.M3uCache;
import com.dortevo.smartyoutubetv2.common.m3u.models.M3uSource;
import com.dortevo.smartyoutubetv2.common.m3u.parser.CatchupUrlBuilder;
import com.dortevo.smartyoutubetv2.common.m3u.parser.M3uParser;
import com.dortevo.smartyoutubetv2.common.prefs.IptvChannelVisibilityPrefs;
import com.dortevo.smartyoutubetv2.common.prefs.IptvFavoritesStore;
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager;
import com.dortevo.smartyoutubetv2.tv.presenter.ChannelCardPresenter;
import com.dortevo.smartyoutubetv2.tv.presenter.CustomListRowPresenter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class IptvBrowseFragment extends Fragment {
    private static final String TAG = IptvBrowseFragment.class.getSimpleName();
    /**
     * Videos of the group rows in row-then-position order, refilled on each rebuild or filter. It
     * is static, so IptvPlayerActivity.setPlaylist receives the same objects the browse rows show.
     * Items of the favorites row are not added here.
     */
    public static List<Video> sChannelList = new ArrayList<>();
    /**
     * Public flag that, when true, makes onResume or onTabSelected reset it to false and call
     * refresh, which clears the cache and forces a fetch of the active source.
     */
    public static boolean sSourceChanged = false;

    private VerticalGridView mGridView;
    private ArrayObjectAdapter mRowsAdapter;
    private Handler mHandler;
    private View mLoadingView;
    private TextView mLoadingText;
    /**
     * True once a channel list has been applied. While false, loadChannelsData shows the loading
     * view and a load failure goes to the error text instead of a toast, and filtering and
     * refreshRows do nothing.
     */
    private boolean mChannelsLoaded = false;
    /**
     * Concatenated hidden groups, hidden URLs and favorite URLs as of the last build or in-place
     * row edit; onResume compares it with a fresh value to decide whether to rebuild.
     */
    private String mRowsSignature = null;
    /**
     * Full channel list of the last successful load, hidden channels included. It feeds rebuilds,
     * filtering and the count comparison in loadChannelsData, and is always stored as a new
     * ArrayList.
     */
    private List<M3uSource> mCachedChannels;

    /**
     * Row index and card index saved in onPause and read by restoreFocus; -1 means nothing saved,
     * which restoreFocus treats as index 0.
     */
    private int mSavedGridPosition = -1;
    private int mSavedCardPosition = -1;

    /**
     * True while the search box holds a non-empty query; BACK then clears the search instead of
     * being passed on.
     */
    private boolean mIsFiltered = false;
    private String mCurrentFilter = "";

    /**
     * Blocks refreshSources from starting again while the spin animation runs; showLoading(false)
     * resets it.
     */
    private boolean mRefreshing = false;
    private ObjectAnimator mRefreshAnimator;

    /**
     * True between showEpgOverlay and hideEpgOverlay; handleKeyDown and both EpgManager callbacks
     * check it before acting.
     */
    private boolean mEpgOverlayVisible = false;
    private boolean mEpgOverlayTriggered = false;
    /**
     * Display format from EpgManager, used here only to format program times in log output.
     */
    private SimpleDateFormat mEpgTimeFormat = EpgManager.INSTANCE.getDisplayFormat();

    private FrameLayout mEpgOverlay;
    private ImageView mEpgLogo;
    private TextView mEpgChannelName;
    private TextView mEpgCatchupHint;
    private TextView mEpgCurrentInfo;
    private RecyclerView mEpgList;
    private EpgBrowseAdapter mEpgAdapter;
    /**
     * Channel the overlay currently shows. The EPG adapter's click callback reads this field at
     * click time, and hideEpgOverlay clears it so late EPG callbacks stop redrawing.
     */
    private Video mEpgCurrentChannel;

    /**
     * Next Video id handed out by toVideo. It is reset to 0 before each rebuild, so ids run 0, 1,
     * 2 in order of the channels that are converted, and a channel's id changes when channels
     * before it are hidden or filtered out.
     */
    private int mChannelIdCounter = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound to the main looper, so worker threads hand results to view code through posts on
        // this Handler.
        mHandler = new Handler(Looper.getMainLooper());
        // Made once per fragment instance; onViewCreated wraps this same adapter, so rows already
        // built are shown again when the view is recreated.
        mRowsAdapter = new ArrayObjectAdapter(new CustomListRowPresenter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment skips refresh and focus work here; onTabSelected covers a pending
        // source change or a first load when the tab is shown.
        if (isHidden()) return;
        if (sSourceChanged) {
            sSourceChanged = false;
            refresh();
            return;
        }
        // Check if visibility prefs changed while we were away — only rebuild rows if needed
        if (mCachedChannels != null && mChannelsLoaded) {
            // Example: hiding a group in settings changes the first part of the signature, so the
            // rows are rebuilt from mCachedChannels without any fetch; an unchanged signature
            // leaves rows and focus untouched.
            String currentSig = computeRowsSignature();
            if (!currentSig.equals(mRowsSignature)) {
                mRowsSignature = currentSig;
                // The counter and the shared playlist are reset first because buildAndSetRows
                // assigns ids from the counter and appends to sChannelList.
                mChannelIdCounter = 0;
                sChannelList.clear();
                buildAndSetRows(mCachedChannels);
            }
        }
        // Only restore focus if nothing is currently focused inside this fragment's grid
        if (mGridView != null) {
            android.view.View current = mGridView.findFocus();
            // findFocus returns the grid itself when it holds focus with no focused child; that
            // still counts as no focus, so focus is restored.
            boolean gridHasFocus = (current != null && current != mGridView);
            if (!gridHasFocus) {
                restoreFocus();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Save current focus position before the fragment is hidden
        if (mGridView != null) {
            // Read here so restoreFocus can return to the same row and card. The card index is
            // updated only when that row's view holder is still bound; otherwise the earlier value
            // stays.
            mSavedGridPosition = mGridView.getSelectedPosition();
            RecyclerView.ViewHolder vh = mGridView.findViewHolderForAdapterPosition(mSavedGridPosition);
            if (vh != null) {
                HorizontalGridView cards = findHorizontalGridView(vh.itemView);
                if (cards != null) {
                    mSavedCardPosition = cards.getSelectedPosition();
                }
            }
        }
    }

    /**
     * Returns true when focus is already inside the grid or a focus request was issued, and false
     * only when there are no rows and neither the search box nor the source button is focusable.
     */
    public boolean restoreFocus() {
        if (mGridView == null) return false;
        // Check if already has focus anywhere (including search bar)
        View currentFocus = mGridView.findFocus();
        if (currentFocus != null && currentFocus != mGridView) {
            return true;
        }
        if (mRowsAdapter == null || mRowsAdapter.size() == 0) {
            // If no rows, try to focus on search/source buttons
            if (mSearchInput != null && mSearchInput.isFocusable()) {
                mSearchInput.requestFocus();
                return true;
            }
            if (mSourceButton != null && mSourceButton.isFocusable()) {
                mSourceButton.requestFocus();
                return true;
            }
            return false;
        }
        // Allow descendant focus so child card views can take focus
        mGridView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // A saved row is used only while still in range: with 5 rows a saved 7 falls back to row
        // 0, as does an unsaved -1.
        int targetRow = (mSavedGridPosition >= 0 && mSavedGridPosition < mRowsAdapter.size())
                ? mSavedGridPosition : 0;
        // Only the sign is checked here; the upper bound is checked inside the task against that
        // row's item count, so a saved card 9 in a row of 4 becomes card 0.
        int targetCard = (mSavedCardPosition >= 0) ? mSavedCardPosition : 0;
        // The ViewHolderTask runs once the target row's holder is available, so the card lookup
        // below happens after the row is bound.
        mGridView.setSelectedPosition(targetRow, new ViewHolderTask() {
            @Override
            public void run(RecyclerView.ViewHolder holder) {
                if (holder == null || holder.itemView == null) return;
                HorizontalGridView cardsInRow = findHorizontalGridView(holder.itemView);
                if (cardsInRow != null) {
                    // Set selection first so layout manager assigns position to cards
                    int cardPos = (targetCard >= 0 && cardsInRow.getAdapter() != null
                            && targetCard < cardsInRow.getAdapter().getItemCount())
                            ? targetCard : 0;
                    cardsInRow.setSelectedPosition(cardPos);
                    // findViewByPosition returns null when the card is not laid out yet; focus
                    // then goes to the row's grid, which focuses its selected child.
                    View cardView = cardsInRow.getLayoutManager() != null
                            ? cardsInRow.getLayoutManager().findViewByPosition(cardPos) : null;
                    if (cardView != null && cardView.isFocusable()) {
                        cardView.requestFocus();
                    } else {
                        cardsInRow.requestFocus();
                    }
                } else {
                    holder.itemView.requestFocus();
                }
            }
        });
        return true;
    }

    /**
     * Finds the card strip of a row view: the view itself, then the descendant with id
     * row_content, then the first direct child that is a HorizontalGridView. Returns null
     * otherwise, which callers treat as a row without cards.
     */
    private HorizontalGridView findHorizontalGridView(View row) {
        if (row == null) return null;
        if (row instanceof HorizontalGridView) {
            return (HorizontalGridView) row;
        }
        if (row instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) row;
            // Try by ID first
            View byId = vg.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.row_content);
            if (byId instanceof HorizontalGridView) {
                return (HorizontalGridView) byId;
            }
            // Fallback: search direct children
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                if (child instanceof HorizontalGridView) {
                    return (HorizontalGridView) child;
                }
            }
        }
        return null;
    }

    /**
     * Built from the toString of the three sets joined with pipes, so changing any hidden group,
     * hidden URL or favorite gives a different string from the one stored in mRowsSignature.
     */
    private String computeRowsSignature() {
        IptvChannelVisibilityPrefs prefs = IptvChannelVisibilityPrefs.instance(getContext());
        return prefs.getHiddenGroupNames() + "|" + prefs.getHiddenChannelUrls() + "|" + prefs.getFavoriteChannelUrls();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(com.dortevo.smartyoutubetv2.tv.R.layout.fragment_iptv_browse, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLoadingView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.loading_view);
        mLoadingText = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.loading_text);
        mGridView = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.browse_grid);

        // ItemBridgeAdapter binds each ListRow through CustomListRowPresenter; because
        // mRowsAdapter outlives the view, a recreated view shows the existing rows.
        ItemBridgeAdapter gridAdapter = new ItemBridgeAdapter(mRowsAdapter);
        mGridView.setAdapter(gridAdapter);

        mSearchBarRow = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.iptv_search_bar_row);
        mSearchInput = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.iptv_search_input);
        mSearchClear = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.iptv_search_clear);

        // When on Row 0 and pressing DPAD_UP, move to search input
        mGridView.setOnKeyInterceptListener(event -> {
            // Only a key-down of DPAD_UP on row 0 is consumed; other rows and keys return false so
            // the grid moves focus normally.
            if (event.getAction() == android.view.KeyEvent.ACTION_DOWN
                    && event.getKeyCode() == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                int rowSelected = mGridView.getSelectedPosition();
                if (rowSelected == 0 && mSearchInput != null) {
                    mSearchInput.requestFocus();
                    return true;
                }
            }
            return false;
        });

        // Setup search bar
        if (mSearchInput != null) {
            mSearchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The filter runs on every keystroke; trimming means a query of only spaces
                    // counts as empty and restores the full rows.
                    String query = s.toString().trim();
                    mCurrentFilter = query;
                    if (mSearchClear != null) {
                        mSearchClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    performInlineFilter(query);
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });

            // Search box navigation: RIGHT goes to the source button, DOWN goes to the grid only
            // when rows exist, BACK clears an active filter. Other keys return false and reach the
            // EditText.
            mSearchInput.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                        if (mSourceButton != null) {
                            mSourceButton.requestFocus();
                            return true;
                        }
                    }
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                        if (mGridView != null && mRowsAdapter.size() > 0) {
                            mGridView.requestFocus();
                            return true;
                        }
                    }
                    if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                        if (mIsFiltered) {
                            clearSearch();
                            return true;
                        }
                    }
                }
                return false;
            });

            // The IME search action only hides the keyboard and moves into the grid when rows
            // exist, because the TextWatcher has already applied the filter.
            mSearchInput.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    if (mGridView != null && mRowsAdapter.size() > 0) {
                        mGridView.requestFocus();
                    }
                    return true;
                }
                return false;
            });
        }

        if (mSearchClear != null) {
            mSearchClear.setOnClickListener(v -> clearSearch());
        }

        // Setup source selector with focus animation
        mSourceButton = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.iptv_source_btn);
        mSourceSpinner = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.source_switch_spinner);
        if (mSourceButton != null) {
            mSourceButton.setOnClickListener(v -> showSourceSelectorDialog());
            // LEFT and RIGHT walk the header bar in order: search box, source button, refresh
            // button.
            mSourceButton.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && mSearchInput != null) {
                        mSearchInput.requestFocus();
                        return true;
                    }
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT && mRefreshButton != null) {
                        mRefreshButton.requestFocus();
                        return true;
                    }
                }
                return false;
            });
            mSourceButton.setOnFocusChangeListener((v, hasFocus) -> {
                // The focused button grows by 18 percent over 120 ms and switches its tint;
                // bringToFront keeps the enlarged button drawn above its neighbours.
                float scale = hasFocus ? 1.18f : 1.0f;
                v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
                mSourceButton.setColorFilter(hasFocus ? 0xFFFFA500 : 0xFFFFFFFF);
                if (hasFocus) {
                    v.bringToFront();
                }
            });
        }

        // Setup refresh button with animation
        mRefreshButton = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.iptv_refresh_btn);
        if (mRefreshButton != null) {
            // Goes through refreshSources rather than refresh, so the spin animation, the toast
            // and the re-entry guard come with the reload.
            mRefreshButton.setOnClickListener(v -> refreshSources());
            mRefreshButton.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
                    if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && mSourceButton != null) {
                        mSourceButton.requestFocus();
                        return true;
                    }
                }
                return false;
            });
            mRefreshButton.setOnFocusChangeListener((v, hasFocus) -> {
                float scale = hasFocus ? 1.18f : 1.0f;
                v.animate().scaleX(scale).scaleY(scale).setDuration(120).start();
                mRefreshButton.setColorFilter(hasFocus ? 0xFFFFA500 : 0xFFFFFFFF);
                if (hasFocus) {
                    v.bringToFront();
                }
            });
        }

        // Setup inline EPG overlay
        initEpgOverlay(view);

        // The root view is not focusable; its key listener forwards key-downs to handleKeyDown,
        // which is also public for callers outside the fragment.
        view.setFocusable(false);
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return handleKeyDown(keyCode, event);
            }
            return false;
        });

        // Try to load channels
        if (!mChannelsLoaded) {
            // Only loads when nothing is loaded yet; a recreated view with mChannelsLoaded true
            // reuses the rows already in mRowsAdapter.
            loadChannelsData(false);
        }
    }

    /**
     * Returns true when the key was consumed. With the EPG overlay open, only BACK and LEFT are
     * taken and they close it; any other key returns false so the EPG list handles it. Otherwise
     * SEARCH focuses the search box and BACK clears an active filter.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        // If EPG overlay is visible, handle its navigation keys
        if (mEpgOverlayVisible) {
            Log.d(TAG, "handleKeyDown: EPG overlay visible, keyCode=" + keyCode);
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                Log.d(TAG, "handleKeyDown: closing EPG overlay via BACK/LEFT");
                hideEpgOverlay();
                return true;
            }
            // Let EPG list handle its own focus/scroll
            return false;
        }

        // SEARCH key focuses the search box
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            if (mSearchInput != null) mSearchInput.requestFocus();
            return true;
        }
        // BACK key clears search if filtered
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsFiltered) {
            clearSearch();
            return true;
        }

        return false;
    }

    /**
     * Walks up from the focused view checking each tag for a Video, stopping at the view whose
     * parent is a RecyclerView, which is not checked, so the search stays inside one card or row.
     * Returns null when the grid has no focused view or no checked tag holds a Video.
     */
    private Video findFocusedChannel() {
        if (mGridView == null) {
            Log.d(TAG, "findFocusedChannel: mGridView is null");
            return null;
        }
        View focused = mGridView.findFocus();
        if (focused == null) {
            Log.d(TAG, "findFocusedChannel: no focused view in grid");
            return null;
        }
        Log.d(TAG, "findFocusedChannel: focused view class=" + focused.getClass().getSimpleName());
        // Traverse up from focused view to find a ViewHolder's tag containing Video
        View current = focused;
        while (current != null && !(current.getParent() instanceof RecyclerView)) {
            Object tag = current.getTag();
            if (tag instanceof Video) {
                Video v = (Video) tag;
                Log.d(TAG, "findFocusedChannel: found Video=" + v.title);
                return v;
            }
            current = (View) current.getParent();
        }
        // Also check the focused view itself
        Object tag = focused.getTag();
        // Covers a focused view whose parent is already a RecyclerView, for which the loop above
        // does not run.
        if (tag instanceof Video) {
            Video v = (Video) tag;
            Log.d(TAG, "findFocusedChannel: found Video on focused view=" + v.title);
            return v;
        }
        Log.d(TAG, "findFocusedChannel: no Video tag found on focused view hierarchy");
        return null;
    }

    /**
     * Runs when the tab is shown: a pending source change forces a full refresh, otherwise a first
     * load starts if nothing is loaded. The mHandler check skips both before onCreate has run.
     */
    public void onTabSelected() {
        // A source switched in the settings while this tab was hidden (onResume does not run then).
        if (mHandler != null && sSourceChanged) {
            sSourceChanged = false;
            refresh();
        } else if (mHandler != null && !mChannelsLoaded) {
            loadChannelsData(false);
        }
    }

    /**
     * Clears the cache and the in-memory list, then fetches with forceRefresh. With
     * mCachedChannels null the result is always applied through updateChannelList, and
     * mChannelsLoaded false makes loadChannelsData show the loading view.
     */
    public void refresh() {
        if (mHandler == null) return;
        // Clear source cache and force reload
        M3uCache cache = getM3uCache();
        if (cache != null) {
            cache.clearCache();
        }
        mCachedChannels = null;
        mChannelsLoaded = false;
        loadChannelsData(true);
    }

    private void refreshSources() {
        // Ignored while a refresh is running or when the fragment has no context.
        if (mRefreshing || getContext() == null) return;
        mRefreshing = true;

        // Start rotation animation on the refresh icon
        if (mRefreshButton != null) {
            // Rotates the icon from 0 to 360 degrees every 800 ms with linear timing, repeating
            // until showLoading(false) cancels it and resets the rotation.
            mRefreshAnimator = ObjectAnimator.ofFloat(mRefreshButton, "rotation", 0f, 360f);
            mRefreshAnimator.setDuration(800);
            mRefreshAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            mRefreshAnimator.setInterpolator(new LinearInterpolator());
            mRefreshAnimator.start();
        }

        Toast.makeText(getContext(), getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_refresh_sources) + "...",
                Toast.LENGTH_SHORT).show();
        refresh();
    }

    /**
     * Builds a new M3uCache on the activity for each call; returns null once the fragment is
     * detached, and callers skip cache steps then.
     */
    private M3uCache getM3uCache() {
        FragmentActivity activity = getActivity();
        if (activity == null) return null;
        return new M3uCache(activity);
    }

    /**
     * Header bar views bound in onViewCreated; a field stays null when the layout has no view with
     * that id, and uses check for null.
     */
    private ImageButton mSourceButton;
    private ProgressBar mSourceSpinner;
    private View mSearchBarRow;
    private EditText mSearchInput;
    private ImageView mSearchClear;
    private ImageButton mRefreshButton;

    /**
     * Builds a dialog with one radio option per configured source, the active index checked, plus
     * a button that opens the EPG settings. Choosing a source closes the dialog and calls
     * switchToSource with its list index; with no sources a single option with an empty action is
     * shown.
     */
    private void showSourceSelectorDialog() {
        if (getContext() == null) return;
        Context context = getContext();
        M3uSourceManager manager = M3uSourceManager.instance(context);
        List<M3uSourceManager.M3uSourceItem> sources = manager.getSources();

        AppDialogPresenter settingsPresenter = AppDialogPresenter.instance(context);
        List<OptionItem> radioOptions = new ArrayList<>();

        if (sources.isEmpty()) {
            radioOptions.add(UiOptionItem.from(
                    getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_no_sources),
                    option -> { }));
        } else {
            for (int i = 0; i < sources.size(); i++) {
                M3uSourceManager.M3uSourceItem src = sources.get(i);
                // The label prefix differs for local files and remote URLs.
                String label = src.isLocalFile
                        ? "\uD83D\uDCC2 " + src.name
                        : "\uD83C\uDF10 " + src.name;
                // Copied to a final local so the option lambda captures this iteration's index.
                final int index = i;
                radioOptions.add(UiOptionItem.from(label, src.url,
                        option -> {
                    settingsPresenter.closeDialog();
                    switchToSource(index, src);
                }, i == manager.getActiveSourceIndex()));
            }
        }
        settingsPresenter.appendRadioCategory(getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_select_source), radioOptions);

        // EPG Settings button
        settingsPresenter.appendSingleButton(UiOptionItem.from(
                "\uD83D\uDCC5 Quản lý Lịch phát sóng (EPG)",
                option -> {
                    settingsPresenter.closeDialog();
                    EpgSettingsPresenter.instance(getContext()).show();
                }));

        settingsPresenter.showDialog(getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_select_source));
    }

    /**
     * Makes the item active, clears the cache and fetches the item on a new thread while a
     * non-cancelable progress dialog and the spinner block input. Results are applied on the main
     * thread through mHandler; an empty result or an exception only shows a toast, so the rows
     * already shown stay.
     */
    private void switchToSource(int index, M3uSourceManager.M3uSourceItem item) {
        if (getContext() == null) return;
        final Context context = getContext();

        // Set as active source
        M3uSourceManager manager = M3uSourceManager.instance(context);
        manager.setActiveSource(index);

        // Clear old cache
        M3uCache cache = getM3uCache();
        if (cache != null) {
            cache.clearCache();
        }

        // Show switching spinner
        setSourceSwitching(true);

        // Show progress dialog (blocks user until done)
        ProgressDialog dlg = new ProgressDialog(context);
        dlg.setMessage("Đang đổi nguồn: " + item.name + "...");
        dlg.setCancelable(false);
        dlg.setIndeterminate(true);
        dlg.show();

        // Fetch in background thread
        new Thread(() -> {
            try {
                // fetchFromSource runs on this worker thread because it reads from the network, a
                // file or a content stream.
                List<M3uSource> channels = fetchFromSource(context, item);
                mHandler.post(() -> {
                    dlg.dismiss();
                    setSourceSwitching(false);
                    if (channels != null && !channels.isEmpty()) {
                        for (M3uSource ch : channels) {
                            // Each channel is tagged with the source URL before caching; toVideo
                            // copies it into playlistUrl, which favorite matching and catchup
                            // copies rely on.
                            ch.setPlaylistSource(item.url);
                        }
                        if (cache != null) {
                            cache.saveChannels(channels);
                        }
                        // Stored as a new list so later changes to channels do not alter
                        // mCachedChannels.
                        mCachedChannels = new ArrayList<>(channels);
                        mChannelsLoaded = true;
                        showLoading(false);
                        // Always a full rebuild here, unlike the count comparison loadChannelsData
                        // makes.
                        updateChannelList(channels);
                        Toast.makeText(context,
                                context.getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_source_selected, item.name),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context,
                                context.getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_load_failed),
                                Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception e) {
                mHandler.post(() -> {
                    dlg.dismiss();
                    setSourceSwitching(false);
                    // A null exception message is replaced with a fixed text before it is shown.
                    String errMsg = "Lỗi: " + (e.getMessage() != null ? e.getMessage() : "không xác định");
                    Toast.makeText(context,
                            context.getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_load_failed) + "\n" + errMsg,
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * The spinner takes the source button's place while switching and the button returns when
     * done.
     */
    private void setSourceSwitching(boolean switching) {
        if (mSourceButton != null) {
            mSourceButton.setVisibility(switching ? View.GONE : View.VISIBLE);
        }
        if (mSourceSpinner != null) {
            mSourceSpinner.setVisibility(switching ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the loading view on first load, then on a worker thread reads a valid cache unless
     * forced, otherwise fetches the active source and falls back to the cache on failure. Failures
     * post a toast when rows exist and the error text otherwise. On success the rows are rebuilt
     * unless the list size is unchanged and silentUpdate finds the content equal.
     */
    private void loadChannelsData(boolean forceRefresh) {
        if (!mChannelsLoaded) {
            showLoading(true);
        }
        new Thread(() -> {
            Context activity = getActivity();
            // If the fragment is detached before the thread runs, nothing is posted from this
            // thread.
            if (activity == null) return;
            M3uCache cache = getM3uCache();

            // Try cache first (unless force refresh)
            List<M3uSource> channels = null;
            // isCacheValid gates this first read, and a forced refresh skips it entirely.
            if (!forceRefresh && cache != null && cache.isCacheValid()) {
                channels = cache.loadChannels();
            }

            // If no cache or force refresh, fetch from the active source
            if (channels == null || channels.isEmpty() || forceRefresh) {
                // An empty cached list counts as no cache, so a fetch follows as it would for a
                // missing cache.
                M3uSourceManager.M3uSourceItem src = M3uSourceManager.instance(activity).getActiveSource();
                if (src == null) {
                    mHandler.post(() -> {
                        showLoading(false);
                        if (!mChannelsLoaded) {
                            showError(activity.getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_no_sources_configured));
                        }
                    });
                    return;
                }
                // Collects one line per failure: the source name, or its URL when nameless, then
                // the message. The text ends up in the error toast or error text.
                StringBuilder errors = new StringBuilder();
                try {
                    List<M3uSource> parsed = fetchFromSource(activity, src);
                    if (parsed != null && !parsed.isEmpty()) {
                        for (M3uSource ch : parsed) {
                            ch.setPlaylistSource(src.url);
                        }
                        if (cache != null) {
                            cache.saveChannels(parsed);
                        }
                        channels = parsed;
                    }
                } catch (Exception e) {
                    errors.append(src.name != null ? src.name : src.url).append(": ")
                          .append(e.getMessage() != null ? e.getMessage() : "không xác định").append("\n");
                }

                // Fall back to cache if fetching failed
                if ((channels == null || channels.isEmpty()) && cache != null) {
                    // Reached on a failed or empty fetch. This read does not check isCacheValid,
                    // so an expired cache is still shown rather than an error.
                    channels = cache.loadChannels();
                }

                if (channels == null || channels.isEmpty()) {
                    final String errText = errors.toString();
                    mHandler.post(() -> {
                        showLoading(false);
                        // With rows already shown, the error goes to a toast and the old rows
                        // stay; on first load it replaces the loading text.
                        if (mChannelsLoaded) {
                            // Keep existing channels, just show error toast
                            Toast.makeText(activity,
                                    activity.getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_load_failed) + "\n" + errText,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            showError(activity.getString(com.dortevo.smartyoutubetv2.tv.R.string.iptv_load_failed) + "\n" + errText);
                        }
                    });
                    return;
                }
            }

            final List<M3uSource> result = channels;
            mHandler.post(() -> {
                // Check if we need to refresh: compare with cached channels
                final boolean isRefresh = mCachedChannels != null;
                final int oldCount = isRefresh ? mCachedChannels.size() : 0;
                final int newCount = result.size();
                showLoading(false);
                if (!isRefresh || oldCount != newCount) {
                    updateChannelList(result);
                } else {
                    // Same count — check if content actually changed to avoid unnecessary rebuild
                    silentUpdate(result);
                }
                // Updated only after the rebuild decision, so silentUpdate compares against the
                // previous list.
                mCachedChannels = new ArrayList<>(result);
                mChannelsLoaded = true;
            });
        }).start();
    }

    /**
     * Local items with a content scheme open through the ContentResolver, other local items treat
     * url as a file path, and remote items pass the URL to M3uParser. try-with-resources closes
     * the stream whether parsing returns or throws, and an IOException reaches the caller.
     */
    private List<M3uSource> fetchFromSource(Context context, M3uSourceManager.M3uSourceItem src)
            throws IOException {
        if (src.isLocalFile) {
            Uri uri = Uri.parse(src.url);
            if ("content".equals(uri.getScheme())) {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    return M3uParser.fetchChannels(in);
                }
            } else {
                try (FileInputStream fis = new FileInputStream(src.url)) {
                    return M3uParser.fetchChannels(fis);
                }
            }
        } else {
            return M3uParser.fetchChannels(src.url);
        }
    }

    /**
     * Full rebuild: the counter and shared playlist reset first because buildAndSetRows assigns
     * ids from one and appends to the other.
     */
    private void updateChannelList(List<M3uSource> channels) {
        mChannelIdCounter = 0;
        sChannelList.clear();
        buildAndSetRows(channels);
    }

    /**
     * Skips the rebuild when mCachedChannels matches channel by channel, so bound cards and focus
     * stay as they are for an unchanged playlist.
     */
    private void silentUpdate(List<M3uSource> channels) {
        // Compare with existing to skip unnecessary rebuild
        if (mCachedChannels != null && channelSignatureEq(mCachedChannels, channels)) {
            return;
        }
        mChannelIdCounter = 0;
        sChannelList.clear();
        buildAndSetRows(channels);
    }

    /**
     * Turns the channel list into rows in three passes: visible channels become Videos keyed by
     * URL and by id, visible channels are grouped by title in first-seen order, and the favorites
     * row is resolved from the favorite keys. It then saves favorites to IptvFavoritesStore and
     * stores the new signature. Rows are built on the calling thread and posted to mRowsAdapter
     * through mHandler, which also swaps the loading view for the main content. Callers reset
     * mChannelIdCounter and sChannelList first.
     */
    private void buildAndSetRows(List<M3uSource> channels) {
        IptvChannelVisibilityPrefs visibilityPrefs = IptvChannelVisibilityPrefs.instance(getContext());
        Set<String> hiddenGroups = visibilityPrefs.getHiddenGroupNames();
        Set<String> hiddenUrls = visibilityPrefs.getHiddenChannelUrls();
        Set<String> favoriteUrls = visibilityPrefs.getFavoriteChannelUrls();

        // Build Video map from channels (for O(1) lookup by url)
        Map<String, Video> videoByUrl = new LinkedHashMap<>();
        // When channels share a URL, videoByUrl keeps only the last Video and both group entries
        // show that one, while videoById keeps each. Channels with a null URL are only in
        // videoById, so they can appear in favorites by id but not in group rows.
        Map<Integer, Video> videoById = new HashMap<>();
        for (M3uSource ch : channels) {
            String group = ch.getGroupTitle();
            // Missing or empty group titles fall into the group "Khác", both for the hidden-group
            // check and for the row header.
            if (group == null || group.isEmpty()) group = "Khác";
            boolean groupHidden = hiddenGroups.contains(group);
            boolean channelHidden = ch.getUrl() != null && hiddenUrls.contains(ch.getUrl());
            // Only visible channels are converted, so ids are assigned in order of visible
            // channels alone.
            if (!channelHidden && !groupHidden) {
                Video video = toVideo(ch);
                if (ch.getUrl() != null) {
                    videoByUrl.put(ch.getUrl(), video);
                }
                videoById.put(video.id, video);
            }
        }

        // Build grouped rows
        Map<String, List<M3uSource>> groupMap = new LinkedHashMap<>();
        // LinkedHashMap keeps groups in the order their first channel appears in the playlist, and
        // the rows follow that order.
        for (M3uSource ch : channels) {
            String group = ch.getGroupTitle();
            if (group == null || group.isEmpty()) {
                group = "Khác";
            }
            // Skip hidden groups and channels
            if (hiddenGroups.contains(group)) continue;
            if (ch.getUrl() != null && hiddenUrls.contains(ch.getUrl())) continue;
            if (!groupMap.containsKey(group)) {
                groupMap.put(group, new ArrayList<>());
            }
            groupMap.get(group).add(ch);
        }

        List<ListRow> rows = new ArrayList<>();
        // Header ids count up from 0 across the favorites row and the group rows.
        int headerCounter = 0;

        // Build "Yêu thích" row first if there are favorites
        if (!favoriteUrls.isEmpty()) {
            // Built only when a favorite key exists; the row is added only if at least one key
            // resolves to a visible channel.
            ArrayObjectAdapter favAdapter = new ArrayObjectAdapter(createChannelPresenter());
            // Keys are tried in order: exact URL, then id or tvgId with an optional playlist after
            // a pipe. Example: "12|P" splits into id 12 and playlist P and matches the Video with
            // id 12 only when its playlistUrl equals P; "abc|P" fails to parse as a number and
            // matches the first Video with tvgId abc and playlist P.
            for (String favKey : favoriteUrls) {
                Video favVideo = null;
                // Try 1: direct URL match
                favVideo = videoByUrl.get(favKey);
                if (favVideo == null) {
                    // Try 2: composite "id|url" format
                    int pipeIdx = favKey.indexOf('|');
                    String key = favKey;
                    String playlistSource = null;
                    // pipeIdx must be above 0, so a key starting with a pipe is not split and
                    // stays whole.
                    if (pipeIdx > 0) {
                        key = favKey.substring(0, pipeIdx);
                        playlistSource = favKey.substring(pipeIdx + 1);
                    } else {
                        // Try 3: data URL format (old) - contains ://
                        if (favKey.contains("://")) {
                            // old data URL — won't match any id, skip
                            key = null;
                        }
                    }
                    if (key != null) {
                        // Try 4: match by numeric channel id
                        try {
                            // Numeric keys are looked up in videoById; ids are renumbered on each
                            // build, so a match depends on the current channel order and hidden
                            // set.
                            int favId = Integer.parseInt(key);
                            Video vid = videoById.get(favId);
                            if (vid != null && (playlistSource == null || playlistSource.equals(vid.playlistUrl))) {
                                favVideo = vid;
                            }
                        } catch (NumberFormatException e) {
                            // key is not a numeric id — try matching by tvgId
                            for (Video v : videoByUrl.values()) {
                                // The first visible Video with this tvgId wins, checking the
                                // playlist only when one was given; Videos with a null URL are not
                                // searched.
                                if (key.equals(v.tvgId)) {
                                    // verify sourceUrl if provided, otherwise match tvgId alone
                                    if (playlistSource == null || playlistSource.equals(v.playlistUrl)) {
                                        favVideo = v;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (favVideo != null) {
                    favAdapter.add(favVideo);
                }
            }
            if (favAdapter.size() > 0) {
                String headerTitle = "Yêu thích";
                HeaderItem header = new HeaderItem(headerCounter, headerTitle);
                headerCounter++;
                rows.add(new ListRow(header, favAdapter));
            }
        }

        // Build grouped rows
        for (Map.Entry<String, List<M3uSource>> entry : groupMap.entrySet()) {
            // Each row gets its own presenter, which attaches the DPAD_RIGHT and long-press
            // handlers to that row's cards.
            ArrayObjectAdapter channelAdapter = new ArrayObjectAdapter(createChannelPresenter());

            for (M3uSource ch : entry.getValue()) {
                Video video = videoByUrl.get(ch.getUrl());
                if (video != null) {
                    channelAdapter.add(video);
                    // sChannelList receives the same Video objects the group rows show, in
                    // row-then-position order.
                    sChannelList.add(video);
                }
            }

            String headerTitle = entry.getKey();
            HeaderItem header = new HeaderItem(headerCounter, headerTitle);
            headerCounter++;
            rows.add(new ListRow(header, channelAdapter));
        }

        // Save favorite channels and notify the favorites channel provider
        IptvFavoritesStore.instance(getContext()).save(channels, favoriteUrls);
        // Runs on every build, including rebuilds caused only by hiding channels or by clearing a
        // search.
        IptvFavoritesChannelProvider.triggerUpdate(getContext());
        // Store signature after a successful build
        mRowsSignature = computeRowsSignature();

        // Clearing and adding run in one main-thread message, so the grid is updated in a single
        // step.
        mHandler.post(() -> {
            mRowsAdapter.clear();
            for (ListRow row : rows) {
                mRowsAdapter.add(row);
            }
            // Switch from loading view to main content
            View rootView = getView();
            // getView is null when the view is gone by the time the post runs; the rows are still
            // set on the adapter.
            if (rootView != null) {
                View lv = rootView.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.loading_view);
                View mc = rootView.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.iptv_main_content);
                if (lv != null) lv.setVisibility(View.GONE);
                if (mc != null) mc.setVisibility(View.VISIBLE);
                // Show search bar after channels loaded
                if (mSearchBarRow != null) mSearchBarRow.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Order-sensitive pairwise comparison of URL, name and group title with null treated as empty.
     * Other fields such as logos or catchup data are not compared, so a playlist that changes only
     * those keeps the old rows.
     */
    private boolean channelSignatureEq(List<M3uSource> a, List<M3uSource> b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            M3uSource ca = a.get(i);
            M3uSource cb = b.get(i);
            String ua = ca.getUrl() != null ? ca.getUrl() : "";
            String ub = cb.getUrl() != null ? cb.getUrl() : "";
            String na = ca.getName() != null ? ca.getName() : "";
            String nb = cb.getName() != null ? cb.getName() : "";
            String ga = ca.getGroupTitle() != null ? ca.getGroupTitle() : "";
            String gb = cb.getGroupTitle() != null ? cb.getGroupTitle() : "";
            if (!ua.equals(ub) || !na.equals(nb) || !ga.equals(gb)) return false;
        }
        return true;
    }

    /**
     * Maps one M3uSource to a Video, taking the next id from mChannelIdCounter; the effective logo
     * URL fills the logo, background and card image fields.
     */
    private Video toVideo(M3uSource src) {
        Video video = new Video();
        video.id = mChannelIdCounter++;
        video.title = src.getName();
        video.videoUrl = src.getUrl();
        video.userAgent = src.getUserAgent();
        video.referrer = src.getReferrer();
        video.origin = src.getOrigin();
        video.drmLicenseType = src.getDrmLicenseType();
        video.drmLicenseKey = src.getDrmLicenseKey();
        video.drmUuid = src.getDrmUuid();
        video.manifestType = src.getManifestType();
        video.tvgId = src.getTvgId();
        video.logoUrl = src.getEffectiveLogoUrl();
        video.channelGroup = src.getGroupTitle();
        video.isIptv = true;
        video.playlistUrl = src.getPlaylistSource();
        video.bgImageUrl = src.getEffectiveLogoUrl();
        video.cardImageUrl = src.getEffectiveLogoUrl();

        // Catch-up / TV-archive
        video.catchupSource = src.getCatchupSource();
        video.catchupType = src.getCatchupType();
        video.catchupDays = src.getCatchupDays();
        // hasCatchup depends only on a catchup source being present; type and days are copied as
        // given.
        video.hasCatchup = (src.getCatchupSource() != null);
        Log.d(TAG, "toVideo: channel=" + src.getName() + " catchupSource=" + src.getCatchupSource()
                + " catchupType=" + src.getCatchupType() + " catchupDays=" + src.getCatchupDays()
                + " hasCatchup=" + video.hasCatchup);

        // Parse channel number
        String tvgNum = src.getTvgNumber();
        // Missing or non-numeric tvg numbers fall back to the id: a channel with tvg number "abc"
        // and id 7 gets channel number 7.
        if (tvgNum != null && !tvgNum.isEmpty()) {
            try {
                video.channelNumber = Integer.parseInt(tvgNum);
            } catch (NumberFormatException e) {
                video.channelNumber = video.id; // fallback to counter
            }
        } else {
            video.channelNumber = video.id; // fallback to counter
        }

        return video;
    }

    /**
     * Binds the overlay views, lets a tap on the dim area close it, and registers two EpgManager
     * callbacks, one as a listener and one for the fetch. Both redraw only while the overlay is
     * open with a channel set.
     */
    private void initEpgOverlay(View view) {
        mEpgOverlay = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.epg_overlay_browse);
        mEpgLogo = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.epg_browse_logo);
        mEpgChannelName = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.epg_browse_channel_name);
        mEpgCatchupHint = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.epg_browse_catchup_hint);
        mEpgCurrentInfo = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.epg_browse_current_info);
        mEpgList = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.epg_browse_list);

        View epgDim = view.findViewById(com.dortevo.smartyoutubetv2.tv.R.id.epg_browse_dim);
        if (epgDim != null) {
            epgDim.setOnClickListener(v -> hideEpgOverlay());
        }

        // Init EPG manager
        EpgManager.INSTANCE.init(getContext());
        EpgManager.INSTANCE.registerListener(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (mEpgOverlayVisible && mEpgCurrentChannel != null) {
                    updateEpgContent(mEpgCurrentChannel);
                }
                return Unit.INSTANCE;
            }
        });
        EpgManager.INSTANCE.fetchEpg(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (mEpgOverlayVisible && mEpgCurrentChannel != null) {
                    updateEpgContent(mEpgCurrentChannel);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Stores the channel, fills the content before making the overlay visible, and posts the focus
     * request so it runs after the overlay is shown. Does nothing without a channel or a view.
     */
    private void showEpgOverlay(Video channel) {
        if (channel == null || getView() == null) {
            Log.d(TAG, "showEpgOverlay: channel=" + channel + " view=" + getView());
            return;
        }
        Log.d(TAG, "showEpgOverlay: channel=" + channel.title + " tvgId=" + channel.tvgId
                + " hasCatchup=" + channel.hasCatchup + " catchupSource=" + channel.catchupSource);
        mEpgCurrentChannel = channel;
        mEpgOverlayVisible = true;
        updateEpgContent(channel);
        mEpgOverlay.setVisibility(View.VISIBLE);
        mEpgOverlay.bringToFront();
        // Move focus to EPG list
        if (mEpgList != null) {
            mEpgList.post(() -> mEpgList.requestFocus());
        }
    }

    /**
     * Clearing mEpgCurrentChannel stops late EPG callbacks from redrawing; focus returns to the
     * grid, whose own selection decides the card.
     */
    private void hideEpgOverlay() {
        Log.d(TAG, "hideEpgOverlay");
        mEpgOverlayVisible = false;
        mEpgOverlay.setVisibility(View.GONE);
        mEpgCurrentChannel = null;
        // Return focus to grid
        if (mGridView != null) mGridView.requestFocus();
    }

    /**
     * Fills the overlay from the Video and the programs EpgManager returns for its tvgId and
     * title. The logo falls back from logoUrl to cardImageUrl to bgImageUrl, with the app logo as
     * placeholder and error image. The adapter is created once and later refreshed through
     * updatePrograms.
     */
    private void updateEpgContent(Video channel) {
        Context ctx = getContext();
        if (ctx == null) {
            Log.d(TAG, "updateEpgContent: context is null");
            return;
        }
        Log.d(TAG, "updateEpgContent: channel=" + channel.title + " tvgId=" + channel.tvgId);

        // Channel name
        if (mEpgChannelName != null) {
            mEpgChannelName.setText(channel.title != null ? channel.title : "");
        }

        // Channel logo
        String logoUrl = channel.logoUrl != null ? channel.logoUrl
                : (channel.cardImageUrl != null ? channel.cardImageUrl : channel.bgImageUrl);
        if (logoUrl != null && mEpgLogo != null) {
            Glide.with(mEpgLogo.getContext())
                    .load(logoUrl)
                    .placeholder(com.dortevo.smartyoutubetv2.tv.R.mipmap.app_logo)
                    .error(com.dortevo.smartyoutubetv2.tv.R.mipmap.app_logo)
                    .into(mEpgLogo);
            mEpgLogo.setVisibility(View.VISIBLE);
        } else if (mEpgLogo != null) {
            mEpgLogo.setVisibility(View.GONE);
        }

        // Catchup hint
        if (mEpgCatchupHint != null) {
            mEpgCatchupHint.setVisibility(channel.hasCatchup ? View.VISIBLE : View.GONE);
        }

        // Get programs
        List<EpgProgram> programs = EpgManager.INSTANCE.getPrograms(channel.tvgId, channel.title);
        Log.d(TAG, "updateEpgContent: found " + programs.size() + " programs for channel " + channel.title);

        // Current program info
        if (mEpgCurrentInfo != null) {
            // The first program whose isCurrent is true becomes the now-playing line; with none
            // the line is hidden.
            EpgProgram current = null;
            if (!programs.isEmpty()) {
                for (EpgProgram p : programs) {
                    if (p.isCurrent()) { current = p; break; }
                }
            }
            if (current != null) {
                mEpgCurrentInfo.setText(current.getFullTitle());
                mEpgCurrentInfo.setVisibility(View.VISIBLE);
            } else {
                mEpgCurrentInfo.setVisibility(View.GONE);
            }
        }

        // Setup program list
        if (mEpgList != null) {
            if (mEpgAdapter == null) {
                // The callback reads mEpgCurrentChannel, so after the adapter is reused for
                // another channel a click targets the channel now shown.
                mEpgAdapter = new EpgBrowseAdapter(programs, channel.hasCatchup, program -> {
                    onEpgProgramClicked(program, mEpgCurrentChannel);
                    return Unit.INSTANCE;
                });
                mEpgList.setLayoutManager(new LinearLayoutManager(getContext()));
                mEpgList.setAdapter(mEpgAdapter);
            } else {
                mEpgAdapter.updatePrograms(programs, channel.hasCatchup);
            }

            // Scroll to current program
            int currentIdx = mEpgAdapter.getCurrentProgramIndex();
            // A negative index means no current program and the scroll is left as is; otherwise
            // the current program is placed 50 pixels below the top.
            if (currentIdx >= 0) {
                LinearLayoutManager lm = (LinearLayoutManager) mEpgList.getLayoutManager();
                if (lm != null) {
                    lm.scrollToPositionWithOffset(currentIdx, 50);
                }
            }
        }
    }

    /**
     * Current and upcoming programs start the live channel; ended ones start a catchup stream when
     * the channel supports it, otherwise a toast is shown.
     */
    private void onEpgProgramClicked(EpgProgram program, Video channel) {
        Context ctx = getContext();
        if (ctx == null) {
            Log.d(TAG, "onEpgProgramClicked: context null");
            return;
        }
        Date now = new Date();
        // Handle overnight EPG programs (stop <= start)
        boolean isCurrentForClick = program.isCurrent();
        long adjustedStop = program.stopTime.getTime();
        // Example: a program stored as 23:30 to 00:30 on the same date has stop before start, so
        // 24 hours are added and it counts as ended only after 00:30 the next day.
        if (adjustedStop <= program.startTime.getTime()) {
            // Cross-midnight program — add 24h to stop for comparison
            adjustedStop += 24 * 60 * 60 * 1000L;
        }
        // isPast is false for upcoming programs, so they take the live branch too.
        boolean isPast = !isCurrentForClick && adjustedStop < now.getTime();

        Log.d(TAG, "onEpgProgramClicked: program=" + program.title
                + " start=" + mEpgTimeFormat.format(program.startTime)
                + " stop=" + mEpgTimeFormat.format(program.stopTime)
                + " isPast=" + isPast + " isCurrent=" + isCurrentForClick
                + " hasCatchup=" + channel.hasCatchup);

        if (isCurrentForClick || !isPast) {
            // Current or upcoming program -> play live
            Log.d(TAG, "onEpgProgramClicked: playing LIVE stream");
            // The shared list of group-row channels is passed to the player before each start.
            IptvPlayerActivity.setPlaylist(sChannelList);
            IptvPlayerActivity.start(ctx, channel);
        } else if (channel.hasCatchup) {
            // Archive -> build catchup URL
            Log.d(TAG, "onEpgProgramClicked: building catchup URL");
            String catchupUrl = buildCatchupUrl(channel, program);
            Log.d(TAG, "onEpgProgramClicked: catchupUrl=" + catchupUrl);
            if (catchupUrl != null) {
                // The archive item is a copy of the channel with the catchup URL as its stream. It
                // keeps the same id, headers/DRM and catchup source (so the player keeps the URL
                // from its playlist refresh), and hasCatchup is false so the player treats it as
                // plain playback.
                Video catchupChannel = new Video();
                catchupChannel.id = channel.id;
                // The title is the program's full title rather than the channel name.
                catchupChannel.title = program.getFullTitle();
                catchupChannel.videoUrl = catchupUrl;
                catchupChannel.userAgent = channel.userAgent;
                catchupChannel.referrer = channel.referrer;
                catchupChannel.origin = channel.origin;
                catchupChannel.drmLicenseType = channel.drmLicenseType;
                catchupChannel.drmLicenseKey = channel.drmLicenseKey;
                catchupChannel.drmUuid = channel.drmUuid;
                catchupChannel.manifestType = channel.manifestType;
                catchupChannel.tvgId = channel.tvgId;
                catchupChannel.logoUrl = channel.logoUrl;
                catchupChannel.channelGroup = channel.channelGroup;
                catchupChannel.isIptv = true;
                catchupChannel.playlistUrl = channel.playlistUrl;
                catchupChannel.catchupSource = channel.catchupSource;
                catchupChannel.channelNumber = channel.channelNumber;
                catchupChannel.hasCatchup = false;
                Log.d(TAG, "onEpgProgramClicked: starting IptvPlayerActivity with catchup URL: " + catchupChannel.videoUrl);
                // Only the catchup branch closes the overlay; the live branch leaves it open.
                hideEpgOverlay();
                IptvPlayerActivity.setPlaylist(sChannelList);
                IptvPlayerActivity.start(ctx, catchupChannel);
            } else {
                Log.e(TAG, "onEpgProgramClicked: buildCatchupUrl returned null");
                Toast.makeText(ctx, "Không thể tạo link xem lại", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.d(TAG, "onEpgProgramClicked: channel has no catchup support");
            Toast.makeText(ctx, "Kênh không hỗ trợ xem lại", Toast.LENGTH_SHORT).show();
        }
    }

    private String buildCatchupUrl(Video channel, EpgProgram program) {
        if (channel.catchupSource == null) {
            Log.e(TAG, "buildCatchupUrl: catchupSource is null for channel=" + channel.title);
            return null;
        }
        // Times are in Unix seconds. For example, a program from 20:00 to 21:00 gives a duration
        // of 3600. The duration uses the midnight-adjusted stop time, as in onEpgProgramClicked.
        long startUnix = program.startTime.getTime() / 1000L;
        long stopMs = program.stopTime.getTime();
        if (stopMs <= program.startTime.getTime()) {
            stopMs += 24 * 60 * 60 * 1000L;
        }
        long duration = (stopMs - program.startTime.getTime()) / 1000L;

        Log.d(TAG, "buildCatchupUrl: template=" + channel.catchupSource
                + " startUnix=" + startUnix + " duration=" + duration
                + " program=" + program.title);

        // CatchupUrlBuilder fills the channel's template from the start time and duration; the
        // caller shows a toast when this returns null.
        String result = new CatchupUrlBuilder(startUnix, duration).build(channel.catchupSource);
        Log.d(TAG, "buildCatchupUrl: result=" + result);
        return result;
    }

    /**
     * Rebuilds rows from channels whose name contains the query, ignoring case under Locale.ROOT,
     * while still skipping hidden groups and URLs. There is no favorites row and each header
     * carries a count, such as "News (3)". Every match gets a fresh Video and id and sChannelList
     * holds only the matches. An empty query restores the full rows; nothing happens before the
     * first load.
     */
    private void performInlineFilter(String query) {
        if (mCachedChannels == null || !mChannelsLoaded) return;
        if (query.isEmpty()) {
            mIsFiltered = false;
            mChannelIdCounter = 0;
            sChannelList.clear();
            buildAndSetRows(mCachedChannels);
            return;
        }

        mIsFiltered = true;
        String lowerQuery = query.toLowerCase(Locale.ROOT);

        // Filter channels by name match
        IptvChannelVisibilityPrefs prefs = IptvChannelVisibilityPrefs.instance(getContext());
        Set<String> hiddenGroups = prefs.getHiddenGroupNames();
        Set<String> hiddenUrls = prefs.getHiddenChannelUrls();
        Map<String, List<M3uSource>> groupMap = new LinkedHashMap<>();

        for (M3uSource ch : mCachedChannels) {
            String name = ch.getName();
            // Channels without a name never match a query.
            if (name == null) continue; // guard null name
            if (!name.toLowerCase(Locale.ROOT).contains(lowerQuery)) continue;
            // Skip hidden channels
            if (ch.getUrl() != null && hiddenUrls.contains(ch.getUrl())) continue;
            String group = ch.getGroupTitle();
            if (group == null || group.isEmpty()) group = "Khác";
            if (hiddenGroups.contains(group)) continue; // skip hidden group
            if (!groupMap.containsKey(group)) {
                groupMap.put(group, new ArrayList<>());
            }
            groupMap.get(group).add(ch);
        }

        mChannelIdCounter = 0;
        sChannelList.clear();
        List<ListRow> rows = new ArrayList<>();
        int headerCounter = 0;

        for (Map.Entry<String, List<M3uSource>> entry : groupMap.entrySet()) {
            ArrayObjectAdapter channelAdapter = new ArrayObjectAdapter(createChannelPresenter());
            for (M3uSource src : entry.getValue()) {
                Video video = toVideo(src);
                channelAdapter.add(video);
                sChannelList.add(video);
            }
            String headerTitle = entry.getKey() + " (" + entry.getValue().size() + ")";
            HeaderItem header = new HeaderItem(headerCounter++, headerTitle);
            rows.add(new ListRow(header, channelAdapter));
        }

        // Unlike buildAndSetRows, this post does not change the loading view, main content or
        // search bar visibility.
        mHandler.post(() -> {
            mRowsAdapter.clear();
            for (ListRow row : rows) {
                mRowsAdapter.add(row);
            }
        });
    }

    /**
     * Setting empty text fires the TextWatcher, which calls performInlineFilter with an empty
     * query, clearing mIsFiltered and restoring the full rows.
     */
    private void clearSearch() {
        if (mSearchInput != null) mSearchInput.setText("");
        hideKeyboard();
        if (mGridView != null) mGridView.requestFocus();
    }

    private void hideKeyboard() {
        if (mSearchInput != null && getContext() != null) {
            InputMethodManager imm =
                    (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
            }
        }
    }

    /**
     * Each presenter opens the EPG overlay for the card's Video on DPAD_RIGHT and shows the
     * channel options dialog on long press.
     */
    private ChannelCardPresenter createChannelPresenter() {
        ChannelCardPresenter presenter = new ChannelCardPresenter();
        presenter.setOnDpadRight(video -> {
            Log.d(TAG, "createChannelPresenter: DPAD_RIGHT on video=" + video.title
                    + " hasCatchup=" + video.hasCatchup);
            showEpgOverlay(video);
        });
        // Long-press for channel options (Favorite / Hide)
        presenter.setOnItemViewLongPressedListener((holder, item) -> {
            if (item instanceof Video) {
                showChannelOptions((Video) item);
            }
        });
        return presenter;
    }

    /**
     * Reads hidden and favorite state once when the dialog opens, and each option toggles that
     * state and edits rows in place: hiding removes cards by URL, showing rebuilds all rows, and
     * favorites add to or remove from the favorites row.
     */
    private void showChannelOptions(Video video) {
        if (getContext() == null || video == null) return;
        IptvChannelVisibilityPrefs prefs = IptvChannelVisibilityPrefs.instance(getContext());
        // Favorite status is keyed by URL, tvgId and playlist URL, while hidden status uses the
        // URL alone.
        boolean isFav = prefs.isChannelFavorite(video.videoUrl, video.tvgId, video.playlistUrl);
        boolean isHidden = prefs.isChannelHidden(video.videoUrl);

        AppDialogPresenter presenter = AppDialogPresenter.instance(getContext());
        List<OptionItem> options = new ArrayList<>();
        options.add(UiOptionItem.from(
                isHidden ? "Hiện kênh này" : "Ẩn kênh này",
                o -> {
                    prefs.setChannelHidden(video.videoUrl, !isHidden);
                    Toast.makeText(getContext(), (isHidden ? "Đã hiện" : "Đã ẩn") + " kênh: " + video.title,
                            Toast.LENGTH_SHORT).show();
                    if (!isHidden) {
                        // Was visible, now hiding — remove from rows
                        removeChannelFromRows(video);
                    } else {
                        // Was hidden, now showing — refresh to re-add channel in its group row
                        refreshRows();
                    }
                    presenter.closeDialog();
                }));
        options.add(UiOptionItem.from(
                isFav ? "Bỏ khỏi Yêu thích" : "Thêm vào Yêu thích",
                o -> {
                    prefs.setChannelFavorite(video.videoUrl, video.tvgId, video.playlistUrl, !isFav);
                    Toast.makeText(getContext(), (isFav ? "Đã bỏ" : "Đã thêm") + " Yêu thích: " + video.title,
                            Toast.LENGTH_SHORT).show();
                    if (isFav) {
                        // Remove from favorite row
                        removeChannelFromFavoriteRow(video);
                    } else {
                        // Add to favorite row
                        addChannelToFavoriteRow(video);
                    }
                    presenter.closeDialog();
                }));
        presenter.appendStringsCategory(video.title != null ? video.title : "", options);
        presenter.showDialog("Tuỳ chọn kênh");
    }

    /**
     * Full rebuild from mCachedChannels, skipped before the first load or before onCreate.
     */
    private void refreshRows() {
        if (mCachedChannels == null || !mChannelsLoaded || mHandler == null) return;
        mChannelIdCounter = 0;
        sChannelList.clear();
        buildAndSetRows(mCachedChannels);
    }

    /**
     * Removes every card with the same videoUrl from every row, favorites included, and drops rows
     * left empty. Both loops run backwards so removals do not shift the indices still to visit.
     * The stored signature is refreshed so onResume does not rebuild again for this change.
     */
    private void removeChannelFromRows(Video video) {
        if (video == null || mRowsAdapter == null) return;
        sChannelList.remove(video);
        for (int i = mRowsAdapter.size() - 1; i >= 0; i--) {
            Object row = mRowsAdapter.get(i);
            if (row instanceof ListRow) {
                ListRow listRow = (ListRow) row;
                ArrayObjectAdapter adapter = (ArrayObjectAdapter) listRow.getAdapter();
                for (int j = adapter.size() - 1; j >= 0; j--) {
                    Object item = adapter.get(j);
                    if (item instanceof Video && video.videoUrl != null && video.videoUrl.equals(((Video) item).videoUrl)) {
                        adapter.remove(item);
                    }
                }
                if (adapter.size() == 0) {
                    mRowsAdapter.remove(row);
                }
            }
        }
        // Update signature after modification
        mRowsSignature = computeRowsSignature();
    }

    /**
     * Finds the favorites row by its header name and adds the Video unless a card with the same
     * URL is already there; without such a row, one is created at index 0. The signature is stored
     * in every case.
     */
    private void addChannelToFavoriteRow(Video video) {
        if (video == null || mRowsAdapter == null) return;
        // Find or create Favorite row
        ArrayObjectAdapter favAdapter = null;
        int favRowPos = -1;
        for (int i = 0; i < mRowsAdapter.size(); i++) {
            Object row = mRowsAdapter.get(i);
            if (row instanceof ListRow) {
                ListRow listRow = (ListRow) row;
                if ("Yêu thích".equals(listRow.getHeaderItem().getName())) {
                    favRowPos = i;
                    favAdapter = (ArrayObjectAdapter) listRow.getAdapter();
                    break;
                }
            }
        }
        if (favAdapter != null) {
            // Check duplicate
            for (int j = 0; j < favAdapter.size(); j++) {
                Object item = favAdapter.get(j);
                if (item instanceof Video && video.videoUrl != null && video.videoUrl.equals(((Video) item).videoUrl)) {
                    mRowsSignature = computeRowsSignature();
                    return;
                }
            }
            favAdapter.add(video);
            mRowsSignature = computeRowsSignature();
        } else {
            // Create Favorite row at position 0
            ArrayObjectAdapter newFavAdapter = new ArrayObjectAdapter(createChannelPresenter());
            newFavAdapter.add(video);
            HeaderItem header = new HeaderItem(0L, "Yêu thích");
            mRowsAdapter.add(0, new ListRow(header, newFavAdapter));
            mRowsSignature = computeRowsSignature();
        }
    }

    /**
     * Only the first row with the favorites header is edited, and it is dropped when empty; the
     * channel stays in its group row.
     */
    private void removeChannelFromFavoriteRow(Video video) {
        if (video == null || mRowsAdapter == null) return;
        for (int i = 0; i < mRowsAdapter.size(); i++) {
            Object row = mRowsAdapter.get(i);
            if (row instanceof ListRow) {
                ListRow listRow = (ListRow) row;
                if ("Yêu thích".equals(listRow.getHeaderItem().getName())) {
                    ArrayObjectAdapter adapter = (ArrayObjectAdapter) listRow.getAdapter();
                    for (int j = adapter.size() - 1; j >= 0; j--) {
                        Object item = adapter.get(j);
                        if (item instanceof Video && video.videoUrl != null && video.videoUrl.equals(((Video) item).videoUrl)) {
                            adapter.remove(item);
                        }
                    }
                    if (adapter.size() == 0) {
                        mRowsAdapter.remove(row);
                    }
                    break;
                }
            }
        }
        mRowsSignature = computeRowsSignature();
    }

    /**
     * Posts to the main thread so worker threads can call it. Hiding the loading view also ends a
     * refresh: the flag clears and the spin animation stops with the icon reset to 0 degrees.
     */
    private void showLoading(boolean show) {
        mHandler.post(() -> {
            if (mLoadingView != null) {
                mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            if (!show) {
                mRefreshing = false;
                if (mRefreshAnimator != null) {
                    mRefreshAnimator.cancel();
                    mRefreshAnimator = null;
                }
                if (mRefreshButton != null) {
                    mRefreshButton.setRotation(0f);
                }
            }
        });
    }

    /**
     * Shows the message in the loading text through a post; showLoading does not hide this text
     * again.
     */
    private void showError(String message) {
        mHandler.post(() -> {
            if (mLoadingText != null) {
                mLoadingText.setVisibility(View.VISIBLE);
                mLoadingText.setText(message);
            }
        });
    }
}
