/*
 * Shows one progress spinner centered over an activity's content view and removes it on request,
 * keeping that spinner in a static field. Each call first removes any earlier spinner, so repeated
 * calls with show true never stack spinners and a call with false clears it.
 */
package com.dortevo.smartyoutubetv2.common.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dortevo.smartyoutubetv2.common.app.views.ViewManager;

/**
 * A spinner over the current activity while something loads.
 */
public class LoadingManager {
    /**
     * At most one spinner exists at a time; null when none is showing.
     */
    private static View sSpinner;

    public static void showLoading(Context context, boolean show) {
        if (sSpinner != null) {
            ViewGroup parent = (ViewGroup) sSpinner.getParent();
            if (parent != null) {
                parent.removeView(sSpinner);
            }
            sSpinner = null;
        }
        if (!show || context == null) {
            return;
        }
        // A context that is not an activity falls back to ViewManager's current activity.
        Activity activity = context instanceof Activity ? (Activity) context : ViewManager.instance(context).getCurrentActivity();
        // Nothing is added to a missing or finishing activity, and the earlier spinner stays
        // removed.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }
        ProgressBar spinner = new ProgressBar(activity);
        content.addView(spinner, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        sSpinner = spinner;
    }
}
