/*
 * Sets and clears the window keep-screen-on flag for each activity of the app, based on lifecycle
 * callbacks and on playback and user-interaction reports. In TV mode the flag is set when an
 * activity is created or resumed, and again on each playback report, and it is never cleared. In
 * phone mode the flag is set, and a delayed runnable clears it after the inactivity timeout unless
 * the activity is marked as playing. Playing states and pending timeout runnables are kept per
 * activity in weak-keyed maps, and timeout work runs on a main-looper handler. Lifecycle tracking
 * starts only after init is called with the Application.
 */
package com.dortevo.smartyoutubetv2.common.misc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.dortevo.sharedutils.mylogger.Log;
import com.dortevo.smartyoutubetv2.common.prefs.GeneralData;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class ScreenKeepAliveManager {
    private static final String TAG = ScreenKeepAliveManager.class.getSimpleName();
    private static ScreenKeepAliveManager sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keys are weak, so entries do not keep an activity reachable. They are also removed
     * explicitly when the activity is destroyed.
     */
    private final Map<Activity, Boolean> mPlayingStates = new WeakHashMap<>();
    /**
     * Holds at most one pending runnable per activity, because scheduleTimeout cancels the old one
     * before storing a new one.
     */
    private final Map<Activity, Runnable> mTimeoutRunnables = new WeakHashMap<>();
    /**
     * Set on every resume and cleared on pause only when the pausing activity is the one currently
     * held.
     */
    private WeakReference<Activity> mCurrentResumedActivity;

    public static final long INACTIVITY_TIMEOUT_MS = 15_000L; // 15 seconds

    private ScreenKeepAliveManager(Context context) {
        mContext = context;
    }

    /**
     * The first call with a non-null context creates the singleton from its application context,
     * and later contexts are ignored. Until then, a null context makes this return null.
     */
    public static synchronized ScreenKeepAliveManager instance(Context context) {
        if (sInstance == null && context != null) {
            sInstance = new ScreenKeepAliveManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public static synchronized void init(Application app) {
        if (app == null) return;
        instance(app).registerLifecycle(app);
    }

    private void registerLifecycle(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentResumedActivity = new WeakReference<>(activity);
                
                if (isTvMode()) {
                    // TV mode: always keep screen on while alive
                    keepScreenOn(activity, true);
                } else {
                    // Phone mode: reset timeout on resume unless playing
                    Boolean isPlaying = mPlayingStates.get(activity);
                    // A missing entry (playback never reported) counts as not playing, so the
                    // screen gets a fresh timeout.
                    if (Boolean.TRUE.equals(isPlaying)) {
                        // Playing: keep on and clear timeout
                        cancelTimeout(activity);
                        keepScreenOn(activity, true);
                    } else {
                        // Not playing: keep on and schedule a fresh 15s timeout
                        keepScreenOn(activity, true);
                        scheduleTimeout(activity);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Clear pending timeout when leaving
                cancelTimeout(activity);
                // Compares identity so that pausing some other activity leaves the held reference
                // untouched.
                if (mCurrentResumedActivity != null && mCurrentResumedActivity.get() == activity) {
                    mCurrentResumedActivity = null;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                cancelTimeout(activity);
                // Drops the activity's state together with any pending timeout once it is
                // destroyed.
                mPlayingStates.remove(activity);
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Apply keep-screen-on at activity creation if in TV mode
                if (isTvMode()) {
                    keepScreenOn(activity, true);
                }
            }

            // Unused lifecycle methods
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        });
    }

    private boolean isTvMode() {
        // Any device mode other than 2 is treated as TV
        return GeneralData.instance(mContext).getDeviceMode() != GeneralData.DEVICE_MODE_PHONE;
    }

    /**
     * Updates the playback state of the given activity and adjusts the keep-screen-on flag.
     */
    public void setPlaybackPlaying(Activity activity, boolean isPlaying) {
        if (activity == null) return;
        
        // Map updates, timeouts and window changes run on the main looper, whatever thread the
        // caller is on.
        mHandler.post(() -> {
            mPlayingStates.put(activity, isPlaying);
            
            if (isTvMode()) {
                // TV mode: always keep screen on while alive (non-destroyed)
                keepScreenOn(activity, true);
            } else {
                if (isPlaying) {
                    // Keep screen on while playing. Cancel timeout to play indefinitely.
                    cancelTimeout(activity);
                    keepScreenOn(activity, true);
                    Log.d(TAG, "Playback active -> Keep screen ON for %s", activity.getClass().getSimpleName());
                } else {
                    // Playback stopped, paused, idle, or error state:
                    // keep screen on for now and start the 15s inactivity countdown.
                    keepScreenOn(activity, true);
                    scheduleTimeout(activity);
                    Log.d(TAG, "Playback stopped/paused/error -> Schedule screen timeout (15s) for %s", activity.getClass().getSimpleName());
                }
            }
        });
    }

    /**
     * Restarts the inactivity timeout when the user interacts (phone mode only).
     */
    public void onUserInteraction(Activity activity) {
        // The TV-mode check runs on the calling thread before posting. In TV mode, interactions
        // never schedule anything.
        if (activity == null || isTvMode()) return;

        mHandler.post(() -> {
            // Only reset timeout if NOT currently playing
            Boolean isPlaying = mPlayingStates.get(activity);
            // While playing, interactions leave the flag on with no countdown.
            if (!Boolean.TRUE.equals(isPlaying)) {
                keepScreenOn(activity, true);
                scheduleTimeout(activity);
            }
        });
    }

    private void scheduleTimeout(Activity activity) {
        // Cancelling first makes each call restart the countdown. For example, an interaction at
        // 0s and another at 10s clear the flag at 25s, not at 15s.
        cancelTimeout(activity);
        // Finishing or destroyed activities get no new timeout, but any old one has still been
        // cancelled.
        if (!isActivityAlive(activity)) return;
        
        Runnable timeoutRunnable = () -> {
            // Re-check state at execution time
            Boolean isPlaying = mPlayingStates.get(activity);
            // Checked again when the runnable fires, because the playing state or the activity's
            // lifetime may have changed during the delay.
            if (!Boolean.TRUE.equals(isPlaying) && isActivityAlive(activity)) {
                keepScreenOn(activity, false);
                Log.d(TAG, "15s timeout expired without playback -> Screen can now sleep for %s", activity.getClass().getSimpleName());
            }
        };
        
        // Stored so cancelTimeout can find and remove this exact runnable from the handler.
        mTimeoutRunnables.put(activity, timeoutRunnable);
        mHandler.postDelayed(timeoutRunnable, INACTIVITY_TIMEOUT_MS);
    }

    private void cancelTimeout(Activity activity) {
        Runnable runnable = mTimeoutRunnables.remove(activity);
        if (runnable != null) {
            mHandler.removeCallbacks(runnable);
        }
    }

    private void keepScreenOn(Activity activity, boolean on) {
        // Windows of finishing or destroyed activities are left as they are.
        if (!isActivityAlive(activity)) return;
        
        try {
            if (on) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a lifecycle callback or posted task does
            // not fail because of the flag change.
            Log.e(TAG, "Failed to update keepScreenOn flag: %s", e.getMessage());
        }
    }

    private boolean isActivityAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
