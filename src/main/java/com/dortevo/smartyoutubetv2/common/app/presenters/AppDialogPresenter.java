/*
 * Queues option categories until showDialog moves them, as one batch, to the registered view. It
 * also collects finish callbacks, which all fire together once the view reports that its last
 * level has closed. A single shared instance keeps the queue and the callbacks across all callers.
 * setView must run before anything is shown, because with no view the batch is cleared without
 * being displayed.
 */
package com.dortevo.smartyoutubetv2.common.app.presenters;

import android.content.Context;

import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionCategory;
import com.dortevo.smartyoutubetv2.common.app.models.playback.ui.OptionItem;
import com.dortevo.smartyoutubetv2.common.app.presenters.base.BasePresenter;
import com.dortevo.smartyoutubetv2.common.app.views.AppDialogView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds option dialogs: callers append categories, then showDialog hands them to the registered
 * AppDialogView. Each showDialog opens one more level; onFinish runs when the last one closes.
 */
public class AppDialogPresenter extends BasePresenter<AppDialogView> {
    private static AppDialogPresenter sInstance;
    /**
     * The categories appended since the last showDialog; each showDialog call empties it.
     */
    private final List<OptionCategory> mCategories = new ArrayList<>();
    /**
     * Finish callbacks from every level opened while the view stayed shown. For example, two
     * nested showDialog calls that each pass a callback leave two entries, and both run together.
     */
    private final List<Runnable> mOnFinish = new ArrayList<>();
    private AppDialogView mView;

    private AppDialogPresenter(Context context) {
        super(context);
    }

    /**
     * Reuses one instance and refreshes its context on every call; a null context keeps the
     * previous one, as BasePresenter.setContext ignores null.
     */
    public static AppDialogPresenter instance(Context context) {
        if (sInstance == null) {
            sInstance = new AppDialogPresenter(context);
        }
        sInstance.setContext(context);
        return sInstance;
    }

    public void setView(AppDialogView view) {
        mView = view;
    }

    public void appendCategory(OptionCategory category) {
        mCategories.add(category);
    }

    public void appendRadioCategory(String title, List<OptionItem> items) {
        appendCategory(new OptionCategory(title, OptionCategory.TYPE_RADIO_LIST, items));
    }

    public void appendCheckedCategory(String title, List<OptionItem> items) {
        appendCategory(new OptionCategory(title, OptionCategory.TYPE_CHECKBOX_LIST, items));
    }

    public void appendStringsCategory(String title, List<OptionItem> items) {
        appendCategory(new OptionCategory(title, OptionCategory.TYPE_STRING_LIST, items));
    }

    public void appendLongTextCategory(String title, OptionItem item) {
        appendCategory(new OptionCategory(title, OptionCategory.TYPE_LONG_TEXT, Collections.singletonList(item)));
    }

    public void appendSingleButton(OptionItem item) {
        appendCategory(new OptionCategory(null, OptionCategory.TYPE_SINGLE_BUTTON, Collections.singletonList(item)));
    }

    public void showDialog(String title) {
        showDialog(title, null);
    }

    public void showDialog(String title, Runnable onFinish) {
        boolean isShown = mView != null && mView.isShown();
        if (!isShown) {
            // A view can drop its dialogs (on pause) without calling onFinish.
            mOnFinish.clear();
        }
        if (onFinish != null) {
            mOnFinish.add(onFinish);
        }
        // Copying and then clearing lets the next caller start a fresh batch, even if the view
        // reads the list it was given later.
        List<OptionCategory> categories = new ArrayList<>(mCategories);
        mCategories.clear();
        if (mView != null) {
            // Always passes expandable true, transparent false, overlay false and id 0.
            mView.show(categories, title, true, false, false, 0);
        }
    }

    public void closeDialog() {
        if (mView != null && mView.isShown()) {
            mView.finish();
        }
    }

    /**
     * Called by the view when its last dialog level has closed.
     */
    public void onFinish() {
        // The list is copied and cleared before the callbacks run. A callback that opens a new
        // dialog with its own onFinish therefore keeps that entry for the next close, instead of
        // having it run or wiped in this pass.
        List<Runnable> callbacks = new ArrayList<>(mOnFinish);
        mOnFinish.clear();
        for (Runnable callback : callbacks) {
            callback.run();
        }
    }
}
