/*
 * Base activity for TV screens. onCreate runs the initTheme hook, layers Theme.Leanback's
 * attributes without overriding values already set, then creates a UriBackgroundManager. onResume
 * registers the activity as ViewManager's current one, and dispatchKeyEvent drops held-key repeats
 * that arrive less than 100 ms after the last one let through, unless throttling is turned off.
 */
package com.dortevo.smartyoutubetv2.tv.ui.common;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;
import com.dortevo.smartyoutubetv2.common.misc.MotherActivity;
import com.dortevo.smartyoutubetv2.tv.R;

/** Base of the TV screens: theme hook, key-repeat throttle, background. */
public class LeanbackActivity extends MotherActivity {
    private static final long KEY_REPEAT_INTERVAL_MS = 100;
    private boolean mThrottleKeyDown = true;
    private long mLastKeyDownTime;
    private UriBackgroundManager mBackgroundManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so a theme set here is in place from the start.
        initTheme();
        // Leanback's widgets read Theme.Leanback's attrs; the AppCompat theme keeps its own.
        getTheme().applyStyle(R.style.Theme_Leanback, false);
        super.onCreate(savedInstanceState);
        mBackgroundManager = new UriBackgroundManager(this);
    }

    /** Called before the content is inflated; screens set their theme here. */
    protected void initTheme() {
    }

    public void enableThrottleKeyDown(boolean enable) {
        mThrottleKeyDown = enable;
    }

    public ViewManager getViewManager() {
        return ViewManager.instance(this);
    }

    public UriBackgroundManager getBackgroundManager() {
        return mBackgroundManager;
    }

    @Override
    protected void onResume() {
        super.onResume();
        getViewManager().setCurrentActivity(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only repeats are throttled; the first press of a key always passes.
        if (mThrottleKeyDown && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0) {
            long now = SystemClock.uptimeMillis();
            // For example, with repeats every 50 ms, one passes, the next at 50 ms is dropped, and
            // the one at 100 ms passes, so about 10 repeats a second get through.
            if (now - mLastKeyDownTime < KEY_REPEAT_INTERVAL_MS) {
                // Returning true consumes the event, so no view sees the dropped repeat.
                return true;
            }
            mLastKeyDownTime = now;
        }
        return super.dispatchKeyEvent(event);
    }
}
