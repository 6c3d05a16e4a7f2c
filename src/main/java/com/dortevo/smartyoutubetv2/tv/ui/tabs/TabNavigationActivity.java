/*
 * Hosts a leanback screen with a horizontal tab bar above one shared fragment container. Each
 * tab's content fragment is created on its first selection and is afterwards only hidden and
 * shown. The tabs come from per-type visibility flags in private shared preferences. initTabs
 * builds the ordered mTabs list, setupTabBar inflates one bar child per entry, and selectTab
 * depends on both using the same index, which is also the key in mFragments. D-pad focus is
 * steered into the content by moveFocusToContent and timed re-checks, suppressed for two seconds
 * after mLastUserUpTime, and shared m3u playlists, as files or http(s) links, are registered as
 * IPTV sources.
 */
package com.dortevo.smartyoutubetv2.tv.ui.tabs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.widget.BaseGridView;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ViewHolderTask;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.sharedutils.helpers.MessageHelpers;
import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.app.presenters.settings.IptvSettingsPresenter;
import com.dortevo.smartyoutubetv2.common.app.views.ChannelView;
import com.dortevo.smartyoutubetv2.common.app.views.SignInView;
import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.prefs.M3uSourceManager;
import com.dortevo.smartyoutubetv2.common.prefs.MainUIData;
import com.dortevo.smartyoutubetv2.tv.R;
import com.dortevo.smartyoutubetv2.tv.ui.browse.BrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.channel.ChannelActivity;
import com.dortevo.smartyoutubetv2.tv.ui.common.DevNoticeManager;
import com.dortevo.smartyoutubetv2.tv.ui.common.LeanbackActivity;
import com.dortevo.smartyoutubetv2.tv.ui.common.UriBackgroundManager;
import com.dortevo.smartyoutubetv2.tv.ui.dailymotion.DailymotionBrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.iptv.IptvBrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.local.LocalVideosBrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.movie.MoviesBrowseFragment;
import com.dortevo.smartyoutubetv2.tv.ui.signin.SignInActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Three structures are indexed by bar position and must stay aligned: mTabs, the children of
 * mTabBar and the keys of mFragments. mSelectedIndex and mSelectedType record the current choice
 * so it can survive recreation and rebuilds.
 */
public class TabNavigationActivity extends LeanbackActivity {
    private static final String TAG = TabNavigationActivity.class.getSimpleName();

    /**
     * Name of the private preferences file that holds the per-tab visibility flags and the
     * background flag.
     */
    private static final String PREFS_NAME = "tab_navigation";

    /** Supported tab types — order here defines the default tab order */
    public enum TabType { STREAM, MOVIES, SMARTTUBE, DAILYMOTION, LOCAL_VIDEOS, SETTINGS }

    private LinearLayout mTabBar;
    /**
     * Bar child currently marked selected. It is null until the first selectTab call, which lets
     * index 0 be selected on that call even though mSelectedIndex already starts at 0.
     */
    private View mSelectedTab;
    private int mSelectedIndex = 0;
    /**
     * Type of the selected tab, kept so rebuildTabs can find the same tab again after the list
     * changes; the first selectTab call overwrites this initial value.
     */
    private TabType mSelectedType = TabType.SMARTTUBE; // Default to YouTube
    /**
     * Content fragments keyed by tab index, filled lazily by selectTab or from restored fragments
     * in onCreate; tabs that were never opened have no entry.
     */
    private SparseArray<Fragment> mFragments;
    private List<TabItem> mTabs;
    /**
     * Last URL and bitmap set by loadBackgroundImage; the URL lets a repeated load of the same
     * image be skipped.
     */
    private String mLastBackgroundUrl;
    private Bitmap mLastBackgroundBitmap;
    /**
     * True only while an image from loadBackgroundImage is the background; updateTabBackground and
     * refreshBackground reset it to false.
     */
    private boolean mBackgroundIsBing = false;
    /**
     * Start, in milliseconds, of a two-second window in which automatic focus moves are
     * suppressed; at its initial 0 that window has long passed.
     */
    private long mLastUserUpTime = 0;

    private static final String KEY_BACKGROUND_ENABLED = "background_enabled";

    /** Save background enabled state to prefs */
    public static void setBackgroundEnabled(Context context, boolean enabled) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_BACKGROUND_ENABLED, enabled).apply();
    }

    /** Background is always disabled */
    public static boolean isBackgroundEnabled(Context context) {
        // Returns false whatever setBackgroundEnabled stored.
        return false; // Background not used anymore
    }

    /** Check if a tab is visible (every tab is visible until the user hides it) */
    public static boolean isTabVisible(Context context, TabType type) {
        // The key is tab_visible_ plus the lower-cased enum name, e.g. LOCAL_VIDEOS gives
        // tab_visible_local_videos. Locale.US keeps the lower-casing independent of the device
        // language, and a missing key counts as visible.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("tab_visible_" + type.name().toLowerCase(Locale.US), true);
    }

    /** Set whether a tab should be visible (applied on next activity recreation). */
    public static void setTabVisible(Context context, TabType type, boolean visible) {
        // Must build the key exactly as isTabVisible does, or the stored flag would never be read
        // back.
        String key = "tab_visible_" + type.name().toLowerCase(Locale.US);
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(key, visible).apply();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NoClassDefFoundError safety: if R classes can't load, stop here
        try {
            // If the layout cannot be inflated, onCreate returns here before any tab field is set.
            setContentView(R.layout.activity_tab_navigation);
        } catch (NoClassDefFoundError e) {
            return;
        }

        // Register these views as top-level for back navigation
        ViewManager viewManager = ViewManager.instance(this);
        // Both views map back to this activity, so leaving sign-in or a channel screen returns
        // here; onNewIntent repeats the same registration.
        viewManager.register(SignInView.class, SignInActivity.class,
                TabNavigationActivity.class);
        viewManager.register(ChannelView.class, ChannelActivity.class,
                TabNavigationActivity.class);

        enableThrottleKeyDown(false);

        // Must exist before the restore loop below fills it and before selectTab reads it.
        mFragments = new SparseArray<>();
        // Runs before the restore loop, because that loop matches fragment tags against the
        // freshly built mTabs.
        initTabs();

        // After activity recreation, reattach restored content fragments to their tabs
        // and remove the ones that no longer match a tab.
        if (savedInstanceState != null) {
            // Only fragments in fragment_container are considered. Each is matched by its tag,
            // TAB_ plus the type name as set in selectTab, and stored under the tab's current
            // index, which can differ from its old index if visibility changed. Fragments with no
            // matching tab are removed in one transaction.
            FragmentTransaction cleanupTx = getSupportFragmentManager().beginTransaction();
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.getId() == R.id.fragment_container) {
                    boolean isTracked = false;
                    for (int j = 0; j < mTabs.size(); j++) {
                        if (("TAB_" + mTabs.get(j).type.name()).equals(fragment.getTag())) {
                            mFragments.put(j, fragment);
                            isTracked = true;
                            break;
                        }
                    }
                    if (!isTracked) {
                        cleanupTx.remove(fragment);
                    }
                }
            }
            // executePendingTransactions runs the removals immediately, before selectTab starts
            // its own transaction.
            cleanupTx.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }

        // Follows initTabs, so there is one bar child for each mTabs entry.
        setupTabBar();

        // Restore selected tab
        int savedTab = 0;
        if (savedInstanceState != null) {
            // The saved value is a position, not a type. It is clamped to 0 when the list is
            // shorter, e.g. a saved 4 with only 3 tabs selects tab 0.
            savedTab = savedInstanceState.getInt("selected_tab", 0);
            if (savedTab < 0 || savedTab >= mTabs.size()) {
                savedTab = 0;
            }
        }
        // mSelectedTab is still null here, so selectTab runs fully even for index 0.
        selectTab(savedTab);

        // Developer notice — after tab activity is ready.
        DevNoticeManager.checkAndShow(this);

        // Handle incoming ACTION_SEND (share m3u/m3u8) from other apps.
        if (savedInstanceState == null) {
            // Only on a fresh start; a recreated activity keeps the same intent, and handling it
            // again would process the same share a second time.
            handleIncomingM3uIntent(getIntent());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the bar position, which onCreate range-checks on restore.
        outState.putInt("selected_tab", mSelectedIndex);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        // Re-register views for back navigation
        ViewManager viewManager = ViewManager.instance(this);
        viewManager.register(SignInView.class, SignInActivity.class,
                TabNavigationActivity.class);
        viewManager.register(ChannelView.class, ChannelActivity.class,
                TabNavigationActivity.class);

        // Handle incoming ACTION_SEND m3u intent
        handleIncomingM3uIntent(intent);

        // Handle tab-based navigation
        int targetTab = intent.getIntExtra("tab_type", -1);
        if (targetTab != -1) {
            int index = -1;
            // The ordinal is turned back into a type and then searched by type, because hidden
            // tabs shift the visual positions.
            TabType type = TabType.values()[targetTab];
            // Find visual index of the target tab type
            if (mTabs != null) {
                for (int i = 0; i < mTabs.size(); i++) {
                    if (mTabs.get(i).type == type) {
                        index = i;
                        break;
                    }
                }
            }
            
            // If the requested tab is hidden, no index is found and the selection stays unchanged.
            if (index != -1) {
                // Switch to target tab and focus its content
                selectTab(index);
                moveFocusToContent();
            }
        }
    }

    /**
     * Gives the first position of the type in mTabs, or -1 when the list is not built yet or the
     * tab is hidden.
     */
    private int findTabPosition(TabType type) {
        if (mTabs == null) return -1;
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).type == type) return i;
        }
        return -1;
    }

    /**
     * Handle ACTION_SEND intent carrying m3u/m3u8 — either a file (content://) or a URL.
     * Files are copied to internal storage. Success/failure messages are shown.
     */
    private void handleIncomingM3uIntent(Intent intent) {
        // Only ACTION_SEND is handled; any other intent, such as the launcher intent, returns
        // here.
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A stream extra takes precedence over text; when both are present, only the file is
        // imported.
        if (stream != null) {
            String path = copyLocalM3uToInternal(stream);
            if (path != null) {
                // The source name is the file name of the copied target, e.g. a target ending in
                // m3u_local/list_1.m3u gives list_1.m3u.
                String name = path.substring(path.lastIndexOf('/') + 1);
                // The third argument is true for a copied local file here and false in the URL
                // branch below.
                M3uSourceManager.instance(this).addSource(name, path, true);
                MessageHelpers.showMessage(this, getString(R.string.iptv_source_added, name));
            } else {
                // Fixed message shown whenever copyLocalM3uToInternal returns null.
                MessageHelpers.showMessage(this, "Không thể sao chép file m3u vào bộ nhớ ứng dụng.");
            }
            return;
        }
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);
        // The prefix is checked before trimming, so text with leading spaces is not taken as a
        // URL; surrounding whitespace is trimmed only afterwards.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            url = url.trim();
            M3uSourceManager.instance(this).addSource(extractNameFromUrl(url), url, false);
            MessageHelpers.showMessage(this, getString(R.string.iptv_source_added, extractNameFromUrl(url)));
        }
    }

    private String extractNameFromUrl(String url) {
        int slash = url.lastIndexOf('/');
        if (slash >= 0 && slash < url.length() - 1) {
            url = url.substring(slash + 1);
        }
        int dot = url.lastIndexOf('.');
        // dot > 0 leaves a name that starts with a dot, such as .m3u, uncut.
        if (dot > 0) url = url.substring(0, dot);
        return url.isEmpty() ? "source" : url;
    }

    @Override
    protected void initTheme() {
        // The theme comes from the selected color scheme; a non-positive id keeps the activity's
        // current theme.
        int themeResId = MainUIData.instance(this).getColorScheme().browseThemeResId;
        if (themeResId > 0) {
            setTheme(themeResId);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Background image disabled — using default theme background only
        mBackgroundIsBing = false;
        // Each start reapplies the default background for the selected tab.
        updateTabBackground(mSelectedIndex);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register this activity as the top view
        getViewManager().addTop(this);

        // Temporarily block focus from entering the tab bar container.
        View tabBarContainer = findViewById(R.id.tab_bar_container);
        // Remembers whether the block was applied, so the delayed unblock runs only in that case.
        boolean blockDescendantsApplied = tabBarContainer instanceof ViewGroup;
        if (blockDescendantsApplied) {
            ((ViewGroup) tabBarContainer).setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        // Keep the fragment container focusable for fallback focus landing.
        FrameLayout fragmentContainer = findViewById(R.id.fragment_container);
        if (fragmentContainer != null) {
            fragmentContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            // Schedules three focus checks at 0, 100 and 250 ms, all before the 300 ms unblock.
            scheduleContentFocusCheck();
        }

        // After a short delay, remove the blocking so container children can be focused.
        if (blockDescendantsApplied) {
            tabBarContainer.postDelayed(() -> {
                // The posted runnable can outlive the activity, so it does nothing once the
                // activity is finishing or destroyed.
                if (!isFinishing() && !isDestroyed()) {
                    ((ViewGroup) tabBarContainer).setDescendantFocusability(
                            ViewGroup.FOCUS_AFTER_DESCENDANTS);
                }
            }, 300);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // On regaining window focus, focus moves to the content unless the user acted within 2 s,
        // the tab bar holds focus, or real content in the current fragment already has it.
        if (hasFocus) {
            long timeSinceUp = System.currentTimeMillis() - mLastUserUpTime;
            if (timeSinceUp < 2000) return; // 2s cooldown after the last user up time
            if (isTabBarFocused()) return;
            View activeCard = getCurrentFocus();
            // isActualCardOrContentFocused already returns false when nothing is focused; the null
            // check only short-circuits that call.
            if (activeCard != null && isActualCardOrContentFocused()) return;
            moveFocusToContent();
        }
    }

    /**
     * Repeated checks cover content that is still laying out: if an early check finds nothing
     * focusable, a later one can try again.
     */
    private void scheduleContentFocusCheck() {
        runFocusCheck(0);
        runFocusCheck(100);
        runFocusCheck(250);
    }

    private void runFocusCheck(long delayMs) {
        FrameLayout fragmentContainer = findViewById(R.id.fragment_container);
        if (fragmentContainer == null) {
            return;
        }

        Runnable check = () -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            long timeSinceUp = System.currentTimeMillis() - mLastUserUpTime;
            if (timeSinceUp < 2000) {
                return;
            }

            if (isTabBarFocused()) {
                return;
            }

            // Since the second part repeats the first test, the whole condition reduces to not
            // isActualCardOrContentFocused().
            if (!isActualCardOrContentFocused() && (getCurrentFocus() == null || !isActualCardOrContentFocused())) {
                moveFocusToContent();
            }
        };

        // Even a zero delay posts the check, so it runs on a later turn of the main loop rather
        // than inside onResume.
        if (delayMs <= 0) {
            fragmentContainer.post(check);
        } else {
            fragmentContainer.postDelayed(check, delayMs);
        }
    }

    /**
     * Build the list of visible tabs. The settings tab is always added.
     */
    private void initTabs() {
        // Entries are added in TabType order, and SETTINGS is always appended last, so mTabs is
        // never empty and index 0 is always valid.
        mTabs = new ArrayList<>();

        // TV/stream channels
        if (isTabVisible(this, TabType.STREAM)) {
            // Each entry carries a label, an icon and a type; the type decides which fragment
            // selectTab creates.
            mTabs.add(new TabItem(getString(R.string.tab_tv), R.drawable.ic_stream_signal, TabType.STREAM));
        }

        // Movies
        if (isTabVisible(this, TabType.MOVIES)) {
            mTabs.add(new TabItem(getString(R.string.tab_movies), R.drawable.ic_video_play, TabType.MOVIES));
        }

        // YouTube
        if (isTabVisible(this, TabType.SMARTTUBE)) {
            mTabs.add(new TabItem(getString(R.string.tab_youtube), R.drawable.ic_youtube_logo, TabType.SMARTTUBE));
        }

        // Dailymotion
        if (isTabVisible(this, TabType.DAILYMOTION)) {
            mTabs.add(new TabItem(getString(R.string.tab_dailymotion), R.drawable.ic_dailymotion_logo, TabType.DAILYMOTION));
        }

        // Local Videos
        if (isTabVisible(this, TabType.LOCAL_VIDEOS)) {
            mTabs.add(new TabItem(getString(R.string.tab_local_videos), R.drawable.ic_local_video, TabType.LOCAL_VIDEOS));
        }

        // In-app settings — always visible
        mTabs.add(new TabItem(getString(R.string.tab_settings), R.drawable.icon_settings, TabType.SETTINGS));
    }

    /**
     * selectTab relies on child i of mTabBar matching mTabs.get(i).
     */
    private void setupTabBar() {
        // Clearing first lets rebuildTabs call this again without duplicating the bar.
        mTabBar = findViewById(R.id.tab_bar);
        mTabBar.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(this);

        for (int i = 0; i < mTabs.size(); i++) {
            // Each listener captures its own index, so a child always refers to its build-time
            // position; a rebuild replaces views and listeners together.
            final int index = i;
            TabItem tab = mTabs.get(i);

            View tabView = inflater.inflate(R.layout.tab_item, mTabBar, false);

            ImageView icon = tabView.findViewById(R.id.tab_icon);
            TextView label = tabView.findViewById(R.id.tab_label);

            icon.setImageDrawable(ContextCompat.getDrawable(this, tab.iconResId));
            label.setText(tab.title);

            // Click listener — select the clicked tab
            tabView.setOnClickListener(v -> selectTab(index));

            // Focus listener: update icon tints
            tabView.setOnFocusChangeListener((v, hasFocus) -> {
                // Only focus gain triggers a recolor here; the window-wide listener below also
                // covers focus loss.
                if (hasFocus) {
                    updateTabIconTints();
                }
            });

            // Key listener: L/R switch tabs, D-pad Down moves focus to content area
            tabView.setOnKeyListener((v, keyCode, event) -> {
                // Only key-down events act, including auto-repeats; key-up events pass through
                // unhandled.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // Left on the first tab and right on the last are still consumed, so focus
                        // cannot leave the bar sideways.
                        if (index > 0) {
                            // Left and right only move focus. A tab is selected on click or on
                            // DPAD_DOWN, e.g. pressing right twice from tab 0 and then down
                            // selects tab 2.
                            mTabBar.getChildAt(index - 1).requestFocus();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (index < mTabBar.getChildCount() - 1) {
                            mTabBar.getChildAt(index + 1).requestFocus();
                        }
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        // Down selects the focused tab and then sends focus into its content.
                        selectTab(index);
                        moveFocusToContent();
                        return true;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        // Already at top — consume event so focus does not escape.
                        return true;
                    default:
                        return false;
                }
            });

            tabView.setFocusable(true);

            mTabBar.addView(tabView);
        }

        // Update icon tint when focus changes anywhere in the window
        mTabBar.getViewTreeObserver().addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
            updateTabIconTints();
        });
    }

    /** Same as isActualCardOrContentFocused(); the view is ignored */
    private boolean isFocusInsideCurrentFragment(View focused) {
        return isActualCardOrContentFocused();
    }

    /**
     * Returns true if current focus is truly in the active tab's content.
     */
    private boolean isActualCardOrContentFocused() {
        // Only the fragment at mSelectedIndex counts; fragments of hidden tabs keep their views
        // but are ignored.
        Fragment activeFrag = getCurrentVisibleFragment();
        if (activeFrag == null || activeFrag.getView() == null) return false;

        View currentFocus = getCurrentFocus();
        if (currentFocus == null) return false;

        // Focus on the fragment's root view itself doesn't count as content focus
        if (currentFocus == activeFrag.getView()) return false;

        // Traverse up, check if any ancestor is the active fragment view
        ViewParent parent = currentFocus.getParent();
        boolean insideFragment = false;
        while (parent != null) {
            if (parent == activeFrag.getView()) { insideFragment = true; break; }
            parent = parent.getParent();
        }
        if (!insideFragment) return false;

        // A focused container counts only if one of its children actually has focus.
        int id = currentFocus.getId();
        boolean looksLikeContainer = id == R.id.fragment_container
                || id == R.id.browse_grid
                || id == R.id.iptv_main_content
                || id == R.id.dailymotion_main_content
                || id == R.id.grid_frame
                || id == R.id.browse_grid_dock;
        if (!looksLikeContainer) return true;
        if (currentFocus instanceof ViewGroup) {
            View descendant = ((ViewGroup) currentFocus).getFocusedChild();
            // When the container itself holds focus, getFocusedChild is normally null, so such a
            // container yields false.
            return descendant != null && descendant != currentFocus;
        }
        return false;
    }

    /**
     * Move D-pad focus into the active tab's content area.
     * Tries the tab's own restoreFocus() first, falls back to view-based focus.
     */
    private void moveFocusToContent() {
        FrameLayout fragmentContainer = findViewById(R.id.fragment_container);
        // The container is missing if the layout was never set.
        if (fragmentContainer == null) return;

        // Makes sure children of the container can take focus before the posted step runs.
        fragmentContainer.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        // Posted after any pending commit from selectTab, so a fragment added in the same turn has
        // attached its views before focus is requested.
        fragmentContainer.post(() -> {
            if (isActualCardOrContentFocused()) return;
            // mSelectedIndex is read when the runnable runs, not when it was posted, so a later
            // tab switch is honored.
            Fragment fragment = mFragments.get(mSelectedIndex);
            if (fragment == null) {
                // With no fragment for the tab yet, focus falls to the container's first child, if
                // there is one.
                if (fragmentContainer.getChildCount() > 0) {
                    fragmentContainer.getChildAt(0).requestFocus();
                }
                return;
            }
            boolean focused = false;
            // Each known content fragment places focus itself through restoreFocus and reports
            // whether it succeeded; other fragments, such as TabSettingsFragment, go straight to
            // the root-view fallback.
            if (fragment instanceof IptvBrowseFragment) {
                focused = ((IptvBrowseFragment) fragment).restoreFocus();
            } else if (fragment instanceof MoviesBrowseFragment) {
                focused = ((MoviesBrowseFragment) fragment).restoreFocus();
            } else if (fragment instanceof DailymotionBrowseFragment) {
                focused = ((DailymotionBrowseFragment) fragment).restoreFocus();
            } else if (fragment instanceof LocalVideosBrowseFragment) {
                focused = ((LocalVideosBrowseFragment) fragment).restoreFocus();
            } else if (fragment instanceof BrowseFragment) {
                focused = ((BrowseFragment) fragment).restoreFocus();
            }
            // The fragment root is the last resort. isActualCardOrContentFocused does not count
            // the root as content, so later checks may still move focus.
            if (!focused && fragment.getView() != null) {
                fragment.getView().requestFocus();
            }
        });
    }

    /**
     * Update icon tint colors based on focus and selection state.
     */
    private void updateTabIconTints() {
        // Tinting reads each child's focused and selected state, not mSelectedIndex, so it must
        // run after setSelected in selectTab.
        for (int i = 0; i < mTabBar.getChildCount(); i++) {
            View tab = mTabBar.getChildAt(i);
            ImageView icon = tab.findViewById(R.id.tab_icon);
            if (icon == null || icon.getDrawable() == null) continue;
            // A tab is highlighted when it is focused or selected, so two tabs can be highlighted
            // at once, e.g. focus on tab 3 while tab 1 stays selected.
            int colorRes = tab.isFocused() || tab.isSelected()
                    ? R.color.tab_icon_tint_focused
                    : R.color.tab_icon_tint_default;
            icon.setColorFilter(ContextCompat.getColor(this, colorRes));
        }
    }

    private void selectTab(int index) {
        // Out-of-range indices are ignored without any message.
        if (index < 0 || index >= mTabs.size()) return;
        // Re-selecting the current tab does nothing once a bar child is marked. A null
        // mSelectedTab forces the first call, and the first call after rebuildTabs, to run even
        // for the same index.
        if (mSelectedIndex == index && mSelectedTab != null) return;

        mSelectedIndex = index;
        mSelectedType = mTabs.get(index).type;

        // Update selection visuals
        if (mSelectedTab != null) {
            mSelectedTab.setSelected(false);
        }
        // Depends on bar child i matching mTabs entry i.
        View newTab = mTabBar.getChildAt(index);
        if (newTab != null) {
            newTab.setSelected(true);
            mSelectedTab = newTab;
        }
        updateTabIconTints();

        // Hide the other tabs' fragments, then show or add the target
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // Hides every added fragment except the target, so only one tab's content is visible.
        // Hiding rather than removing keeps each fragment's state.
        for (int i = 0; i < mFragments.size(); i++) {
            int fragmentIndex = mFragments.keyAt(i);
            Fragment fragment = mFragments.valueAt(i);
            if (fragment != null && fragment.isAdded() && fragmentIndex != index) {
                transaction.hide(fragment);
            }
        }

        Fragment currentFragment = mFragments.get(index);
        TabItem tab = mTabs.get(index);

        // On the first visit the fragment is created. Its tag, TAB_ plus the type name, is what
        // onCreate matches after recreation.
        if (currentFragment == null) {
            switch (tab.type) {
                case SMARTTUBE:
                    // YouTube tab — create BrowseFragment directly
                    currentFragment = new BrowseFragment();
                    break;
                case DAILYMOTION:
                    currentFragment = new DailymotionBrowseFragment();
                    break;
                case MOVIES:
                    currentFragment = new MoviesBrowseFragment();
                    break;
                case STREAM:
                    currentFragment = new IptvBrowseFragment();
                    break;
                case LOCAL_VIDEOS:
                    currentFragment = new LocalVideosBrowseFragment();
                    break;
                case SETTINGS:
                    currentFragment = new TabSettingsFragment();
                    break;
                default:
                    currentFragment = PlaceholderFragment.newInstance(
                            getString(R.string.coming_soon, tab.title));
                    break;
            }
            // Stored before the commit, so getCurrentVisibleFragment returns it at once even
            // though its view is still pending.
            mFragments.put(index, currentFragment);
            transaction.add(R.id.fragment_container, currentFragment, "TAB_" + tab.type.name());
        } else if (currentFragment.isHidden()) {
            transaction.show(currentFragment);
        }
        // Fragment already visible — no-op

        // Notify fragments that handle tab selection
        if (currentFragment instanceof IptvBrowseFragment) {
            ((IptvBrowseFragment) currentFragment).onTabSelected();
        }
        // These callbacks run before the transaction below commits, so a fragment created just now
        // gets onTabSelected before it is attached.
        if (currentFragment instanceof MoviesBrowseFragment) {
            ((MoviesBrowseFragment) currentFragment).onTabSelected();
        }
        if (currentFragment instanceof DailymotionBrowseFragment) {
            ((DailymotionBrowseFragment) currentFragment).onTabSelected();
        }

        // commitAllowingStateLoss lets a selection made after onSaveInstanceState proceed instead
        // of throwing, though that change is then not saved.
        transaction.commitAllowingStateLoss();

        // Update background based on selected tab
        updateTabBackground(mSelectedIndex);
    }

    /**
     * Rebuild the tabs. Preserves current tab selection when that tab is still present.
     */
    public void rebuildTabs() {
        // Captured first, because the steps below reset the selection fields.
        TabType currentType = mSelectedType;

        // Remove only our content fragments from the container
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        // Removes every fragment in the content container, including any not tracked in
        // mFragments.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getId() == R.id.fragment_container) {
                tx.remove(fragment);
            }
        }
        tx.commitAllowingStateLoss();
        // The removal runs now, so the new fragments added by selectTab under the same tags do not
        // overlap the old ones.
        getSupportFragmentManager().executePendingTransactions();
        mFragments.clear();
        // Clearing mSelectedTab lets selectTab run even when the restored index equals the reset
        // 0.
        mSelectedTab = null;
        mSelectedIndex = 0;
        initTabs();
        setupTabBar();

        // Find index of previously-selected type in new list, fallback to first
        int restoreIndex = 0;
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).type == currentType) {
                restoreIndex = i;
                break;
            }
        }
        selectTab(restoreIndex);
    }

    /**
     * Load a background image with a dark overlay.
     * Skips reload if the URL is already the current background.
     */
    private void loadBackgroundImage(BackgroundManager bgManager, String url) {
        // Nothing loads for a null URL or an activity that is closing.
        if (url == null || isFinishing() || isDestroyed()) return;

        // Skip if already showing this background
        if (mBackgroundIsBing && mLastBackgroundUrl != null && mLastBackgroundUrl.equals(url)) {
            return;
        }

        // Glide ties the request to this activity's lifecycle; centerCrop fills the target, and
        // AUTOMATIC lets Glide choose what to keep in its disk cache.
        Glide.with(this).asBitmap().load(url).apply(
                new RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
        ).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@androidx.annotation.NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                // A darkened copy is stored and set as the background, and the URL is recorded for
                // the skip check.
                mLastBackgroundBitmap = addDarkOverlay(resource);
                mLastBackgroundUrl = url;
                bgManager.setBitmap(mLastBackgroundBitmap);
                mBackgroundIsBing = true;
            }

            @Override
            public void onLoadCleared(Drawable placeholder) {
                // When Glide clears the load, the background falls back to the theme's
                // shelfBackground drawable.
                bgManager.setDrawable(getResources().getDrawable(Helpers.getThemeAttr(TabNavigationActivity.this, R.attr.shelfBackground), null));
            }
        });
    }

    /**
     * Reset the background state and reapply the tab background.
     */
    public void refreshBackground() {
        // Clearing the flag also lifts the skip condition in loadBackgroundImage.
        mBackgroundIsBing = false;
        updateTabBackground(mSelectedIndex);
    }

    private Bitmap addDarkOverlay(Bitmap source) {
        // Same size and config as the source, so the copy needs as much memory again.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), source.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0, 0, null);
        // 60% black overlay
        Paint overlay = new Paint();
        // An alpha of 0x99 is 153 of 255, about 60% opacity over the image.
        overlay.setColor(0x99000000);
        canvas.drawRect(0, 0, source.getWidth(), source.getHeight(), overlay);
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1001 with RESULT_OK and a non-null Intent is handled.
        if (requestCode == 1001 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String localPath = copyLocalM3uToInternal(uri);
                if (localPath != null) {
                    M3uSourceManager manager = M3uSourceManager.instance(this);
                    String name = localPath.substring(localPath.lastIndexOf('/') + 1);
                    manager.addSource(name, localPath, true);
                    MessageHelpers.showMessage(this, getString(R.string.iptv_source_added, name));
                } else {
                    MessageHelpers.showMessage(this, "Không thể sao chép file m3u vào bộ nhớ ứng dụng.");
                }
                // The IPTV settings screen opens after either outcome, as long as a Uri was
                // returned.
                IptvSettingsPresenter.instance(this).show();
            }
        }
    }

    /**
     * Copy a local content:// .m3u Uri into the app's internal storage so the IPTV
     * player can read it as a filesystem file. Returns the absolute path, or null on failure.
     */
    private String copyLocalM3uToInternal(Uri uri) {
        // Both streams are declared outside the try, so the finally block can close whichever one
        // was opened.
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            // ContentResolver.openInputStream can return null; that counts as a failure.
            if (in == null) return null;
            File dir = new File(getFilesDir(), "m3u_local");
            // The m3u_local folder under internal files is created on first use; if it cannot be
            // created, null is returned.
            if (!dir.exists() && !dir.mkdirs()) return null;
            String displayName = queryDisplayName(uri);
            // The default .m3u extension applies only when the display name has no extension.
            File target = ensureUniqueFile(dir, displayName, ".m3u");
            out = new FileOutputStream(target);
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
            return target.getAbsolutePath();
        } catch (Exception e) {
            // Any exception, such as a provider or disk error, is logged and reported to the
            // caller as null.
            Log.e(TAG, "Failed to copy local m3u: " + e.getMessage());
            return null;
        } finally {
            // Each close is guarded separately, so a failure closing the input still lets the
            // output close.
            try { if (in != null) in.close(); } catch (Exception ignored) {}
            try { if (out != null) out.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Resolves a plain file name: the provider's DISPLAY_NAME column, otherwise the Uri's last
     * path segment, otherwise playlist. Anything up to a final slash is then dropped, e.g.
     * lists/my.m3u8 becomes my.m3u8.
     */
    private String queryDisplayName(Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            // Query errors are swallowed so the fallbacks below still apply.
            cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) name = cursor.getString(idx);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        if (name == null || name.trim().isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.trim().isEmpty()) {
            name = "playlist";
        }
        // A name that ends in a slash keeps its full text, since nothing follows that slash.
        int slash = name.lastIndexOf('/');
        if (slash >= 0 && slash < name.length() - 1) {
            name = name.substring(slash + 1);
        }
        return name;
    }

    /**
     * Splits at the last dot, so list.m3u8 keeps .m3u8, a name without a dot gets ext, and .hidden
     * becomes .hidden.m3u. If list.m3u8 exists, the candidates run list_1.m3u8, list_2.m3u8 and so
     * on until a free name is found.
     */
    private File ensureUniqueFile(File dir, String requestedName, String ext) {
        int dot = requestedName.lastIndexOf('.');
        String base = requestedName;
        String suffix = ext;
        if (dot > 0) {
            base = requestedName.substring(0, dot);
            suffix = requestedName.substring(dot);
        }
        File candidate = new File(dir, base + suffix);
        int counter = 1;
        // Only checks existence at this moment; the file itself is created later by
        // FileOutputStream.
        while (candidate.exists()) {
            candidate = new File(dir, base + "_" + counter + suffix);
            counter++;
        }
        return candidate;
    }

    /**
     * Smoothly selects row rowIndex in a leanback grid, then focuses that row's first card, or for
     * a row without a nested horizontal grid, its first visible focusable child. A plain
     * RecyclerView only scrolls, with no focus change.
     */
    private void navigateToRowAndFirstCard(RecyclerView rowsGrid, int rowIndex) {
        if (rowsGrid == null) return;

        if (rowsGrid instanceof BaseGridView) {
            ((BaseGridView) rowsGrid).setSelectedPositionSmooth(rowIndex, new ViewHolderTask() {
                @Override
                public void run(RecyclerView.ViewHolder holder) {
                    if (holder == null || holder.itemView == null) {
                        return;
                    }

                    HorizontalGridView nestedGrid = findHorizontalGridView(holder.itemView);
                    if (nestedGrid != null) {
                        // Position 0 is selected before it is looked up. If that card is not laid
                        // out yet or cannot take focus, the grid itself takes focus.
                        nestedGrid.setSelectedPosition(0);
                        View cardView = nestedGrid.getLayoutManager() != null
                                ? nestedGrid.getLayoutManager().findViewByPosition(0)
                                : null;
                        if (cardView != null && cardView.isFocusable()) {
                            cardView.requestFocus();
                        } else {
                            nestedGrid.requestFocus();
                        }
                        return;
                    }

                    View focusTarget = null;
                    // Only direct children of the row are scanned, and the first visible focusable
                    // one is used.
                    if (holder.itemView instanceof ViewGroup) {
                        ViewGroup rowView = (ViewGroup) holder.itemView;
                        for (int i = 0; i < rowView.getChildCount(); i++) {
                            View child = rowView.getChildAt(i);
                            if (child.isFocusable() && child.getVisibility() == View.VISIBLE) {
                                focusTarget = child;
                                break;
                            }
                        }
                    }
                    if (focusTarget == null) {
                        // Fall back to a known focusable child (banner Watch button)
                        focusTarget = holder.itemView.findViewById(R.id.btn_banner_watch);
                    }
                    if (focusTarget != null) {
                        focusTarget.requestFocus();
                    } else {
                        holder.itemView.requestFocus();
                    }
                }
            });
        } else {
            rowsGrid.smoothScrollToPosition(rowIndex);
        }
    }

    /**
     * Search order: the view itself, a descendant with id row_content, then direct children; a
     * deeper grid without that id is not found.
     */
    private HorizontalGridView findHorizontalGridView(View itemView) {
        if (itemView == null) {
            return null;
        }
        if (itemView instanceof HorizontalGridView) {
            return (HorizontalGridView) itemView;
        }
        if (itemView instanceof ViewGroup) {
            ViewGroup rowView = (ViewGroup) itemView;
            View rowContent = rowView.findViewById(R.id.row_content);
            if (rowContent instanceof HorizontalGridView) {
                return (HorizontalGridView) rowContent;
            }
            for (int i = 0; i < rowView.getChildCount(); i++) {
                View child = rowView.getChildAt(i);
                if (child instanceof HorizontalGridView) {
                    return (HorizontalGridView) child;
                }
            }
        }
        return null;
    }

    /**
     * Walk up from a view to find the nearest RecyclerView ancestor
     * below the given main grid.
     */
    private RecyclerView findInnerRecyclerView(View view, RecyclerView mainGrid) {
        // Returns the nearest RecyclerView between view and mainGrid, e.g. a card's row list. It
        // returns null on reaching mainGrid, or the root, without finding one.
        if (view == null || mainGrid == null) return null;
        ViewParent parent = view.getParent();
        while (parent != null && parent != mainGrid) {
            if (parent instanceof RecyclerView) {
                return (RecyclerView) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /** Check if a view is the tab bar container, mTabBar, or a descendant of either */
    private boolean isViewInTabBar(View view) {
        if (view == null) return false;

        // Check against the tab bar container and the tab bar itself
        View tabBarContainer = findViewById(R.id.tab_bar_container);
        // The container is looked up on each call. Unlike isTabBarFocused, which accepts only
        // direct children of mTabBar, this also accepts deeper descendants and the two containers
        // themselves.
        if (view == tabBarContainer || view == mTabBar) {
            return true;
        }

        // Walk up the hierarchy
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == mTabBar || parent == tabBarContainer) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /** Check if a view is a descendant of a specific container */
    private boolean isViewInContainer(View view, View container) {
        // Strict descendant test: the container itself gives false.
        if (view == null || container == null) return false;
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent == container) return true;
            parent = parent.getParent();
        }
        return false;
    }

    /** Walk up to find the outermost (root) RecyclerView for main grid detection */
    private RecyclerView findOutermostRecyclerView(View view) {
        // Each RecyclerView found on the way up overwrites the last, so the one nearest the root
        // is returned; the view itself counts only when no ancestor is a RecyclerView.
        if (view == null) return null;
        RecyclerView outermost = null;
        if (view instanceof RecyclerView) outermost = (RecyclerView) view;
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof RecyclerView) {
                outermost = (RecyclerView) parent;
            }
            parent = parent.getParent();
        }
        return outermost;
    }

    private Fragment getCurrentVisibleFragment() {
        // Null before onCreate creates mFragments, or when the selected tab has no fragment yet.
        if (mFragments == null) {
            return null;
        }
        return mFragments.get(mSelectedIndex);
    }

    private boolean isMoviesInSubMode() {
        // False for any tab whose fragment is not a MoviesBrowseFragment.
        Fragment fragment = getCurrentVisibleFragment();
        if (fragment instanceof MoviesBrowseFragment) {
            return ((MoviesBrowseFragment) fragment).isInSubMode();
        }
        return false;
    }

    /** Always applies the default background */
    private void updateTabBackground(int index) {
        // index is not read. Clearing mBackgroundIsBing keeps loadBackgroundImage from skipping a
        // later load of the last URL.
        UriBackgroundManager backgroundManager = getBackgroundManager();
        if (backgroundManager != null) {
            backgroundManager.setDefaultBackground();
        }
        mBackgroundIsBing = false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The IPTV screen's own keys (closing its guide, search) come before the focused view's:
        // the screen's root, which holds its key listener, never has focus itself.
        Fragment fragment = getCurrentVisibleFragment();
        // The IPTV fragment sees key-down events first only while focus is inside its view. If its
        // handleKeyDown returns false, normal dispatch continues, and key-up events always take
        // the normal path.
        if (event.getAction() == KeyEvent.ACTION_DOWN && fragment instanceof IptvBrowseFragment
                && fragment.getView() != null && fragment.getView().hasFocus()
                && ((IptvBrowseFragment) fragment).handleKeyDown(event.getKeyCode(), event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Returns true if the currently-focused view is inside the top tab bar.
     */
    public boolean isTabBarFocused() {
        View focused = getCurrentFocus();
        // Only direct children of mTabBar, which are the tab views, match; a focused view nested
        // inside a tab does not count.
        return focused != null && mTabBar != null && focused.getParent() == mTabBar;
    }

    /** Lightweight tab model */
    private static class TabItem {
        final String title;
        final int iconResId;
        final TabType type;

        TabItem(String title, int iconResId, TabType type) {
            this.title = title;
            this.iconResId = iconResId;
            this.type = type;
        }
    }
}
