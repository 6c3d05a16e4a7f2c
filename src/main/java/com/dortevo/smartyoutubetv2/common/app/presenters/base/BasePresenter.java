package com.dortevo.smartyoutubetv2.common.app.presenters.base;

import android.content.Context;

/**
 * Holds the context a presenter was last given, usually the activity that shows its dialogs.
 */
public abstract class BasePresenter<T> {
    private Context mContext;

    public BasePresenter(Context context) {
        setContext(context);
    }

    public void setContext(Context context) {
        if (context != null) {
            mContext = context;
        }
    }

    public Context getContext() {
        return mContext;
    }
}
