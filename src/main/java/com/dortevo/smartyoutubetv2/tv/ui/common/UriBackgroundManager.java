package com.dortevo.smartyoutubetv2.tv.ui.common;

import android.app.Activity;

import androidx.core.content.ContextCompat;
import androidx.leanback.app.BackgroundManager;

import com.dortevo.sharedutils.helpers.Helpers;
import com.dortevo.smartyoutubetv2.tv.R;

/** The window background of a TV screen, through leanback's BackgroundManager. */
public class UriBackgroundManager {
    private final Activity mActivity;
    private BackgroundManager mBackgroundManager;

    public UriBackgroundManager(Activity activity) {
        mActivity = activity;
    }

    /** The theme's shelf background. */
    public void setDefaultBackground() {
        if (mBackgroundManager == null) {
            mBackgroundManager = BackgroundManager.getInstance(mActivity);
            if (!mBackgroundManager.isAttached()) {
                mBackgroundManager.attach(mActivity.getWindow());
            }
        }
        mBackgroundManager.setDrawable(ContextCompat.getDrawable(mActivity,
                Helpers.getThemeAttr(mActivity, R.attr.shelfBackground)));
    }
}
